/*
 * Mutable request body for answering a friend request; the setters return this for chaining, and
 * the no-argument constructor leaves both fields null until set.
 */
package io.ralvelia.botsdk.model;

/**
 * 处理好友申请入参：friendshipId、action（如 accept / reject）
 */
public class AnswerFriendRequestParams {
    /**
     * Takes the value read from FriendRequestListItem.getFriendshipId, as the client test does.
     */
    private String friendshipId;
    private String action;

    public AnswerFriendRequestParams() {}

    public AnswerFriendRequestParams(String friendshipId, String action) {
        this.friendshipId = friendshipId;
        this.action = action;
    }

    public String getFriendshipId() { return friendshipId; }
    public AnswerFriendRequestParams setFriendshipId(String friendshipId) { this.friendshipId = friendshipId; return this; }

    public String getAction() { return action; }
    public AnswerFriendRequestParams setAction(String action) { this.action = action; return this; }
}
