/*
 * Runs the mod end to end: a local JDK HttpServer records the parsed body, raw text and signature
 * header of each webhook in a shared queue, while one stub server, started once for the class, is
 * fed console lines. Before each test the config file is rewritten to a fast base (250 ms timeout,
 * no retries) and both queues are emptied. The server reloads a changed file only when it handles
 * its next line, so each test writes its config, then runs lines, then drains webhooks with
 * next(). STATUSES scripts the receiver's reply to each request in arrival order.
 */
package com.fenverix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenverix.util.WebhookJson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the mod in the stand-in server, as a server owner does, and receives its webhooks. Every
 * test runs with maxConcurrentRequests = 1, so webhooks arrive in the order they were sent: a
 * webhook that should not have been sent shows up before the next expected one.
 */
class FenveRixModTest {
	/**
	 * The raw text is kept beside the parsed body so that signature and retry checks compare exact
	 * payloads; signature is null when the request carries no X-Webhook-Signature header.
	 */
	private record Received(JsonObject body, String raw, String signature) {
		String type() {
			return body.get("event_type").getAsString();
		}
	}

	/**
	 * Filled by the receiver's pool threads and drained by the test thread, so it must be a
	 * thread-safe queue that can be polled with a timeout.
	 */
	private static final BlockingQueue<Received> RECEIVED = new LinkedBlockingQueue<>();
	/** Status for each next request; none means 204, and 0 holds the request past the client's timeout. */
	private static final Queue<Integer> STATUSES = new ConcurrentLinkedQueue<>();
	private static String url;
	private static Path configFile;
	private static MinecraftServer server;
	private static String firstConfig;
	/**
	 * Captured once at startup, because the BeforeEach clear would otherwise discard it; it stays
	 * null if nothing arrived within 5 s.
	 */
	private static Received started;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 asks the OS for a free port, which is read back into url below.
		HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/hook", exchange -> {
			String raw = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			// The body is queued before any hold, so a request that will time out is still seen by
			// the test straight away.
			RECEIVED.add(new Received(JsonParser.parseString(raw).getAsJsonObject(), raw, exchange.getRequestHeaders().getFirst("X-Webhook-Signature")));
			// One status is consumed per request; with [503, 0] the first request gets 503, the
			// second is held for 1000 ms and then gets 204, and every later one gets 204.
			Integer status = STATUSES.poll();
			if (status != null && status == 0) {
				try {
					// 1000 ms is well past the base timeoutMillis of 250, so the client has given
					// up before this reply is sent.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(status == null || status == 0 ? 204 : status, -1);
			exchange.close();
		});
		// A cached pool lets a new request be recorded while an earlier one is still held.
		receiver.setExecutor(Executors.newCachedThreadPool());
		receiver.start();
		url = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook";

