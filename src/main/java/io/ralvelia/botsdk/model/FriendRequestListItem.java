/*
 * One pending friend request as listed by the client, with snake_case JSON names mapped onto the
 * Java fields; the client test picks an item by userId and answers it with its friendshipId.
 */
package io.ralvelia.botsdk.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 待处理好友申请：{ friendship_id, user_id }
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FriendRequestListItem {
    @JsonProperty("friendship_id")
    private String friendshipId;   // answerFriendRequest 使用的 id

    @JsonProperty("user_id")
    private String userId;         // 申请人

    public String getFriendshipId() { return friendshipId; }
    public void setFriendshipId(String friendshipId) { this.friendshipId = friendshipId; }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
}
