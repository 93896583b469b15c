/*
 * Provides a two-step confirmation for destructive commands. request stores a pending entry keyed
 * by actor, dimension, target type and target id, set to expire CONFIRM_WINDOW_MILLIS later.
 * consume removes that entry and reports whether it had not yet expired. Both methods drop expired
 * entries first, so the static map holds only live confirmations.
 */
package net.zalmebex.blockmemory.service;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.class_2168;
import net.minecraft.class_3222;

public final class DestructiveActionService {
    public static final long CONFIRM_WINDOW_MILLIS = 60_000L;
    private static final Map<ConfirmationKey, Long> PENDING = new HashMap<>();

    private DestructiveActionService() {
    }

    public static void request(class_2168 source, String targetType, long targetId) {
        cleanupExpired();
        // put replaces any existing entry, so a repeated request pushes the expiry forward.
        PENDING.put(key(source, targetType, targetId), System.currentTimeMillis() + CONFIRM_WINDOW_MILLIS);
    }

    public static boolean consume(class_2168 source, String targetType, long targetId) {
        cleanupExpired();
        ConfirmationKey key = key(source, targetType, targetId);
        // Removing the entry makes each confirmation single-use: a second consume returns false
        // even within the window.
        Long expiresAt = PENDING.remove(key);
        // An expiry exactly equal to the current time still counts as valid.
        return expiresAt != null && expiresAt >= System.currentTimeMillis();
    }

    public static void cancelTarget(class_2168 source, String targetType, long targetId) {
        String dimension = source.method_9225().method_27983().method_29177().toString();
        // The actor is ignored here, so every pending confirmation for this target in the source's
        // dimension is cleared. A null targetType is normalized the same way as in key, so it
        // matches requests stored with a null type.
        String type = targetType == null ? "UNKNOWN" : targetType;
        PENDING.keySet().removeIf(key -> key.targetType.equals(type)
                && key.targetId == targetId
                && key.dimension.equals(dimension));
    }

    private static ConfirmationKey key(class_2168 source, String targetType, long targetId) {
        return new ConfirmationKey(
                actorKey(source),
                source.method_9225().method_27983().method_29177().toString(),
                targetType == null ? "UNKNOWN" : targetType,
                targetId
        );
    }

    /**
     * Players are keyed by UUID, and all other sources by method_9214. The different prefixes keep
     * the two kinds of key apart.
     */
    private static String actorKey(class_2168 source) {
        if (source.method_9228() instanceof class_3222 player) {
            return "PLAYER:" + player.method_5667();
        }
        return "CONSOLE:" + source.method_9214();
    }

    private static void cleanupExpired() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<ConfirmationKey, Long>> iterator = PENDING.entrySet().iterator();
        while (iterator.hasNext()) {
            // Strictly less than now, matching consume, which accepts an expiry equal to the
            // current time.
            if (iterator.next().getValue() < now) {
                iterator.remove();
            }
        }
    }

    /**
     * Record equality over all four fields is what makes a matching request and consume find the
     * same map entry.
     */
    private record ConfirmationKey(String actor, String dimension, String targetType, long targetId) {
    }
}
