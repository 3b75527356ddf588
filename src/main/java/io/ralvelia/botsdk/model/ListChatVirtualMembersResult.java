/*
 * Keeps each member as a raw JsonNode, so fields such as user_id are read by name, as the client
 * tests do.
 */
package io.ralvelia.botsdk.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.List;

/**
 * 「列出虚人成员」返回：{ "members": [ ... ] }
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListChatVirtualMembersResult {
    private List<JsonNode> members;

    /** Never null: a missing "members" yields an immutable empty list. */
    public List<JsonNode> getMembers() {
        return members == null ? Collections.emptyList() : members;
    }

    public void setMembers(List<JsonNode> members) {
        // Stores the list as given, without copying, so later changes made by the caller show
        // through getMembers.
        this.members = members;
    }
}
