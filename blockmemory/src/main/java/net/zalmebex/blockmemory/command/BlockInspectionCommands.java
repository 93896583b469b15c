/*
 * Implements three chat commands over the per-level BlockMemoryData store: a report of one removed
 * block, a time-and-chunk window around one recorded event, and a newest-first list of records
 * near the player. inspect and inspectContext both take the player's block hit, turn it into a
 * recorded position with pickBestRecordedPos, mark that spot with highlightBlock, and then read
 * that position's Entry. Each record counts as one event: its removal if removedRealMillis is
 * positive, otherwise its placement at realMillis, with removerUuid or uuid as the actor. Actor
 * UUIDs become names by a lookup in the level, with "Unknown" as the fallback, and timestamps are
 * shown through CommandSupport.timeAgo. inspect and inspectContext return 0 when the look does not
 * hit a block, and inspectContext also returns 0 when it finds no record or timestamp; every other
 * path returns 1.
 */
package net.zalmebex.blockmemory.command;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3965;
import net.zalmebex.blockmemory.data.BlockMemoryData;

/**
 * Static helpers only, so the private constructor keeps the class from being created.
 */
final class BlockInspectionCommands {
    private BlockInspectionCommands() {}

    /**
     * Spawns a small burst of particles just above the centre of the block: 8 particles with a
     * spread of 0.2 and a speed of 0.0. It gives the player a visible cue for which position the
     * report describes.
     */
    static void highlightBlock(class_3218 level, class_2338 pos) {
        level.method_14199(class_2398.field_11207,
            pos.method_10263() + 0.5, pos.method_10264() + 0.8, pos.method_10260() + 0.5,
            8, 0.2, 0.2, 0.2, 0.0);
    }

    /**
     * Finds a stored record even when the hit lands on a neighbour of the block in question, such
     * as the air left after a break. It returns the candidate whose centre is closest to the exact
     * hit point, or null if no candidate has a usable entry.
     */
    static class_2338 pickBestRecordedPos(class_3218 level, BlockMemoryData data, class_3965 bhr, boolean requireRemoval) {
        class_2338 hitPos = bhr.method_17777();
        class_2338 facePos = hitPos.method_10093(bhr.method_17780());
        class_243 hitVec = bhr.method_17784();

        // Candidate set: hit block, face block, and their 6 neighbors
        LinkedHashSet<class_2338> candidates = new LinkedHashSet<>();
        // Insertion order matters: only a strictly smaller distance replaces the current best, so
        // on a tie the earlier candidate wins, and hitPos comes before facePos.
        candidates.add(hitPos);
        candidates.add(facePos);
        // facePos is a neighbour of hitPos, and the reverse also holds, so the set drops those
        // duplicates and holds 12 positions, not 14.
        for (class_2350 dir : class_2350.values()) {
            candidates.add(hitPos.method_10093(dir));
            candidates.add(facePos.method_10093(dir));
        }

        class_2338 best = null;
        double bestDist = Double.MAX_VALUE;
        for (class_2338 pos : candidates) {
            BlockMemoryData.Entry e = data.get(pos);
            if (e == null) continue;
            // With requireRemoval set, entries that only record a placement are skipped;
            // removedRealMillis at 0 or below means no removal.
            if (requireRemoval && e.removedRealMillis <= 0L) continue;
            double cx = pos.method_10263() + 0.5;
            double cy = pos.method_10264() + 0.5;
            double cz = pos.method_10260() + 0.5;
            // Distance to the block centre (x+0.5, y+0.5, z+0.5), measured from the precise hit
            // vector, not from the hit block.
            double dist = hitVec.method_1028(cx, cy, cz);
            if (dist < bestDist) {
                bestDist = dist;
                best = pos;
            }
        }
        return best;
    }

