/*
 * Holds a text send request: target chat and text, plus an optional message to reply to and an
 * optional markup map; setters return this so calls can chain.
 */
package io.ralvelia.botsdk.model;

import java.util.Map;

/**
 * 发送文本入参
 * 入参字段：chatId, text, replyMarkup?, replyToMessageId?
 */
public class SendMessageParams {
    private String chatId;                          // 必填：目标会话/群/频道 id
    private String text;                            // 必填：消息文本
    private String replyToMessageId;                // 可选：回复某条消息
    /**
     * The map is kept by reference, not copied, so edits to the caller's map after setReplyMarkup
     * still reach this object.
     */
    private Map<String, Object> replyMarkup;        // 可选：结构直接用 Map 承接

    /**
     * Every field starts null; set chatId and text before sending.
     */
    public SendMessageParams() {}

    /**
     * Leaves replyToMessageId and replyMarkup null.
     */
    public SendMessageParams(String chatId, String text) {
        this.chatId = chatId;
        this.text = text;
    }

    public String getChatId() { return chatId; }

    public SendMessageParams setChatId(String chatId) {
        this.chatId = chatId;
        return this;
    }

    public String getText() { return text; }

    public SendMessageParams setText(String text) {
        this.text = text;
        return this;
    }

    public String getReplyToMessageId() { return replyToMessageId; }

    public SendMessageParams setReplyToMessageId(String replyToMessageId) {
        this.replyToMessageId = replyToMessageId;
        return this;
    }

    public Map<String, Object> getReplyMarkup() { return replyMarkup; }

    public SendMessageParams setReplyMarkup(Map<String, Object> replyMarkup) {
        this.replyMarkup = replyMarkup;
        return this;
    }
}
