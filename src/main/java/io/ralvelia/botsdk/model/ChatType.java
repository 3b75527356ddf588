/*
 * Maps the platform's lowercase chat type strings to constants and back: @JsonValue writes the
 * string and the creator reads it.
 */
package io.ralvelia.botsdk.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum ChatType {
    PRIVATE("private"),
    GROUP("group"),
    CHANNEL("channel"),
    UNKNOWN("unknown");

    private final String value;

    ChatType(String value) {
        this.value = value;
    }

    @JsonValue
    public String value() {
        return value;
    }

    /**
     * Matching ignores case. Null or an unrecognised string yields UNKNOWN.
     */
    @JsonCreator
    public static ChatType from(String raw) {
        if (raw == null) {
            return UNKNOWN;
        }
        // Linear scan over four constants; for example "Group" yields GROUP because case is
        // ignored, as the bot test checks.
        for (ChatType t : values()) {
            if (t.value.equalsIgnoreCase(raw)) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
