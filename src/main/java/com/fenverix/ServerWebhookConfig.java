/*
 * Defines the mod's TOML settings with Forge's config spec and copies every value into public
 * volatile statics, which the rest of the code reads without touching the spec. Values reach the
 * statics in two ways. The Loading and Reloading events call sync, which reads the spec's values.
 * reloadFromDisk instead reads the file itself, corrects it against SPEC and copies its keys
 * through lenient getters that fall back to the same defaults. isEventTypeEnabled maps each event
 * kind to its toggle.
 */
package com.fenverix;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.loading.FMLPaths;

public final class ServerWebhookConfig {

	/**
	 * The same name is used to register the spec and by reloadFromDisk to find the file in the
	 * config directory, so renaming it changes both.
	 */
	public static final String CONFIG_FILE_NAME = "fenverix-server.toml";

	/**
	 * Every define below adds a key to this one builder in declaration order, and build must run
	 * only after the last of them.
	 */
	private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

	private static final ForgeConfigSpec.BooleanValue ENABLED = BUILDER.comment("When false, no webhooks are sent.")
		.define("enabled", true);

	private static final ForgeConfigSpec.ConfigValue<String> WEBHOOK_URL = BUILDER.comment("HTTP POST target for webhook events. Only http and https URLs are accepted.")
		.define("webhookUrl", "http://127.0.0.1:8080/api/internal/minecraft/player-events");

	private static final ForgeConfigSpec.ConfigValue<String> SECRET = BUILDER.comment("Shared secret for HMAC-SHA256 signature header. Leave empty to omit X-Webhook-Signature.")
		.define("secret", "");

	private static final ForgeConfigSpec.IntValue TIMEOUT_MILLIS = BUILDER.comment("Per-request HTTP timeout in milliseconds.")
		.defineInRange("timeoutMillis", 3000, 250, 600_000);

	private static final ForgeConfigSpec.IntValue MAX_CONCURRENT_REQUESTS = BUILDER.comment("Maximum in-flight asynchronous webhook HTTP requests. Extra events wait in a FIFO queue.")
		.defineInRange("maxConcurrentRequests", 8, 1, 64);

	private static final ForgeConfigSpec.IntValue RETRY_EXTRA_ATTEMPTS = BUILDER.comment(
			"After a retryable failure (HTTP 5xx or network/timeout error), how many additional POST attempts to make.",
			"Each attempt uses the same payload and signature. 0 disables retries.")
		.defineInRange("retryExtraAttempts", 2, 0, 5);

	private static final ForgeConfigSpec.IntValue RETRY_INITIAL_BACKOFF_MILLIS = BUILDER.comment(
			"Milliseconds to wait before the first retry. Further retries double this delay (capped at 60s).",
			"Ignored when retryExtraAttempts is 0.")
		.defineInRange("retryInitialBackoffMillis", 500, 50, 60_000);

	private static final ForgeConfigSpec.ConfigValue<String> SERVER_ID = BUILDER.comment(
			"Identifier for this Minecraft server (included in JSON).",
			"Use a unique value per server when one webhook serves many servers.")
		.define("serverId", "");

	private static final ForgeConfigSpec.BooleanValue DEBUG = BUILDER.comment(
			"When true, logs webhook URL, payload, and responses at INFO.",
			"User-generated fields (e.g. chat text, death messages) are redacted in the logged payload.",
			"When false, routine send/response is only logged if the Log4j level for this mod is DEBUG.")
		.define("debug", false);

	/**
	 * Static initializers run in source order. push("events") here places this key and every
	 * define below, up to the pop() after the last toggle, under the "events" table. Moving a
	 * declaration across either point changes its path in the file.
	 */
	private static final ForgeConfigSpec.BooleanValue EVENT_PLAYER_JOIN;
	static {
		BUILDER.push("events");
		EVENT_PLAYER_JOIN = BUILDER.comment("Per-event toggles. Disable noisy events to avoid flooding your endpoint.")
			.define("playerJoin", true);
	}

	/**
	 * Still inside the "events" table opened by push above, so the key becomes events.playerLeave.
	 */
	private static final ForgeConfigSpec.BooleanValue EVENT_PLAYER_LEAVE = BUILDER.define("playerLeave", true);

	private static final ForgeConfigSpec.BooleanValue EVENT_PLAYER_DEATH = BUILDER.define("playerDeath", false);

