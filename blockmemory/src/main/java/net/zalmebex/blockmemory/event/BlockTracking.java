/*
 * Records player block placements and removals into BlockMemoryData. recordPlacement counts each
 * player's placements in the current tick and level, stores the entry, and passes it to
 * BlockMemoryIncidentTracker. recordRemoval stores the removal and passes it to
 * RemovalBurstAlerts. storeRemoval is shared with the command tracker, and remove and clear drop
 * the per-player counters on disconnect and server stop.
 */
package net.zalmebex.blockmemory.event;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.zalmebex.blockmemory.config.BlockMemoryTimezones;
import net.zalmebex.blockmemory.data.BlockMemoryData;

public final class BlockTracking {
    private static final int MASS_THRESHOLD = 25;

    // Per-player count of blocks placed within the same game tick.
    private static final Map<UUID, PlacementCount> PLACEMENTS = new HashMap<>();

    /**
     * Only the latest tick is kept per player. A placement in another tick or level, compared by
     * reference, restarts the count at 1.
     */
    private record PlacementCount(class_3218 level, long tick, int count) {
    }

    private BlockTracking() {
    }

    public static void recordPlacement(class_3218 level, class_3222 player, class_2338 pos, class_2680 state) {
        if (state.method_26215()) {
            return;
        }

        UUID uuid = player.method_5667();
        long currentTick = level.method_8510();
        PlacementCount existing = PLACEMENTS.get(uuid);

        int count = 1;
        if (existing != null && existing.level() == level && existing.tick() == currentTick) {
            count = existing.count() + 1;
        }

        PLACEMENTS.put(uuid, new PlacementCount(level, currentTick, count));

        class_2338 immutable = pos.method_10062();
        BlockMemoryData data = BlockMemoryData.get(level);
        data.rememberPlayerName(uuid, player.method_5477().getString());

        long dayTime = level.method_8532();
        // From the 25th block placed in one tick onward, the entry is marked MASS_PLACE with the
        // running count as its batch size. Blocks 1 to 24 stay PLAYER with size 1 and are not
        // changed later. The tick number is passed as the batch id.
        String method = count >= MASS_THRESHOLD ? "MASS_PLACE" : "PLAYER";
        data.put(immutable, uuid, dayTime / 24_000L, dayTime % 24_000L, method, count >= MASS_THRESHOLD ? count : 1,
                currentTick, System.currentTimeMillis(), BlockMemoryTimezones.getZone(uuid), blockId(state));
        BlockMemoryIncidentTracker.recordRecentPlacement(level, immutable, uuid);
    }

    static void recordRemoval(class_3218 level, class_3222 player, class_2338 pos, class_2680 previous) {
        class_2338 immutable = pos.method_10062();
        BlockMemoryData data = BlockMemoryData.get(level);
        UUID uuid = player.method_5667();
        data.rememberPlayerName(uuid, player.method_5477().getString());
        storeRemoval(data, immutable, uuid, "PLAYER", blockId(previous));
        RemovalBurstAlerts.recordRemovalForBurstAlerts(level, immutable, uuid);
    }

    /**
     * Keeps every placement field of an existing entry and replaces only the removal fields:
     * actor, time, method and removed block id. With no entry, it writes zeroed placement data
     * with method UNKNOWN and an empty placed block id.
     */
    static void storeRemoval(BlockMemoryData data, class_2338 pos, UUID actor, String method, String removedBlockId) {
        BlockMemoryData.Entry previous = data.get(pos);
        long now = System.currentTimeMillis();
        BlockMemoryData.Entry next = previous == null
                ? new BlockMemoryData.Entry(null, 0L, 0L, "UNKNOWN", 0, 0L, 0L, null, "", null, 0L, actor, now, method, "", removedBlockId)
                : new BlockMemoryData.Entry(previous.uuid, previous.day, previous.mcTicks, previous.method,
                        previous.batchSize, previous.batchId, previous.realMillis, previous.placerZoneId, previous.note, previous.notedBy, previous.notedAt,
                        actor, now, method, previous.placedBlockId, removedBlockId);
        data.setEntry(pos, next);
    }

    /**
     * Returns an empty string for null or for a state where method_26215 holds. Otherwise it
     * returns the id that class_7923.field_41175 gives for the state's block.
     */
    static String blockId(class_2680 state) {
        return state == null || state.method_26215() ? "" : class_7923.field_41175.method_10221(state.method_26204()).toString();
    }

    static void remove(UUID uuid) {
        PLACEMENTS.remove(uuid);
    }

    static void clear() {
        PLACEMENTS.clear();
    }
}
