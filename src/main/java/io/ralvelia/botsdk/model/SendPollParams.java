/*
 * Holds a poll or quiz request: chat, question, option list, anonymity flag, type, index of the
 * correct option, a message to reply to and reply markup; setters store values as given and return
 * this.
 */
package io.ralvelia.botsdk.model;

import java.util.List;

/** 发起投票/测验入参 */
public class SendPollParams {
    private String chatId;
    private String question;
    /**
     * Kept by reference, so changes to the caller's list after setOptions show here.
     */
    private List<String> options;
    /**
     * Boxed Boolean, so it can be left null, which is distinct from false.
     */
    private Boolean anonymous;
    /** 投票类型 */
    private String type;
    /** 正确选项下标 */
    private Integer correctOptionId;
    private String replyToMessageId;
    private Object replyMarkup;

    public String getChatId() { return chatId; }
    public SendPollParams setChatId(String chatId) { this.chatId = chatId; return this; }

    public String getQuestion() { return question; }
    public SendPollParams setQuestion(String question) { this.question = question; return this; }

    public List<String> getOptions() { return options; }
    public SendPollParams setOptions(List<String> options) { this.options = options; return this; }

    public Boolean getAnonymous() { return anonymous; }
    public SendPollParams setAnonymous(Boolean anonymous) { this.anonymous = anonymous; return this; }

    public String getType() { return type; }
    public SendPollParams setType(String type) { this.type = type; return this; }

    public Integer getCorrectOptionId() { return correctOptionId; }
    /**
     * Boxed Integer so it can stay null when no correct option is given.
     */
    public SendPollParams setCorrectOptionId(Integer correctOptionId) { this.correctOptionId = correctOptionId; return this; }

    public String getReplyToMessageId() { return replyToMessageId; }
    public SendPollParams setReplyToMessageId(String replyToMessageId) { this.replyToMessageId = replyToMessageId; return this; }

    public Object getReplyMarkup() { return replyMarkup; }
    public SendPollParams setReplyMarkup(Object replyMarkup) { this.replyMarkup = replyMarkup; return this; }
}
