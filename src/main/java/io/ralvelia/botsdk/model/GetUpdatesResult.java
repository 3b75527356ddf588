/*
 * Receives a batch of updates from JSON, ignoring unknown fields, and hands back an empty list
 * rather than null when none arrived.
 */
package io.ralvelia.botsdk.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collections;
import java.util.List;

/**
 * 拉取更新结果
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetUpdatesResult {
    private List<Update> updates; // 对应 JSON 字段 "updates"

    public List<Update> getUpdates() {
        return updates == null ? Collections.emptyList() : updates;
    }

    public void setUpdates(List<Update> updates) {
        this.updates = updates;
    }
}
