/*
 * Carries the message id and new text for an edit, plus an optional reply markup map; setters
 * return this so calls chain.
 */
package io.ralvelia.botsdk.model;

import java.util.Map;

/**
 * 编辑消息入参：{ messageId, text, replyMarkup? }
 */
public class EditMessageParams {
    private String messageId;
    private String text;
    /**
     * Held as a free-form map and stored by reference, so later changes to the caller's map show
     * here; null means none.
     */
    private Map<String, Object> replyMarkup; // 可选

    public EditMessageParams() {}

    public EditMessageParams(String messageId, String text) {
        this.messageId = messageId;
        this.text = text;
    }

    public String getMessageId() { return messageId; }

    public EditMessageParams setMessageId(String messageId) {
        this.messageId = messageId;
        return this;
    }

    public String getText() { return text; }

    public EditMessageParams setText(String text) {
        this.text = text;
        return this;
    }

    public Map<String, Object> getReplyMarkup() { return replyMarkup; }

    public EditMessageParams setReplyMarkup(Map<String, Object> replyMarkup) {
        this.replyMarkup = replyMarkup;
        return this;
    }
}
