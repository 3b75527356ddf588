/*
 * Holds the fields of a send-message request as a mutable bean that Jackson writes out under
 * snake_case keys. The three-argument constructor fills the chat, virtual user and text, and
 * setReplyToMessageId or setType can then be chained on the same instance, since every setter
 * returns this.
 */
package io.ralvelia.botsdk.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Null fields are left out of the JSON, so an unset replyToMessageId produces no
 * reply_to_message_id key at all rather than a null value.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SimulateSendMessageParams {

    @JsonProperty("chat_id")
    private String chatId;

    @JsonProperty("virtual_user_id")
    private String virtualUserId;

    /**
     * Both constructors leave this at "text"; only setType changes it, and setting it to null
     * drops the key from the output.
     */
    @JsonProperty("type")
    private String type = "text";

    @JsonProperty("text")
    private String text;

    @JsonProperty("reply_to_message_id")
    private String replyToMessageId;

    public SimulateSendMessageParams() {}

    /**
     * Leaves type at "text" and replyToMessageId null.
     */
    public SimulateSendMessageParams(String chatId, String virtualUserId, String text) {
        this.chatId = chatId;
        this.virtualUserId = virtualUserId;
        this.text = text;
    }

    public String getChatId() { return chatId; }
    public SimulateSendMessageParams setChatId(String chatId) { this.chatId = chatId; return this; }

    public String getVirtualUserId() { return virtualUserId; }
    public SimulateSendMessageParams setVirtualUserId(String virtualUserId) { this.virtualUserId = virtualUserId; return this; }

    public String getType() { return type; }
    public SimulateSendMessageParams setType(String type) { this.type = type; return this; }

    public String getText() { return text; }
    public SimulateSendMessageParams setText(String text) { this.text = text; return this; }

    public String getReplyToMessageId() { return replyToMessageId; }
    public SimulateSendMessageParams setReplyToMessageId(String replyToMessageId) { this.replyToMessageId = replyToMessageId; return this; }
}