	private static final ForgeConfigSpec.BooleanValue EVENT_CHAT_MESSAGE = BUILDER.define("chatMessage", false);

	private static final ForgeConfigSpec.BooleanValue EVENT_SERVER_STARTED = BUILDER.define("serverStarted", false);

	private static final ForgeConfigSpec.BooleanValue EVENT_SERVER_STOPPING = BUILDER.define("serverStopping", false);

	public static final ForgeConfigSpec SPEC;
	static {
		// pop closes the "events" table, and build fixes the spec's key set, so a define added
		// after this line would not be part of SPEC.
		BUILDER.pop();
		SPEC = BUILDER.build();
	}

	/**
	 * Volatile, so a write from sync or reloadFromDisk is visible to readers on other threads. The
	 * initial values equal the spec defaults, so reads before the first load see those defaults.
	 */
	public static volatile boolean enabled = true;
	public static volatile String webhookUrl = "http://127.0.0.1:8080/api/internal/minecraft/player-events";
	public static volatile String secret = "";
	public static volatile int timeoutMillis = 3000;
	public static volatile int maxConcurrentRequests = 8;
	public static volatile int retryExtraAttempts = 2;
	public static volatile int retryInitialBackoffMillis = 500;
	public static volatile String serverId = "";
	public static volatile boolean debug = false;

	public static volatile boolean eventPlayerJoin = true;
	public static volatile boolean eventPlayerLeave = true;
	public static volatile boolean eventPlayerDeath = false;
	public static volatile boolean eventChatMessage = false;
	public static volatile boolean eventServerStarted = false;
	public static volatile boolean eventServerStopping = false;

	private ServerWebhookConfig() {
	}

	/**
	 * The handler is reached for every config event on the mod bus, but only this mod's COMMON
	 * config triggers sync.
	 */
	static void onModConfigLoading(ModConfigEvent.Loading event) {
		if (!isOurConfig(event)) {
			return;
		}
		sync();
	}

	static void onModConfigReloading(ModConfigEvent.Reloading event) {
		if (!isOurConfig(event)) {
			return;
		}
		sync();
	}

	private static boolean isOurConfig(ModConfigEvent event) {
		ModConfig cfg = event.getConfig();
		// COMMON must match the type passed to registerConfig in FenveRixMod, or both
		// handlers ignore this mod's own events.
		return cfg.getType() == ModConfig.Type.COMMON && FenveRixMod.MOD_ID.equals(cfg.getModId());
	}

	/**
	 * Reads every spec value; only serverId is guarded, with a null value stored as an empty
	 * string.
	 */
	public static void sync() {
		enabled = ENABLED.get();
		webhookUrl = WEBHOOK_URL.get();
		secret = SECRET.get();
		timeoutMillis = TIMEOUT_MILLIS.get();
		maxConcurrentRequests = MAX_CONCURRENT_REQUESTS.get();
		retryExtraAttempts = RETRY_EXTRA_ATTEMPTS.get();
		retryInitialBackoffMillis = RETRY_INITIAL_BACKOFF_MILLIS.get();
		String sid = SERVER_ID.get();
		serverId = sid != null ? sid : "";
		debug = DEBUG.get();
		eventPlayerJoin = EVENT_PLAYER_JOIN.get();
		eventPlayerLeave = EVENT_PLAYER_LEAVE.get();
		eventPlayerDeath = EVENT_PLAYER_DEATH.get();
		eventChatMessage = EVENT_CHAT_MESSAGE.get();
		eventServerStarted = EVENT_SERVER_STARTED.get();
		eventServerStopping = EVENT_SERVER_STOPPING.get();
	}

