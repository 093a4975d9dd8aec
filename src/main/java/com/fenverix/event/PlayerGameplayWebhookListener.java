/*
 * Turns player deaths and chat lines into PLAYER_DEATH and CHAT_MESSAGE webhooks with an ordered
 * details map, sent on the async client path. Both handlers skip events that are already canceled.
 * Neither handler changes the event.
 */
package com.fenverix.event;

import com.fenverix.WebhookEventType;
import com.fenverix.webhook.WebhookHttpClient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class PlayerGameplayWebhookListener {
	private final WebhookHttpClient webhookClient;

	public PlayerGameplayWebhookListener(WebhookHttpClient webhookClient) {
		this.webhookClient = Objects.requireNonNull(webhookClient);
	}

	/**
	 * LOWEST priority makes this run after higher-priority listeners, so the isCanceled check sees
	 * their cancellations; a canceled death sends nothing.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public void onLivingDeath(LivingDeathEvent event) {
		if (event.isCanceled()) {
			return;
		}
		// Only ServerPlayer deaths are reported; any other living entity returns here without a
		// send.
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		// LinkedHashMap keeps damage_type ahead of death_message in the serialized details object.
		Map<String, Object> details = new LinkedHashMap<>();
		DamageSource source = event.getSource();
		details.put("damage_type", source.m_19385_());
		details.put(
			"death_message",
			source.m_6157_(player).getString()
		);
		String name = resolvePlayerName(player);
		webhookClient.sendEventAsync(WebhookEventType.PLAYER_DEATH, player.m_20148_(), name, details);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public void onServerChat(ServerChatEvent event) {
		if (event.isCanceled()) {
			return;
		}
		ServerPlayer player = event.getPlayer();
		Map<String, Object> details = new LinkedHashMap<>();
		// The raw chat text is sent as is; only the debug-log copy built by WebhookJson replaces
		// it with the placeholder.
		details.put("message", event.getRawText());
		String name = resolvePlayerName(player);
		webhookClient.sendEventAsync(WebhookEventType.CHAT_MESSAGE, player.m_20148_(), name, details);
	}

	/**
	 * Same fallback as in the connection listener: a null or throwing lookup becomes an empty name
	 * instead of aborting the send.
	 */
	private static String resolvePlayerName(ServerPlayer player) {
		try {
			if (player.m_36316_() == null || player.m_36316_().getName() == null) {
				return "";
			}
			return player.m_36316_().getName();
		} catch (RuntimeException ignored) {
			return "";
		}
	}
}
