/*
 * Runs the in-game scan. It takes a square of chunks around the player, counts the stored block
 * records and entities inside it, and reports the result in chat, in the server log and in files.
 * One pass over BlockMemoryData's entries builds the per-method counts, per-actor action counts,
 * placement time span and batch statistics, and a newest-first copy of the same entries feeds the
 * recent-actions text. ScanReports turns the actor counts and sorted entries into two summary
 * strings before anything is sent. ScanProfiler then logs a key=value block and tries a Spark
 * marker, and ScanReports writes the .txt and .json files. Chat output comes in two groups: the
 * counts before logging, and the assessment, copy link and usage hints after the files are
 * written.
 */
package net.zalmebex.blockmemory.scan;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3218;
import net.zalmebex.blockmemory.command.CommandSupport;
import net.zalmebex.blockmemory.data.BlockMemoryData;

public final class ScanCommands {
    private ScanCommands() {}

    /**
     * Always returns 1 once it reaches the end; every count below is recomputed from the stored
     * data on each call.
     */
    public static int scan(class_2168 source, int radius) throws CommandSyntaxException {
        class_1657 player = source.method_9207();
        class_3218 level = source.method_9225();
        // Clamps the requested radius to 1..20 chunks, so 25 becomes 20 and 0 or -3 becomes 1. The
        // clamped value is the one reported in chat, logged, and used in the file names.
        radius = Math.max(1, Math.min(radius, 20));
        class_2338 center = player.method_24515();
        // An arithmetic shift by 4 is floor division by 16, giving the chunk index even for
        // negative coordinates: 31 gives 1, -1 gives -1, -17 gives -2.
        int centerChunkX = center.method_10263() >> 4;
        int centerChunkZ = center.method_10260() >> 4;
        BlockMemoryData data = BlockMemoryData.get(level);
        int total = 0;
        int playerCount = 0;
        int massCount = 0;
        int commandCount = 0;
        // Each record can add up to two actions here, one for its placer and, when removed, one
        // for its remover. Null UUIDs go to unknownScanActorActions instead of a map key.
        Map<UUID, Integer> scanActorCounts = new HashMap<>();
        int unknownScanActorActions = 0;
        int entityTotal = 0;
        int itemEntityCount = 0;
        int livingEntityCount = 0;
        // These start values let the first placement time replace both. If no record in range has
        // one, earliest stays at Long.MAX_VALUE until it is reset to 0 after the loop.
        long earliest = Long.MAX_VALUE;
        long latest = 0;
        int maxBatch = 0;
        int batchSum = 0;
        int largeBatchCount = 0;
        for (Map.Entry<class_2338, BlockMemoryData.Entry> mapEntry : data.entries().entrySet()) {
            class_2338 pos = mapEntry.getKey();
            BlockMemoryData.Entry e = mapEntry.getValue();
            int cx = pos.method_10263() >> 4;
            int cz = pos.method_10260() >> 4;
            // This compares chunk indices on each axis separately, so radius 2 keeps a 5 by 5
            // square of 25 chunks centred on the player's chunk.
            if (Math.abs(cx - centerChunkX) > radius || Math.abs(cz - centerChunkZ) > radius) {
                continue;
            }
            total++;
            // Records with any other method string still count toward total but fall in no bucket,
            // so the three counts can sum to less than total.
            switch (e.method) {
                case "PLAYER" -> playerCount++;
                case "MASS_PLACE" -> massCount++;
                case "COMMAND" -> commandCount++;
                default -> {}
            }
            if (e.uuid != null) {
                scanActorCounts.put(e.uuid, scanActorCounts.getOrDefault(e.uuid, 0) + 1);
            } else {
                unknownScanActorActions++;
            }
            // A positive removal time marks the record as removed. The remover gets its own action
            // even when it is the placer's UUID, so one record can give one actor 2.
            if (e.removedRealMillis > 0L) {
                if (e.removerUuid != null) scanActorCounts.put(e.removerUuid, scanActorCounts.getOrDefault(e.removerUuid, 0) + 1);
                else unknownScanActorActions++;
            }
            // Only placement time feeds the earliest/latest span, in whole seconds; removal times
            // are ignored here, and removal-only records, which have no placement time, stay out.
            if (e.realMillis > 0L) {
                long seconds = e.realMillis / 1000L;
                earliest = Math.min(earliest, seconds);
                latest = Math.max(latest, seconds);
            }
            // Batch stats cover every record in range. For example, batch sizes 1, 1 and 64 give
            // max 64, a batchSum of 66, an average of 22.0 and one large batch (64 or more).
            maxBatch = Math.max(maxBatch, e.batchSize);
            batchSum += e.batchSize;
            if (e.batchSize >= 64) largeBatchCount++;
        }
        // These bounds describe the same square as the abs test above, written as min/max limits
        // for the entity loop.
        int minChunkX = centerChunkX - radius;
        int maxChunkX = centerChunkX + radius;
        int minChunkZ = centerChunkZ - radius;
        int maxChunkZ = centerChunkZ + radius;
        // Copies every stored entry, in range or not, and sorts them newest first by removal time
        // when removed, otherwise by placement time. The recent-actions builder applies the range
        // test itself and stops at its limit, so this order decides which five are listed.
        List<Map.Entry<class_2338, BlockMemoryData.Entry>> entries = new ArrayList<>(data.entries().entrySet());
        entries.sort((a, b) -> {
            long ta = a.getValue().removedRealMillis > 0L ? a.getValue().removedRealMillis : a.getValue().realMillis;
            long tb = b.getValue().removedRealMillis > 0L ? b.getValue().removedRealMillis : b.getValue().realMillis;
            return Long.compare(tb, ta);
        });
		// The top three actors are ranked with the unknown bucket competing as its own row. Both
		// strings are reused in chat, in the copyable summary and in the written files.
		String topActorsSummary = ScanReports.buildTopScanActorsSummary(source, scanActorCounts, unknownScanActorActions, 3);
		String recentActionsSummary = ScanReports.buildScanRecentActionsSummary(source, entries, centerChunkX, centerChunkZ, radius, 5);
        // Entities are placed by the chunk of their own position, using the same bounds. Items and
        // living entities are exclusive buckets; any other entity only raises entityTotal.
        for (class_1297 entity : level.method_27909()) {
            class_2338 pos = entity.method_24515();
            int cx = pos.method_10263() >> 4;
            int cz = pos.method_10260() >> 4;
            if (cx < minChunkX || cx > maxChunkX || cz < minChunkZ || cz > maxChunkZ) continue;
            entityTotal++;
            if (entity instanceof class_1542) itemEntityCount++;
            else if (entity instanceof class_1309) livingEntityCount++;
        }
        // With no placement time in range, earliest and latest both end at 0. The profiler reads
        // that as no time span to log.
        if (earliest == Long.MAX_VALUE) earliest = 0;
        // Guards against dividing by zero when nothing is in range.
        double avgBatch = total > 0 ? (double) batchSum / (double) total : 0.0D;

        // This first chat group shows only counts; the assessment line is sent later, after
        // logging and file writing.
        player.method_43496(class_2561.method_43470("[BlockMemory] Scan").method_27692(class_124.field_1067));
        player.method_43496(class_2561.method_43470(" Radius: " + radius + " chunks"));
        player.method_43496(class_2561.method_43470(" Total blocks: ").method_27692(class_124.field_1075).method_10852(class_2561.method_43470(String.valueOf(total)).method_27692(class_124.field_1068)));
        player.method_43496(class_2561.method_43470(" Player: ").method_27692(class_124.field_1075).method_10852(class_2561.method_43470(String.valueOf(playerCount)).method_27692(class_124.field_1060)));
        player.method_43496(class_2561.method_43470(" Mass-Place: ").method_27692(class_124.field_1075).method_10852(class_2561.method_43470(String.valueOf(massCount)).method_27692(class_124.field_1061)));
        player.method_43496(class_2561.method_43470(" Command: ").method_27692(class_124.field_1075).method_10852(class_2561.method_43470(String.valueOf(commandCount)).method_27692(class_124.field_1076)));
        player.method_43496(class_2561.method_43470(""));
        player.method_43496(class_2561.method_43470(" Entities:").method_27695(class_124.field_1062, class_124.field_1067));
        player.method_43496(class_2561.method_43470("  Total: ").method_27692(class_124.field_1075).method_10852(class_2561.method_43470(String.valueOf(entityTotal)).method_27692(class_124.field_1068)));
        player.method_43496(class_2561.method_43470("  Items: ").method_27692(class_124.field_1075).method_10852(class_2561.method_43470(String.valueOf(itemEntityCount)).method_27692(class_124.field_1054)));
        player.method_43496(class_2561.method_43470("  Living: ").method_27692(class_124.field_1075).method_10852(class_2561.method_43470(String.valueOf(livingEntityCount)).method_27692(class_124.field_1060)));
        player.method_43496(class_2561.method_43470(""));
        player.method_43496(class_2561.method_43470(" Top actors: ").method_27692(class_124.field_1075).method_10852(class_2561.method_43470(topActorsSummary).method_27692(class_124.field_1054)));
        player.method_43496(class_2561.method_43470(" Recent actions: ").method_27692(class_124.field_1075).method_10852(class_2561.method_43470(recentActionsSummary).method_27692(class_124.field_1075)));
        // Passes raw counts and batch figures. The profiler derives its own ratios and assessment
        // using the same thresholds as below.
        ScanProfiler.logSparkReport(level, centerChunkX, centerChunkZ, radius, total,
                playerCount, massCount, commandCount,
                entityTotal, itemEntityCount, livingEntityCount,
                earliest, latest, maxBatch, avgBatch, largeBatchCount);
        
        // Each ratio is 0.0 when nothing is in range, which makes an empty scan fall through to
        // mixed with low confidence.
        double playerRatio = total > 0 ? (double) playerCount / total : 0.0;
        double massRatio = total > 0 ? (double) massCount / total : 0.0;
        double commandRatio = total > 0 ? (double) commandCount / total : 0.0;
        
        String assessment;
        String confidence;
        // Each record lands in at most one method bucket, so massRatio >= 0.8 leaves playerRatio
        // at 0.2 or less. For example, with 10 records, 8 mass-place gives mass_place/high, 7
        // player gives player/high, and 6 player with 3 mass gives mixed/low.
        if (massRatio >= 0.8) {
            assessment = "mass_place";
            confidence = "high";
        } else if (playerRatio >= 0.7) {
            assessment = "player";
            confidence = "high";
        } else {
            assessment = "mixed";
            confidence = "low";
        }

		// File writing catches its own failures, so the remaining chat lines are still sent when
		// the files cannot be written.
		ScanReports.writeScanFiles(level, radius, centerChunkX, centerChunkZ, total,
				playerCount, massCount, commandCount, playerRatio, massRatio, commandRatio, assessment, confidence,
				topActorsSummary, recentActionsSummary);

        // Reuses the colours of the matching count lines above; mixed shares the item-count
        // colour.
        class_124 assessmentColor;
        switch (assessment) {
            case "player" -> assessmentColor = class_124.field_1060;
            case "mass_place" -> assessmentColor = class_124.field_1061;
            default -> assessmentColor = class_124.field_1054;
        }
        // A plain-text copy of the whole report, one key=value per line, handed to
        // CommandSupport.copySummaryComponent. Unlike the written files, it includes the entity
        // counts.
        String scanSummary = "BlockMemory Scan\n" + "Radius=" + radius + " chunks\n" + "Total blocks=" + total + "\n" + "Player=" + playerCount + "\n"
                + "Mass-Place=" + massCount + "\n" + "Command=" + commandCount + "\n" + "Entities=" + entityTotal + "\n" + "Items=" + itemEntityCount + "\n"
                + "Living=" + livingEntityCount + "\n" + "Top actors=" + topActorsSummary + "\n" + "Recent actions=" + recentActionsSummary + "\n"
                + "Assessment=" + assessment + "\n" + "Confidence=" + confidence;
        // A fixed string for display and clicking only; it is not taken from the directory that
        // writeScanFiles resolves.
        String path = "logs/blockmemory/";
        player.method_43496(class_2561.method_43470("Assessment: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(assessment).method_27692(assessmentColor))
                .method_10852(class_2561.method_43470(" ").method_10852(CommandSupport.copySummaryComponent(scanSummary))));
        // Gray path text with hover text about copying it, and the path itself as the click value.
        player.method_43496(class_2561.method_43470("  " + path).method_27694(style -> style
                .method_10977(class_124.field_1080)
                .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Click to copy file path")))
                .method_10958(new class_2558(class_2558.class_2559.field_21462, path))));
        player.method_43496(class_2561.method_43470(" Tip: Run this scan while Spark profiling for full context. (still in development)").method_27692(class_124.field_1080));
        player.method_43496(class_2561.method_43470(" Example:").method_27692(class_124.field_1075));
        player.method_43496(class_2561.method_43470("  /spark profiler start").method_27692(class_124.field_1080));
        // The example command echoes the clamped radius, not the one typed.
        player.method_43496(class_2561.method_43470("  /Blockmemory Scan " + radius).method_27692(class_124.field_1080));
        player.method_43496(class_2561.method_43470("  /spark profiler stop").method_27692(class_124.field_1080));
        return 1;
    }
}
