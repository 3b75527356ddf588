/*
 * Carries only a message id and a reply markup map, with no text field; setters return this for
 * chaining.
 */
package io.ralvelia.botsdk.model;

import java.util.Map;

/**
 * 仅编辑内联键盘的入参
 */
public class EditMessageReplyMarkupParams {
    private String messageId;
    /**
     * The constructor accepts null here too; the map is kept by reference, not copied.
     */
    private Map<String, Object> replyMarkup; // 可选

    public EditMessageReplyMarkupParams() {}

    public EditMessageReplyMarkupParams(String messageId, Map<String, Object> replyMarkup) {
        this.messageId = messageId;
        this.replyMarkup = replyMarkup;
    }

    public String getMessageId() { return messageId; }

    public EditMessageReplyMarkupParams setMessageId(String messageId) {
        this.messageId = messageId;
        return this;
    }

    public Map<String, Object> getReplyMarkup() { return replyMarkup; }

    public EditMessageReplyMarkupParams setReplyMarkup(Map<String, Object> replyMarkup) {
        this.replyMarkup = replyMarkup;
        return this;
    }
}
