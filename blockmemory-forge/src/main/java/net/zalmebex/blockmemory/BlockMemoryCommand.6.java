/*
 * Gives in-game players a chat readout of recorded block placements and removals, and can write a
 * structured scan report to the server log. The inspect and inspectContext paths each take the
 * block the player is looking at, resolve it to a recorded position through BlockMemoryData,
 * highlight it, and print formatted chat lines. inspectContext also scans every stored record for
 * events near that block in space and time. The name helpers turn UUIDs into display names, and
 * typed names into UUIDs, by checking online players first and then the per-level stored player
 * names.
 */
package net.zalmebex.blockmemory;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.slf4j.Logger;

/**
 * All members are static, and no state is shared between calls except the logger; each command
 * reads what it needs from BlockMemoryData for the level it is handling.
 */
public class BlockMemoryCommand {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Carries the outcome of a name-to-player lookup: either a UUID with a display name, or a null
     * UUID with an error message for the caller to show.
     */
    private static class PlayerLookupResult {
        final UUID uuid;
        final String displayName;
        final String error;

        PlayerLookupResult(UUID uuid, String displayName, String error) {
            this.uuid = uuid;
            this.displayName = displayName;
            this.error = error;
        }

        /**
         * Success is judged only by the UUID, so every failure path in resolvePlayerTarget builds
         * the result with a null UUID and an error string.
         */
        boolean ok() {
            return uuid != null;
        }
    }

    /**
     * Writes one scan summary as bracketed key=value log lines after trying to add a marker, and
     * classifies the scan from the share of blocks attributed to each placement method.
     */
    private static void logSparkReport(
            ServerLevel level,
            int centerChunkX,
            int centerChunkZ,
            int radius,
            int total,
            int playerCount,
            int massCount,
            int commandCount,
            int entityTotal,
            int itemEntityCount,
            int livingEntityCount,
            long earliest,
            long latest,
            int maxBatch,
            double avgBatch,
            int largeBatchCount
    ) {
        // Each ratio is forced to 0.0 when total is zero, so an empty scan cannot divide by zero
        // and falls through to the "mixed"/"low" assessment.
        double playerRatio = total > 0 ? (double) playerCount / total : 0.0;
        double massRatio = total > 0 ? (double) massCount / total : 0.0;
        double commandRatio = total > 0 ? (double) commandCount / total : 0.0;
        String assessment;
        String confidence;
        // The checks run in order, so a mass share of at least 0.80 wins before the player share
        // is looked at. For example, total=100 with mass=85 gives mass_place/high; mass=20 with
        // player=75 gives player/high; mass=50 with player=50 gives mixed/low.
        if (massRatio >= 0.80) {
            assessment = "mass_place";
            confidence = "high";
        } else if (playerRatio >= 0.70) {
            assessment = "player";
            confidence = "high";
        } else {
            assessment = "mixed";
            confidence = "low";
        }
        // The marker label repeats the headline counts and the confidence so the marker can be
        // read without the log block.
        String markerLabel = "BlockMemory scan r=" + radius
                + " total=" + total
                + " player=" + playerCount
                + " mass=" + massCount
                + " cmd=" + commandCount
                + " confidence=" + confidence;
        // The marker is tried before any report line is logged, and the outcome is logged either
        // way, so a missing marker never stops the report.
        boolean sparkMarkerAdded = addSparkMarker(level, markerLabel);
        if (sparkMarkerAdded) {
            LOGGER.info("blockmemory.spark.marker=added");
        } else {
            LOGGER.info("blockmemory.spark.marker=unavailable");
        }
        // Integer division turns the current epoch milliseconds into whole Unix seconds, for
        // example 1700000000999 becomes 1700000000.
        long now = System.currentTimeMillis() / 1000L;
        LOGGER.info("[BlockMemoryScan]");
        LOGGER.info("blockmemory.scan.version=1");
        LOGGER.info("blockmemory.scan.timestamp_unix={}", now);
        LOGGER.info("blockmemory.scan.world={}", level.m_46472_().m_135782_());
        LOGGER.info("blockmemory.scan.center_chunk_x={}", centerChunkX);
        LOGGER.info("blockmemory.scan.center_chunk_z={}", centerChunkZ);
        LOGGER.info("blockmemory.scan.radius_chunks={}", radius);
        LOGGER.info("blockmemory.scan.entities.total={}", entityTotal);
        LOGGER.info("blockmemory.scan.entities.items={}", itemEntityCount);
        LOGGER.info("blockmemory.scan.entities.living={}", livingEntityCount);
        LOGGER.info("blockmemory.scan.total_blocks={}", total);
        LOGGER.info("blockmemory.scan.method.player={}", playerCount);
        LOGGER.info("blockmemory.scan.method.mass_place={}", massCount);
        LOGGER.info("blockmemory.scan.method.command={}", commandCount);
        LOGGER.info("blockmemory.scan.ratio.player={}", String.format("%.3f", playerRatio));
        LOGGER.info("blockmemory.scan.ratio.mass_place={}", String.format("%.3f", massRatio));
        LOGGER.info("blockmemory.scan.ratio.command={}", String.format("%.3f", commandRatio));
        // The time lines are written only when both bounds are positive, so a scan with no
        // timestamps leaves out earliest, latest and span rather than logging zeros or a
        // meaningless span.
        if (earliest > 0 && latest > 0) {
            LOGGER.info("blockmemory.scan.time.earliest={}", earliest);
            LOGGER.info("blockmemory.scan.time.latest={}", latest);
            LOGGER.info("blockmemory.scan.time.span_seconds={}", latest - earliest);
        }
        LOGGER.info("blockmemory.scan.batch.max={}", maxBatch);
        LOGGER.info("blockmemory.scan.batch.avg={}", String.format("%.2f", avgBatch));
        LOGGER.info("blockmemory.scan.batch.large_count={}", largeBatchCount);
        LOGGER.info("blockmemory.scan.assessment.primary={}", assessment);
        LOGGER.info("blockmemory.scan.assessment.confidence={}", confidence);
        LOGGER.info("[EndBlockMemoryScan]");
    }

