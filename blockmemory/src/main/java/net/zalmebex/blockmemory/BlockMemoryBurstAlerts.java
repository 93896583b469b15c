/*
 * Detects bursts of block removals and alerts staff about them. Each recorded removal is
 * timestamped into a shared in-memory deque. When enough removals fall inside a square of chunks
 * around the latest one within the time window, an alert is stored in the level's data and sent to
 * players holding the view permission. Suppressed areas (saved staff areas first, then config
 * entries) veto an alert, and a cooldown map keyed per centre chunk blocks repeats; watched areas
 * only attach a name. Both static collections span all levels, exist only in memory and are pruned
 * lazily on each recorded removal rather than on a timer.
 */
package net.zalmebex.blockmemory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

public final class BlockMemoryBurstAlerts {
    private BlockMemoryBurstAlerts() {}

    /**
     * Events from every level in arrival order, oldest at the head. Because timestamps only grow,
     * pruning from the head can stop at the first event still inside the window. Events from other
     * levels stay here and are skipped while counting.
     */
    private static final Deque<RecentRemovalEvent> RECENT_REMOVALS = new ArrayDeque<>();
    /**
     * Last alert time keyed by burstAreaKey, which is the dimension plus the trigger's own chunk.
     * Two triggers in neighbouring chunks of the same burst therefore have separate cooldowns, and
     * each may alert.
     */
    private static final Map<String, Long> BURST_ALERT_COOLDOWNS = new HashMap<>();

    /**
     * The level reference is later compared by identity (!=), so only events from the same level
     * object are counted together.
     */
    private static class RecentRemovalEvent {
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
     * Config-defined area where alerts are muted. The centre is already in chunk units, and the
     * parser guarantees minY <= maxY and a radius of 0 or more.
     */
    private static class SuppressedBurstArea {
        final String dimensionId;
        final int centerChunkX;
        final int centerChunkZ;
        final int minY;
        final int maxY;
        final int radiusChunks;

        SuppressedBurstArea(String dimensionId, int centerChunkX, int centerChunkZ, int minY, int maxY, int radiusChunks) {
            this.dimensionId = dimensionId;
            this.centerChunkX = centerChunkX;
            this.centerChunkZ = centerChunkZ;
            this.minY = minY;
            this.maxY = maxY;
            this.radiusChunks = radiusChunks;
        }
    }

    /**
     * Config-defined area whose name is attached to alerts; it never blocks them. The same
     * invariants as SuppressedBurstArea hold.
     */
    private static class WatchedBurstArea {
        final String name;
        final String dimensionId;
        final int centerChunkX;
        final int centerChunkZ;
        final int minY;
        final int maxY;
        final int radiusChunks;

        WatchedBurstArea(String name, String dimensionId, int centerChunkX, int centerChunkZ, int minY, int maxY, int radiusChunks) {
            this.name = name;
            this.dimensionId = dimensionId;
            this.centerChunkX = centerChunkX;
            this.centerChunkZ = centerChunkZ;
            this.minY = minY;
            this.maxY = maxY;
            this.radiusChunks = radiusChunks;
        }
    }

    /**
     * Called once per removal; a null removerUuid is tallied as UNKNOWN. The steps run in order:
     * prune, append the new event, count, then test threshold, suppression and cooldown, and only
     * then store and notify. A burst that is below threshold or suppressed therefore never starts
     * a cooldown.
     */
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

        pruneOldRemovalEvents(now, windowMillis);
        pruneOldBurstCooldowns(now, cooldownMillis);
        // The new event is appended before counting, so it counts toward the threshold itself.
        RECENT_REMOVALS.addLast(new RecentRemovalEvent(now, pos.method_10062(), removerUuid, level));

        // An arithmetic shift by 4 floors toward negative infinity. Block x 0..15 maps to chunk 0
        // and x -1 maps to chunk -1, whereas integer division by 16 would give 0.
        int centerChunkX = pos.method_10263() >> 4;
        int centerChunkZ = pos.method_10260() >> 4;
        int y = pos.method_10264();
        int totalRemovals = 0;
        int unknownCount = 0;
        Map<UUID, Integer> actorCounts = new HashMap<>();

