/*
 * Reads one incoming event from JSON, with only the message body typed and every other event body
 * kept as a raw JsonNode tree. Member and join-request events can arrive either nested under their
 * own key or spread over top-level keys such as chat, from and old_chat_member, and the flat
 * fields catch the second form. normalize uses the type to rebuild the missing nested node from
 * those flat fields, so after it runs, callers can read getMyChatMember, getChatMember or
 * getChatJoinRequest whichever form arrived. getChatNode reads the chat without needing normalize
 * first. Nothing in the class calls normalize itself, so callers must invoke it after parsing.
 */
package io.ralvelia.botsdk.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Keys not mapped here are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Update {

    @JsonProperty("update_id")
    private String updateId;

    /**
     * Filled by name from the "type" key through UpdateType.from, so an unrecognised string
     * becomes UNKNOWN rather than an error.
     */
    private UpdateType type;

    @JsonProperty("bot_id")
    private String botId;

    private WebhookMessage message;

    @JsonProperty("callback_query")
    private JsonNode callbackQuery;

    @JsonProperty("inline_query")
    private JsonNode inlineQuery;

    @JsonProperty("friend_request")
    private JsonNode friendRequest;

    @JsonProperty("my_chat_member")
    private JsonNode myChatMember;

    @JsonProperty("chat_member")
    private JsonNode chatMember;

    @JsonProperty("chat_join_request")
    private JsonNode chatJoinRequest;

    /**
     * Both rebuild methods copy this into the nested node as a number when it is set.
     */
    private Long date;

    @JsonProperty("update_seq")
    private Long updateSeq;

    // Flat fields of member and join-request events
    @JsonProperty("chat")
    private JsonNode flatChat;

    /**
     * Together with the chat field, this is required before any nested node can be rebuilt.
     */
    @JsonProperty("from")
    private JsonNode flatFrom;

    @JsonProperty("old_chat_member")
    private JsonNode flatOldChatMember;

    @JsonProperty("new_chat_member")
    private JsonNode flatNewChatMember;

    @JsonProperty("user_chat_id")
    private String flatUserChatId;

    @JsonProperty("bio")
    private String flatBio;

    public String getUpdateId() {
        return updateId;
    }

    public void setUpdateId(String updateId) {
        this.updateId = updateId;
    }

    public UpdateType getType() {
        return type;
    }

    public void setType(UpdateType type) {
        this.type = type;
    }

    public String getBotId() {
        return botId;
    }

    public void setBotId(String botId) {
        this.botId = botId;
    }

    public WebhookMessage getMessage() {
        return message;
    }

    public void setMessage(WebhookMessage message) {
        this.message = message;
    }

    public JsonNode getCallbackQuery() {
        return callbackQuery;
    }

    public void setCallbackQuery(JsonNode callbackQuery) {
        this.callbackQuery = callbackQuery;
    }

    public JsonNode getInlineQuery() {
        return inlineQuery;
    }

    public void setInlineQuery(JsonNode inlineQuery) {
        this.inlineQuery = inlineQuery;
    }

    public JsonNode getFriendRequest() {
        return friendRequest;
    }

    public void setFriendRequest(JsonNode friendRequest) {
        this.friendRequest = friendRequest;
    }

    public JsonNode getMyChatMember() {
        return myChatMember;
    }

    public void setMyChatMember(JsonNode myChatMember) {
        this.myChatMember = myChatMember;
    }

    public JsonNode getChatMember() {
        return chatMember;
    }

    public void setChatMember(JsonNode chatMember) {
        this.chatMember = chatMember;
    }

    public JsonNode getChatJoinRequest() {
        return chatJoinRequest;
    }

    public void setChatJoinRequest(JsonNode chatJoinRequest) {
        this.chatJoinRequest = chatJoinRequest;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public Long getUpdateSeq() {
        return updateSeq;
    }

    public void setUpdateSeq(Long updateSeq) {
        this.updateSeq = updateSeq;
    }

    @JsonIgnore
    public JsonNode getFlatChat() {
        return flatChat;
    }

    public void setFlatChat(JsonNode flatChat) {
        this.flatChat = flatChat;
    }

    @JsonIgnore
    public JsonNode getFlatFrom() {
        return flatFrom;
    }

    public void setFlatFrom(JsonNode flatFrom) {
        this.flatFrom = flatFrom;
    }

    @JsonIgnore
    public JsonNode getFlatOldChatMember() {
        return flatOldChatMember;
    }

    public void setFlatOldChatMember(JsonNode flatOldChatMember) {
        this.flatOldChatMember = flatOldChatMember;
    }

    @JsonIgnore
    public JsonNode getFlatNewChatMember() {
        return flatNewChatMember;
    }

    public void setFlatNewChatMember(JsonNode flatNewChatMember) {
        this.flatNewChatMember = flatNewChatMember;
    }

    @JsonIgnore
    public String getFlatUserChatId() {
        return flatUserChatId;
    }

    public void setFlatUserChatId(String flatUserChatId) {
        this.flatUserChatId = flatUserChatId;
    }

    @JsonIgnore
    public String getFlatBio() {
        return flatBio;
    }

    public void setFlatBio(String flatBio) {
        this.flatBio = flatBio;
    }

    /**
     * Normalize so that nested member/chat-join-request objects are populated from
     * the flattened event fields when they are missing.
     */
    public Update normalize(ObjectMapper mapper) {
        // Without a type there is no way to choose which nested node to fill, so the update is
        // returned unchanged.
        if (type == null) {
            return this;
        }
        // A null mapper means no ObjectNode can be created, so the update is returned unchanged
        // instead of throwing.
        if (mapper == null) {
            return this;
        }
        // Only the three member and join-request types are rebuilt, and an already present nested
        // node is kept, never replaced by the flat fields; MESSAGE, UNKNOWN and the rest pass
        // through untouched.
        switch (type) {
            case MY_CHAT_MEMBER:
                if (myChatMember == null) {
                    // Can still end up null when the flat chat or from is missing.
                    myChatMember = buildMemberUpdated(mapper);
                }
                break;
            case CHAT_MEMBER:
                if (chatMember == null) {
                    chatMember = buildMemberUpdated(mapper);
                }
                break;
            case CHAT_JOIN_REQUEST:
                if (chatJoinRequest == null) {
                    chatJoinRequest = buildJoinRequest(mapper);
                }
                break;
            default:
                break;
        }
        return this;
    }

    /**
     * Returns null unless both chat and from are present, and copies old and new member and date
     * only when each is set. For example, chat and from with date 5 and no member states gives
     * {"chat":…,"from":…,"date":5}. ObjectNode.set stores the given node rather than a copy, so
     * the nested and flat fields share the same trees.
     */
    private JsonNode buildMemberUpdated(ObjectMapper mapper) {
        if (flatChat == null || flatFrom == null) {
            return null;
        }
        ObjectNode node = mapper.createObjectNode();
        node.set("chat", flatChat);
        node.set("from", flatFrom);
        if (flatOldChatMember != null) node.set("old_chat_member", flatOldChatMember);
        if (flatNewChatMember != null) node.set("new_chat_member", flatNewChatMember);
        if (date != null) node.put("date", date);
        return node;
    }

    /**
     * Follows the same rule as buildMemberUpdated but copies the user_chat_id and bio strings
     * instead of the member states.
     */
    private JsonNode buildJoinRequest(ObjectMapper mapper) {
        if (flatChat == null || flatFrom == null) {
            return null;
        }
        ObjectNode node = mapper.createObjectNode();
        node.set("chat", flatChat);
        node.set("from", flatFrom);
        if (flatUserChatId != null) node.put("user_chat_id", flatUserChatId);
        if (flatBio != null) node.put("bio", flatBio);
        if (date != null) node.put("date", date);
        return node;
    }

    /** Get the chat field of the most relevant nested JSON node (member/join-request). */
    @JsonIgnore
    public JsonNode getChatNode() {
        // The flat chat wins whenever it was present in the JSON.
        if (flatChat != null) {
            return flatChat;
        }
        // Takes the first non-null nested node in the order my_chat_member, chat_member,
        // chat_join_request; if that node has no chat key the result is null, without falling
        // through to the next node.
        JsonNode src = myChatMember != null ? myChatMember : (chatMember != null ? chatMember : chatJoinRequest);
        return src == null ? null : src.get("chat");
    }
}
