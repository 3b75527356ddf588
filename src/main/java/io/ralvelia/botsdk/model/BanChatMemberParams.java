/*
 * Carries the chat id, user id and optional reason for banning a member; setters return this so
 * calls chain, and values are stored as given.
 */
package io.ralvelia.botsdk.model;

/**
 * 封禁成员入参：chatId/userId + reason
 */
public class BanChatMemberParams {
    private String chatId;
    private String userId;
    private String reason; // 可选

    public BanChatMemberParams() {}

    /**
     * Reason stays null until setReason is called.
     */
    public BanChatMemberParams(String chatId, String userId) {
        this.chatId = chatId;
        this.userId = userId;
    }

    public String getChatId() { return chatId; }
    public BanChatMemberParams setChatId(String chatId) {
        this.chatId = chatId;
        return this;
    }

    public String getUserId() { return userId; }
    public BanChatMemberParams setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getReason() { return reason; }
    public BanChatMemberParams setReason(String reason) {
        this.reason = reason;
        return this;
    }
}