        // Counts a square of (2r+1)² chunks around the trigger chunk at every height; with radius
        // 2 that is 25 chunks. Y is only checked later, against suppressed and watched areas.
        for (RecentRemovalEvent event : RECENT_REMOVALS) {
            if (event.level != level) continue;
            int chunkX = event.pos.method_10263() >> 4;
            int chunkZ = event.pos.method_10260() >> 4;
            if (Math.abs(chunkX - centerChunkX) > radiusChunks) continue;
            if (Math.abs(chunkZ - centerChunkZ) > radiusChunks) continue;

            totalRemovals++;
            if (event.remover == null) {
                unknownCount++;
            } else {
                actorCounts.put(event.remover, actorCounts.getOrDefault(event.remover, 0) + 1);
            }
        }

        // Example: with threshold 20, the 19th nearby removal in the window returns here, and the
        // 20th continues on to the suppression and cooldown checks.
        if (totalRemovals < threshold) {
            return;
        }

        if (isBurstSuppressed(level, centerChunkX, centerChunkZ, y)) {
            return;
        }

        String areaKey = burstAreaKey(level, centerChunkX, centerChunkZ);
        Long lastAlert = BURST_ALERT_COOLDOWNS.get(areaKey);
        // A cooldown of 0 or less disables this check, so every removal that meets the threshold
        // alerts. Example with 60 s: after an alert at time t, a burst at t+45 s returns here, and
        // one at t+61 s alerts again.
        if (lastAlert != null && cooldownMillis > 0 && now - lastAlert < cooldownMillis) {
            return;
        }
        // The timestamp is stored before the alert is saved and sent, so the cooldown applies from
        // this moment.
        BURST_ALERT_COOLDOWNS.put(areaKey, now);

        String watchedAreaName = getMatchingWatchedAreaName(level, centerChunkX, centerChunkZ, y);
        String topActorsSummary = buildBurstTopActorsSummary(level, actorCounts, unknownCount);

        // Stores the dimension id as a string, together with the trigger position and the same
        // counts that are shown to players.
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
        data.method_80();

        // Passes the raw actorCounts, not the summary string, because the notification rebuilds
        // the summary for both the chat line and the copy text.
        notifyStaffRemovalBurst(level, pos, watchedAreaName, centerChunkX, centerChunkZ, radiusChunks, windowSeconds, totalRemovals, actorCounts, unknownCount);
    }

    /**
     * Uses <=, so an event exactly windowMillis old is kept. The null check is a second guard
     * after isEmpty, since peekFirst returns null on an empty deque.
     */
    private static void pruneOldRemovalEvents(long now, long windowMillis) {
        while (!RECENT_REMOVALS.isEmpty()) {
            RecentRemovalEvent oldest = RECENT_REMOVALS.peekFirst();
            if (oldest == null) break;
            if (now - oldest.timeMillis <= windowMillis) break;
            RECENT_REMOVALS.removeFirst();
        }
    }

