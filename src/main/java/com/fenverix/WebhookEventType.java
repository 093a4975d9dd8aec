package com.fenverix;

/** The webhook events; {@link #wireName()} is the {@code event_type} in the JSON body. */
public enum WebhookEventType {
	PLAYER_JOIN("player_join"),
	PLAYER_LEAVE("player_leave"),
	PLAYER_DEATH("player_death"),
	CHAT_MESSAGE("chat_message"),
	SERVER_STARTED("server_started"),
	SERVER_STOPPING("server_stopping");

	private final String wireName;

	WebhookEventType(String wireName) {
		this.wireName = wireName;
	}

	public String wireName() {
		return wireName;
	}
}