	/**
	 * Reads raw keys from the loaded file instead of from the spec. A missing key or a value of
	 * the wrong type gets a hardcoded default, and these defaults repeat the spec defaults, so a
	 * change to one must be made in both places.
	 */
	private static void applyVolatileFromCommentedConfig(Config c) {
		enabled = getBool(c, "enabled", true);
		webhookUrl = getString(c, "webhookUrl", "http://127.0.0.1:8080/api/internal/minecraft/player-events");
		secret = getString(c, "secret", "");
		timeoutMillis = getInt(c, "timeoutMillis", 3000);
		maxConcurrentRequests = getInt(c, "maxConcurrentRequests", 8);
		retryExtraAttempts = getInt(c, "retryExtraAttempts", 2);
		retryInitialBackoffMillis = getInt(c, "retryInitialBackoffMillis", 500);
		serverId = getString(c, "serverId", "");
		debug = getBool(c, "debug", false);

		Object eventsObj = c.get("events");
		// When "events" is absent or is not a table, every toggle is reset to its default instead
		// of keeping its current value.
		if (eventsObj instanceof Config ev) {
			eventPlayerJoin = getBool(ev, "playerJoin", true);
			eventPlayerLeave = getBool(ev, "playerLeave", true);
			eventPlayerDeath = getBool(ev, "playerDeath", false);
			eventChatMessage = getBool(ev, "chatMessage", false);
			eventServerStarted = getBool(ev, "serverStarted", false);
			eventServerStopping = getBool(ev, "serverStopping", false);
		} else {
			eventPlayerJoin = true;
			eventPlayerLeave = true;
			eventPlayerDeath = false;
			eventChatMessage = false;
			eventServerStarted = false;
			eventServerStopping = false;
		}
	}

	private static String getString(Config c, String key, String def) {
		Object v = c.get(key);
		if (v == null) {
			return def;
		}
		// Any non-null value is turned into text, so a number 42 becomes "42".
		return String.valueOf(v);
	}

	private static int getInt(Config c, String key, int def) {
		Object v = c.get(key);
		if (v == null) {
			return def;
		}
		// A Number is truncated by intValue, so 3000.9 gives 3000. A string such as "3000" is not
		// a Number and gives the default.
		if (v instanceof Number n) {
			return n.intValue();
		}
		return def;
	}

	private static boolean getBool(Config c, String key, boolean def) {
		Object v = c.get(key);
		if (v == null) {
			return def;
		}
		// Only a real Boolean counts, so the string "true" gives the default.
		if (v instanceof Boolean b) {
			return b;
		}
		return def;
	}

	public static boolean isEventTypeEnabled(WebhookEventType eventType) {
		// A null type counts as disabled, so callers need no null check of their own.
		if (eventType == null) {
			return false;
		}
		// The switch expression has no default branch, so the compiler requires a case for every
		// WebhookEventType constant, and adding a constant without a case here fails to compile.
		return switch (eventType) {
			case PLAYER_JOIN -> eventPlayerJoin;
			case PLAYER_LEAVE -> eventPlayerLeave;
			case PLAYER_DEATH -> eventPlayerDeath;
			case CHAT_MESSAGE -> eventChatMessage;
			case SERVER_STARTED -> eventServerStarted;
			case SERVER_STOPPING -> eventServerStopping;
		};
	}

	/**
	 * Reloads {@link #SPEC} from the common config file on disk and refreshes volatiles after applying
	 * {@link ForgeConfigSpec#correct(com.electronwill.nightconfig.core.UnmodifiableConfig)}.
	 */
	public static boolean reloadFromDisk() {
		Path path = FMLPaths.CONFIGDIR.get().resolve(CONFIG_FILE_NAME);
		// Returns false without changing any setting when the file is missing or is not a regular
		// file.
		if (!Files.isRegularFile(path)) {
			FenveRixMod.LOGGER.warn("[{}] Config file not found: {}", FenveRixMod.MOD_ID, path);
			return false;
		}
		// build only creates the handle; nothing is read from the file until load.
		CommentedFileConfig configData = CommentedFileConfig.builder(path).build();
		try {
			configData.load();
			// correct changes the in-memory data read from the file, replacing invalid values such
			// as an out-of-range timeoutMillis, so the values copied next pass the spec's checks;
			// this method writes nothing back to disk.
			SPEC.correct(configData);
			// Only the volatiles take the file's values here. The spec's ConfigValue objects are
			// not assigned by this method, so a later sync reads whatever config Forge has loaded
			// for the spec.
			applyVolatileFromCommentedConfig(configData);
			FenveRixMod.LOGGER.info("[{}] Reloaded configuration from {}", FenveRixMod.MOD_ID, path);
			return true;
		} catch (RuntimeException e) {
			FenveRixMod.LOGGER.error("[{}] Failed to reload {}", FenveRixMod.MOD_ID, path, e);
			return false;
		} finally {
			// Runs on both success and failure, so the file handle is always released.
			configData.close();
		}
	}
}
