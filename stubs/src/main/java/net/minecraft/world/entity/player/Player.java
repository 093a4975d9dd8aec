// Stand-in for Minecraft's Player: a living entity with a game profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.LivingEntity;

public class Player extends LivingEntity {
	private final GameProfile profile;

	public Player(GameProfile profile) {
		super(profile.getId(), profile.getName());
		this.profile = profile;
	}

	/** getGameProfile */
	public GameProfile m_36316_() {
		return profile;
	}
}
