/*
 * Maps event type strings to constants in both directions for Jackson: value() is what gets
 * written out and from() is what reads a string back in.
 */
package io.ralvelia.botsdk.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum UpdateType {
    MESSAGE("message"),
    PHOTO("photo"),
    DOCUMENT("document"),
    VIDEO("video"),
    AUDIO("audio"),
    LOCATION("location"),
    EDITED_MESSAGE("edited_message"),
    MESSAGE_DELETED("message_deleted"),
    MESSAGE_READ("message_read"),
    MESSAGE_DELIVERED("message_delivered"),
    CALLBACK_QUERY("callback_query"),
    INLINE_QUERY("inline_query"),
    FRIEND_REQUEST("friend_request"),
    MY_CHAT_MEMBER("my_chat_member"),
    CHAT_MEMBER("chat_member"),
    CHAT_JOIN_REQUEST("chat_join_request"),
    UNKNOWN("unknown");

    private final String value;

    UpdateType(String value) {
        this.value = value;
    }

    /**
     * Writes each constant as its lowercase string, e.g. CHAT_MEMBER as "chat_member".
     */
    @JsonValue
    public String value() {
        return value;
    }

    /**
     * Scans the constants and compares ignoring case, so "Chat_Member" gives CHAT_MEMBER; null or
     * any unlisted string such as "poll" gives UNKNOWN instead of failing.
     */
    @JsonCreator
    public static UpdateType from(String raw) {
        if (raw == null) {
            return UNKNOWN;
        }
        for (UpdateType t : values()) {
            if (t.value.equalsIgnoreCase(raw)) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
