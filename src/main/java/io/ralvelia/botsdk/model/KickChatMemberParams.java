/*
 * Carries the chat id and user id for removing a member from a chat; both are set by constructor
 * or by chainable setters and stored as given.
 */
package io.ralvelia.botsdk.model;

/**
 * 踢出成员入参：chatId、userId
 */
public class KickChatMemberParams {
    private String chatId;
    private String userId;

    public KickChatMemberParams() {}

    public KickChatMemberParams(String chatId, String userId) {
        this.chatId = chatId;
        this.userId = userId;
    }

    public String getChatId() { return chatId; }
    public KickChatMemberParams setChatId(String chatId) {
        this.chatId = chatId;
        return this;
    }

    public String getUserId() { return userId; }
    public KickChatMemberParams setUserId(String userId) {
        this.userId = userId;
        return this;
    }
}