		Path gameDir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "server");
		configFile = gameDir.resolve("config").resolve(ServerWebhookConfig.CONFIG_FILE_NAME);
		Files.createDirectories(configFile.getParent());
		// Only three keys are written; the server adds every other key with its default and saves
		// the file, which firstConfig captures.
		Files.writeString(configFile, "webhookUrl = \"" + url + "\"\nserverId = \"from-file\"\n[events]\nserverStarted = true\n");
		server = MinecraftServer.start(FenveRixMod.class.getName(), gameDir);
		firstConfig = Files.readString(configFile);
		started = RECEIVED.poll(5, TimeUnit.SECONDS);
	}

	@BeforeEach
	void baseConfig() throws IOException {
		writeConfig();
		RECEIVED.clear();
		STATUSES.clear();
	}

	/** Writes the test's base config with these "key = value" settings over it; "events.x" goes under [events]. */
	private static void writeConfig(String... settings) throws IOException {
		// A setting repeated in the arguments replaces the base value in its original position;
		// for example "retryExtraAttempts = 2" overwrites "0".
		Map<String, String> values = new LinkedHashMap<>();
		List<String> all = new ArrayList<>(List.of("webhookUrl = \"" + url + "\"", "timeoutMillis = 250", "maxConcurrentRequests = 1",
			"retryExtraAttempts = 0", "retryInitialBackoffMillis = 50", "events.playerDeath = true", "events.chatMessage = true",
			"events.serverStopping = true"));
		all.addAll(List.of(settings));
		for (String setting : all) {
			// The limit of 2 keeps any " = " that appears inside a value.
			String[] keyValue = setting.split(" = ", 2);
			values.put(keyValue[0], keyValue[1]);
		}
		StringBuilder top = new StringBuilder();
		StringBuilder events = new StringBuilder("[events]\n");
		// An "events." key loses its 7-character prefix and goes under [events]; top-level keys
		// are written first, because in TOML every key after a table header belongs to that table.
		values.forEach((key, value) -> (key.startsWith("events.") ? events.append(key.substring(7)) : top.append(key))
			.append(" = ").append(value).append('\n'));
		Files.writeString(configFile, top.append(events).toString());
	}

	private static void line(String consoleLine) throws Exception {
		// runLine blocks until the server thread has handled the line and returns false only after
		// "stop", so this also catches an unexpected stop.
		assertTrue(server.runLine(consoleLine));
	}

	private static Received next() throws InterruptedException {
		Received received = RECEIVED.poll(5, TimeUnit.SECONDS);
		assertNotNull(received, "no webhook received");
		return received;
	}

	/**
	 * System.err is process-wide, so it is swapped only while runLine blocks and is restored in
	 * finally even if the line fails.
	 */
	private static String stderrOf(String consoleLine) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true, UTF_8));
		try {
			line(consoleLine);
		} finally {
			System.setErr(err);
		}
		return captured.toString(UTF_8);
	}

	@Test
	void configLoadWritesEveryKeyAndAppliesTheFile() {
		assertTrue(firstConfig.contains("#When false, no webhooks are sent.\nenabled = true"), firstConfig);
		assertTrue(firstConfig.contains("[events]"), firstConfig);
		assertTrue(firstConfig.contains("playerLeave = true"), firstConfig);
		assertNotNull(started, "server_started not received");
		// A server_id of "from-file" shows the file was loaded before server_started was sent.
		assertEquals("from-file", started.body().get("server_id").getAsString());
	}

	@Test
	void hotReloadChangesWhatIsSent() throws Exception {
		writeConfig("serverId = \"reloaded\"");
		line("join Alice");
		assertEquals("reloaded", next().body().get("server_id").getAsString());
	}

	@Test
	void reloadCommandAppliesTheFileAndNeedsPermission() throws Exception {
		List<String> replies = new ArrayList<>();
		writeConfig("serverId = \"by-command\"");
		// Level 4 passes the command's requirement, and 1 is the command's success result.
		assertEquals(1, server.dispatcher.execute("fenverix reload", new CommandSourceStack(4, replies::add)));
		assertEquals("by-command", ServerWebhookConfig.serverId);
		// With the file gone, the watcher check skips the reload, so only the command itself runs
		// into the missing file and returns 0.
		Files.delete(configFile);
		assertEquals(0, server.dispatcher.execute("fenverix reload", new CommandSourceStack(4, replies::add)));
		assertEquals(List.of("[fenverix] Configuration reloaded from fenverix-server.toml.", "[fenverix] Config reload failed; see server log."), replies);
		// At level 0 the requirement fails, and the stub dispatcher throws for a command the
		// source may not use.
		assertThrows(IllegalArgumentException.class, () -> server.dispatcher.execute("fenverix reload", new CommandSourceStack(0, replies::add)));
	}

	@Test
	void joinAndLeaveSendThePlayer() throws Exception {
		line("join Alice");
		line("leave Alice");
		for (String type : List.of("player_join", "player_leave")) {
			Received received = next();
			assertEquals(type, received.type());
			JsonObject player = received.body().getAsJsonObject("player");
			// The stub server gives each player the offline-mode UUID of "OfflinePlayer:" plus the
			// name.
			assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(UTF_8)).toString(), player.get("uuid").getAsString());
			assertEquals("Alice", player.get("name").getAsString());
			assertFalse(received.body().has("details"));
		}
	}

	@Test
	void playerDeathSendsDetailsAndAMobDeathNothing() throws Exception {
		line("join Bob");
		line("die Bob fall");
		// Zombie is not online, so a plain LivingEntity dies; the leave arriving straight after
		// Bob's death shows that no webhook was sent for it.
		line("die Zombie fall");
		line("leave Bob");
		assertEquals("player_join", next().type());
		JsonObject details = next().body().getAsJsonObject("details");
		assertEquals("fall", details.get("damage_type").getAsString());
		assertTrue(details.get("death_message").getAsString().contains("Bob"));
		assertEquals("player_leave", next().type());
	}

	@Test
	void chatSendsTheMessageUnlessCanceled() throws Exception {
		// The listener stays on the static bus for the rest of the class and cancels only the
		// exact text "canceled".
		MinecraftForge.EVENT_BUS.addListener((ServerChatEvent event) -> event.setCanceled(event.getRawText().equals("canceled")));
		line("chat Carol hi there");
		line("chat Carol canceled");
		line("leave Carol");
		Received chat = next();
		assertEquals("chat_message", chat.type());
		assertEquals("hi there", chat.body().getAsJsonObject("details").get("message").getAsString());
		// player_leave coming next shows the canceled chat sent nothing.
		assertEquals("player_leave", next().type());
	}

	@Test
	void serverStartedHasNoPlayer() {
		assertNotNull(started, "server_started not received");
		assertEquals("server_started", started.type());
		assertFalse(started.body().has("player"));
	}

	@Test
	void serverStoppingIsSentWithItsRetriesBeforeStopReturns() throws Exception {
		writeConfig("retryExtraAttempts = 1");
		STATUSES.add(503);
		// RECEIVED.size() is read with no wait, so both the first attempt and its retry must
		// already have finished while stop was being handled.
		assertFalse(server.runLine("stop"));
		assertEquals(2, RECEIVED.size(), "server_stopping and its retry not received before stop returned");
		assertEquals("server_stopping", RECEIVED.poll().type());
	}

	@Test
	void signatureIsTheHmacOfTheBodyAndAbsentWithoutSecret() throws Exception {
		writeConfig("secret = \"s3cret\"");
		line("join Dave");
		Received signed = next();
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("s3cret".getBytes(UTF_8), "HmacSHA256"));
		// The expected value is recomputed from the received raw text, so it matches only if the
		// signature covers the exact bytes that were sent.
		assertEquals(HexFormat.of().formatHex(mac.doFinal(signed.raw().getBytes(UTF_8))), signed.signature());
		// The base config has no secret, so the next request carries no signature header.
		writeConfig();
		line("leave Dave");
		assertNull(next().signature());
	}

	@Test
	void failuresAreRetriedWithTheSameBodyAndClientErrorsAreNot() throws Exception {
		writeConfig("retryExtraAttempts = 2");
		// With 2 extra attempts there are 3 tries: 503, then a held request that times out after
		// 250 ms, then 204; all three must carry the same raw body.
		STATUSES.addAll(List.of(503, 0));
		line("join Erin");
		String first = next().raw();
		assertEquals(first, next().raw(), "5xx not retried with the same body");
		assertEquals(first, next().raw(), "timeout not retried with the same body");
		// Only the leave gets 400; had it been retried, a second player_leave would arrive before
		// player_join.
		STATUSES.add(400);
		line("leave Erin");
		line("join Erin");
		assertEquals("player_leave", next().type());
		assertEquals("player_join", next().type(), "4xx was retried");
	}

	@Test
	void asyncWebhooksOverTheCapWaitForAFreeSlot() throws Exception {
		STATUSES.add(0);
		line("join Fay");
		line("leave Fay");
		assertEquals("player_join", next().type());
		// The held join frees its single slot only when the client times out at 250 ms, so nothing
		// may arrive within this 200 ms window.
		assertNull(RECEIVED.poll(200, TimeUnit.MILLISECONDS), "second webhook sent while the first was in flight");
		assertEquals("player_leave", next().type());
	}

	@Test
	void disabledToggledOffOrNonHttpSendsNothing() throws Exception {
		// None of the three joins may send anything; the leave being the next webhook received
		// proves it.
		writeConfig("enabled = false");
		line("join Gus");
		writeConfig("events.playerJoin = false");
		line("join Gus");
		writeConfig("webhookUrl = \"ftp://localhost/hook\"");
		assertTrue(stderrOf("join Gus").contains("webhookUrl must use http or https"));
		writeConfig();
		line("leave Gus");
		assertEquals("player_leave", next().type());
	}

	/**
	 * Calls WebhookJson directly; no server or HTTP is involved.
	 */
	@Test
	void debugLogRedactsChatAndDeathTextOnly() {
		UUID player = UUID.randomUUID();
		Instant now = Instant.now();
		Map<String, Object> chat = Map.of("message", "my secret");
		String chatJson = WebhookJson.buildPayload(player, WebhookEventType.CHAT_MESSAGE, now, player, "Hal", chat);
		// Only the message value becomes "<redacted>"; the rest of the JSON stays byte for byte
		// the same.
		assertEquals(chatJson.replace("my secret", "<redacted>"), WebhookJson.redactSensitiveDetailsForDebugLog(WebhookEventType.CHAT_MESSAGE, chatJson));
		Map<String, Object> death = new LinkedHashMap<>(Map.of("damage_type", "fall"));
		death.put("death_message", "Hal fell");
		String deathJson = WebhookJson.buildPayload(player, WebhookEventType.PLAYER_DEATH, now, player, "Hal", death);
		// damage_type "fall" is kept and only death_message is replaced.
		assertEquals(deathJson.replace("Hal fell", "<redacted>"), WebhookJson.redactSensitiveDetailsForDebugLog(WebhookEventType.PLAYER_DEATH, deathJson));
		// The same details as the chat payload are kept for a join, so redaction depends on the
		// event type, not on the key name.
		String joinJson = WebhookJson.buildPayload(player, WebhookEventType.PLAYER_JOIN, now, player, "Hal", chat);
		assertEquals(joinJson, WebhookJson.redactSensitiveDetailsForDebugLog(WebhookEventType.PLAYER_JOIN, joinJson));
	}
}
