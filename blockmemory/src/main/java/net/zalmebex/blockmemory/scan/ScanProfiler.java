/*
 * Writes scan results to the server log as one block of key=value lines between [BlockMemoryScan]
 * and [EndBlockMemoryScan], after first trying to add a Spark marker labelled with the main
 * counts. logSparkReport recomputes the ratios and assessment from the raw counts with the same
 * thresholds ScanCommands uses. It calls addSparkMarker before logging, so the marker outcome line
 * precedes the block.
 */
package net.zalmebex.blockmemory.scan;

import static net.zalmebex.blockmemory.command.BlockMemoryCommand.LOGGER;

import net.minecraft.class_3218;

final class ScanProfiler {
	private ScanProfiler() {
	}

	static void logSparkReport(class_3218 level,
			int centerChunkX, int centerChunkZ, int radius,
			int total, int playerCount, int massCount, int commandCount,
			int entityTotal, int itemEntityCount, int livingEntityCount,
			long earliest, long latest, int maxBatch, double avgBatch, int largeBatchCount) {
		double playerRatio = total > 0 ? (double) playerCount / total : 0.0;
		double massRatio = total > 0 ? (double) massCount / total : 0.0;
		double commandRatio = total > 0 ? (double) commandCount / total : 0.0;

		String assessment;
		String confidence;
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

		// The label holds only numbers and fixed words, so it never contains a quote that would
		// end the quoted argument of the marker command early.
		String markerLabel = "BlockMemory scan r=" + radius + " total=" + total +
				" player=" + playerCount + " mass=" + massCount + " cmd=" + commandCount +
				" confidence=" + confidence;
		// The logged outcome only reflects whether addSparkMarker threw; no marker state is read
		// back.
		boolean sparkMarkerAdded = addSparkMarker(level, markerLabel);
		if (sparkMarkerAdded) {
			LOGGER.info("blockmemory.spark.marker=added");
		} else {
			LOGGER.info("blockmemory.spark.marker=unavailable");
		}

		// Current Unix time in seconds, the same unit ScanCommands uses for earliest and latest.
		long now = System.currentTimeMillis() / 1000L;

		LOGGER.info("[BlockMemoryScan]");
		LOGGER.info("blockmemory.scan.version=1");
		LOGGER.info("blockmemory.scan.timestamp_unix={}", now);
		LOGGER.info("blockmemory.scan.world={}", level.method_27983().method_29177());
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
        
		// Formatting with %.3f without a locale uses the JVM default, so 2/3 may log as 0.667 or
		// 0,667 depending on that setting.
		LOGGER.info("blockmemory.scan.ratio.player={}", String.format("%.3f", playerRatio));
		LOGGER.info("blockmemory.scan.ratio.mass_place={}", String.format("%.3f", massRatio));
		LOGGER.info("blockmemory.scan.ratio.command={}", String.format("%.3f", commandRatio));
        
		// Span lines appear only when both bounds are positive; for example, 1000 and 1600 log
		// span_seconds=600. ScanCommands passes 0 for both when no placement time was found.
		if (earliest > 0L && latest > 0L) {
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
	 * Sends the command text through the server obtained from the level, with a source also taken
	 * from that server. A true result only means no exception escaped the call, not that a marker
	 * was confirmed.
	 */
	static boolean addSparkMarker(class_3218 level, String label) {
		try {
			// Best-effort: asks Spark to add a marker; any failure is reported as unavailable.
			level.method_8503().method_3734().method_44252(
					level.method_8503().method_3739(),
					"spark marker add \"" + label + "\""
			);
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}
}