    /**
     * Reports who placed and who removed the block near the look target. It only resolves
     * positions that carry a removal record.
     */
    static int inspect(class_2168 source) throws CommandSyntaxException {
        class_1657 player = source.method_9207();
        class_3218 level = source.method_9225();
        // Takes the hit result at a reach of 5.0; anything that is not a block hit, such as a
        // miss, ends the command with 0.
        class_239 hit = player.method_5745(5.0, 0.0F, false);
        if (!(hit instanceof class_3965 bhr)) {
            player.method_43496(class_2561.method_43470("Look at the position where the block was broken.")
                .method_27692(class_124.field_1061));
            return 0;
        }

        BlockMemoryData data = BlockMemoryData.get(level);
        // Passing true means a position is picked only if its entry has a removal time.
        class_2338 pos = pickBestRecordedPos(level, data, bhr, true);

        player.method_43496(class_2561.method_43470("BlockMemory")
            .method_27695(new class_124[]{class_124.field_1067, class_124.field_1075}));

        // Not finding a record still counts as a successful run and returns 1; only a failed look
        // returns 0.
        if (pos == null) {
            player.method_43496(class_2561.method_43470("  No removal record found at this location.")
                .method_27692(class_124.field_1080));
            return 1;
        }

        // Checks the entry again before reading its fields, using the same removal rule the picker
        // applied.
        var entry = data.get(pos);
        if (entry == null || entry.removedRealMillis <= 0L) {
            player.method_43496(class_2561.method_43470("  No removal record found at this location.")
                .method_27692(class_124.field_1080));
            return 1;
        }

        highlightBlock(level, pos);

        // The placer lines appear only when a placer UUID was stored. The name falls back to
        // "Unknown" when the level lookup returns null, but the UUID is still shown.
        if (entry.uuid != null) {
            String placerName = "Unknown";
            class_1657 placer = level.method_18470(entry.uuid);
            if (placer != null) placerName = placer.method_5477().getString();
            sendInspectLine(player, "Placed by:", placerName, class_124.field_1060);
            sendInspectLine(player, "Placer UUID:", entry.uuid.toString(), class_124.field_1063);
        }

        // A placement time of 0 or below means the time was never recorded, so the line is left
        // out.
        if (entry.realMillis > 0L) {
            sendInspectLine(player, "Placed:", CommandSupport.timeAgo(entry.realMillis), class_124.field_1075);
        }

        if (entry.removedRealMillis > 0L) {
            String removerName = "Unknown";
            // The remover name and UUID lines are handled separately: "Removed by: Unknown" is
            // always printed, but the UUID line needs a stored UUID.
            if (entry.removerUuid != null) {
                class_1657 remover = level.method_18470(entry.removerUuid);
                if (remover != null) removerName = remover.method_5477().getString();
            }
            sendInspectLine(player, "Removed by:", removerName, class_124.field_1061);
            if (entry.removerUuid != null) {
                sendInspectLine(player, "Remover UUID:", entry.removerUuid.toString(), class_124.field_1063);
            }
            sendInspectLine(player, "Removed:", CommandSupport.timeAgo(entry.removedRealMillis), class_124.field_1061);
        }

        return 1;
    }

