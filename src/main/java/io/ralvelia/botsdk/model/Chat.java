/*
 * Plain holder for a chat decoded from update JSON; its type goes through ChatType.from, so an
 * unrecognised string becomes UNKNOWN, while a missing type leaves the field null.
 */
package io.ralvelia.botsdk.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 会话：{ id, type, title }
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Chat {
    private String id;
    private ChatType type;
    private String title;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public ChatType getType() { return type; }
    public void setType(ChatType type) { this.type = type; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
}