    /**
     * Returns without pruning when the cooldown is 0 or less. Otherwise it drops entries older
     * than the cooldown, which can no longer block an alert.
     */
    private static void pruneOldBurstCooldowns(long now, long cooldownMillis) {
        if (cooldownMillis <= 0L) {
            return;
        }
        Iterator<Map.Entry<String, Long>> iterator = BURST_ALERT_COOLDOWNS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            if (now - entry.getValue() > cooldownMillis) {
                iterator.remove();
            }
        }
    }

    /**
     * Example key: dimension id, then "|6|-3" for chunk (6, -3). Keys are per chunk, not per
     * radius.
     */
    private static String burstAreaKey(class_3218 level, int centerChunkX, int centerChunkZ) {
        return level.method_27983().method_29177() + "|" + centerChunkX + "|" + centerChunkZ;
    }

    /**
     * Saved suppressed areas are checked before config entries. The config list is re-parsed on
     * every call, so edits take effect at the next qualifying burst.
     */
    private static boolean isBurstSuppressed(class_3218 level, int centerChunkX, int centerChunkZ, int y) {
        if (getMatchingSavedSuppressedArea(level, centerChunkX, centerChunkZ, y) != null) {
            return true;
        }

        String dimensionId = level.method_27983().method_29177().toString();
        for (SuppressedBurstArea area : getSuppressedBurstAreas()) {
            if (burstAreaMatches(dimensionId, centerChunkX, centerChunkZ, y, area.dimensionId, area.centerChunkX, area.centerChunkZ, area.minY, area.maxY, area.radiusChunks)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A saved watched area wins only if its name is non-blank. Otherwise the first matching config
     * entry in list order supplies the name, and null means the burst is not in a watched area.
     */
    private static String getMatchingWatchedAreaName(class_3218 level, int centerChunkX, int centerChunkZ, int y) {
        BlockMemoryData.StaffArea savedWatched = getMatchingSavedWatchedArea(level, centerChunkX, centerChunkZ, y);
        if (savedWatched != null && savedWatched.name != null && !savedWatched.name.isBlank()) {
            return savedWatched.name;
        }

        String dimensionId = level.method_27983().method_29177().toString();
        for (WatchedBurstArea area : getWatchedBurstAreas()) {
            if (burstAreaMatches(dimensionId, centerChunkX, centerChunkZ, y, area.dimensionId, area.centerChunkX, area.centerChunkZ, area.minY, area.maxY, area.radiusChunks)) {
                return area.name;
            }
        }
        return null;
    }

    /**
     * Looks up the level's data and delegates the match to findMatchingStaffArea with the
     * SUPPRESSED type; the watched variant below differs only in that type.
     */
    private static BlockMemoryData.StaffArea getMatchingSavedSuppressedArea(class_3218 level, int centerChunkX, int centerChunkZ, int y) {
        String dimensionId = level.method_27983().method_29177().toString();
        BlockMemoryData data = BlockMemoryData.get(level);
        return data.findMatchingStaffArea(dimensionId, centerChunkX, centerChunkZ, y, BlockMemoryData.StaffAreaType.SUPPRESSED);
    }

    private static BlockMemoryData.StaffArea getMatchingSavedWatchedArea(class_3218 level, int centerChunkX, int centerChunkZ, int y) {
        String dimensionId = level.method_27983().method_29177().toString();
        BlockMemoryData data = BlockMemoryData.get(level);
        return data.findMatchingStaffArea(dimensionId, centerChunkX, centerChunkZ, y, BlockMemoryData.StaffAreaType.WATCHED);
    }

    /**
     * Uses the same square test as the counting loop but with the area's radius, plus inclusive y
     * bounds. Example: an area centred on chunk (6, -3) with radius 1 and y 10..60 matches chunk
     * (7, -2) at y 60. It does not match chunk (8, -3) or y 61.
     */
    private static boolean burstAreaMatches(String dimensionId, int centerChunkX, int centerChunkZ, int y, String areaDimensionId, int areaCenterChunkX, int areaCenterChunkZ, int areaMinY, int areaMaxY, int areaRadiusChunks) {
        if (!dimensionId.equals(areaDimensionId)) return false;
        if (Math.abs(centerChunkX - areaCenterChunkX) > areaRadiusChunks) return false;
        if (Math.abs(centerChunkZ - areaCenterChunkZ) > areaRadiusChunks) return false;
        return y >= areaMinY && y <= areaMaxY;
    }

    /**
     * Entries that fail to parse return null and are skipped without any message, so one bad line
     * does not disable the others.
     */
    private static List<SuppressedBurstArea> getSuppressedBurstAreas() {
        List<SuppressedBurstArea> areas = new ArrayList<>();
        for (String raw : BlockMemoryConfig.BURST_ALERTS_SUPPRESSED_AREAS.get()) {
            SuppressedBurstArea parsed = parseSuppressedBurstArea(raw);
            if (parsed != null) {
                areas.add(parsed);
            }
        }
        return areas;
    }

    private static List<WatchedBurstArea> getWatchedBurstAreas() {
        List<WatchedBurstArea> areas = new ArrayList<>();
        for (String raw : BlockMemoryConfig.BURST_ALERTS_WATCHED_AREAS.get()) {
            WatchedBurstArea parsed = parseWatchedBurstArea(raw);
            if (parsed != null) {
                areas.add(parsed);
            }
        }
        return areas;
    }

    // Format: dimension|blockX|blockZ|minY|maxY|radiusChunks (block coordinates are converted to chunks)
    private static SuppressedBurstArea parseSuppressedBurstArea(String raw) {
        if (raw == null) return null;
        // split takes a regex, so the pipe must be escaped. Trailing empty fields are dropped by
        // split, so "d|1|2|3|4|" gives five parts and is rejected.
        String[] parts = raw.split("\\|");
        if (parts.length != 6) return null;
        try {
            String dimensionId = parts[0].trim();
            int centerBlockX = Integer.parseInt(parts[1].trim());
            int centerBlockZ = Integer.parseInt(parts[2].trim());
            int minY = Integer.parseInt(parts[3].trim());
            int maxY = Integer.parseInt(parts[4].trim());
            int radiusChunks = Integer.parseInt(parts[5].trim());
            if (dimensionId.isEmpty() || radiusChunks < 0) return null;
            // Example: "d|100|-40|60|10|2" gives chunk (6, -3), because -40 >> 4 is -3. The y
            // range becomes 10..60 after the min/max swap, with radius 2.
            return new SuppressedBurstArea(dimensionId, centerBlockX >> 4, centerBlockZ >> 4, Math.min(minY, maxY), Math.max(minY, maxY), radiusChunks);
        } catch (Exception ignored) {
            return null;
        }
    }

    // Format: name|dimension|blockX|blockZ|minY|maxY|radiusChunks (block coordinates are converted to chunks)
    private static WatchedBurstArea parseWatchedBurstArea(String raw) {
        if (raw == null) return null;
        String[] parts = raw.split("\\|");
        // Seven fields, with the name first. A blank name, a blank dimension or a negative radius
        // rejects the entry.
        if (parts.length != 7) return null;
        try {
            String name = parts[0].trim();
            String dimensionId = parts[1].trim();
            int centerBlockX = Integer.parseInt(parts[2].trim());
            int centerBlockZ = Integer.parseInt(parts[3].trim());
            int minY = Integer.parseInt(parts[4].trim());
            int maxY = Integer.parseInt(parts[5].trim());
            int radiusChunks = Integer.parseInt(parts[6].trim());
            if (name.isEmpty() || dimensionId.isEmpty() || radiusChunks < 0) return null;
            return new WatchedBurstArea(name, dimensionId, centerBlockX >> 4, centerBlockZ >> 4, Math.min(minY, maxY), Math.max(minY, maxY), radiusChunks);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Tries the player found in the level by UUID first, then the stored known name if it is
     * non-blank, and finally the raw UUID string. A null UUID yields UNKNOWN.
     */
    private static String resolveBurstActorName(class_3218 level, UUID uuid) {
        if (uuid == null) return "UNKNOWN";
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
     * Example: counts {A:5, B:3, C:2, D:1} with 4 unknown give "A 5, B 3, C 2, UNKNOWN 4". With no
     * entries at all the result is "None".
     */
    private static String buildBurstTopActorsSummary(class_3218 level, Map<UUID, Integer> actorCounts, int unknownCount) {
        List<Map.Entry<UUID, Integer>> sortedActors = new ArrayList<>(actorCounts.entrySet());
        // Sorts by count, highest first. Ties keep the HashMap iteration order, which is
        // unspecified.
        sortedActors.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));

        StringBuilder builder = new StringBuilder();
        int shown = 0;
        for (Map.Entry<UUID, Integer> entry : sortedActors) {
            if (shown >= 3) break;
            if (shown > 0) builder.append(", ");
            builder.append(resolveBurstActorName(level, entry.getKey())).append(" ").append(entry.getValue());
            shown++;
        }
        // The unknown tally is appended even when three named actors are already shown, so it is
        // never hidden by the limit.
        if (unknownCount > 0) {
            if (shown > 0) builder.append(", ");
            builder.append("UNKNOWN ").append(unknownCount);
        }
        if (shown == 0 && unknownCount == 0) {
            builder.append("None");
        }
        return builder.toString();
    }

    /**
     * Example output: "Removal burst | Spawn | dim (6, -3) ±1 chunk | 24 removals | 30s | Top: A
     * 5". The "s" is added to "chunk" for every radius except 1, including 0.
     */
    private static String buildBurstCopySummary(class_3218 level, String watchedAreaName, int centerChunkX, int centerChunkZ, int radiusChunks, int windowSeconds, int totalRemovals, Map<UUID, Integer> actorCounts, int unknownCount) {
        StringBuilder builder = new StringBuilder();
        builder.append("Removal burst | ");
        if (watchedAreaName != null && !watchedAreaName.isBlank()) {
            builder.append(watchedAreaName).append(" | ");
        }
        builder.append(level.method_27983().method_29177()).append(" (")
            .append(centerChunkX).append(", ").append(centerChunkZ).append(")")
            .append(" ±").append(radiusChunks).append(" chunk").append(radiusChunks == 1 ? "" : "s")
            .append(" | ")
            .append(totalRemovals).append(" removals")
            .append(" | ")
            .append(windowSeconds).append("s")
            .append(" | Top: ")
            .append(buildBurstTopActorsSummary(level, actorCounts, unknownCount));
        return builder.toString();
    }

    /**
     * The click event carries "/tp x y z" built from the trigger block's coordinates, not from the
     * chunk centre.
     */
    private static class_2561 burstTpComponent(class_2338 pos) {
        return class_2561.method_43470("[TP]").method_27694(style -> style
            .method_10977(class_124.field_1060)
            .method_10982(true)
            .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Teleport to burst location")))
            .method_10958(new class_2558(class_2558.class_2559.field_11750, "/tp " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260())));
    }

    /**
     * The click event carries the full summary string, and the hover text tells staff to paste it.
     */
    private static class_2561 burstCopyComponent(String summary) {
        return class_2561.method_43470("[COPY]").method_27694(style -> style
            .method_10977(class_124.field_1075)
            .method_10982(true)
            .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Copies burst summary to clipboard. Paste with Ctrl+V")))
            .method_10958(new class_2558(class_2558.class_2559.field_21462, summary)));
    }

    /**
     * Builds the copy summary and the top-actors line once and reuses them for every recipient.
     * Each permitted player receives five lines in order: header, area, world (watched areas
     * only), window, removals and top actors.
     */
    private static void notifyStaffRemovalBurst(class_3218 level, class_2338 triggerPos, String watchedAreaName, int centerChunkX, int centerChunkZ, int radiusChunks, int windowSeconds, int totalRemovals, Map<UUID, Integer> actorCounts, int unknownCount) {
        String copySummary = buildBurstCopySummary(level, watchedAreaName, centerChunkX, centerChunkZ, radiusChunks, windowSeconds, totalRemovals, actorCounts, unknownCount);
        class_5250 topActorsLine = class_2561.method_43470(" Top actors: ").method_27692(class_124.field_1080)
            .method_10852(class_2561.method_43470(buildBurstTopActorsSummary(level, actorCounts, unknownCount)).method_27692(class_124.field_1054));

        // Iterates the players returned by the level where the burst occurred, skipping anyone
        // without the blockmemory.alerts.view permission.
        for (class_3222 player : level.method_18456()) {
            if (!BlockMemoryPermissions.has(player, "blockmemory.alerts.view")) continue;

            player.method_43496(class_2561.method_43470("[BlockMemory] ").method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470("Removal burst detected").method_27692(class_124.field_1061)));

            // A watched burst shows the area name with the buttons, then the dimension and chunk
            // on a separate World line. Otherwise both appear on a single Area line followed by
            // the buttons.
            if (watchedAreaName != null && !watchedAreaName.isBlank()) {
                player.method_43496(class_2561.method_43470(" Area: ").method_27692(class_124.field_1080)
                    .method_10852(class_2561.method_43470(watchedAreaName).method_27692(class_124.field_1054))
                    .method_10852(class_2561.method_43470(" ").method_10852(burstTpComponent(triggerPos)))
                    .method_10852(class_2561.method_43470(" ").method_10852(burstCopyComponent(copySummary))));
                player.method_43496(class_2561.method_43470(" World: ").method_27692(class_124.field_1080)
                    .method_10852(class_2561.method_43470(level.method_27983().method_29177().toString()).method_27692(class_124.field_1068))
                    .method_10852(class_2561.method_43470(" (" + centerChunkX + ", " + centerChunkZ + ")").method_27692(class_124.field_1068))
                    .method_10852(class_2561.method_43470(" ±" + radiusChunks + " chunk").method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(radiusChunks == 1 ? "" : "s").method_27692(class_124.field_1080)));
            } else {
                player.method_43496(class_2561.method_43470(" Area: ").method_27692(class_124.field_1080)
                    .method_10852(class_2561.method_43470(level.method_27983().method_29177().toString()).method_27692(class_124.field_1068))
                    .method_10852(class_2561.method_43470(" (" + centerChunkX + ", " + centerChunkZ + ")").method_27692(class_124.field_1068))
                    .method_10852(class_2561.method_43470(" ±" + radiusChunks + " chunk").method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(radiusChunks == 1 ? "" : "s").method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(" ").method_10852(burstTpComponent(triggerPos)))
                    .method_10852(class_2561.method_43470(" ").method_10852(burstCopyComponent(copySummary))));
            }

            player.method_43496(class_2561.method_43470(" Window: ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(windowSeconds + "s").method_27692(class_124.field_1075)));
            // This total includes the UNKNOWN removals, so it can exceed the sum of the named
            // actors' counts.
            player.method_43496(class_2561.method_43470(" Tracked removals: ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(String.valueOf(totalRemovals)).method_27692(class_124.field_1068)));
            player.method_43496(topActorsLine);
        }
    }
}
