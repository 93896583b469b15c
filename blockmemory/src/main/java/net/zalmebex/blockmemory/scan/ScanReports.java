/*
 * Formats scan results. It ranks actors into a short top-N string, lists the newest in-range
 * actions, and writes the final report as a .txt key=value file and a hand-built .json file. Both
 * summary builders resolve UUIDs to display names through CommandSupport and return "None" when
 * they have nothing to show. Their strings are embedded in both files and escaped only for the
 * JSON one. writeScanFiles catches and logs every exception, so a failed write never reaches the
 * caller.
 */
package net.zalmebex.blockmemory.scan;

import static net.zalmebex.blockmemory.command.BlockMemoryCommand.LOGGER;

import java.io.File;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.zalmebex.blockmemory.command.CommandSupport;
import net.zalmebex.blockmemory.data.BlockMemoryData;

final class ScanReports {
    private ScanReports() {}

    /**
     * One ranked line of the actor summary. A null or blank resolved name becomes Unknown, so an
     * unresolved UUID and the null-UUID bucket can both appear as Unknown rows.
     */
    static class ScanActorRow {
        final String name; final int actions;
        ScanActorRow(String name, int actions) {
            this.name = (name == null || name.isBlank()) ? "Unknown" : name;
            this.actions = actions;
        }
    }

    /**
     * Backslashes are doubled first so the backslashes added for quotes and line breaks are not
     * doubled again: input a"b yields a\"b, and a\b yields a\\b. Null yields an empty string.
     */
    static String jsonEscape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

	static String buildTopScanActorsSummary(class_2168 source, Map<UUID, Integer> actorCounts, int unknownActorActions, int limit) {
		List<ScanActorRow> rows = new ArrayList<>();
		for (Map.Entry<UUID, Integer> entry : actorCounts.entrySet()) {
			UUID uuid = entry.getKey();
			// Null counts read as 0 and, like null keys, are dropped, so only actors with at least
			// one action are ranked.
			int actions = entry.getValue() == null ? 0 : entry.getValue();
			if (uuid == null || actions <= 0) {
				continue;
			}
			rows.add(new ScanActorRow(CommandSupport.resolveDisplayNameForUuid(source, uuid), actions));
		}
		if (unknownActorActions > 0) {
			// The null-UUID actions join as an ordinary row, so they can outrank or be outranked
			// by named actors.
			rows.add(new ScanActorRow("Unknown", unknownActorActions));
		}
		// Sorts by count, highest first. The sort is stable, so ties keep the HashMap iteration
		// order, which is unspecified.
		rows.sort((a, b) -> Integer.compare(b.actions, a.actions));
		if (rows.isEmpty()) {
			return "None";
		}
		StringBuilder sb = new StringBuilder();
		int shown = 0;
		// With A=5, B=2, D=1, unknown 3 and limit 3, the result is "A — 5 actions; Unknown — 3
		// actions; B — 2 actions; +1 more". A count of 1 reads "1 action".
		for (ScanActorRow row : rows) {
			if (shown >= limit) {
				break;
			}
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(row.name).append(" — ").append(row.actions).append(" action").append(row.actions == 1 ? "" : "s");
			shown++;
		}
		if (rows.size() > shown) {
			sb.append("; +").append(rows.size() - shown).append(" more");
		}
		return sb.toString();
	}

	static String buildScanRecentActionsSummary(class_2168 source, List<Map.Entry<class_2338, BlockMemoryData.Entry>> entries,
			int centerChunkX, int centerChunkZ, int radius, int limit) {
		StringBuilder sb = new StringBuilder();
		int shown = 0;
		// Entries arrive sorted newest first, so the first limit in-range records with a time are
		// the most recent. Out-of-range or timeless records are skipped without using up the
		// limit.
		for (Map.Entry<class_2338, BlockMemoryData.Entry> mapEntry : entries) {
			if (shown >= limit) {
				break;
			}
			class_2338 pos = mapEntry.getKey();
			BlockMemoryData.Entry e = mapEntry.getValue();
			int cx = pos.method_10263() >> 4;
			int cz = pos.method_10260() >> 4;
			if (Math.abs(cx - centerChunkX) > radius || Math.abs(cz - centerChunkZ) > radius) {
				continue;
			}
			// A removed record reports its remover and removal time, otherwise its placer and
			// placement time. A null actor is shown as Unknown without a name lookup.
			boolean removed = e.removedRealMillis > 0L;
			long time = removed ? e.removedRealMillis : e.realMillis;
			UUID actorUuid = removed ? e.removerUuid : e.uuid;
			if (time <= 0L) {
				continue;
			}
			String actorName = actorUuid == null ? "Unknown" : CommandSupport.resolveDisplayNameForUuid(source, actorUuid);
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(removed ? "REMOVED" : "PLACED")
				.append(" by ")
				.append(actorName)
				.append(" at ")
				.append(pos.method_23854())
				.append(" ")
				.append(CommandSupport.timeAgo(time));
			shown++;
		}
		return sb.length() == 0 ? "None" : sb.toString();
	}

	static void writeScanFiles(class_3218 level, int radius, int centerChunkX, int centerChunkZ,
			int total, int playerCount, int massCount, int commandCount,
			double playerRatio, double massRatio, double commandRatio,
			String assessment, String confidence, String topActorsSummary, String recentActionsSummary) {
		try {
			File dir = level.method_8503().method_3758("logs/blockmemory");
			// mkdirs returns false when the directory already exists, so the warning fires only
			// when it was neither created nor present. Writing is still attempted, and any
			// resulting exception goes to the catch below.
			if (!dir.mkdirs() && !dir.exists()) {
				LOGGER.warn("Failed to create directory: {}", dir);
			}

			// The timestamp has second resolution from the local clock. Two scans with the same
			// radius in one second share a base name, and PrintWriter(File) truncates an existing
			// file, so the later scan replaces the earlier.
			String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
			String baseName = "scan-" + timestamp + "_radius-" + radius;
			File txt = new File(dir, baseName + ".txt");
			File json = new File(dir, baseName + ".json");

			// Unlike the log block, the text file has no entity, time or batch lines, but it adds
			// the two summary strings.
			try (PrintWriter out = new PrintWriter(txt)) {
				out.println("[BlockMemoryScan]");
				out.println("blockmemory.scan.version=1");
				out.println("blockmemory.scan.world=" + level.method_27983().method_29177());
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

			// The JSON is built by hand. Numbers use Locale.ROOT so decimals always use a dot, and
			// only the two free-text summaries pass through jsonEscape.
			try (PrintWriter out = new PrintWriter(json)) {
				out.println("{");
				out.println("  \"version\": 1,");
				out.println("  \"world\": \"" + level.method_27983().method_29177() + "\",");
				out.println("  \"centerChunk\": { \"x\": " + centerChunkX + ", \"z\": " + centerChunkZ + " },");
				out.println("  \"radiusChunks\": " + radius + ",");
				out.println("  \"totalBlocks\": " + total + ",");
				out.println("  \"methods\": {");
				out.println("    \"player\": " + playerCount + ",");
				out.println("    \"mass_place\": " + massCount + ",");
				out.println("    \"command\": " + commandCount);
				out.println("  },");
				out.println("  \"ratios\": {");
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
			// Any failure, including resolving the directory, is logged with its stack trace and
			// not rethrown.
			LOGGER.error("Failed to write BlockMemory scan files", ex);
		}
	}
}
