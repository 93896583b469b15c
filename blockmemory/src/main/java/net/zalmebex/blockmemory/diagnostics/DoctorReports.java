/*
 * Builds the two doctor reports, a plain-text one and a JSON one, from the same sources:
 * DoctorStatistics.collectStats for saved-data counts, DoctorChecks for the config and data
 * warning lists, DataRetentionService for pruning figures, and live BlockMemoryConfig values. Each
 * builder gathers its own inputs when called, so the text and JSON reports are separate snapshots
 * whose timestamps and counts can differ if data changes between the two calls. The JSON is
 * assembled by hand in a StringBuilder, with jsonEscape for string values and
 * appendJsonStringArray for the warning arrays. appendWarnings renders the same warning lists as
 * bullet lines for the text form.
 */
package net.zalmebex.blockmemory.diagnostics;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.zalmebex.blockmemory.config.BlockMemoryConfig;
import net.zalmebex.blockmemory.config.BlockMemoryPermissions;
import net.zalmebex.blockmemory.data.BlockMemoryData;
import net.zalmebex.blockmemory.service.DataRetentionService;

/**
 * Holds only static builders and helpers; the private constructor keeps it from being
 * instantiated.
 */
final class DoctorReports {
    private DoctorReports() {
    }

    /**
     * Stats and both warning lists are gathered once at the top, so the summary counts and the
     * detailed warning sections below are built from the same lists. Sections are appended in a
     * fixed order, each a title, a dashed underline and lines ending in a newline, with a blank
     * line between sections.
     */
    static String buildDoctorReport(MinecraftServer server) {
        DoctorStatistics.DoctorStats stats = DoctorStatistics.collectStats(server);
        List<String> configWarnings = DoctorChecks.collectConfigWarnings();
        List<String> dataWarnings = DoctorChecks.collectDataWarnings(server);

        StringBuilder out = new StringBuilder();
        out.append("BlockMemory Doctor Report\n");
        out.append("=========================\n\n");
        // Uses the server's local clock with no zone or offset, to the second.
        out.append("Generated: ").append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))).append("\n\n");
        out.append("Version\n");
        out.append("-------\n");
        out.append("BlockMemory: ").append(BlockMemoryDiagnostics.VERSION_LABEL).append("\n");
        out.append("Loader: ").append("Fabric").append("\n");
        out.append("Minecraft: ").append("1.20.1").append("\n\n");

        out.append("Paths\n");
        out.append("-----\n");
        // The path objects are appended through StringBuilder.append(Object), so each prints as
        // its toString form.
        out.append("Config location: ").append(BlockMemoryDiagnostics.getConfigPath(server)).append("\n");
        out.append("Readme location: ").append(BlockMemoryDiagnostics.getReadmePath(server)).append("\n");
        out.append("Logs folder: ").append(BlockMemoryDiagnostics.getLogsDir(server)).append("\n");
        out.append("Doctor report: ").append(BlockMemoryDiagnostics.getLatestDoctorTxtPath(server)).append("\n");
        out.append("Doctor JSON: ").append(BlockMemoryDiagnostics.getLatestDoctorJsonPath(server)).append("\n");
        out.append("Readme note: existing readme files are not overwritten automatically.\n");
        out.append("To regenerate the latest readme, delete blockmemory-readme.txt and restart the server/world.\n\n");

        out.append("World Data Summary\n");
        out.append("------------------\n");
        // Every count in this section is the total across all levels that collectStats scanned.
        out.append("Worlds scanned: ").append(stats.worlds).append("\n");
        out.append("Tracked block records: ").append(stats.trackedBlockRecords).append("\n");
        out.append("Known player names: ").append(stats.knownPlayerNames).append("\n");
        out.append("Saved alerts: ").append(stats.savedAlerts).append("\n");
        out.append("Saved watched areas: ").append(stats.savedWatchedAreas).append("\n");
        out.append("Saved suppressed areas: ").append(stats.savedSuppressedAreas).append("\n");
        out.append("TNT incidents: ").append(stats.tntIncidents).append("\n");
        out.append("Suffocation incidents: ").append(stats.suffocationIncidents).append("\n");
        out.append("Incident metadata entries: ").append(stats.incidentMetaEntries).append("\n");
        out.append("Presence players tracked: ").append(stats.presencePlayers).append("\n");
        out.append("Presence chunk records: ").append(stats.presenceChunkRecords).append("\n");
        out.append("Archived alerts: ").append(stats.archivedAlerts).append("\n");
        out.append("Archived incidents: ").append(stats.archivedIncidents).append("\n");
        out.append("Archived areas: ").append(stats.archivedAreas).append("\n");
        out.append("Audit entries: ").append(stats.auditEntries).append("\n\n");

        // Retention figures come from a separate pass by DataRetentionService, not from the
        // DoctorStats gathered above.
        DataRetentionService.Stats retention = DataRetentionService.collectStats(server);
        out.append("Schema / Migration\n");
        out.append("------------------\n");
        out.append("Current schema: ").append(BlockMemoryData.CURRENT_DATA_VERSION).append("\n");
        // When no world was scanned, collectStats leaves minSchema and maxSchema at -1, so "n/a"
        // is printed instead of "-1..-1"; with worlds at versions 3 and 5 this prints "3..5".
        out.append("Loaded schema range: ").append(stats.worlds == 0 ? "n/a" : (stats.minSchema + ".." + stats.maxSchema)).append("\n");
        // Reports "current" only when both the lowest and the highest loaded version equal
        // CURRENT_DATA_VERSION, that is, when every scanned world loaded at that version; with a
        // current version of 5 and a loaded range of 4..5, the state is "mixed/outdated", and so
        // is any range that goes above the current version.
        out.append("Migration state: ").append(stats.worlds == 0 ? "no loaded world data" : (stats.minSchema == BlockMemoryData.CURRENT_DATA_VERSION && stats.maxSchema == BlockMemoryData.CURRENT_DATA_VERSION ? "current" : "mixed/outdated")).append("\n\n");

        out.append("Retention / Pruning\n");
        out.append("-------------------\n");
        out.append("Policy: ").append(DataRetentionService.policySummary()).append("\n");
        // The total is computed by the Stats object itself; the per-category lines after it break
        // it down.
        out.append("Eligible now: ").append(retention.totalEligible()).append("\n");
        out.append("Eligible blocks: ").append(retention.eligibleBlockRecords).append("\n");
        out.append("Eligible presence: ").append(retention.eligiblePresenceRecords).append("\n");
        out.append("Eligible TNT context: ").append(retention.eligibleTntContextRecords).append("\n");
        out.append("Eligible archived alerts: ").append(retention.eligibleArchivedAlerts).append("\n");
        out.append("Eligible archived incidents: ").append(retention.eligibleArchivedIncidents).append("\n");
        out.append("Eligible audit entries: ").append(retention.eligibleAuditRecords).append("\n\n");

        out.append("Staff Workflow Health\n");
        out.append("---------------------\n");
        out.append("Unclaimed active alerts: ").append(stats.queueUnclaimedAlerts).append("\n");
        out.append("Unreviewed active incidents: ").append(stats.queueUnreviewedIncidents).append("\n");
        // Counts overlapping pairs of areas, compared only within each level's data; three areas
        // that all overlap each other give 3.
        out.append("Saved-area overlaps: ").append(stats.areaOverlapCount).append("\n");
        out.append("Permission nodes registered: ").append(BlockMemoryPermissions.registeredNodeCount()).append("\n");
        // Fixed text, not read from config or from BlockMemoryPermissions.
        out.append("Permission fallback: OP level 2\n\n");

        out.append("Feature Settings\n");
        out.append("----------------\n");
        // Each setting is read with get() when the report is built, so the report shows the values
        // held in memory at that moment.
        out.append("Show UUIDs: ").append(BlockMemoryConfig.SHOW_UUID.get()).append("\n");
        out.append("Log inspections: ").append(BlockMemoryConfig.LOG_INSPECTIONS.get()).append("\n");
        out.append("Inspect enabled: ").append(BlockMemoryConfig.ENABLE_INSPECT.get()).append("\n");
        out.append("History enabled: ").append(BlockMemoryConfig.ENABLE_HISTORY.get()).append("\n");
        out.append("Notes enabled: ").append(BlockMemoryConfig.ENABLE_NOTES.get()).append("\n");
        out.append("Ignore animals: ").append(BlockMemoryConfig.IGNORE_ANIMALS.get()).append("\n");
        out.append("Ignore villagers: ").append(BlockMemoryConfig.IGNORE_VILLAGERS.get()).append("\n");
        out.append("Log ignored entities: ").append(BlockMemoryConfig.LOG_IGNORED_ENTITIES.get()).append("\n");
        out.append("Incidents per page: ").append(BlockMemoryConfig.INCIDENTS_PER_PAGE.get()).append("\n\n");

        out.append("Burst Alert Settings\n");
        out.append("--------------------\n");
        out.append("Burst alerts enabled: ").append(BlockMemoryConfig.BURST_ALERTS_ENABLED.get()).append("\n");
        out.append("Removal threshold: ").append(BlockMemoryConfig.BURST_ALERTS_REMOVAL_THRESHOLD.get()).append("\n");
        out.append("Window seconds: ").append(BlockMemoryConfig.BURST_ALERTS_WINDOW_SECONDS.get()).append("\n");
        out.append("Radius chunks: ").append(BlockMemoryConfig.BURST_ALERTS_RADIUS_CHUNKS.get()).append("\n");
        out.append("Cooldown seconds: ").append(BlockMemoryConfig.BURST_ALERTS_COOLDOWN_SECONDS.get()).append("\n");
        // Prints only how many entries the configured area list has after safeList, not the areas
        // themselves.
        out.append("Config watched areas: ").append(BlockMemoryDiagnostics.safeList(BlockMemoryConfig.BURST_ALERTS_WATCHED_AREAS.get()).size()).append("\n");
        out.append("Config suppressed areas: ").append(BlockMemoryDiagnostics.safeList(BlockMemoryConfig.BURST_ALERTS_SUPPRESSED_AREAS.get()).size()).append("\n\n");

        out.append("Warning Summary\n");
        out.append("---------------\n");
        // The counts come first so a reader sees the totals before the detailed lists below.
        out.append("Config warnings: ").append(configWarnings.size()).append("\n");
        out.append("Data health warnings: ").append(dataWarnings.size()).append("\n\n");

        out.append("Config Warnings\n");
        out.append("---------------\n");
        appendWarnings(out, configWarnings);

        // The leading newline gives the blank line between sections, because appendWarnings ends
        // its last line with a single newline.
        out.append("\nData Health Warnings\n");
        out.append("--------------------\n");
        appendWarnings(out, dataWarnings);

        out.append("\nSupport Notes\n");
        out.append("-------------\n");
        out.append("- This report is safe to share with staff/support, but still review it before posting publicly.\n");
        out.append("- The report does not include full block history entries.\n");
        out.append("- It is intended to show config state, feature state, saved-data counts, and obvious setup issues.\n");
        out.append("- BlockMemory remains facts-only: diagnostics do not infer intent.\n");
        out.append("- A JSON version is also written for scripts, dashboards, and server tooling.\n");
        out.append("- Existing generated readme files are not overwritten automatically.\n");
        return out.toString();
    }

    /**
     * Mirrors the text report section by section, with camelCase keys and values meant for
     * scripts: numbers and booleans are written unquoted, strings go through jsonEscape, and the
     * schema range uses -1 where the text says "n/a". Every property but the last in each object
     * ends with ",\n", so a new field added at the end of an object means moving that comma.
     */
    static String buildDoctorJson(MinecraftServer server) {
        DoctorStatistics.DoctorStats stats = DoctorStatistics.collectStats(server);
        List<String> configWarnings = DoctorChecks.collectConfigWarnings();
        List<String> dataWarnings = DoctorChecks.collectDataWarnings(server);

        StringBuilder out = new StringBuilder();
        out.append("{\n");
        out.append("  \"generated\": \"").append(jsonEscape(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))).append("\",\n");
        out.append("  \"version\": {\n");
        out.append("    \"blockMemory\": \"").append(jsonEscape(BlockMemoryDiagnostics.VERSION_LABEL)).append("\",\n");
        out.append("    \"loader\": \"").append(jsonEscape("Fabric")).append("\",\n");
        out.append("    \"minecraft\": \"").append(jsonEscape("1.20.1")).append("\"\n");
        out.append("  },\n");
        out.append("  \"paths\": {\n");
        // The paths are turned into strings with toString() here because jsonEscape takes a
        // String.
        out.append("    \"config\": \"").append(jsonEscape(BlockMemoryDiagnostics.getConfigPath(server).toString())).append("\",\n");
        out.append("    \"readme\": \"").append(jsonEscape(BlockMemoryDiagnostics.getReadmePath(server).toString())).append("\",\n");
        out.append("    \"logs\": \"").append(jsonEscape(BlockMemoryDiagnostics.getLogsDir(server).toString())).append("\",\n");
        out.append("    \"doctorTxt\": \"").append(jsonEscape(BlockMemoryDiagnostics.getLatestDoctorTxtPath(server).toString())).append("\",\n");
        out.append("    \"doctorJson\": \"").append(jsonEscape(BlockMemoryDiagnostics.getLatestDoctorJsonPath(server).toString())).append("\"\n");
        out.append("  },\n");
        out.append("  \"worldData\": {\n");
        out.append("    \"worldsScanned\": ").append(stats.worlds).append(",\n");
        out.append("    \"trackedBlockRecords\": ").append(stats.trackedBlockRecords).append(",\n");
        out.append("    \"knownPlayerNames\": ").append(stats.knownPlayerNames).append(",\n");
        out.append("    \"savedAlerts\": ").append(stats.savedAlerts).append(",\n");
        out.append("    \"savedWatchedAreas\": ").append(stats.savedWatchedAreas).append(",\n");
        out.append("    \"savedSuppressedAreas\": ").append(stats.savedSuppressedAreas).append(",\n");
        out.append("    \"tntIncidents\": ").append(stats.tntIncidents).append(",\n");
        out.append("    \"suffocationIncidents\": ").append(stats.suffocationIncidents).append(",\n");
        out.append("    \"incidentMetadataEntries\": ").append(stats.incidentMetaEntries).append(",\n");
        out.append("    \"presencePlayersTracked\": ").append(stats.presencePlayers).append(",\n");
        out.append("    \"presenceChunkRecords\": ").append(stats.presenceChunkRecords).append(",\n");
        out.append("    \"archivedAlerts\": ").append(stats.archivedAlerts).append(",\n");
        out.append("    \"archivedIncidents\": ").append(stats.archivedIncidents).append(",\n");
        out.append("    \"archivedAreas\": ").append(stats.archivedAreas).append(",\n");
        out.append("    \"auditEntries\": ").append(stats.auditEntries).append("\n");
        out.append("  },\n");
        DataRetentionService.Stats retention = DataRetentionService.collectStats(server);
        out.append("  \"schema\": {\n");
        out.append("    \"current\": ").append(BlockMemoryData.CURRENT_DATA_VERSION).append(",\n");
        // -1 marks "no data" in the JSON where the text report prints "n/a".
        out.append("    \"loadedMin\": ").append(stats.worlds == 0 ? -1 : stats.minSchema).append(",\n");
        out.append("    \"loadedMax\": ").append(stats.worlds == 0 ? -1 : stats.maxSchema).append(",\n");
        // These hyphenated tokens differ from the text report's labels, so scripts must match
        // "no-loaded-data", "current" and "mixed-or-outdated".
        out.append("    \"migrationState\": \"").append(stats.worlds == 0 ? "no-loaded-data" : (stats.minSchema == BlockMemoryData.CURRENT_DATA_VERSION && stats.maxSchema == BlockMemoryData.CURRENT_DATA_VERSION ? "current" : "mixed-or-outdated")).append("\"\n");
        out.append("  },\n");
        out.append("  \"retention\": {\n");
        out.append("    \"policy\": \"").append(jsonEscape(DataRetentionService.policySummary())).append("\",\n");
        out.append("    \"eligibleTotal\": ").append(retention.totalEligible()).append(",\n");
        out.append("    \"eligibleBlocks\": ").append(retention.eligibleBlockRecords).append(",\n");
        out.append("    \"eligiblePresence\": ").append(retention.eligiblePresenceRecords).append(",\n");
        out.append("    \"eligibleTntContext\": ").append(retention.eligibleTntContextRecords).append(",\n");
        out.append("    \"eligibleArchivedAlerts\": ").append(retention.eligibleArchivedAlerts).append(",\n");
        out.append("    \"eligibleArchivedIncidents\": ").append(retention.eligibleArchivedIncidents).append(",\n");
        out.append("    \"eligibleAudit\": ").append(retention.eligibleAuditRecords).append("\n");
        out.append("  },\n");
        out.append("  \"workflowHealth\": {\n");
        out.append("    \"queueUnclaimedAlerts\": ").append(stats.queueUnclaimedAlerts).append(",\n");
        out.append("    \"queueUnreviewedIncidents\": ").append(stats.queueUnreviewedIncidents).append(",\n");
        out.append("    \"areaOverlaps\": ").append(stats.areaOverlapCount).append(",\n");
        out.append("    \"permissionNodes\": ").append(BlockMemoryPermissions.registeredNodeCount()).append(",\n");
        out.append("    \"permissionFallback\": \"op-level-2\"\n");
        out.append("  },\n");
        out.append("  \"featureSettings\": {\n");
        // Config values are appended raw without quotes, so the output is valid JSON only while
        // each get() renders as a JSON boolean or number.
        out.append("    \"showUuids\": ").append(BlockMemoryConfig.SHOW_UUID.get()).append(",\n");
        out.append("    \"logInspections\": ").append(BlockMemoryConfig.LOG_INSPECTIONS.get()).append(",\n");
        out.append("    \"inspectEnabled\": ").append(BlockMemoryConfig.ENABLE_INSPECT.get()).append(",\n");
        out.append("    \"historyEnabled\": ").append(BlockMemoryConfig.ENABLE_HISTORY.get()).append(",\n");
        out.append("    \"notesEnabled\": ").append(BlockMemoryConfig.ENABLE_NOTES.get()).append(",\n");
        out.append("    \"ignoreAnimals\": ").append(BlockMemoryConfig.IGNORE_ANIMALS.get()).append(",\n");
        out.append("    \"ignoreVillagers\": ").append(BlockMemoryConfig.IGNORE_VILLAGERS.get()).append(",\n");
        out.append("    \"logIgnoredEntities\": ").append(BlockMemoryConfig.LOG_IGNORED_ENTITIES.get()).append(",\n");
        out.append("    \"incidentsPerPage\": ").append(BlockMemoryConfig.INCIDENTS_PER_PAGE.get()).append("\n");
        out.append("  },\n");
        out.append("  \"burstAlerts\": {\n");
        out.append("    \"enabled\": ").append(BlockMemoryConfig.BURST_ALERTS_ENABLED.get()).append(",\n");
        out.append("    \"removalThreshold\": ").append(BlockMemoryConfig.BURST_ALERTS_REMOVAL_THRESHOLD.get()).append(",\n");
        out.append("    \"windowSeconds\": ").append(BlockMemoryConfig.BURST_ALERTS_WINDOW_SECONDS.get()).append(",\n");
        out.append("    \"radiusChunks\": ").append(BlockMemoryConfig.BURST_ALERTS_RADIUS_CHUNKS.get()).append(",\n");
        out.append("    \"cooldownSeconds\": ").append(BlockMemoryConfig.BURST_ALERTS_COOLDOWN_SECONDS.get()).append(",\n");
        out.append("    \"configWatchedAreas\": ").append(BlockMemoryDiagnostics.safeList(BlockMemoryConfig.BURST_ALERTS_WATCHED_AREAS.get()).size()).append(",\n");
        out.append("    \"configSuppressedAreas\": ").append(BlockMemoryDiagnostics.safeList(BlockMemoryConfig.BURST_ALERTS_SUPPRESSED_AREAS.get()).size()).append("\n");
        out.append("  },\n");
        out.append("  \"warnings\": {\n");
        out.append("    \"configCount\": ").append(configWarnings.size()).append(",\n");
        out.append("    \"dataCount\": ").append(dataWarnings.size()).append(",\n");
        // The "config" array is followed by "data", so it takes a trailing comma; "data" is the
        // last property in "warnings", so it does not.
        appendJsonStringArray(out, "    ", "config", configWarnings, true);
        appendJsonStringArray(out, "    ", "data", dataWarnings, false);
        out.append("  },\n");
        // These note strings are fixed literals already written in escaped form, so they do not
        // pass through jsonEscape.
        out.append("  \"notes\": [\n");
        out.append("    \"This JSON file is intended for server owners, support tooling, dashboards, and scripts.\",\n");
        out.append("    \"It does not include full block history entries.\",\n");
        out.append("    \"Existing generated readme files are not overwritten automatically.\",\n");
        out.append("    \"BlockMemory diagnostics are facts-only and do not infer intent.\"\n");
        out.append("  ]\n");
        out.append("}\n");
        return out.toString();
    }

    /**
     * Writes one "name": [ ... ] property at the given indent. A null or empty list becomes "[]"
     * on the same line; otherwise each element goes on its own line, indented two spaces deeper,
     * and the closing bracket goes back at the indent. The caller decides through trailingComma
     * whether another property follows.
     */
    static void appendJsonStringArray(StringBuilder out, String indent, String name, List<String> values, boolean trailingComma) {
        out.append(indent).append("\"").append(jsonEscape(name)).append("\": ");
        if (values == null || values.isEmpty()) {
            out.append("[]");
            if (trailingComma) out.append(",");
            out.append("\n");
            return;
        }
        out.append("[\n");
        for (int i = 0; i < values.size(); i++) {
            out.append(indent).append("  \"").append(jsonEscape(values.get(i))).append("\"");
            // Commas go between elements only; with two values, only the element at index 0 gets
            // one.
            if (i + 1 < values.size()) out.append(",");
            out.append("\n");
        }
        out.append(indent).append("]");
        if (trailingComma) out.append(",");
        out.append("\n");
    }

    /**
     * Turns null into an empty string, so a missing value is written as "" inside the quotes the
     * caller adds. Only five characters are replaced: backslash, double quote, newline, carriage
     * return and tab.
     */
    static String jsonEscape(String value) {
        if (value == null) {
            return "";
        }
        // Backslashes are doubled first; if this step came later, it would double the backslashes
        // that the other replacements add, so a quote would come out as \\\" instead of \".
        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    /**
     * Text form of a warning list: a null or empty list prints a single "No issues found." line,
     * and otherwise each warning is written as-is on its own "- " line, without escaping.
     */
    static void appendWarnings(StringBuilder out, List<String> warnings) {
        if (warnings == null || warnings.isEmpty()) {
            out.append("No issues found.\n");
            return;
        }
        for (String warning : warnings) {
            out.append("- ").append(warning).append("\n");
        }
    }
}
