/*
 * Checks two rules: GetUpdatesParams setters clamp their values into ranges, and LruDedupe
 * remembers a bounded number of ids, evicting the one added earliest.
 */
package io.ralvelia.botsdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.ralvelia.botsdk.internal.LruDedupe;
import io.ralvelia.botsdk.model.GetUpdatesParams;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ModelRulesTest {

    @Test
    void getUpdatesParamsClampTheirRanges() {
        // Out-of-range values move to the nearest bound: offset -3 becomes 0, limit 250 becomes
        // 100, and timeout -5 becomes 0.
        GetUpdatesParams p = new GetUpdatesParams().setOffset(-3).setLimit(250).setTimeoutSeconds(-5);
        assertEquals(List.of(0L, 100L, 0L), List.of(p.getOffset(), (long) p.getLimit(), (long) p.getTimeoutSeconds()));
        // Limit 0 rises to 1 and timeout 120 falls to 50; null and blank entries are dropped from
        // allowed updates, but the duplicate "message" is kept.
        p.setLimit(0).setTimeoutSeconds(120).setAllowedUpdates(Arrays.asList("message", null, " ", "message"));
        assertEquals(List.of(1L, 50L), List.of((long) p.getLimit(), (long) p.getTimeoutSeconds()));
        assertEquals(List.of("message", "message"), p.getAllowedUpdates());
    }

    @Test
    void lruDedupeEvictsTheEldestId() {
        LruDedupe dedupe = new LruDedupe(2);
        assertTrue(dedupe.addIfAbsent("a"));
        assertTrue(dedupe.addIfAbsent("b"));
        // Seeing a again returns false without refreshing it, so adding c evicts a rather than b.
        assertFalse(dedupe.addIfAbsent("a"));
        assertTrue(dedupe.addIfAbsent("c"));
        assertFalse(dedupe.has("a"));
        assertTrue(dedupe.has("b") && dedupe.has("c"));
        // null is never recorded and always returns false.
        assertFalse(dedupe.addIfAbsent(null));
    }
}
