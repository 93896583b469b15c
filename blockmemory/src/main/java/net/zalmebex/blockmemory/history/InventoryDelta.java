/*
 * Computes signed per-key count changes between two snapshots of non-negative totals, and can then
 * subtract changes already recorded elsewhere; both methods remove keys whose result is zero.
 */
package net.zalmebex.blockmemory.history;

import java.util.LinkedHashMap;
import java.util.Map;

public final class InventoryDelta {

    private InventoryDelta() {}

    public static <K> Map<K, Long> between(Map<K, Long> before, Map<K, Long> after) {
        Map<K, Long> changes = new LinkedHashMap<>();

        before.forEach((key, count) -> {
            requireCount(count);
            // Each before total starts out negative and the after totals are added on, e.g. before
            // {a:5} and after {a:3, b:2} give {a:-2, b:2}; keys keep before-then-after order.
            changes.put(key, -count);
        });

        after.forEach((key, count) -> {
            requireCount(count);
            changes.merge(key, count, Math::addExact);
        });

        changes.values().removeIf(count -> count == 0);
        return changes;
    }

    public static <K> Map<K, Long> excluding(Map<K, Long> changes, Map<K, Long> alreadyRecorded) {
        Map<K, Long> result = new LinkedHashMap<>(changes);

        // Overflow in negateExact or addExact throws ArithmeticException rather than wrapping.
        alreadyRecorded.forEach((key, count) -> result.merge(key, Math.negateExact(count), Math::addExact));
        result.values().removeIf(count -> count == 0);
        return result;
    }

    private static void requireCount(long count) {
        if (count < 0) {
            throw new IllegalArgumentException("Inventory totals cannot be negative");
        }
    }
}
