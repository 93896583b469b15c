/*
 * Produces human-readable warning strings for the doctor report. One pass covers config values and
 * configured area lines; another covers the saved data of every level the server returns. Nothing
 * is fixed or thrown: each problem found adds one message to a list in the order it is found, so
 * warning counts elsewhere are counts of problems. Both area-line formats share
 * validateAreaNumbers, which receives the field positions of each format.
 */
package net.zalmebex.blockmemory.diagnostics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;
import net.zalmebex.blockmemory.config.BlockMemoryConfig;
import net.zalmebex.blockmemory.data.BlockMemoryData;

final class DoctorChecks {
    private DoctorChecks() {
    }

    /**
     * Each disabled feature adds one message. Burst tuning values are checked only while burst
     * alerts are enabled, because they have no effect otherwise.
     */
    static List<String> collectConfigWarnings() {
        List<String> warnings = new ArrayList<>();

        if (!BlockMemoryConfig.ENABLE_INSPECT.get()) {
            warnings.add("Inspect is disabled. Staff will not be able to use the main inspection feature.");
        }
        if (!BlockMemoryConfig.ENABLE_HISTORY.get()) {
            warnings.add("History is disabled. /Blockmemory History will not be useful.");
        }
        if (!BlockMemoryConfig.ENABLE_NOTES.get()) {
            warnings.add("Notes are disabled. Block note commands will not work.");
        }

        if (!BlockMemoryConfig.BURST_ALERTS_ENABLED.get()) {
            warnings.add("Burst alerts are disabled. Staff will not receive removal burst alerts.");
        } else {
            int threshold = BlockMemoryConfig.BURST_ALERTS_REMOVAL_THRESHOLD.get();
            int window = BlockMemoryConfig.BURST_ALERTS_WINDOW_SECONDS.get();
            int radius = BlockMemoryConfig.BURST_ALERTS_RADIUS_CHUNKS.get();
            int cooldown = BlockMemoryConfig.BURST_ALERTS_COOLDOWN_SECONDS.get();

            // The limits are inclusive: a threshold of 500 warns but 499 does not, and a window of
            // 10 seconds warns but 11 does not.
            if (threshold >= 500) {
                warnings.add("Burst alert removal_threshold is very high (" + threshold + "). Smaller bursts may be missed.");
            }
            if (window <= 10) {
                warnings.add("Burst alert window_seconds is very short (" + window + "). Bursts may be missed.");
            }
            if (radius == 0) {
                warnings.add("Burst alert radius_chunks is 0. Only the trigger chunk will be counted.");
            }
            if (cooldown == 0) {
                warnings.add("Burst alert cooldown_seconds is 0. Alerts may repeat often in the same area.");
            }
        }

        // Area lines are validated even when burst alerts are disabled. A null list is treated as
        // empty and adds no warnings.
        validateSuppressedAreaLines(BlockMemoryDiagnostics.safeList(BlockMemoryConfig.BURST_ALERTS_SUPPRESSED_AREAS.get()), warnings);
        validateWatchedAreaLines(BlockMemoryDiagnostics.safeList(BlockMemoryConfig.BURST_ALERTS_WATCHED_AREAS.get()), warnings);

        return warnings;
    }

    /**
     * A null server yields exactly one warning instead of an exception, so callers see a count of
     * 1.
     */
    static List<String> collectDataWarnings(MinecraftServer server) {
        List<String> warnings = new ArrayList<>();
        if (server == null) {
            warnings.add("Server was null while collecting data warnings.");
            return warnings;
        }

        // Every message is prefixed with the level's identifier, so problems from different levels
        // can be told apart in one list.
        for (class_3218 level : server.method_3738()) {
            String world = level.method_27983().method_29177().toString();
            BlockMemoryData data = BlockMemoryData.get(level);

            // Any mismatch warns, whether the loaded schema is older or newer than the current
            // one.
            if (data.getLoadedDataVersion() != BlockMemoryData.CURRENT_DATA_VERSION) {
                warnings.add(world + ": saved-data schema is " + data.getLoadedDataVersion()
                        + " but current schema is " + BlockMemoryData.CURRENT_DATA_VERSION + ".");
            }

            List<BlockMemoryData.StaffArea> activeAreas = data.getStaffAreas(null);
            // Each unordered pair is checked once because j starts at i + 1. For example, 4 areas
            // need 6 checks, and an overlapping pair produces one warning, not two.
            for (int i = 0; i < activeAreas.size(); i++) {
                for (int j = i + 1; j < activeAreas.size(); j++) {
                    BlockMemoryData.StaffArea a = activeAreas.get(i);
                    BlockMemoryData.StaffArea b = activeAreas.get(j);
                    if (DoctorStatistics.areasOverlap(a, b)) {
                        warnings.add(world + ": saved areas #" + a.areaId + " ("
                                + a.name + ") and #" + b.areaId + " ("
                                + b.name + ") overlap.");
                    }
                }
            }

            // Valid ids from both TNT and suffocation records go into one set, so metadata may
            // belong to either kind. Ids of zero or below are left out, which means metadata for
            // them also counts as missing.
            Set<Long> realIncidentIds = new HashSet<>();
            for (BlockMemoryData.TntDeathRecord record : data.tntDeaths) {
                if (record.incidentId <= 0L) {
                    warnings.add(world + ": TNT incident has invalid id " + record.incidentId + ".");
                    continue;
                }
                realIncidentIds.add(record.incidentId);
            }

            for (BlockMemoryData.SuffocationDeathRecord record : data.suffocationDeaths) {
                if (record.incidentId <= 0L) {
                    warnings.add(world + ": Suffocation incident has invalid id " + record.incidentId + ".");
                    continue;
                }
                realIncidentIds.add(record.incidentId);
            }

            for (Long metaId : data.incidentMeta.keySet()) {
                // Keys are boxed Longs, so null is checked before the numeric comparison to avoid
                // an unboxing error.
                if (metaId == null || metaId <= 0L) {
                    warnings.add(world + ": Incident metadata has invalid id " + metaId + ".");
                    continue;
                }
                if (!realIncidentIds.contains(metaId)) {
                    warnings.add(world + ": Incident metadata exists for missing incident #" + metaId + ".");
                }
            }

            // A single alert can add two warnings, one for a bad id and one for a blank dimension.
            for (BlockMemoryData.AlertRecord alert : data.alertHistory) {
                if (alert.alertId <= 0L) {
                    warnings.add(world + ": Saved alert has invalid id " + alert.alertId + ".");
                }
                if (alert.dimensionId == null || alert.dimensionId.isBlank()) {
                    warnings.add(world + ": Saved alert #" + alert.alertId + " has a blank dimension.");
                }
            }

            // Walks every value in the staffAreas map, not the list used for the overlap check
            // above.
            for (BlockMemoryData.StaffArea area : data.staffAreas.values()) {
                if (area.name == null || area.name.isBlank()) {
                    warnings.add(world + ": Saved staff area #" + area.areaId + " has a blank name.");
                }
                if (area.dimensionId == null || area.dimensionId.isBlank()) {
                    warnings.add(world + ": Saved staff area #" + area.areaId + " has a blank dimension.");
                }
            }
        }

        return warnings;
    }

