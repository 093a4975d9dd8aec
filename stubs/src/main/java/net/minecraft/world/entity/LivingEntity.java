// Stand-in for Minecraft's LivingEntity: a named entity with a UUID.
package net.minecraft.world.entity;

import java.util.UUID;

public class LivingEntity {
	private final UUID uuid;
	private final String name;

	public LivingEntity(UUID uuid, String name) {
		this.uuid = uuid;
		this.name = name;
	}

	/** getUUID */
	public UUID m_20148_() {
		return uuid;
	}

	public String getNameText() {
		return name;
	}
}
