/*
 * Holds a sendDice request: chat, emoji, an optional message to reply to and reply markup, all
 * null until set through chainable setters.
 */
package io.ralvelia.botsdk.model;

/** 发送骰子入参：sendDice */
public class SendDiceParams {
    private String chatId;
    /**
     * No default; left null unless set.
     */
    private String emoji;
    private String replyToMessageId;
    /**
     * Typed as Object, so any markup value is accepted as given.
     */
    private Object replyMarkup;

    public String getChatId() { return chatId; }
    public SendDiceParams setChatId(String chatId) { this.chatId = chatId; return this; }

    public String getEmoji() { return emoji; }
    public SendDiceParams setEmoji(String emoji) { this.emoji = emoji; return this; }

    public String getReplyToMessageId() { return replyToMessageId; }
    public SendDiceParams setReplyToMessageId(String replyToMessageId) { this.replyToMessageId = replyToMessageId; return this; }

    public Object getReplyMarkup() { return replyMarkup; }
    public SendDiceParams setReplyMarkup(Object replyMarkup) { this.replyMarkup = replyMarkup; return this; }
}