    /**
     * Runs a marker command through the server's command handling, with the label placed between
     * double quotes, and reports whether the call returned without throwing.
     */
    private static boolean addSparkMarker(ServerLevel level, String label) {
        try {
            level.m_7654_().m_129892_().m_230957_(
                    level.m_7654_().m_129893_(),
                    "spark marker add \"" + label + "\""
            );
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Prints the placer and remover details for the recorded position nearest the player's view.
     * It returns 1 once the look check passes, even when no record is found, and 0 only when the
     * player is not looking at a block.
     */
    private static int inspect(CommandSourceStack source) throws CommandSyntaxException {
        Player player = source.m_81375_();
        ServerLevel level = source.m_81372_();
        // The hit test uses a reach of 5.0, and only a BlockHitResult leads to a lookup; any other
        // hit type falls through to the "Look at the position" message.
        HitResult hit = player.m_19907_(5.0, 0.0f, false);
        if (hit instanceof BlockHitResult bhr) {
            BlockMemoryData data = BlockMemoryData.get(level);
            BlockPos pos = pickBestRecordedPos(level, data, bhr, true);
            player.m_213846_(Component.m_237113_("BlockMemory")
                    .m_130944_(new ChatFormatting[]{ChatFormatting.BOLD, ChatFormatting.AQUA}));
            // The true flag passed to pickBestRecordedPos differs from the false passed in
            // inspectContext; a null position ends the command with the "no removal record" line.
            if (pos == null) {
                player.m_213846_(Component.m_237113_("  No removal record found at this location.")
                        .m_130940_(ChatFormatting.GRAY));
                return 1;
            }
            // Even with a position picked, a missing entry or one without a removal time counts as
            // no record, so this command never shows entries that were only placed.
            BlockMemoryData.Entry entry = data.get(pos);
            if (entry == null || entry.removedRealMillis <= 0) {
                player.m_213846_(Component.m_237113_("  No removal record found at this location.")
                        .m_130940_(ChatFormatting.GRAY));
                return 1;
            }
            highlightBlock(level, pos);
            // The placer name comes from level.m_46003_ on the stored UUID and stays "Unknown"
            // when that call returns null; the raw UUID is printed as well, so the placer can
            // still be identified.
            if (entry.uuid != null) {
                String placerName = "Unknown";
                Player placer = level.m_46003_(entry.uuid);
                if (placer != null) {
                    placerName = placer.m_7755_().getString();
                }
                sendInspectLine(player, "Placed by:", placerName, ChatFormatting.GREEN);
                sendInspectLine(player, "Placer UUID:", entry.uuid.toString(), ChatFormatting.DARK_GRAY);
            }
            if (entry.realMillis > 0) {
                sendInspectLine(player, "Placed:", timeAgo(entry.realMillis), ChatFormatting.AQUA);
            }
            // The remover block shows "Unknown" when there is no remover UUID or no player is
            // found for it, and prints the UUID line only when one is stored.
            if (entry.removedRealMillis > 0) {
                String removerName = "Unknown";
                if (entry.removerUuid != null) {
                    Player remover = level.m_46003_(entry.removerUuid);
                    if (remover != null) {
                        removerName = remover.m_7755_().getString();
                    }
                }
                sendInspectLine(player, "Removed by:", removerName, ChatFormatting.RED);
                if (entry.removerUuid != null) {
                    sendInspectLine(player, "Remover UUID:", entry.removerUuid.toString(), ChatFormatting.DARK_GRAY);
                }
                sendInspectLine(player, "Removed:", timeAgo(entry.removedRealMillis), ChatFormatting.RED);
            }
            return 1;
        }
        player.m_213846_(Component.m_237113_("Look at the position where the block was broken.")
                .m_130940_(ChatFormatting.RED));
        return 0;
    }

    /**
     * Lists recorded events within a time window and a chunk radius around the block in view, with
     * counts, a net per-actor tally, and up to twelve event lines. The arguments are clamped
     * first, so callers may pass any int.
     */
    private static int inspectContext(CommandSourceStack source, int seconds, int radiusChunks) throws CommandSyntaxException {
        Player player = source.m_81375_();
        ServerLevel level = source.m_81372_();
        // Seconds are kept within 5 to 600 and the radius within 0 to 6, so 1000 becomes 600, 2
        // becomes 5, and a radius of -2 becomes 0.
        seconds = Math.max(5, Math.min(seconds, 600));
        radiusChunks = Math.max(0, Math.min(radiusChunks, 6));
        HitResult hit = player.m_19907_(5.0, 0.0f, false);
        if (hit instanceof BlockHitResult bhr) {
            BlockMemoryData data = BlockMemoryData.get(level);
            // Passing false here, unlike inspect, lets pickBestRecordedPos return positions whose
            // entry only has a placement time.
            BlockPos centerPos = pickBestRecordedPos(level, data, bhr, false);
            if (centerPos == null) {
                player.m_213846_(Component.m_237113_("No record exists for this block.")
                        .m_130940_(ChatFormatting.GRAY));
                return 0;
            }
            BlockMemoryData.Entry centerEntry = data.get(centerPos);
            if (centerEntry == null) {
                player.m_213846_(Component.m_237113_("No record exists for this block.")
                        .m_130940_(ChatFormatting.GRAY));
                return 0;
            }
            highlightBlock(level, centerPos);
            // The window is anchored on the removal time when one exists, otherwise on the
            // placement time, and an entry with neither positive value cannot be placed in time,
            // so the command stops there.
            boolean anchorRemoved = centerEntry.removedRealMillis > 0;
            long anchorMillis = anchorRemoved ? centerEntry.removedRealMillis : centerEntry.realMillis;
            if (anchorMillis <= 0) {
                player.m_213846_(Component.m_237113_("No timestamp available for this block.")
                        .m_130940_(ChatFormatting.GRAY));
                return 0;
            }
            String anchorLabel = anchorRemoved ? "REMOVED" : "PLACED";
            // Both bounds are inclusive and are computed in long milliseconds. For example, with
            // an anchor of 1,000,000 ms and seconds=30, the window runs from 970,000 to 1,030,000.
            long windowStart = anchorMillis - seconds * 1000L;
            long windowEnd = anchorMillis + seconds * 1000L;
            // An arithmetic shift by 4 gives the chunk index, and it also floors negatives, so
            // x=17 maps to chunk 1 and x=-1 maps to chunk -1.
            int centerChunkX = centerPos.m_123341_() >> 4;
            int centerChunkZ = centerPos.m_123343_() >> 4;
            List<Map.Entry<BlockPos, BlockMemoryData.Entry>> entries = new ArrayList<>();
            int placedCount = 0;
            int removedCount = 0;
            HashMap<UUID, Integer> actorDelta = new HashMap<>();
            int unknownActorEvents = 0;
            // Every stored record is scanned once, so the cost grows with the whole map and not
            // with the radius.
            for (Map.Entry<BlockPos, BlockMemoryData.Entry> mapEntry : data.data.entrySet()) {
                BlockPos pos = mapEntry.getKey();
                BlockMemoryData.Entry e = mapEntry.getValue();
                int cx = pos.m_123341_() >> 4;
                int cz = pos.m_123343_() >> 4;
                // The X and Z axes are tested separately, which keeps a square of chunks; radius 1
                // covers the 3 by 3 chunks around the center, and radius 0 only the center chunk.
                if (Math.abs(cx - centerChunkX) > radiusChunks) {
                    continue;
                }
                if (Math.abs(cz - centerChunkZ) > radiusChunks) {
                    continue;
                }
                // Each event uses the same timestamp rule as the anchor: the removal time if one
                // is set, otherwise the placement time.
                long t = e.removedRealMillis > 0 ? e.removedRealMillis : e.realMillis;
                if (t < windowStart || t > windowEnd) {
                    continue;
                }
                entries.add(mapEntry);
                boolean removed = e.removedRealMillis > 0;
                if (removed) {
                    removedCount++;
                } else {
                    placedCount++;
                }
                // An event without an actor UUID still counts toward the placed and removed totals
                // and still gets a line, but it is left out of the per-actor tally and counted as
                // unknown instead.
                UUID actor = removed ? e.removerUuid : e.uuid;
                if (actor == null) {
                    unknownActorEvents++;
                    continue;
                }
                // The tally is net, not total activity: an actor who placed 3 blocks and removed 5
                // in the window ends at -2, and one who placed and removed equally ends at 0.
                int delta = removed ? -1 : 1;
                actorDelta.put(actor, actorDelta.getOrDefault(actor, 0) + delta);
            }
            // Newest events first.
            entries.sort((a, b) -> {
                // This is the same removal-or-placement time rule used for filtering, so the order
                // matches the times shown on each line.
                long ta = a.getValue().removedRealMillis > 0 ? a.getValue().removedRealMillis : a.getValue().realMillis;
                long tb = b.getValue().removedRealMillis > 0 ? b.getValue().removedRealMillis : b.getValue().realMillis;
                return Long.compare(tb, ta);
            });
            player.m_213846_(Component.m_237113_("BlockMemory Context")
                    .m_130944_(new ChatFormatting[]{ChatFormatting.AQUA, ChatFormatting.BOLD}));
            player.m_213846_(Component.m_237113_(" Window: ±" + seconds + "s around " + anchorLabel + " (" + timeAgo(anchorMillis) + "), Radius: " + radiusChunks + " chunk(s)")
                    .m_130940_(ChatFormatting.GRAY));
            player.m_213846_(Component.m_237113_(" Center: " + centerPos.m_123344_())
                    .m_130940_(ChatFormatting.DARK_GRAY));
            if (entries.isEmpty()) {
                player.m_213846_(Component.m_237113_(" No tracked placement/removal events in this window.")
                        .m_130940_(ChatFormatting.GRAY));
                return 1;
            }
            // The summary counts cover every matched event, not only the twelve lines printed
            // further down.
            player.m_213846_(Component.m_237113_(" Summary: ")
                    .m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_("PLACED ").m_130940_(ChatFormatting.GREEN))
                    .m_7220_(Component.m_237113_(String.valueOf(placedCount)).m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_("  ").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_("REMOVED ").m_130940_(ChatFormatting.RED))
                    .m_7220_(Component.m_237113_(String.valueOf(removedCount)).m_130940_(ChatFormatting.WHITE)));
            if (!actorDelta.isEmpty()) {
                List<Map.Entry<UUID, Integer>> list = new ArrayList<>(actorDelta.entrySet());
                // Actors are ranked by the size of their net change, so -5 ranks above +3; ties
                // keep the order of the HashMap iteration, which is not defined.
                list.sort((a, b) -> Integer.compare(Math.abs(b.getValue()), Math.abs(a.getValue())));
                player.m_213846_(Component.m_237113_(" Top:").m_130940_(ChatFormatting.GRAY));
                int topShown = 0;
                for (Map.Entry<UUID, Integer> it : list) {
                    if (topShown >= 3) {
                        break;
                    }
                    UUID id = it.getKey();
                    int delta = it.getValue();
                    String name = "Unknown";
                    Player p = level.m_46003_(id);
                    if (p != null && p.m_7755_() != null) {
                        name = p.m_7755_().getString();
                    }
                    // Zero and positive tallies show in green with an explicit plus, so zero
                    // appears as "+0"; negative values already carry their minus sign from the
                    // int.
                    ChatFormatting c = delta >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED;
                    String sign = delta >= 0 ? "+" : "";
                    player.m_213846_(Component.m_237113_("  ")
                            .m_130940_(ChatFormatting.DARK_GRAY)
                            .m_7220_(Component.m_237113_(name).m_130940_(ChatFormatting.WHITE))
                            .m_7220_(Component.m_237113_(" ").m_130940_(ChatFormatting.GRAY))
                            .m_7220_(Component.m_237113_(sign + delta).m_130940_(c)));
                    topShown++;
                }
            }
            // This note tells the reader that the Top list may not account for every event counted
            // in the summary.
            if (unknownActorEvents > 0) {
                player.m_213846_(Component.m_237113_(" Note: ")
                        .m_130940_(ChatFormatting.DARK_GRAY)
                        .m_7220_(Component.m_237113_(unknownActorEvents + " event(s) had no actor UUID recorded.")
                                .m_130940_(ChatFormatting.GRAY)));
            }
            // At most twelve event lines are printed, newest first; for example, 20 matches show
            // 12 lines and then "...and 8 more".
            int shown = 0;
            int maxLines = 12;
            for (Map.Entry<BlockPos, BlockMemoryData.Entry> mapEntry : entries) {
                if (shown >= maxLines) {
                    break;
                }
                BlockPos pos = mapEntry.getKey();
                BlockMemoryData.Entry e = mapEntry.getValue();
                boolean removed = e.removedRealMillis > 0;
                String type = removed ? "REMOVED" : "PLACED";
                ChatFormatting typeColor = removed ? ChatFormatting.RED : ChatFormatting.GREEN;
                long t = removed ? e.removedRealMillis : e.realMillis;
                UUID actorUuid = removed ? e.removerUuid : e.uuid;
                String actorName = "Unknown";
                if (actorUuid != null) {
                    Player actor = level.m_46003_(actorUuid);
                    if (actor != null && actor.m_7755_() != null) {
                        actorName = actor.m_7755_().getString();
                    }
                }
                player.m_213846_(Component.m_237113_("  [" + type + "] ")
                        .m_130940_(typeColor)
                        .m_7220_(Component.m_237113_(timeAgo(t)).m_130940_(ChatFormatting.AQUA))
                        .m_7220_(Component.m_237113_(" by ").m_130940_(ChatFormatting.GRAY))
                        .m_7220_(Component.m_237113_(actorName).m_130940_(ChatFormatting.YELLOW))
                        .m_7220_(Component.m_237113_(" at " + pos.m_123344_()).m_130940_(ChatFormatting.DARK_GRAY)));
                shown++;
            }
            if (entries.size() > maxLines) {
                player.m_213846_(Component.m_237113_("  ...and " + (entries.size() - maxLines) + " more")
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }
            player.m_213846_(Component.m_237113_(" Presence ≠ intent. Context only.")
                    .m_130944_(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC}));
            return 1;
        }
        player.m_213846_(Component.m_237113_("Look at a block to inspect context.")
                .m_130940_(ChatFormatting.RED));
        return 0;
    }

    /**
     * Formats one indented label/value chat line, with the label in gray and the value in the
     * given color, for inspect's detail output.
     */
    private static void sendInspectLine(Player player, String label, String value, ChatFormatting color) {
        player.m_213846_(Component.m_237113_("  " + label + " ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(value).m_130940_(color)));
    }

    /**
     * Returns the first non-blank stored name for the UUID, searching each server level's
     * BlockMemoryData in the server's iteration order, or null if no level has one.
     */
    private static String findKnownPlayerNameAcrossLevels(CommandSourceStack source, UUID uuid) {
        for (ServerLevel level : source.m_81377_().m_129785_()) {
            BlockMemoryData data = BlockMemoryData.get(level);
            String name = data.getKnownPlayerName(uuid);
            if (name != null && !name.isBlank()) {
                return name;
            }
        }
        return null;
    }

    /**
     * Resolves a UUID in three steps: the name of a matching online player, then a stored name
     * from any level, then the UUID text itself, so the result is never null.
     */
    private static String resolveDisplayNameForUuid(CommandSourceStack source, UUID uuid) {
        if (uuid == null) {
            return "Unknown";
        }
        // Online players are checked before stored data so that a current name takes priority over
        // an older stored one.
        for (ServerPlayer online : source.m_81377_().m_6846_().m_11314_()) {
            if (uuid.equals(online.m_20148_())) {
                String name = online.m_36316_().getName();
                if (name != null && !name.isBlank()) {
                    return name;
                }
            }
        }
        String stored = findKnownPlayerNameAcrossLevels(source, uuid);
        if (stored != null && !stored.isBlank()) {
            return stored;
        }
        return uuid.toString();
    }

    /**
     * Turns a typed player name into exactly one UUID, or into an error. It refuses to pick among
     * several stored matches instead of choosing one.
     */
    private static PlayerLookupResult resolvePlayerTarget(CommandSourceStack source, String rawName) {
        // A null name is treated like an empty one, and surrounding whitespace is trimmed, so "  "
        // yields the empty-name error.
        String targetName = rawName == null ? "" : rawName.trim();
        if (targetName.isEmpty()) {
            return new PlayerLookupResult(null, null, "Player name cannot be empty.");
        }
        // Online players are matched case-insensitively and returned straight away, with their
        // current name, without consulting stored data.
        for (ServerPlayer online : source.m_81377_().m_6846_().m_11314_()) {
            String onlineName = online.m_36316_().getName();
            if (onlineName != null && onlineName.equalsIgnoreCase(targetName)) {
                return new PlayerLookupResult(online.m_20148_(), onlineName, null);
            }
        }
        // The LinkedHashSet merges matches from all levels, so a UUID stored in several levels
        // counts once, and first-seen order is kept.
        LinkedHashSet<UUID> matchSet = new LinkedHashSet<>();
        for (ServerLevel level : source.m_81377_().m_129785_()) {
            BlockMemoryData data = BlockMemoryData.get(level);
            matchSet.addAll(data.findKnownPlayerUuidsByNameExact(targetName));
        }
        List<UUID> matches = new ArrayList<>(matchSet);
        if (matches.isEmpty()) {
            return new PlayerLookupResult(null, null, "No tracked player found for '" + targetName + "'.");
        }
        // Two distinct UUIDs stored under the same name give an error rather than a guess.
        if (matches.size() > 1) {
            return new PlayerLookupResult(null, null, "Multiple stored players matched '" + targetName + "'. BlockMemory will not guess.");
        }
        UUID uuid = matches.get(0);
        // The display name prefers the stored spelling and falls back to the name as typed (after
        // trimming) when no level has a non-blank stored name.
        String displayName = findKnownPlayerNameAcrossLevels(source, uuid);
        if (displayName == null || displayName.isBlank()) {
            displayName = targetName;
        }
        return new PlayerLookupResult(uuid, displayName, null);
    }
}
