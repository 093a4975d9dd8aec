/*
 * Builds the JSON body for each webhook and makes a log copy with message text hidden.
 * buildPayload fills an insertion-ordered map with the event id, the wire name, an ISO-8601
 * instant, the configured server id and the optional player and details blocks, then serializes it
 * with Gson. The redaction path parses that JSON again, overwrites chat or death text with a
 * placeholder and serializes it once more. When it cannot, it returns the input unchanged.
 */
package com.fenverix.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.fenverix.ServerWebhookConfig;
import com.fenverix.WebhookEventType;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class WebhookJson {
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final String REDACTED_PLACEHOLDER = "<redacted>";

	private WebhookJson() {
	}

	public static String buildPayload(
		UUID eventId,
		WebhookEventType eventType,
		Instant occurredAtUtc,
		UUID playerUuid,
		String playerName,
		Map<String, Object> details
	) {
		Map<String, Object> root = new LinkedHashMap<>();
		root.put("event_id", eventId.toString());
		root.put("event_type", eventType.wireName());
		root.put("occurred_at", occurredAtUtc.toString());
		// serverId is read on every call, so a config reload changes later payloads.
		root.put("server_id", ServerWebhookConfig.serverId);
		// The player object appears only when a UUID is given. Lifecycle events pass null for both
		// fields and get no player key, while a UUID with a null name gets "name": "".
		if (playerUuid != null) {
			Map<String, Object> player = new LinkedHashMap<>();
			player.put("uuid", playerUuid.toString());
			player.put("name", playerName != null ? playerName : "");
			root.put("player", player);
		}
		// An empty or null map leaves out the details key entirely; join and leave payloads
		// therefore have none.
		if (details != null && !details.isEmpty()) {
			root.put("details", details);
		}
		return GSON.toJson(root);
	}

	/**
	 * Returns a copy of {@code payloadJson} with chat / death message text replaced in {@code details}
	 * for {@link WebhookEventType#CHAT_MESSAGE} and {@link WebhookEventType#PLAYER_DEATH}.
	 */
	public static String redactSensitiveDetailsForDebugLog(WebhookEventType eventType, String payloadJson) {
		if (eventType == null || payloadJson == null) {
			return payloadJson;
		}
		switch (eventType) {
			case CHAT_MESSAGE:
				return redactDetailKeys(payloadJson, "message");
			case PLAYER_DEATH:
				return redactDetailKeys(payloadJson, "death_message");
			default:
				return payloadJson;
		}
	}

	/**
	 * Only keys already present in an object-valued details are replaced. Input that is not a JSON
	 * object, or has no details object, comes back as the original string.
	 */
	private static String redactDetailKeys(String payloadJson, String... detailKeys) {
		try {
			JsonObject root = JsonParser.parseString(payloadJson).getAsJsonObject();
			if (!root.has("details") || !root.get("details").isJsonObject()) {
				return payloadJson;
			}
			JsonObject details = root.getAsJsonObject("details");
			for (String key : detailKeys) {
				if (details.has(key)) {
					details.addProperty(key, REDACTED_PLACEHOLDER);
				}
			}
			return GSON.toJson(root);
		} catch (JsonParseException | IllegalStateException | ClassCastException ignored) {
			return payloadJson;
		}
	}
}
