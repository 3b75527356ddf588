/*
 * Remembers recently seen string ids up to a fixed cap so callers can tell a first sighting from a
 * repeat; each method locks on the instance.
 */
package io.ralvelia.botsdk.internal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 简单 LRU 去重器（线程安全）
 */
public final class LruDedupe {
    private final int maxSize;
    private final LinkedHashMap<String, Boolean> map;

    public LruDedupe(int maxSize) {
        // A cap of zero or less becomes 1.
        this.maxSize = Math.max(1, maxSize);
        this.map = new LinkedHashMap<String, Boolean>(this.maxSize, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                // Runs after each put; with cap 2, adding a, b, c drops a, so a later
                // addIfAbsent(a) returns true again.
                return size() > LruDedupe.this.maxSize;
            }
        };
    }

    public synchronized boolean has(String id) {
        return map.containsKey(id);
    }

    /** 返回：true = 新加入；false = 已存在或 id 为 null */
    public synchronized boolean addIfAbsent(String id) {
        if (id == null) return false;
        if (map.containsKey(id)) return false;
        map.put(id, Boolean.TRUE);
        return true;
    }

    public synchronized void remove(String id) {
        map.remove(id);
    }
}
