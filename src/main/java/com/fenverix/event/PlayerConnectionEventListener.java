/*
 * Sends a webhook to the webhook client on the async path each time a player logs in or out, as
 * PLAYER_JOIN or PLAYER_LEAVE with no details. Both handlers go through one dispatch step that
 * reads the player's UUID and name.
 */
package com.fenverix.event;

import com.fenverix.WebhookEventType;
import com.fenverix.webhook.WebhookHttpClient;

import java.util.Collections;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class PlayerConnectionEventListener {
	private final WebhookHttpClient webhookClient;

	public PlayerConnectionEventListener(WebhookHttpClient webhookClient) {
		this.webhookClient = Objects.requireNonNull(webhookClient);
	}

	@SubscribeEvent
	public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		dispatch(event.getEntity(), WebhookEventType.PLAYER_JOIN);
	}

	@SubscribeEvent
	public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		dispatch(event.getEntity(), WebhookEventType.PLAYER_LEAVE);
	}

	private void dispatch(Player player, WebhookEventType eventType) {
		UUID uuid = player.m_20148_();
		String name = resolvePlayerName(player);
		webhookClient.sendEventAsync(eventType, uuid, name, Collections.emptyMap());
	}

	private static String resolvePlayerName(Player player) {
		try {
			// A null profile or a null name yields an empty string, so the payload still carries a
			// player object with "name": "".
			if (player.m_36316_() == null || player.m_36316_().getName() == null) {
				return "";
			}
			return player.m_36316_().getName();
		} catch (RuntimeException ignored) {
			return "";
		}
	}
}
