/*
 * Builds up per-player presence in BlockMemoryData, keyed by a region string made of the dimension
 * and two chunk coordinate fields. Updates are throttled per player through the in-memory VISITS
 * map. remove and clear drop that state, so the next update for the player starts a fresh visit.
 */
package net.zalmebex.blockmemory.event;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1923;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.zalmebex.blockmemory.data.BlockMemoryData;

final class PresenceTracking {
    /**
     * Holds the last accepted update time and region for each player UUID; both the throttle and
     * the visit detection use it.
     */
    private static final Map<UUID, Visit> VISITS = new HashMap<>();

    private record Visit(long time, String region) {
    }

    private PresenceTracking() {
    }

    static void update(class_3222 player) {
        long now = System.currentTimeMillis();
        UUID id = player.method_5667();
        Visit previous = VISITS.get(id);
        // Calls within 1000 ms of the last accepted one are ignored, and each accepted call
        // credits a fixed 1000 ms, whatever the real gap since the previous call.
        if (previous != null && now - previous.time() < 1000L) {
            return;
        }

        class_3218 level = player.method_51469();
        class_1923 chunk = player.method_31476();
        String region = level.method_27983().method_29177() + "|" + chunk.field_9181 + "|" + chunk.field_9180;
        BlockMemoryData data = BlockMemoryData.get(level);
        data.rememberPlayerName(id, player.method_5477().getString());
        // A visit is recorded only on a player's first accepted call, or when the region string
        // differs from the previous one.
        if (previous == null || !previous.region().equals(region)) {
            data.presenceVisit(id, region, now);
        }
        data.presenceAddTime(id, region, 1_000L, now);
        VISITS.put(id, new Visit(now, region));
    }

    static void remove(UUID player) {
        VISITS.remove(player);
    }

    static void clear() {
        VISITS.clear();
    }
}
