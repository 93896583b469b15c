/*
 * Detects bursts of block removals. recordRemovalForBurstAlerts appends each removal to a
 * time-ordered deque and prunes events older than the configured window. It then counts the events
 * in the same level within a square of chunks around the new one, and once the count reaches the
 * threshold it checks suppression, looks up a watched-area name and applies a cooldown for each
 * chunk. A burst that fires is saved through BlockMemoryData and sent as chat by
 * notifyStaffRemovalBurst, with clickable teleport and copy parts. RECENT_REMOVALS and
 * BURST_ALERT_COOLDOWNS are shared static state that lasts across calls until clear empties both.
 */
package net.zalmebex.blockmemory.event;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3218;
import net.minecraft.class_5250;
import net.zalmebex.blockmemory.config.BlockMemoryConfig;
import net.zalmebex.blockmemory.data.BlockMemoryData;

final class RemovalBurstAlerts {
    private RemovalBurstAlerts() {
    }

    /**
     * Holds removals from every level, oldest first. Entries are appended with the current time,
     * so pruning from the head can stop at the first event still inside the window.
     */
    static final Deque<RecentRemovalEvent> RECENT_REMOVALS = new ArrayDeque<>();
    /**
     * Maps each burstAreaKey key to the time of its last fired alert; the cooldown check reads it,
     * and pruning removes entries once they are older than the cooldown.
     */
    static final Map<String, Long> BURST_ALERT_COOLDOWNS = new HashMap<>();

    /**
     * One recorded removal. remover is null when unknown and is then counted as UNKNOWN, and level
     * is compared by reference when counting.
     */
    static class RecentRemovalEvent {
        final long timeMillis;
        final class_2338 pos;
        final UUID remover;
        final class_3218 level;

        RecentRemovalEvent(long timeMillis, class_2338 pos, UUID remover, class_3218 level) {
            this.timeMillis = timeMillis;
            this.pos = pos;
            this.remover = remover;
            this.level = level;
        }
    }

    /**
     * Removes events from the head while they are more than windowMillis old; an event exactly
     * windowMillis old is kept. With a window of 30000 and now at 100000, an event at 70000 stays
     * and one at 69999 goes.
     */
    static void pruneOldRemovalEvents(long now, long windowMillis) {
        while (!RECENT_REMOVALS.isEmpty()) {
            RecentRemovalEvent oldest = RECENT_REMOVALS.peekFirst();
            if (now - oldest.timeMillis <= windowMillis) {
                break;
            }
            RECENT_REMOVALS.removeFirst();
        }
    }