    /**
     * The suppressed format has six pipe-separated fields, with numbers at positions 1 to 5; field
     * 0 is not checked. The index counts blank and malformed entries too, so entry numbers in
     * messages match positions in the config list.
     */
    static void validateSuppressedAreaLines(List<? extends String> lines, List<String> warnings) {
        int index = 0;
        for (String line : lines) {
            index++;
            String value = line == null ? "" : line.trim();
            if (value.isEmpty()) {
                warnings.add("suppressed_areas entry #" + index + " is blank.");
                continue;
            }

            // The limit of -1 keeps trailing empty fields. For example, "a|1|2|3|4|" gives 6 parts
            // and then fails number parsing, instead of being cut to 5 parts and reported as the
            // wrong field count.
            String[] parts = value.split("\\|", -1);
            if (parts.length != 6) {
                warnings.add("suppressed_areas entry #" + index + " should have 6 fields but has " + parts.length + ".");
                continue;
            }

            validateAreaNumbers("suppressed_areas entry #" + index, parts, 1, 2, 3, 4, 5, warnings);
        }
    }

    /**
     * The watched format has seven fields: a name at position 0 that must not be blank, and
     * numbers at positions 2 to 6. Field 1 is not validated.
     */
    static void validateWatchedAreaLines(List<? extends String> lines, List<String> warnings) {
        int index = 0;
        for (String line : lines) {
            index++;
            String value = line == null ? "" : line.trim();
            if (value.isEmpty()) {
                warnings.add("watched_areas entry #" + index + " is blank.");
                continue;
            }

            String[] parts = value.split("\\|", -1);
            // A wrong field count skips the name and number checks, since the positions would not
            // line up.
            if (parts.length != 7) {
                warnings.add("watched_areas entry #" + index + " should have 7 fields but has " + parts.length + ".");
                continue;
            }

            if (parts[0].trim().isEmpty()) {
                warnings.add("watched_areas entry #" + index + " has a blank area name.");
            }

            validateAreaNumbers("watched_areas entry #" + index, parts, 2, 3, 4, 5, 6, warnings);
        }
    }

    /**
     * x and z are parsed only to confirm that they are integers. The first field that fails to
     * parse, including values outside the int range, ends the method with one combined warning, so
     * later range checks are skipped. minY equal to maxY is accepted. Radius is expected to lie
     * between 0 and 20: -1 warns as negative and 25 warns as very large.
     */
    static void validateAreaNumbers(String label, String[] parts, int xIndex, int zIndex, int minYIndex, int maxYIndex, int radiusIndex, List<String> warnings) {
        try {
            Integer.parseInt(parts[xIndex].trim());
            Integer.parseInt(parts[zIndex].trim());
            int minY = Integer.parseInt(parts[minYIndex].trim());
            int maxY = Integer.parseInt(parts[maxYIndex].trim());
            int radius = Integer.parseInt(parts[radiusIndex].trim());

            if (minY > maxY) {
                warnings.add(label + " has minY greater than maxY.");
            }
            if (radius < 0) {
                warnings.add(label + " has a negative radius.");
            }
            if (radius > 20) {
                warnings.add(label + " has a very large radius (" + radius + ").");
            }
        } catch (NumberFormatException ex) {
            warnings.add(label + " has one or more non-number coordinate/Y/radius fields.");
        }
    }
}
