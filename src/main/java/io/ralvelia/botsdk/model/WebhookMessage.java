/*
 * The message inside an update: message_id maps to messageId, chat decodes into Chat, and other
 * fields such as from are dropped by ignoreUnknown. text stays null when the message carries none.
 */
package io.ralvelia.botsdk.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Update 中的消息：{ message_id, chat, text }
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebhookMessage {
    @JsonProperty("message_id")
    private String messageId;

    private Chat chat;

    private String text;

    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }

    public Chat getChat() { return chat; }
    public void setChat(Chat chat) { this.chat = chat; }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
