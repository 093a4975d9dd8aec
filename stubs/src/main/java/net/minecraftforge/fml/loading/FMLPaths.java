// Stand-in for Forge's FMLPaths: the config folder under the game folder the server sets.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
	CONFIGDIR;

	private static Path gameDir = Path.of("");

	public Path get() {
		return gameDir.resolve("config");
	}

	public static void setGameDir(Path dir) {
		gameDir = dir;
	}
}
