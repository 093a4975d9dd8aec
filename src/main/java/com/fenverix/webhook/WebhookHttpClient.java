/*
 * Turns events into signed HTTP POSTs and sends them on the caller's thread or through a bounded
 * async queue. Both paths start with tryPrepareWebhook, which reads ServerWebhookConfig, builds
 * the body and request, and returns empty when sending is off or the URL cannot be used. The async
 * path shares asyncPending and asyncInFlight under asyncCoordinator. Each enqueue pumps the queue,
 * and each finished send frees its slot and pumps again. A retrying send keeps its slot while it
 * waits on the shared scheduler thread. Config values are read at each call, so a reload affects
 * later sends and later attempts.
 */
package com.fenverix.webhook;

import com.fenverix.ServerWebhookConfig;
import com.fenverix.FenveRixMod;
import com.fenverix.WebhookEventType;
import com.fenverix.util.WebhookJson;
import com.fenverix.util.WebhookSignature;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * POSTs webhook payloads on the async path with a concurrency cap and on the blocking path for shutdown.
 *
 * <p>Optional {@link ServerWebhookConfig#retryExtraAttempts} retries transient failures (5xx or I/O) with
 * exponential backoff; client errors (4xx) are not retried.
 */
public final class WebhookHttpClient {
	/**
	 * Upper bound for one backoff delay; doubling stops growing here, which also keeps the long
	 * from overflowing.
	 */
	private static final long RETRY_BACKOFF_CAP_MILLIS = 60_000L;

	/** Single shared daemon thread that runs delayed retries. */
	private static final ScheduledExecutorService RETRY_SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "fenverix-retry");
		// As a daemon it does not keep the JVM alive, so retries still waiting when the JVM exits
		// do not run.
		t.setDaemon(true);
		return t;
	});

	/**
	 * The 15-second limit covers connection setup only; each request gets its own timeout from
	 * config in tryPrepareWebhook.
	 */
	private final HttpClient httpClient = HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(15))
		.build();

	/**
	 * FIFO of prepared requests waiting for a free slot; read and changed only while holding
	 * asyncCoordinator.
	 */
	private final ArrayDeque<PreparedWebhook> asyncPending = new ArrayDeque<>();
	/**
	 * Counts sends that hold a slot, from dequeue until their final attempt completes, including
	 * any time spent waiting on retry backoff.
	 */
	private int asyncInFlight;
	private final Object asyncCoordinator = new Object();

	/** Sends on the current thread (e.g. server stopping); respects enabled flags and URL. */
	public void sendEventBlocking(
		WebhookEventType eventType,
		UUID playerUuid,
		String playerName,
		Map<String, Object> details
	) {
		Optional<PreparedWebhook> prepared = tryPrepareWebhook(eventType, playerUuid, playerName, details);
		if (prepared.isEmpty()) {
			return;
		}
		PreparedWebhook p = prepared.get();
		// Example: retryExtraAttempts=2 gives 3 attempts, with sleeps before attempts 1 and 2
		// using the delays for failed indexes 0 and 1.
		int maxAttempts = totalWebhookAttempts();
		for (int attempt = 0; attempt < maxAttempts; attempt++) {
			if (attempt > 0) {
				long delayMs = retryDelayMillisAfterFailure(attempt - 1);
				try {
					Thread.sleep(delayMs);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					logWebhookOutcome(p.uri(), p.eventType(), null, e);
					return;
				}
				if (FenveRixMod.LOGGER.isDebugEnabled()) {
					FenveRixMod.LOGGER.debug(
						"[{}] Webhook retry {}/{} event={}",
						FenveRixMod.MOD_ID,
						attempt,
						maxAttempts - 1,
						p.eventType().wireName()
					);
				}
			}
			try {
				HttpResponse<Void> response = httpClient.send(p.request(), HttpResponse.BodyHandlers.discarding());
				// On the last attempt a 5xx is not retried; it is logged like any other status.
				boolean moreRetries = attempt < maxAttempts - 1;
				if (moreRetries && isRetryableHttpResponse(response)) {
					continue;
				}
				logWebhookOutcome(p.uri(), p.eventType(), response, null);
				return;
			} catch (IOException e) {
				// An IOException is retried while attempts remain; on the last attempt it is
				// logged as the failure.
				boolean moreRetries = attempt < maxAttempts - 1;
				if (moreRetries && isRetryableFailure(e)) {
					continue;
				}
				logWebhookOutcome(p.uri(), p.eventType(), null, e);
				return;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				logWebhookOutcome(p.uri(), p.eventType(), null, e);
				return;
			}
		}
	}

	/** Respects {@link ServerWebhookConfig#maxConcurrentRequests}; queues extra work until a slot frees. */
	public void sendEventAsync(
		WebhookEventType eventType,
		UUID playerUuid,
		String playerName,
		Map<String, Object> details
	) {
		Optional<PreparedWebhook> prepared = tryPrepareWebhook(eventType, playerUuid, playerName, details);
		if (prepared.isEmpty()) {
			return;
		}
		PreparedWebhook p = prepared.get();
		synchronized (asyncCoordinator) {
			asyncPending.addLast(p);
			pumpAsyncQueueLocked();
		}
	}

	/** Must hold {@link #asyncCoordinator}. */
	private void pumpAsyncQueueLocked() {
		// Math.max makes a zero or negative setting act as 1. The cap is read again on every pump,
		// so lowering it only stops new dequeues and does not cancel running sends.
		int max = Math.max(1, ServerWebhookConfig.maxConcurrentRequests);
		while (asyncInFlight < max && !asyncPending.isEmpty()) {
			PreparedWebhook next = asyncPending.removeFirst();
			// The slot is taken before the send starts and is given back only in the final
			// completion callback of runAsyncSendAttempt.
			asyncInFlight++;
			runAsyncSendAttempt(next, 0);
		}
	}

	private void runAsyncSendAttempt(PreparedWebhook p, int attemptIndex) {
		int maxAttempts = totalWebhookAttempts();
		// The completion callback can run off the server thread, which is why the slot bookkeeping
		// locks and the logging is handed to runOnServer.
		httpClient.sendAsync(p.request(), HttpResponse.BodyHandlers.discarding()).whenComplete((response, throwable) -> {
			Throwable root = unwrapThrowable(throwable);
			// Retry when attempts remain and either the failure unwraps to an IOException or the
			// status is 5xx. A success, a 4xx, an interruption or an Error ends the send here.
			boolean retryable = attemptIndex < maxAttempts - 1
				&& (isRetryableFailure(root) || isRetryableHttpResponse(response));
			if (retryable) {
				long delayMs = retryDelayMillisAfterFailure(attemptIndex);
				if (FenveRixMod.LOGGER.isDebugEnabled()) {
					FenveRixMod.LOGGER.debug(
						"[{}] Webhook scheduling retry in {}ms ({}/{}) event={}",
						FenveRixMod.MOD_ID,
						delayMs,
						attemptIndex + 1,
						maxAttempts - 1,
						p.eventType().wireName()
					);
				}
				// The retry keeps the slot it already holds, so queued events wait behind sends
				// that are backing off.
				RETRY_SCHEDULER.schedule(() -> runAsyncSendAttempt(p, attemptIndex + 1), delayMs, TimeUnit.MILLISECONDS);
				return;
			}
			// The throwable is logged as received, which may still be wrapped in
			// CompletionException.
			runOnServer(() -> logWebhookOutcome(p.uri(), p.eventType(), response, throwable));
			synchronized (asyncCoordinator) {
				// Each dequeued send reaches this point once, so the increment in
				// pumpAsyncQueueLocked is matched exactly.
				asyncInFlight--;
				pumpAsyncQueueLocked();
			}
		});
	}

	private static int totalWebhookAttempts() {
		// A negative setting counts as zero extra attempts, so at least one attempt is made.
		return 1 + Math.max(0, ServerWebhookConfig.retryExtraAttempts);
	}

	/**
	 * The delay after failed attempt N is base × 2^N, capped at 60 s. With base 500 ms, failed
	 * indexes 0, 1 and 2 give 500, 1000 and 2000 ms; a base of zero or below becomes 1 ms.
	 */
	private static long retryDelayMillisAfterFailure(int failedAttemptIndex) {
		long base = Math.max(1L, ServerWebhookConfig.retryInitialBackoffMillis);
		long delay = base;
		for (int i = 0; i < failedAttemptIndex; i++) {
			delay = Math.min(delay * 2L, RETRY_BACKOFF_CAP_MILLIS);
		}
		return delay;
	}

	private static boolean isRetryableHttpResponse(HttpResponse<Void> response) {
		if (response == null) {
			return false;
		}
		int code = response.statusCode();
		// Only 5xx is retryable. A null response means the send threw, and that case is judged by
		// isRetryableFailure instead.
		return code >= 500 && code <= 599;
	}

	private static boolean isRetryableFailure(Throwable throwable) {
		if (throwable == null) {
			return false;
		}
		Throwable t = unwrapThrowable(throwable);
		if (t instanceof InterruptedException) {
			return false;
		}
		if (t instanceof Error) {
			return false;
		}
		return t instanceof IOException;
	}

	private static Throwable unwrapThrowable(Throwable throwable) {
		Throwable t = throwable;
		// sendAsync failures arrive wrapped in CompletionException, so the layers are peeled off
		// to test the real cause. A CompletionException with no cause is returned as is.
		while (t instanceof CompletionException && t.getCause() != null) {
			t = t.getCause();
		}
		return t;
	}

	private static Optional<PreparedWebhook> tryPrepareWebhook(
		WebhookEventType eventType,
		UUID playerUuid,
		String playerName,
		Map<String, Object> details
	) {
		// A disabled client or event type skips silently; only URL and signature problems log a
		// warning.
		if (!ServerWebhookConfig.enabled) {
			return Optional.empty();
		}
		if (!ServerWebhookConfig.isEventTypeEnabled(eventType)) {
			return Optional.empty();
		}

		String url = ServerWebhookConfig.webhookUrl;
		if (url == null || url.isBlank()) {
			FenveRixMod.LOGGER.warn(
				"[{}] webhookUrl is empty; skipping {}",
				FenveRixMod.MOD_ID,
				eventType.wireName()
			);
			return Optional.empty();
		}

		URI uri;
		try {
			// The URL is trimmed before parsing, and a syntax error from URI.create is caught
			// below.
			uri = URI.create(url.trim());
		} catch (IllegalArgumentException e) {
			FenveRixMod.LOGGER.warn(
				"[{}] Invalid webhookUrl; skipping {}: {}",
				FenveRixMod.MOD_ID,
				eventType.wireName(),
				e.toString()
			);
			return Optional.empty();
		}

		if (!isHttpOrHttps(uri)) {
			String scheme = uri.getScheme();
			FenveRixMod.LOGGER.warn(
				"[{}] webhookUrl must use http or https; skipping {} (scheme={})",
				FenveRixMod.MOD_ID,
				eventType.wireName(),
				scheme != null ? scheme : "<missing>"
			);
			return Optional.empty();
		}

		// The id, timestamp and body are fixed here, so every retry of this event resends the same
		// bytes and signature.
		UUID eventId = UUID.randomUUID();
		Instant occurredAt = Instant.now();
		Map<String, Object> detailMap = details != null ? details : Collections.emptyMap();
		String json = WebhookJson.buildPayload(eventId, eventType, occurredAt, playerUuid, playerName, detailMap);

		// Debug mode logs at info level with the URL and a redacted payload; otherwise only the
		// event name is logged, and only when debug logging is on.
		if (ServerWebhookConfig.debug) {
			String logPayload = WebhookJson.redactSensitiveDetailsForDebugLog(eventType, json);
			FenveRixMod.LOGGER.info(
				"[{}] Webhook debug: url={} event={} payload={}",
				FenveRixMod.MOD_ID,
				uri,
				eventType.wireName(),
				logPayload
			);
		} else if (FenveRixMod.LOGGER.isDebugEnabled()) {
			FenveRixMod.LOGGER.debug(
				"[{}] Sending webhook event={}",
				FenveRixMod.MOD_ID,
				eventType.wireName()
			);
		}

		String secret = ServerWebhookConfig.secret;
		boolean hasSecret = secret != null && !secret.isBlank();
		// A zero or negative timeout setting becomes 1 ms, which Duration and HttpRequest accept.
		long timeoutMs = Math.max(1L, ServerWebhookConfig.timeoutMillis);
		HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(uri)
			.timeout(Duration.ofMillis(timeoutMs))
			.header("Content-Type", "application/json")
			.header("User-Agent", "FenveRix/1.0");

		if (hasSecret) {
			try {
				// The signature covers exactly the JSON string that becomes the UTF-8 body. If
				// computing it fails, the event is dropped rather than sent unsigned.
				requestBuilder.header("X-Webhook-Signature", WebhookSignature.hmacSha256Hex(secret, json));
			} catch (IllegalStateException e) {
				FenveRixMod.LOGGER.warn(
					"[{}] Failed to compute webhook signature for {}: {}",
					FenveRixMod.MOD_ID,
					eventType.wireName(),
					e.toString()
				);
				return Optional.empty();
			}
		}

		HttpRequest request = requestBuilder
			.POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
			.build();

		return Optional.of(new PreparedWebhook(uri, eventType, request));
	}

	/**
	 * Callers pass either a throwable or a non-null response; the URL appears in the log only in
	 * debug mode.
	 */
	private static void logWebhookOutcome(
		URI uri,
		WebhookEventType eventType,
		HttpResponse<Void> response,
		Throwable throwable
	) {
		String wire = eventType.wireName();
		if (throwable != null) {
			if (ServerWebhookConfig.debug) {
				FenveRixMod.LOGGER.warn(
					"[{}] Webhook failed url={} event={}: {}",
					FenveRixMod.MOD_ID,
					uri,
					wire,
					throwable.toString()
				);
			} else {
				FenveRixMod.LOGGER.warn(
					"[{}] Webhook failed event={}: {}",
					FenveRixMod.MOD_ID,
					wire,
					throwable.toString()
				);
			}
			return;
		}
		if (ServerWebhookConfig.debug) {
			FenveRixMod.LOGGER.info(
				"[{}] Webhook response url={} event={} status={}",
				FenveRixMod.MOD_ID,
				uri,
				wire,
				response.statusCode()
			);
		} else if (FenveRixMod.LOGGER.isDebugEnabled()) {
			FenveRixMod.LOGGER.debug(
				"[{}] Webhook response event={} status={}",
				FenveRixMod.MOD_ID,
				wire,
				response.statusCode()
			);
		}
	}

	/**
	 * When no server is running the task runs inline on the current thread.
	 */
	private static void runOnServer(Runnable task) {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server != null) {
			server.execute(task);
		} else {
			task.run();
		}
	}

	/**
	 * Scheme matching ignores case; a relative URL has a null scheme and is rejected.
	 */
	private static boolean isHttpOrHttps(URI uri) {
		String scheme = uri.getScheme();
		return scheme != null
			&& (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
	}

	/**
	 * Holds everything needed to send or resend one event; the request is built once and reused
	 * for every attempt.
	 */
	private record PreparedWebhook(URI uri, WebhookEventType eventType, HttpRequest request) {
	}
}
