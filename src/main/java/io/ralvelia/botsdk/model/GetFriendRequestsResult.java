/*
 * Receives the JSON reply listing pending friend requests, mapping its friend_requests array onto
 * a list that the getter never exposes as null.
 */
package io.ralvelia.botsdk.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * 「拉取待处理单向申请」返回：{ "friend_requests": [ FriendRequestListItem... ] }。
 * <p>{@link JsonIgnoreProperties}(ignoreUnknown = true) 保证服务端增加未知字段时仍可解析。</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetFriendRequestsResult {
    @JsonProperty("friend_requests")
    private List<FriendRequestListItem> friendRequests;

    /**
     * 获取待处理申请列表；若未设置（null）则返回空列表，避免 null 判断。
     *
     * @return 申请列表，不会为 null
     */
    public List<FriendRequestListItem> getFriendRequests() {
        // A reply with no friend_requests key leaves the field null, so callers get an immutable
        // empty list; otherwise the stored list itself is returned.
        return friendRequests == null ? Collections.emptyList() : friendRequests;
    }

    public void setFriendRequests(List<FriendRequestListItem> friendRequests) {
        this.friendRequests = friendRequests;
    }
}