    static void pruneOldBurstCooldowns(long now, long cooldownMillis) {
        // A non-positive cooldown is never enforced in recordRemovalForBurstAlerts, so there is
        // nothing to prune.
        if (cooldownMillis <= 0L) {
            return;
        }

        Iterator<java.util.Map.Entry<String, Long>> it = BURST_ALERT_COOLDOWNS.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<String, Long> e = it.next();
            // Entries older than the cooldown can no longer block an alert, and dropping them
            // stops the map from growing with every chunk that ever alerted.
            if (now - e.getValue() > cooldownMillis) {
                it.remove();
            }
        }
    }

    /**
     * The cooldown key combines the dimension and the trigger chunk. Removals centred on a
     * neighbouring chunk use a different key and so get their own cooldown, even when their
     * squares overlap.
     */
    static String burstAreaKey(class_3218 level, int centerChunkX, int centerChunkZ) {
        return level.method_27983().method_29177() + "|" + centerChunkX + "|" + centerChunkZ;
    }

    /**
     * Prefers the name of a player returned by level.method_18470, then a non-blank name stored in
     * BlockMemoryData, and finally the UUID text; a null UUID gives UNKNOWN.
     */
    static String resolveBurstActorName(class_3218 level, UUID uuid) {
        if (uuid == null) {
            return "UNKNOWN";
        }

        class_1657 online = level.method_18470(uuid);
        if (online != null) {
            return online.method_5477().getString();
        }

        String stored = BlockMemoryData.get(level).getKnownPlayerName(uuid);
        if (stored != null && !stored.isBlank()) {
            return stored;
        }

        return uuid.toString();
    }

    /**
     * Builds a plain-text ranking: actors sorted by count descending with at most three shown,
     * then the unknown count, or None when both are empty. Counts {A=5, B=2, C=7, D=1} with 3
     * unknown give 'C 7, A 5, B 2, UNKNOWN 3'. Ties keep the map's iteration order because
     * List.sort is stable.
     */
    static String buildBurstTopActorsSummary(class_3218 level, Map<UUID, Integer> actorCounts, int unknownCount) {
        java.util.List<java.util.Map.Entry<UUID, Integer>> sortedActors = new java.util.ArrayList<>(actorCounts.entrySet());
        sortedActors.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));

        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (java.util.Map.Entry<UUID, Integer> e : sortedActors) {
            if (shown >= 3) {
                break;
            }

            if (shown > 0) {
                sb.append(", ");
            }

            sb.append(resolveBurstActorName(level, e.getKey()))
                    .append(" ")
                    .append(e.getValue());
            shown++;
        }

        if (unknownCount > 0) {
            if (shown > 0) {
                sb.append(", ");
            }
            sb.append("UNKNOWN ").append(unknownCount);
        }

        if (shown == 0 && unknownCount == 0) {
            sb.append("None");
        }

        return sb.toString();
    }

    /**
     * Builds the single-line text behind the COPY button, for example 'Removal burst | Vault |
     * <dimension> (3,-2) ±1 chunk | 12 removals | 30s | Top: C 7, A 5'. The watched segment
     * appears only for a non-blank name, and 'chunk' is made plural unless the radius is exactly
     * 1.
     */
    static String buildBurstCopySummary(
            class_3218 level,
            String watchedAreaName,
            int centerChunkX,
            int centerChunkZ,
            int radiusChunks,
            int windowSeconds,
            int totalRemovals,
            Map<UUID, Integer> actorCounts,
            int unknownCount
    ) {
        StringBuilder sb = new StringBuilder();
        sb.append("Removal burst | ");

        if (watchedAreaName != null && !watchedAreaName.isBlank()) {
            sb.append(watchedAreaName).append(" | ");
        }

        sb.append(level.method_27983().method_29177())
                .append(" (")
                .append(centerChunkX)
                .append(",")
                .append(centerChunkZ)
                .append(")")
                .append(" ±")
                .append(radiusChunks)
                .append(" chunk")
                .append(radiusChunks == 1 ? "" : "s")
                .append(" | ")
                .append(totalRemovals)
                .append(" removals")
                .append(" | ")
                .append(windowSeconds)
                .append("s")
                .append(" | Top: ")
                .append(buildBurstTopActorsSummary(level, actorCounts, unknownCount));

        return sb.toString();
    }

    /**
     * Makes clickable [TP] text whose click event carries a /tp command built from the block
     * coordinates of pos, with hover text explaining it.
     */
    static class_2561 burstTpComponent(class_2338 pos) {
        return class_2561.method_43470("[TP]")
                .method_27694(style -> style
                        .method_10977(class_124.field_1060)
                        .method_10982(true)
                        .method_10949(new class_2568(
                                class_2568.class_5247.field_24342,
                                class_2561.method_43470("Teleport to burst location")
                        ))
                        .method_10958(new class_2558(
                                class_2558.class_2559.field_11750,
                                "/tp " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260()
                        )));
    }

    /**
     * Makes clickable [COPY] text whose click event carries the summary string, with the hover
     * text shown to the reader.
     */
    static class_2561 burstCopyComponent(String summary) {
        return class_2561.method_43470("[COPY]")
                .method_27694(style -> style
                        .method_10977(class_124.field_1075)
                        .method_10982(true)
                        .method_10949(new class_2568(
                                class_2568.class_5247.field_24342,
                                class_2561.method_43470("Copies burst summary to clipboard. Paste with Ctrl+V")
                        ))
                        .method_10958(new class_2558(
                                class_2558.class_2559.field_21462,
                                summary
                        )));
    }

    /**
     * Sends a header, an area line with TP and COPY parts, the window, the removal total and the
     * top actors line to each player from level.method_18456() for whom method_5687(2) is true.
     */
    static void notifyStaffRemovalBurst(
            class_3218 level,
            class_2338 triggerPos,
            String watchedAreaName,
            int centerChunkX,
            int centerChunkZ,
            int radiusChunks,
            int windowSeconds,
            int totalRemovals,
            Map<UUID, Integer> actorCounts,
            int unknownCount
    ) {
        // The top actors line is built once before the loop, and the same component is sent to
        // every recipient.
        class_5250 topActorsLine = class_2561.method_43470(" Top actors: ")
                .method_27692(class_124.field_1075);

        String copySummary = buildBurstCopySummary(
                level,
                watchedAreaName,
                centerChunkX,
                centerChunkZ,
                radiusChunks,
                windowSeconds,
                totalRemovals,
                actorCounts,
                unknownCount
        );

        // The ranking repeats buildBurstTopActorsSummary step for step; the two must be changed
        // together, or the chat line will disagree with the stored and copied summary.
        java.util.List<java.util.Map.Entry<UUID, Integer>> sortedActors = new java.util.ArrayList<>(actorCounts.entrySet());
        sortedActors.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));

        int shown = 0;
        for (java.util.Map.Entry<UUID, Integer> e : sortedActors) {
            if (shown >= 3) {
                break;
            }

            if (shown > 0) {
                topActorsLine = topActorsLine.method_10852(class_2561.method_43470(", ").method_27692(class_124.field_1080));
            }

            topActorsLine = topActorsLine
                    .method_10852(class_2561.method_43470(resolveBurstActorName(level, e.getKey()))
                            .method_27692(class_124.field_1054))
                    .method_10852(class_2561.method_43470(" " + e.getValue())
                            .method_27692(class_124.field_1068));
            shown++;
        }

        if (unknownCount > 0) {
            if (shown > 0) {
                topActorsLine = topActorsLine.method_10852(class_2561.method_43470(", ").method_27692(class_124.field_1080));
            }
            topActorsLine = topActorsLine
                    .method_10852(class_2561.method_43470("UNKNOWN").method_27692(class_124.field_1054))
                    .method_10852(class_2561.method_43470(" " + unknownCount).method_27692(class_124.field_1068));
        }

        if (shown == 0 && unknownCount == 0) {
            topActorsLine = topActorsLine.method_10852(class_2561.method_43470("None").method_27692(class_124.field_1080));
        }

        for (class_1657 player : level.method_18456()) {
            if (!player.method_5687(2)) {
                continue;
            }

            player.method_43496(
                    class_2561.method_43470("[BlockMemory] ")
                            .method_27692(class_124.field_1065)
                            .method_10852(class_2561.method_43470("Removal burst detected")
                                    .method_27692(class_124.field_1061))
            );

            // With a watched name, the area line shows the name and the location moves to a
            // separate World line; without one, the location itself forms the area line.
            if (watchedAreaName != null && !watchedAreaName.isBlank()) {
                player.method_43496(
                        class_2561.method_43470(" Area: ")
                                .method_27692(class_124.field_1075)
                                .method_10852(class_2561.method_43470(watchedAreaName)
                                        .method_27692(class_124.field_1054))
                                .method_10852(class_2561.method_43470(" ").method_10852(burstTpComponent(triggerPos)))
                                .method_10852(class_2561.method_43470(" ").method_10852(burstCopyComponent(copySummary)))
                );

                player.method_43496(
                        class_2561.method_43470(" World: ")
                                .method_27692(class_124.field_1075)
                                .method_10852(class_2561.method_43470(level.method_27983().method_29177().toString())
                                        .method_27692(class_124.field_1068))
                                .method_10852(class_2561.method_43470(" (" + centerChunkX + ", " + centerChunkZ + ")")
                                        .method_27692(class_124.field_1068))
                                .method_10852(class_2561.method_43470(" ±" + radiusChunks + " chunk")
                                        .method_27692(class_124.field_1080))
                                .method_10852(class_2561.method_43470(radiusChunks == 1 ? "" : "s")
                                        .method_27692(class_124.field_1080))
                );
            } else {
                player.method_43496(
                        class_2561.method_43470(" Area: ")
                                .method_27692(class_124.field_1075)
                                .method_10852(class_2561.method_43470(level.method_27983().method_29177().toString())
                                        .method_27692(class_124.field_1068))
                                .method_10852(class_2561.method_43470(" (" + centerChunkX + ", " + centerChunkZ + ")")
                                        .method_27692(class_124.field_1068))
                                .method_10852(class_2561.method_43470(" ±" + radiusChunks + " chunk")
                                        .method_27692(class_124.field_1080))
                                .method_10852(class_2561.method_43470(radiusChunks == 1 ? "" : "s")
                                        .method_27692(class_124.field_1080))
                                .method_10852(class_2561.method_43470(" ").method_10852(burstTpComponent(triggerPos)))
                                .method_10852(class_2561.method_43470(" ").method_10852(burstCopyComponent(copySummary)))
                );
            }

            player.method_43496(
                    class_2561.method_43470(" Window: ")
                            .method_27692(class_124.field_1075)
                            .method_10852(class_2561.method_43470(windowSeconds + "s")
                                    .method_27692(class_124.field_1075))
            );

            player.method_43496(
                    class_2561.method_43470(" Tracked removals: ")
                            .method_27692(class_124.field_1075)
                            .method_10852(class_2561.method_43470(String.valueOf(totalRemovals))
                                    .method_27692(class_124.field_1068))
            );

            player.method_43496(topActorsLine);
        }
    }

    static void recordRemovalForBurstAlerts(class_3218 level, class_2338 pos, UUID removerUuid) {
        if (!BlockMemoryConfig.BURST_ALERTS_ENABLED.get()) {
            return;
        }

        long now = System.currentTimeMillis();
        int windowSeconds = BlockMemoryConfig.BURST_ALERTS_WINDOW_SECONDS.get();
        int threshold = BlockMemoryConfig.BURST_ALERTS_REMOVAL_THRESHOLD.get();
        int radiusChunks = BlockMemoryConfig.BURST_ALERTS_RADIUS_CHUNKS.get();
        int cooldownSeconds = BlockMemoryConfig.BURST_ALERTS_COOLDOWN_SECONDS.get();

        // Multiplying by 1000L makes the product a long, so large second values do not overflow
        // int arithmetic.
        long windowMillis = windowSeconds * 1000L;
        long cooldownMillis = cooldownSeconds * 1000L;

        // Pruning happens before the new event is added, and the cooldown map is pruned on every
        // call, whether or not an alert follows.
        pruneOldRemovalEvents(now, windowMillis);
        pruneOldBurstCooldowns(now, cooldownMillis);

        // The new event is appended before counting, so it counts itself: a threshold of 1 fires
        // on the first removal.
        RECENT_REMOVALS.addLast(new RecentRemovalEvent(now, pos.method_10062(), removerUuid, level));

        // The trigger's chunk, found by floor division by 16, is the centre of the square: block
        // 31 gives chunk 1 and block -1 gives chunk -1.
        int centerChunkX = pos.method_10263() >> 4;
        int centerChunkZ = pos.method_10260() >> 4;
        int y = pos.method_10264();

        int totalRemovals = 0;
        int unknownCount = 0;
        Map<UUID, Integer> actorCounts = new HashMap<>();

        // Scans the whole deque on each call and skips events from other levels. Only the chunk
        // square is tested here; Y is used only by the area checks that follow. With radius 1
        // around chunk (0,0), events in (1,1) and (0,-1) count, and one in (2,0) does not.
        for (RecentRemovalEvent e : RECENT_REMOVALS) {
            if (e.level != level) {
                continue;
            }

            int chunkX = e.pos.method_10263() >> 4;
            int chunkZ = e.pos.method_10260() >> 4;

            if (Math.abs(chunkX - centerChunkX) > radiusChunks) {
                continue;
            }

            if (Math.abs(chunkZ - centerChunkZ) > radiusChunks) {
                continue;
            }

            totalRemovals++;

            if (e.remover == null) {
                unknownCount++;
            } else {
                actorCounts.put(e.remover, actorCounts.getOrDefault(e.remover, 0) + 1);
            }
        }

        if (totalRemovals < threshold) {
            return;
        }

        // Suppression is checked before the cooldown, so a suppressed burst neither alerts nor
        // starts a cooldown.
        if (BurstAlertAreas.isBurstSuppressed(level, centerChunkX, centerChunkZ, y)) {
            return;
        }

        String watchedAreaName = BurstAlertAreas.getMatchingWatchedAreaName(level, centerChunkX, centerChunkZ, y);

        String areaKey = burstAreaKey(level, centerChunkX, centerChunkZ);
        Long lastAlert = BURST_ALERT_COOLDOWNS.get(areaKey);
        // With a positive cooldown, an alert within cooldownMillis of the last one for this key is
        // dropped. For a cooldown of 60 s, a last alert at 10000 ms and now at 65000 ms, the gap
        // is 55000 < 60000, so no alert.
        if (lastAlert != null && cooldownMillis > 0L && now - lastAlert < cooldownMillis) {
            return;
        }

        // The timestamp is stored only when an alert actually fires, so removals blocked by the
        // cooldown do not extend it.
        BURST_ALERT_COOLDOWNS.put(areaKey, now);

        String topActorsSummary = buildBurstTopActorsSummary(level, actorCounts, unknownCount);

        // The burst is saved to BlockMemoryData before staff are notified, with the same
        // plain-text top actors summary that the copy text ends with.
        BlockMemoryData data = BlockMemoryData.get(level);
        data.addRemovalBurstAlert(
                now,
                level.method_27983().method_29177().toString(),
                pos.method_10062(),
                centerChunkX,
                centerChunkZ,
                radiusChunks,
                windowSeconds,
                totalRemovals,
                topActorsSummary,
                watchedAreaName
        );

        notifyStaffRemovalBurst(
                level,
                pos,
                watchedAreaName,
                centerChunkX,
                centerChunkZ,
                radiusChunks,
                windowSeconds,
                totalRemovals,
                actorCounts,
                unknownCount
        );
    }

    /**
     * Empties both the event deque and the cooldown map, so detection restarts with no history.
     */
    static void clear() {
        RECENT_REMOVALS.clear();
        BURST_ALERT_COOLDOWNS.clear();
    }
}
