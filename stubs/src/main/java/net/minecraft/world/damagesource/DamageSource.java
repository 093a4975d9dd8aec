// Stand-in for Minecraft's DamageSource: a damage type id and a death message naming the dead.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class DamageSource {
	private final String msgId;

	public DamageSource(String msgId) {
		this.msgId = msgId;
	}

	/** getMsgId */
	public String m_19385_() {
		return msgId;
	}

	/** getLocalizedDeathMessage */
	public Component m_6157_(LivingEntity entity) {
		return Component.m_237113_(entity.getNameText() + " died of " + msgId);
	}
}
