/*
 * Builds a getUpdates request whose setters clamp offset, limit and timeout into range and whose
 * allowed-update list keeps only non-blank type names; the list is owned here and exposed
 * read-only.
 */
package io.ralvelia.botsdk.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 拉取更新参数
 */
public class GetUpdatesParams {
    private long offset;   // 起始 offset，不小于 0
    private int limit = 100;    // 默认 100，范围 1~100
    private int timeoutSeconds; // 长轮询超时（秒），范围 0~50
    private final List<String> allowedUpdates = new ArrayList<>(); // 可选：仅允许部分类型

    // == Getter / Setter == //
    public long getOffset() { return offset; }
    public GetUpdatesParams setOffset(long offset) {
        this.offset = Math.max(0, offset);
        return this;
    }

    public int getLimit() { return limit; }
    public GetUpdatesParams setLimit(int limit) {
        // Clamps to 1..100: 0 becomes 1, 250 becomes 100.
        this.limit = Math.min(100, Math.max(1, limit));
        return this;
    }

    public int getTimeoutSeconds() { return timeoutSeconds; }
    public GetUpdatesParams setTimeoutSeconds(int timeoutSeconds) {
        // Clamps to 0..50: -5 becomes 0, 90 becomes 50.
        this.timeoutSeconds = Math.min(50, Math.max(0, timeoutSeconds));
        return this;
    }

    /**
     * A read-only view over the live list, so later adds show through it but callers cannot change
     * it.
     */
    public List<String> getAllowedUpdates() { return Collections.unmodifiableList(allowedUpdates); }
    public GetUpdatesParams addAllowedUpdate(String type) {
        if (type != null && !type.isBlank()) allowedUpdates.add(type);
        return this;
    }
    public GetUpdatesParams setAllowedUpdates(List<String> types) {
        // Replaces rather than appends; passing null just empties the list.
        allowedUpdates.clear();
        if (types != null) {
            for (String t : types) if (t != null && !t.isBlank()) allowedUpdates.add(t);
        }
        return this;
    }
}
