// Stand-in for Forge's ModLoadingContext: records the configs of the mod being constructed.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
	private static final ModLoadingContext INSTANCE = new ModLoadingContext();

	private final List<ModConfig> configs = new ArrayList<>();
	private String activeModId;

	public static ModLoadingContext get() {
		return INSTANCE;
	}

	public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
		// Only records the config; in Forge a config tracker then loads the file.
		configs.add(new ModConfig(type, spec, activeModId, fileName));
	}

	public void setActiveModId(String modId) {
		activeModId = modId;
	}

	public List<ModConfig> getConfigs() {
		return configs;
	}
}