    /**
     * Lists every recorded event in nearby chunks within a time window around the event of the
     * looked-at block. It adds per-actor net counts and a note about events with no actor.
     */
    static int inspectContext(class_2168 source, int seconds, int radiusChunks) throws CommandSyntaxException {
        class_1657 player = source.method_9207();
        class_3218 level = source.method_9225();

        // Clamp to the supported window and radius
        seconds = Math.max(5, Math.min(seconds, 600));
        // Clamping example: seconds 1000 becomes 600 and 2 becomes 5; radiusChunks -1 becomes 0
        // and 10 becomes 6.
        radiusChunks = Math.max(0, Math.min(radiusChunks, 6));

        class_239 hit = player.method_5745(5.0, 0.0F, false);
        if (!(hit instanceof class_3965 bhr)) {
            player.method_43496(class_2561.method_43470("Look at a block to inspect context.")
                .method_27692(class_124.field_1061));
            return 0;
        }

        BlockMemoryData data = BlockMemoryData.get(level);
        // Passing false accepts placement-only records as the anchor, unlike inspect.
        class_2338 centerPos = pickBestRecordedPos(level, data, bhr, false);
        if (centerPos == null) {
            player.method_43496(class_2561.method_43470("No record exists for this block.")
                .method_27692(class_124.field_1080));
            return 0;
        }
        var centerEntry = data.get(centerPos);
        if (centerEntry == null) {
            player.method_43496(class_2561.method_43470("No record exists for this block.")
                .method_27692(class_124.field_1080));
            return 0;
        }

        highlightBlock(level, centerPos);

        // The anchor is the block's latest event, its removal if one exists, otherwise its
        // placement.
        boolean anchorRemoved = centerEntry.removedRealMillis > 0L;
        long anchorMillis = anchorRemoved ? centerEntry.removedRealMillis : centerEntry.realMillis;
        // A record with neither time set cannot anchor a window, so the command stops with 0.
        if (anchorMillis <= 0L) {
            player.method_43496(class_2561.method_43470("No timestamp available for this block.")
                .method_27692(class_124.field_1080));
            return 0;
        }

        String anchorLabel = anchorRemoved ? "REMOVED" : "PLACED";

        // The window is symmetric and inclusive. With seconds=30 and anchor T it spans
        // [T-30000, T+30000] ms.
        long windowStart = anchorMillis - seconds * 1000L;
        // seconds * 1000L uses long arithmetic, so both ends are computed as epoch milliseconds
        // without int overflow.
        long windowEnd = anchorMillis + seconds * 1000L;

        // An arithmetic shift by 4 floors to the chunk index even for negative coordinates: x = -1
        // gives chunk -1, and x = 17 gives chunk 1.
        int centerChunkX = centerPos.method_10263() >> 4;
        int centerChunkZ = centerPos.method_10260() >> 4;

        List<Map.Entry<class_2338, BlockMemoryData.Entry>> entries = new ArrayList<>();
        int placedCount = 0;
        int removedCount = 0;
        HashMap<UUID, Integer> actorDelta = new HashMap<>();
        int unknownActorEvents = 0;

        // Scans the whole store once. Each entry passes or fails the chunk and time filters and
        // then adds to the counts.
        for (Map.Entry<class_2338, BlockMemoryData.Entry> mapEntry : data.entries().entrySet()) {
            class_2338 pos = mapEntry.getKey();
            BlockMemoryData.Entry e = mapEntry.getValue();

            int cx = pos.method_10263() >> 4;
            int cz = pos.method_10260() >> 4;
            // The chunk test is a square: radiusChunks = 1 keeps a 3x3 block of chunks around the
            // centre chunk, and 0 keeps only the centre chunk.
            if (Math.abs(cx - centerChunkX) > radiusChunks || Math.abs(cz - centerChunkZ) > radiusChunks) continue;

            // Same event-time rule as the anchor. A removed block counts only as a removal, never
            // also as a placement.
            long t = (e.removedRealMillis > 0L) ? e.removedRealMillis : e.realMillis;
            if (t < windowStart || t > windowEnd) continue;

            entries.add(mapEntry);

            boolean removed = e.removedRealMillis > 0L;
            if (removed) removedCount++; else placedCount++;

            UUID actor = removed ? e.removerUuid : e.uuid;
            // Events with no actor are still listed and counted in the summary, but they take no
            // part in the per-actor totals.
            if (actor == null) {
                unknownActorEvents++;
                continue;
            }
            // Net balance per actor: an actor with 3 placements and 5 removals ends at -2.
            int delta = removed ? -1 : 1;
            actorDelta.put(actor, actorDelta.getOrDefault(actor, 0) + delta);
        }

        // List.sort is stable, so entries with equal times keep the order they had in the scan.
        entries.sort((a, b) -> {
            long ta = (a.getValue().removedRealMillis > 0L) ? a.getValue().removedRealMillis : a.getValue().realMillis;
            long tb = (b.getValue().removedRealMillis > 0L) ? b.getValue().removedRealMillis : b.getValue().realMillis;
            return Long.compare(tb, ta); // newest first
        });

        player.method_43496(class_2561.method_43470("BlockMemory Context")
            .method_27695(new class_124[]{class_124.field_1075, class_124.field_1067}));
        player.method_43496(class_2561.method_43470(" Window: ±" + seconds + "s around " + anchorLabel + " (" + CommandSupport.timeAgo(anchorMillis) + "), Radius: " + radiusChunks + " chunk(s)")
            .method_27692(class_124.field_1080));
        player.method_43496(class_2561.method_43470(" Center: " + centerPos.method_23854())
            .method_27692(class_124.field_1080));

        // An empty window still prints the header lines and returns 1.
        if (entries.isEmpty()) {
            player.method_43496(class_2561.method_43470(" No tracked placement/removal events in this window.")
                .method_27692(class_124.field_1080));
            return 1;
        }

        // Summary + top actors
        player.method_43496(class_2561.method_43470(" Summary: ").method_27692(class_124.field_1075)
            .method_10852(class_2561.method_43470("PLACED ").method_27692(class_124.field_1060))
            .method_10852(class_2561.method_43470(String.valueOf(placedCount)).method_27692(class_124.field_1068))
            .method_10852(class_2561.method_43470("  ").method_27692(class_124.field_1080))
            .method_10852(class_2561.method_43470("REMOVED ").method_27692(class_124.field_1061))
            .method_10852(class_2561.method_43470(String.valueOf(removedCount)).method_27692(class_124.field_1068)));

        if (!actorDelta.isEmpty()) {
            List<Map.Entry<UUID, Integer>> list = new ArrayList<>(actorDelta.entrySet());
            // Ranks actors by the size of their net balance, so -5 ranks above +3; an actor whose
            // placements and removals cancel to 0 ranks last.
            list.sort((a, b) -> Integer.compare(Math.abs(b.getValue()), Math.abs(a.getValue())));

            player.method_43496(class_2561.method_43470(" Top:").method_27692(class_124.field_1075));
            int topShown = 0;
            for (Map.Entry<UUID, Integer> it : list) {
                // Only the three highest-ranked actors are printed.
                if (topShown >= 3) break;
                UUID id = it.getKey();
                int delta = it.getValue();

                String name = "Unknown";
                class_1657 p = level.method_18470(id);
                if (p != null && p.method_5477() != null) name = p.method_5477().getString();

                class_124 c = delta >= 0 ? class_124.field_1060 : class_124.field_1061;
                // Negative values already carry their own minus sign, so only zero and positive
                // values get a "+" prefix; 0 shows as "+0" in the positive style.
                String sign = delta >= 0 ? "+" : "";
                player.method_43496(class_2561.method_43470("  ").method_27692(class_124.field_1080)
                    .method_10852(class_2561.method_43470(name).method_27692(class_124.field_1068))
                    .method_10852(class_2561.method_43470(" ").method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(sign + delta).method_27692(c)));
                topShown++;
            }
        }

        if (unknownActorEvents > 0) {
            player.method_43496(class_2561.method_43470(" Note: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(unknownActorEvents + " event(s) had no actor UUID recorded.")
                    .method_27692(class_124.field_1080)));
        }

        int shown = 0;
        // Caps the event list at 12 lines. With 20 matching entries, 12 are printed, followed by
        // "...and 8 more".
        int maxLines = 12;
        for (Map.Entry<class_2338, BlockMemoryData.Entry> mapEntry : entries) {
            if (shown >= maxLines) break;

            class_2338 pos = mapEntry.getKey();
            BlockMemoryData.Entry e = mapEntry.getValue();

            boolean removed = e.removedRealMillis > 0L;
            String type = removed ? "REMOVED" : "PLACED";
            class_124 typeColor = removed ? class_124.field_1061 : class_124.field_1060;

            long t = removed ? e.removedRealMillis : e.realMillis;
            UUID actorUuid = removed ? e.removerUuid : e.uuid;

            String actorName = "Unknown";
            if (actorUuid != null) {
                class_1657 actor = level.method_18470(actorUuid);
                if (actor != null && actor.method_5477() != null) actorName = actor.method_5477().getString();
            }

            player.method_43496(class_2561.method_43470("  [" + type + "] ").method_27692(typeColor)
                .method_10852(class_2561.method_43470(CommandSupport.timeAgo(t)).method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470(" by ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(actorName).method_27692(class_124.field_1054))
                .method_10852(class_2561.method_43470(" at " + pos.method_23854()).method_27692(class_124.field_1080)));

            shown++;
        }

        if (entries.size() > maxLines) {
            player.method_43496(class_2561.method_43470("  ...and " + (entries.size() - maxLines) + " more")
                .method_27692(class_124.field_1080));
        }

        // Closing line printed in every case that lists at least one event.
        player.method_43496(class_2561.method_43470(" Presence ≠ intent. Context only.")
            .method_27695(new class_124[]{class_124.field_1063, class_124.field_1056}));

        return 1;
    }

    /**
     * Prints one indented "label value" line: the label uses a fixed style and the value uses the
     * given colour.
     */
    static void sendInspectLine(class_1657 player, String label, String value, class_124 color) {
        player.method_43496(class_2561.method_43470("  " + label + " ").method_27692(class_124.field_1080)
            .method_10852(class_2561.method_43470(value).method_27692(color)));
    }

    /**
     * Prints recorded events newest first, optionally limited to positions near the player. radius
     * is given in chunks, and 0 or less turns off the distance filter.
     */
    static int history(class_2168 source, int radius, int limit) throws CommandSyntaxException {
        class_1657 player = source.method_9207();
        class_3218 level = source.method_9225();
        // The centre is the player's own position, not a looked-at block.
        class_2338 center = player.method_24515();

        BlockMemoryData data = BlockMemoryData.get(level);

        player.method_7353(class_2561.method_43470("Blockmemory History")
            .method_27692(class_124.field_1067), false);

        // Counts printed lines only; entries skipped by the radius filter do not use up the limit,
        // and a limit of 0 or less prints nothing.
        int shown = 0;

        List<Map.Entry<class_2338, BlockMemoryData.Entry>> entries
            = new ArrayList<>(data.entries().entrySet());
        // Sorts a copy of the store's entries, so the store's own map is never reordered.
        entries.sort((a, b) -> {
            long ta = (a.getValue().removedRealMillis > 0L) ? a.getValue().removedRealMillis : a.getValue().realMillis;
            long tb = (b.getValue().removedRealMillis > 0L) ? b.getValue().removedRealMillis : b.getValue().realMillis;
            return Long.compare(tb, ta); // newest first
        });

        for (Map.Entry<class_2338, BlockMemoryData.Entry> mapEntry : entries) {
            if (shown >= limit) break;

            class_2338 pos = mapEntry.getKey();
            BlockMemoryData.Entry e = mapEntry.getValue();

            // radius is scaled by 16 before it is compared with the distance returned by
            // method_19455: radius 2 keeps positions within 32.
            if (radius > 0 && pos.method_19455(center) > radius * 16) continue;

            // The actor, label, colour and time all follow the same rule: the removal fields if
            // removedRealMillis is positive, otherwise the placement fields.
            UUID actorUuid = (e.removedRealMillis > 0L) ? e.removerUuid : e.uuid;
            String actorName = "Unknown";
            if (actorUuid != null) {
                class_1657 actor = level.method_18470(actorUuid);
                if (actor != null && actor.method_5477() != null) {
                    actorName = actor.method_5477().getString();
                }
            }

            String type = (e.removedRealMillis > 0L) ? "REMOVED" : "PLACED";
            class_124 color = (e.removedRealMillis > 0L) ? class_124.field_1061 : class_124.field_1060;
            long time = (e.removedRealMillis > 0L) ? e.removedRealMillis : e.realMillis;

            player.method_7353(class_2561.method_43470("  [" + type + "] ").method_27692(color)
                .method_10852(class_2561.method_43470(CommandSupport.timeAgo(time)).method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470(" by ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(actorName).method_27692(class_124.field_1054))
                .method_10852(class_2561.method_43470(" at " + pos.method_23854()).method_27692(class_124.field_1080)), false);

            shown++;
        }

        return 1;
    }

}
