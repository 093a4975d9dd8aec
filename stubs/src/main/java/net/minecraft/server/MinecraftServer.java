// Stand-in for the Minecraft dedicated server with Forge: it does the host's part and no more.
// It constructs the mod named on its command line, writes or loads and corrects each registered
// config, posts the lifecycle events, and turns console lines into game events and commands.
package net.minecraft.server;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer {
	private final ExecutorService serverThread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));
	private final Map<ModConfig, String> configOnDisk = new HashMap<>();
	private final Map<String, ServerPlayer> online = new HashMap<>();
	public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

	/** Usage: MinecraftServer MOD_CLASS [GAME_DIR]; then console lines on standard input. */
	public static void main(String[] args) throws Exception {
		MinecraftServer server = start(args[0], Path.of(args.length > 1 ? args[1] : "run"));
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		do {
			line = console.readLine();
		} while (server.runLine(line != null ? line : "stop"));
		server.serverThread.shutdown();
	}

	public static MinecraftServer start(String modClassName, Path gameDir) throws Exception {
		MinecraftServer server = new MinecraftServer();
		FMLPaths.setGameDir(gameDir);
		ServerLifecycleHooks.setCurrentServer(server);
		server.serverThread.submit(() -> server.loadMod(modClassName)).get();
		return server;
	}

	/** Runs the task on the server thread. */
	public void execute(Runnable task) {
		serverThread.execute(task);
	}

	/** Handles one console line on the server thread; false after "stop". */
	public boolean runLine(String line) throws Exception {
		return serverThread.submit(() -> handle(line.trim())).get();
	}

	private Void loadMod(String modClassName) throws Exception {
		Class<?> modClass = Class.forName(modClassName);
		ModLoadingContext.get().setActiveModId(modClass.getAnnotation(Mod.class).value());
		modClass.getConstructor().newInstance();
		for (ModConfig config : ModLoadingContext.get().getConfigs()) {
			loadConfig(config, ModConfigEvent.Loading::new);
		}
		MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
		MinecraftForge.EVENT_BUS.post(new ServerStartedEvent());
		return null;
	}

	/** Writes the file from the spec if it is missing, loads it, saves what the spec corrected, binds it and posts the event. */
	private void loadConfig(ModConfig config, Function<ModConfig, ModConfigEvent> event) throws IOException {
		Path file = configFile(config);
		Files.createDirectories(file.getParent());
		CommentedFileConfig data = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build();
		data.load();
		if (config.getSpec().correct(data) > 0) {
			data.save();
		}
		config.getSpec().setConfig(data);
		configOnDisk.put(config, Files.readString(file));
		FMLJavaModLoadingContext.get().getModEventBus().post(event.apply(config));
	}

	private static Path configFile(ModConfig config) {
		return FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
	}

	private boolean handle(String line) throws IOException {
		// As Forge's file watcher does, a config changed on disk is reloaded before the next line.
		for (Map.Entry<ModConfig, String> entry : configOnDisk.entrySet()) {
			Path file = configFile(entry.getKey());
			if (Files.isRegularFile(file) && !Files.readString(file).equals(entry.getValue())) {
				loadConfig(entry.getKey(), ModConfigEvent.Reloading::new);
			}
		}
		String[] words = line.split("\\s+", 3);
		try {
			switch (words[0]) {
				case "join" -> MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player(words[1])));
				case "leave" -> {
					MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player(words[1])));
					online.remove(words[1]);
				}
				case "chat" -> MinecraftForge.EVENT_BUS.post(new ServerChatEvent(player(words[1]), words[2]));
				case "die" -> MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(
					online.containsKey(words[1]) ? online.get(words[1]) : new LivingEntity(UUID.randomUUID(), words[1]),
					new DamageSource(words[2])));
				case "stop" -> {
					MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
					return false;
				}
				case "as" -> dispatcher.execute(words[2], new CommandSourceStack(0, System.out::println));
				default -> dispatcher.execute(line, new CommandSourceStack(4, System.out::println));
			}
		} catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
			System.out.println("Unknown or incomplete line: " + line);
		}
		return true;
	}

	/** The online player of this name; a new one, with the offline-mode UUID of the name, joins. */
	private ServerPlayer player(String name) {
		return online.computeIfAbsent(name, n -> new ServerPlayer(
			new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + n).getBytes(StandardCharsets.UTF_8)), n)));
	}
}
