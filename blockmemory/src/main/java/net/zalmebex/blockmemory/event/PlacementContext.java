/*
 * Holds a shared, time-ordered queue of recent block placements that the suffocation capture reads
 * to pick likely placers and assisters, along with the time window and assister cap it uses.
 */
package net.zalmebex.blockmemory.event;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

final class PlacementContext {
    private PlacementContext() {
    }

    static final Deque<RecentPlacement> RECENT_PLACEMENTS = new ArrayDeque<>();
    static final long ASSIST_WINDOW_MILLIS = 9000L;
    static final int MAX_ASSISTERS = 2;

    static class RecentPlacement {
        final long timeMillis;
        final BlockPos pos;
        final UUID placer;
        final ServerLevel level;

        RecentPlacement(long timeMillis, BlockPos pos, UUID placer, ServerLevel level) {
            this.timeMillis = timeMillis;
            this.pos = pos;
            this.placer = placer;
            this.level = level;
        }
    }

    /**
     * Drops entries from the head while they are more than 9000 ms old. It stops at the first
     * fresh entry, so it relies on the queue being ordered oldest first.
     */
    static void pruneOldPlacements(long nowMillis) {
        while (!RECENT_PLACEMENTS.isEmpty()
            && nowMillis - RECENT_PLACEMENTS.peekFirst().timeMillis > ASSIST_WINDOW_MILLIS) {
            RECENT_PLACEMENTS.removeFirst();
        }
    }

}
