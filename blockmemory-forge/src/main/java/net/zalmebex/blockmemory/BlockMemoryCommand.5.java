/*
 * Runs a chunk-radius scan around the calling player: it tallies recorded block actions and nearby
 * entities, then reports the results in chat and in two log files. scan walks the BlockMemoryData
 * map once. In that pass it counts entries by method, actions per actor, the placement time span
 * and batch sizes. It then builds two text summaries through helpers that turn UUIDs into display
 * names. Those summaries feed the chat lines, logSparkReport, a copyable summary string and
 * writeScanFiles, which writes matching .txt and .json files under logs/blockmemory. The scanned
 * area is a square of chunks, and all scan state lives in locals of a single call.
 */
package net.zalmebex.blockmemory;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

/**
 * Holds only static helpers plus the scan entry point, so nothing is kept between command runs.
 */
public class BlockMemoryCommand {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * One ranking row for the top-actors summary. A null or blank name is stored as "Unknown", so
     * the summary never prints an empty name.
     */
    private static class ScanActorRow {
        final String name;
        final int actions;

        ScanActorRow(String name, int actions) {
            this.name = (name == null || name.isBlank()) ? "Unknown" : name;
            this.actions = actions;
        }
    }

    /**
     * Backslashes are replaced first so the backslashes added for quotes and newlines are not
     * doubled again; for example a"b becomes a\"b. A null value yields an empty string, which
     * keeps the JSON string literal well formed.
     */
    private static String jsonEscape(String value) {
        if (value == null) return "";
        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Turns per-UUID action counts plus the count of actions with no actor into a "name — N
     * actions" list. The list is ordered by count, highest first, and cut to limit entries. It
     * returns "None" when no row has a positive count.
     */
    private static String buildTopScanActorsSummary(
            CommandSourceStack source,
            Map<UUID, Integer> actorCounts,
            int unknownActorActions,
            int limit
    ) {
        List<ScanActorRow> rows = new ArrayList<>();

        for (Map.Entry<UUID, Integer> entry : actorCounts.entrySet()) {
            UUID uuid = entry.getKey();
            // A null count is read as 0 and then dropped by the check below, together with null
            // keys.
            int actions = entry.getValue() == null ? 0 : entry.getValue();
            if (uuid == null || actions <= 0) continue;
            rows.add(new ScanActorRow(resolveDisplayNameForUuid(source, uuid), actions));
        }

        // The unknown-actor row is added after all named rows, so on equal counts it sorts after
        // them.
        if (unknownActorActions > 0) {
            rows.add(new ScanActorRow("Unknown", unknownActorActions));
        }

        // List.sort is stable, so rows with equal counts keep their insertion order, which for
        // named actors follows HashMap iteration order.
        rows.sort((a, b) -> Integer.compare(b.actions, a.actions));

        if (rows.isEmpty()) return "None";

        StringBuilder sb = new StringBuilder();
        int shown = 0;

        for (ScanActorRow row : rows) {
            if (shown >= limit) break;
            if (sb.length() > 0) sb.append("; ");
            sb.append(row.name)
                    .append(" — ")
                    .append(row.actions)
                    .append(" action")
                    .append(row.actions == 1 ? "" : "s");
            shown++;
        }

        // Example with five rows and limit 3: "A — 10 actions; B — 4 actions; C — 1 action; +2
        // more". Singular "action" is used only for a count of exactly 1.
        if (rows.size() > shown) {
            sb.append("; +").append(rows.size() - shown).append(" more");
        }

        return sb.toString();
    }

    /**
     * Expects entries already sorted newest first; it filters them to the chunk square and stops
     * after limit matches, so the output is the most recent actions inside the area. Entries
     * outside the area are skipped without counting toward limit.
     */
    private static String buildScanRecentActionsSummary(
            CommandSourceStack source,
            List<Map.Entry<BlockPos, BlockMemoryData.Entry>> entries,
            int centerChunkX,
            int centerChunkZ,
            int radius,
            int limit
    ) {
        StringBuilder sb = new StringBuilder();
        int shown = 0;

        for (Map.Entry<BlockPos, BlockMemoryData.Entry> mapEntry : entries) {
            if (shown >= limit) break;

            BlockPos pos = mapEntry.getKey();
            BlockMemoryData.Entry e = mapEntry.getValue();

            // Shifting a block coordinate right by 4 gives its 16-block chunk coordinate and
            // rounds toward negative infinity: 31 >> 4 is 1, and -1 >> 4 is -1, not 0.
            int cx = pos.m_123341_() >> 4;
            int cz = pos.m_123343_() >> 4;

            // Both axes are tested separately, so the area is a square of (2*radius+1)² chunks,
            // for example 5×5 for radius 2, not a circle.
            if (Math.abs(cx - centerChunkX) > radius || Math.abs(cz - centerChunkZ) > radius) {
                continue;
            }

            // An entry with a removal time is reported as a removal by its remover; otherwise it
            // is reported as a placement by its placer.
            boolean removed = e.removedRealMillis > 0L;
            long time = removed ? e.removedRealMillis : e.realMillis;
            UUID actorUuid = removed ? e.removerUuid : e.uuid;

            // Entries whose chosen time is zero or negative are skipped and do not use up one of
            // the limit slots.
            if (time <= 0L) continue;

            String actorName = actorUuid == null ? "Unknown" : resolveDisplayNameForUuid(source, actorUuid);

            if (sb.length() > 0) sb.append("; ");
            sb.append(removed ? "REMOVED" : "PLACED")
                    .append(" by ")
                    .append(actorName)
                    .append(" at ")
                    .append(pos.m_123344_())
                    .append(" ")
                    .append(timeAgo(time));

            shown++;
        }

        return sb.length() == 0 ? "None" : sb.toString();
    }

    /**
     * Writes the same scan results twice, as key=value lines and as JSON, to files that share one
     * base name. Every failure is logged and swallowed, so the scan command still finishes and
     * reports in chat.
     */
    private static void writeScanFiles(
            ServerLevel level,
            int radius,
            int centerChunkX,
            int centerChunkZ,
            int total,
            int playerCount,
            int massCount,
            int commandCount,
            double playerRatio,
            double massRatio,
            double commandRatio,
            String assessment,
            String confidence,
            String topActorsSummary,
            String recentActionsSummary
    ) {
        try {
            File dir = level.m_7654_().m_129971_("logs/blockmemory");
            // mkdirs returns false when the directory already exists, so a warning is logged only
            // if it is still missing afterwards.
            if (!dir.mkdirs() && !dir.exists()) {
                LOGGER.warn("Failed to create directory: {}", dir);
            }

            String timestamp = LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));

            // The timestamp goes down to the second, so two scans with the same radius in the same
            // second get the same file names.
            String baseName = "scan-" + timestamp + "_radius-" + radius;

            File txt = new File(dir, baseName + ".txt");
            File json = new File(dir, baseName + ".json");

            // Opening a PrintWriter on a File creates the file or truncates an existing one before
            // writing.
            try (PrintWriter out = new PrintWriter(txt)) {
                out.println("[BlockMemoryScan]");
                out.println("blockmemory.scan.version=1");
                out.println("blockmemory.scan.world=" + level.m_46472_().m_135782_());
                out.println("blockmemory.scan.center_chunk_x=" + centerChunkX);
                out.println("blockmemory.scan.center_chunk_z=" + centerChunkZ);
                out.println("blockmemory.scan.radius_chunks=" + radius);
                out.println("blockmemory.scan.total_blocks=" + total);

                out.println("blockmemory.scan.method.player=" + playerCount);
                out.println("blockmemory.scan.method.mass_place=" + massCount);
                out.println("blockmemory.scan.method.command=" + commandCount);

                out.println("blockmemory.scan.ratio.player=" + String.format("%.3f", playerRatio));
                out.println("blockmemory.scan.ratio.mass_place=" + String.format("%.3f", massRatio));
                out.println("blockmemory.scan.ratio.command=" + String.format("%.3f", commandRatio));

                out.println("blockmemory.scan.top_actors=" + topActorsSummary);
                out.println("blockmemory.scan.recent_actions=" + recentActionsSummary);

                out.println("blockmemory.scan.assessment.primary=" + assessment);
                out.println("blockmemory.scan.assessment.confidence=" + confidence);
                out.println("[EndBlockMemoryScan]");
            }

            try (PrintWriter out = new PrintWriter(json)) {
                out.println("{");
                out.println("  \"version\": 1,");
                out.println("  \"world\": \"" + level.m_46472_().m_135782_() + "\",");
                out.println("  \"centerChunk\": { \"x\": " + centerChunkX + ", \"z\": " + centerChunkZ + " },");
                out.println("  \"radiusChunks\": " + radius + ",");
                out.println("  \"totalBlocks\": " + total + ",");
                out.println("  \"methods\": {");
                out.println("    \"player\": " + playerCount + ",");
                out.println("    \"mass_place\": " + massCount + ",");
                out.println("    \"command\": " + commandCount);
                out.println("  },");
                out.println("  \"ratios\": {");
                // JSON numbers need a '.' decimal separator regardless of the server locale
                out.println("    \"player\": " + String.format(Locale.ROOT, "%.3f", playerRatio) + ",");
                out.println("    \"mass_place\": " + String.format(Locale.ROOT, "%.3f", massRatio) + ",");
                out.println("    \"command\": " + String.format(Locale.ROOT, "%.3f", commandRatio));
                out.println("  },");
                out.println("  \"topActors\": \"" + jsonEscape(topActorsSummary) + "\",");
                out.println("  \"recentActions\": \"" + jsonEscape(recentActionsSummary) + "\",");
                out.println("  \"assessment\": {");
                out.println("    \"primary\": \"" + assessment + "\",");
                out.println("    \"confidence\": \"" + confidence + "\"");
                out.println("  }");
                out.println("}");
            }

        } catch (Exception ex) {
            // The error covers both files; if the text file fails, the JSON file is not attempted.
            LOGGER.error("Failed to write BlockMemory scan files", ex);
        }
    }

    /**
     * Clamps the radius, gathers counts over the chunk square around the player, builds the
     * summaries, then sends chat output, logs the Spark report and writes the files, in that
     * order. It returns 1.
     */
    private static int scan(CommandSourceStack source, int radius) throws CommandSyntaxException {
        Player player = source.m_81375_(); ServerLevel level = source.m_81372_();

        // Keeps the radius within 1 to 20 chunks: 0 becomes 1 and 50 becomes 20.
        radius = Math.max(1, Math.min(radius, 20));
        BlockPos center = player.m_20183_(); int centerChunkX = center.m_123341_() >> 4; int centerChunkZ = center.m_123343_() >> 4;
        BlockMemoryData data = BlockMemoryData.get(level);

        int total = 0; int playerCount = 0; int massCount = 0; int commandCount = 0;

        Map<UUID, Integer> scanActorCounts = new HashMap<>();
        int unknownScanActorActions = 0;

        int entityTotal = 0; int itemEntityCount = 0; int livingEntityCount = 0;

        long earliest = Long.MAX_VALUE; long latest = 0L; int maxBatch = 0; int batchSum = 0; int largeBatchCount = 0;

        // Single pass over every recorded position; positions outside the chunk square are skipped
        // before anything is counted.
        for (Map.Entry<BlockPos, BlockMemoryData.Entry> mapEntry : data.data.entrySet()) {
            BlockPos pos = mapEntry.getKey(); BlockMemoryData.Entry e = mapEntry.getValue();
            int cx = pos.m_123341_() >> 4; int cz = pos.m_123343_() >> 4;
            if (Math.abs(cx - centerChunkX) > radius || Math.abs(cz - centerChunkZ) > radius) continue;

            total++;
            // Methods other than the three named strings still add to total but to none of the
            // per-method counts, so those counts can sum to less than total.
            switch (e.method) {
                case "PLAYER" -> playerCount++;
                case "MASS_PLACE" -> massCount++;
                case "COMMAND" -> commandCount++;
                default -> {
                }
            }

            // A placement and a later removal count as two separate actions. A block placed by A
            // and removed by B gives A 1 and B 1, while a removed entry with neither UUID adds 2
            // to the unknown count.
            if (e.uuid != null) {
                scanActorCounts.put(e.uuid, scanActorCounts.getOrDefault(e.uuid, 0) + 1);
            } else {
                unknownScanActorActions++;
            }

            if (e.removedRealMillis > 0L) {
                if (e.removerUuid != null) {
                    scanActorCounts.put(e.removerUuid, scanActorCounts.getOrDefault(e.removerUuid, 0) + 1);
                } else {
                    unknownScanActorActions++;
                }
            }

            // Earliest and latest use placement times only, in whole seconds, and ignore removals
            // and removal-only records, which have no placement time.
            if (e.realMillis > 0L) {
                long seconds = e.realMillis / 1000L;
                earliest = Math.min(earliest, seconds); latest = Math.max(latest, seconds);
            }
            // Batch statistics include every entry in the area, even removal-only ones. Entries
            // with a batch size of 64 or more count as large.
            maxBatch = Math.max(maxBatch, e.batchSize); batchSum += e.batchSize; if (e.batchSize >= 64) largeBatchCount++;
        }

        int minChunkX = centerChunkX - radius; int maxChunkX = centerChunkX + radius;
        int minChunkZ = centerChunkZ - radius; int maxChunkZ = centerChunkZ + radius;

        // Copies and sorts the whole map, not just the area, newest first by removal time if
        // present, else placement time. The area filter is applied later in
        // buildScanRecentActionsSummary.
        List<Map.Entry<BlockPos, BlockMemoryData.Entry>> entries = new ArrayList<>(data.data.entrySet());

        entries.sort((a, b) -> {
            long ta = a.getValue().removedRealMillis > 0L ? a.getValue().removedRealMillis : a.getValue().realMillis;
            long tb = b.getValue().removedRealMillis > 0L ? b.getValue().removedRealMillis : b.getValue().realMillis;
            return Long.compare(tb, ta);
        });

        // Caps are three ranked actors and five recent actions.
        String topActorsSummary = buildTopScanActorsSummary(source, scanActorCounts, unknownScanActorActions, 3);
        String recentActionsSummary = buildScanRecentActionsSummary(source, entries, centerChunkX, centerChunkZ, radius, 5);

        // Counts entities whose position falls in the same chunk square, using explicit bounds
        // equivalent to the distance test above. An item entity is never also counted as living.
        for (Entity entity : level.m_142646_().m_142273_()) {
            BlockPos pos = entity.m_20183_(); int cx = pos.m_123341_() >> 4; int cz = pos.m_123343_() >> 4;
            if (cx < minChunkX || cx > maxChunkX || cz < minChunkZ || cz > maxChunkZ) continue;
            entityTotal++; if (entity instanceof ItemEntity) itemEntityCount++; else if (entity instanceof LivingEntity) livingEntityCount++;
        }

        // With no placement times in the area, earliest falls back to 0 instead of Long.MAX_VALUE.
        // The average batch is 0.0 when no blocks were found, avoiding a division by zero.
        if (earliest == Long.MAX_VALUE) earliest = 0L; double avgBatch = total > 0 ? (double) batchSum / total : 0.0;

        player.m_213846_(Component.m_237113_("BlockMemory Scan").m_130940_(ChatFormatting.BOLD));
        player.m_213846_(Component.m_237113_(" Radius: " + radius + " chunks"));

        player.m_213846_(Component.m_237113_(" Total blocks: ").m_130940_(ChatFormatting.GRAY).m_7220_(Component.m_237113_(String.valueOf(total)).m_130940_(ChatFormatting.WHITE)));
        player.m_213846_(Component.m_237113_(" Player: ").m_130940_(ChatFormatting.GRAY).m_7220_(Component.m_237113_(String.valueOf(playerCount)).m_130940_(ChatFormatting.GREEN)));
        player.m_213846_(Component.m_237113_(" Mass-Place: ").m_130940_(ChatFormatting.GRAY).m_7220_(Component.m_237113_(String.valueOf(massCount)).m_130940_(ChatFormatting.RED)));
        player.m_213846_(Component.m_237113_(" Command: ").m_130940_(ChatFormatting.GRAY).m_7220_(Component.m_237113_(String.valueOf(commandCount)).m_130940_(ChatFormatting.LIGHT_PURPLE)));

        player.m_213846_(Component.m_237113_(""));

        player.m_213846_(Component.m_237113_(" Entities:").m_130944_(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD));
        player.m_213846_(Component.m_237113_("  Total: ").m_130940_(ChatFormatting.GRAY).m_7220_(Component.m_237113_(String.valueOf(entityTotal)).m_130940_(ChatFormatting.WHITE)));
        player.m_213846_(Component.m_237113_("  Items: ").m_130940_(ChatFormatting.GRAY).m_7220_(Component.m_237113_(String.valueOf(itemEntityCount)).m_130940_(ChatFormatting.YELLOW)));
        player.m_213846_(Component.m_237113_("  Living: ").m_130940_(ChatFormatting.GRAY).m_7220_(Component.m_237113_(String.valueOf(livingEntityCount)).m_130940_(ChatFormatting.GREEN)));

        player.m_213846_(Component.m_237113_(""));
        player.m_213846_(
                Component.m_237113_(" Top actors: ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(topActorsSummary).m_130940_(ChatFormatting.YELLOW))
        );

        player.m_213846_(
                Component.m_237113_(" Recent actions: ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(recentActionsSummary).m_130940_(ChatFormatting.AQUA))
        );

        // The Spark report is logged before the ratios and assessment are computed, so it receives
        // only raw counts and batch figures.
        logSparkReport(level, centerChunkX, centerChunkZ, radius, total, playerCount, massCount, commandCount, entityTotal, itemEntityCount, livingEntityCount, earliest, latest, maxBatch, avgBatch, largeBatchCount);

        // Each ratio is a share of total, for example 45 mass placements out of 50 blocks gives
        // 0.900. All ratios are 0.0 for an empty area, which leads to "mixed".
        double playerRatio = total > 0 ? (double) playerCount / total : 0.0;
        double massRatio = total > 0 ? (double) massCount / total : 0.0;
        double commandRatio = total > 0 ? (double) commandCount / total : 0.0;

        String assessment;
        String confidence;

        // The mass-place check runs first, so an area with at least 80% mass placements is
        // labelled mass_place. Failing that, at least 70% player placements gives player; anything
        // else is mixed with low confidence.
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

        writeScanFiles(
                level,
                radius,
                centerChunkX,
                centerChunkZ,
                total,
                playerCount,
                massCount,
                commandCount,
                playerRatio,
                massRatio,
                commandRatio,
                assessment,
                confidence,
                topActorsSummary,
                recentActionsSummary
        );

        ChatFormatting assessmentColor = switch (assessment) {
            case "player" -> ChatFormatting.GREEN;
            case "mass_place" -> ChatFormatting.RED;
            default -> ChatFormatting.YELLOW;
        };

        // The same figures as the chat lines, joined with newlines, handed to copySummaryComponent
        // for the clickable part after the assessment.
        String scanSummary =
                "BlockMemory Scan\n" +
                        "Radius=" + radius + " chunks\n" +
                        "Total blocks=" + total + "\n" +
                        "Player=" + playerCount + "\n" +
                        "Mass-Place=" + massCount + "\n" +
                        "Command=" + commandCount + "\n" +
                        "Entities=" + entityTotal + "\n" +
                        "Items=" + itemEntityCount + "\n" +
                        "Living=" + livingEntityCount + "\n" +
                        "Top actors=" + topActorsSummary + "\n" +
                        "Recent actions=" + recentActionsSummary + "\n" +
                        "Assessment=" + assessment + "\n" +
                        "Confidence=" + confidence;

        // Only the relative folder is offered for copying, not the names of the files just
        // written.
        String path = "logs/blockmemory/";

        player.m_213846_(
                Component.m_237113_("Assessment: ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(assessment).m_130940_(assessmentColor))
                        .m_7220_(Component.m_237113_(" ").m_7220_(copySummaryComponent(scanSummary)))
        );

        player.m_213846_(
                Component.m_237113_("  " + path)
                        .m_130938_(style -> style
                                .m_131140_(ChatFormatting.GRAY)
                                .m_131144_(new HoverEvent(
                                        HoverEvent.Action.f_130831_,
                                        Component.m_237113_("Click to copy file path")
                                ))
                                .m_131142_(new ClickEvent(
                                        ClickEvent.Action.COPY_TO_CLIPBOARD,
                                        path
                                ))
                        )
        );

        player.m_213846_(
                Component.m_237113_(" Tip: Run this scan while Spark profiling for full context. (still in development)")
                        .m_130940_(ChatFormatting.DARK_GRAY)
        );

        player.m_213846_(Component.m_237113_(" Example:").m_130940_(ChatFormatting.DARK_GRAY));
        player.m_213846_(Component.m_237113_("  /spark profiler start").m_130940_(ChatFormatting.GRAY));
        // The example repeats the clamped radius actually used, not the value the player typed.
        player.m_213846_(Component.m_237113_("  /Blockmemory Scan " + radius).m_130940_(ChatFormatting.GRAY));
        player.m_213846_(Component.m_237113_("  /spark profiler stop").m_130940_(ChatFormatting.GRAY));

        // Brigadier treats the returned int as the command's result; this path always reports 1.
        return 1;
    }

}
