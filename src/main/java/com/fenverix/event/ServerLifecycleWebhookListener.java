/*
 * Reports server start and server stopping to the webhook client with no player or details, so the
 * payloads carry neither key. Start goes through the async queue. Stopping uses the blocking path,
 * so that POST, including any retries and backoff sleeps, finishes on the calling thread before
 * the handler returns.
 */
package com.fenverix.event;

import com.fenverix.WebhookEventType;
import com.fenverix.webhook.WebhookHttpClient;

import java.util.Collections;
import java.util.Objects;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ServerLifecycleWebhookListener {
	private final WebhookHttpClient webhookClient;

	public ServerLifecycleWebhookListener(WebhookHttpClient webhookClient) {
		this.webhookClient = Objects.requireNonNull(webhookClient);
	}

	@SubscribeEvent
	public void onServerStarted(ServerStartedEvent event) {
		webhookClient.sendEventAsync(WebhookEventType.SERVER_STARTED, null, null, Collections.emptyMap());
	}

	@SubscribeEvent
	public void onServerStopping(ServerStoppingEvent event) {
		webhookClient.sendEventBlocking(WebhookEventType.SERVER_STOPPING, null, null, Collections.emptyMap());
	}
}
