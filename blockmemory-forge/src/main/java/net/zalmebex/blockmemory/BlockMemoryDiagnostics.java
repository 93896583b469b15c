/*
 * Produces a diagnostic "doctor" view of the mod for a running server in four forms: a sequence of
 * startup log lines, a plain-text report file, a JSON report file, and a compact count summary for
 * a command. Every form is built from the same three collectors. collectStats walks each
 * ServerLevel's BlockMemoryData and sums its collection sizes into a DoctorStats.
 * collectConfigWarnings checks BlockMemoryConfig values and area lines, and collectDataWarnings
 * looks for bad ids and blank fields in saved data. Each public entry point runs these collectors
 * afresh, so nothing is shared between calls except the logger and the fixed labels.
 */
package net.zalmebex.blockmemory;

import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

public final class BlockMemoryDiagnostics {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * These fixed labels are printed in the startup log line, the text report and the JSON version
     * block. They are constants and are not read from the loader at runtime.
     */
    private static final String VERSION_LABEL = "1.8.0";
    private static final String LOADER_LABEL = "Forge";
    private static final String MINECRAFT_LABEL = "1.20.1";

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private BlockMemoryDiagnostics() {
    }

    /**
     * Holds mutable running totals filled by collectStats. Every field starts at zero and is only
     * ever incremented, summed across all levels, so one instance describes the whole server
     * rather than a single world.
     */
    private static final class DoctorStats {
        /**
         * Number of levels visited; it goes up by one on each pass of the level loop.
         */
        int worlds;
        /**
         * Sum of the sizes of each level's data map.
         */
        long trackedBlockRecords;

        long knownPlayerNames;
        long savedAlerts;

        long savedWatchedAreas;
        long savedSuppressedAreas;

        /**
         * tntIncidents and suffocationIncidents are added together wherever a single incident
         * total is shown, while incidentMetaEntries is only reported on its own.
         */
        long tntIncidents;
        long suffocationIncidents;
        long incidentMetaEntries;

        /**
         * presencePlayers counts outer map keys, including players whose inner map is null, while
         * presenceChunkRecords sums only the sizes of non-null per-player maps.
         */
        long presencePlayers;
        long presenceChunkRecords;
    }

    /**
     * Immutable count snapshot for a command to display. It folds the two incident kinds into one
     * total and the two saved-area kinds into another, and it keeps only the sizes of the warning
     * lists, not their text.
     */
    public static final class DoctorCommandSummary {
        public final long trackedBlockRecords;
        public final long savedAlerts;
        public final long incidents;
        public final long savedAreas;
        public final int configWarnings;
        public final int dataWarnings;

        /**
         * Private, so instances come only from buildCommandSummary.
         */
        private DoctorCommandSummary(long trackedBlockRecords, long savedAlerts, long incidents,
                                     long savedAreas, int configWarnings, int dataWarnings) {
            this.trackedBlockRecords = trackedBlockRecords;
            this.savedAlerts = savedAlerts;
            this.incidents = incidents;
            this.savedAreas = savedAreas;
            this.configWarnings = configWarnings;
            this.dataWarnings = dataWarnings;
        }
    }

    /**
     * Runs the three collectors and condenses their results. Unlike writeDoctorReport, it has no
     * null check of its own. A null server therefore yields all-zero counts from collectStats and
     * exactly one warning from collectDataWarnings, so dataWarnings would be 1 while
     * configWarnings still reflects the config.
     */
    public static DoctorCommandSummary buildCommandSummary(MinecraftServer server) {
        DoctorStats stats = collectStats(server);
        List<String> configWarnings = collectConfigWarnings();
        List<String> dataWarnings = collectDataWarnings(server);

        return new DoctorCommandSummary(
                stats.trackedBlockRecords,
                stats.savedAlerts,
                stats.tntIncidents + stats.suffocationIncidents,
                stats.savedWatchedAreas + stats.savedSuppressedAreas,
                configWarnings.size(),
                dataWarnings.size()
        );
    }

    /**
     * Writes the text report first and the JSON report second, overwriting earlier copies, and
     * returns the text path so the caller can hand it to writeStartupSummary. It returns null when
     * server is null or when any step throws. In the throwing case the text file may already exist
     * while the JSON file was not written.
     */
    public static Path writeDoctorReport(MinecraftServer server) {
        if (server == null) {
            return null;
        }

        try {
            Path reportPath = getLatestDoctorTxtPath(server);
            Path jsonPath = getLatestDoctorJsonPath(server);

            // Both files resolve into the same logs directory, so creating the text file's parent
            // also prepares the JSON path.
            Files.createDirectories(reportPath.getParent());
            // CREATE together with TRUNCATE_EXISTING replaces the whole file on each run, so only
            // the latest report survives under its fixed name.
            Files.writeString(
                    reportPath,
                    buildDoctorReport(server),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING
            );

            // buildDoctorJson runs the collectors again instead of reusing the text report's
            // results, so stats and warnings are gathered twice per call.
            Files.writeString(
                    jsonPath,
                    buildDoctorJson(server),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING
            );

            return reportPath;
        } catch (Exception ex) {
            LOGGER.error("[BlockMemory] Failed to write doctor report", ex);
            return null;
        }
    }

    /**
     * Logs a fixed order of info lines (version, paths, feature switches, data counts, warning
     * counts) and then one verdict line. It collects stats and warnings itself rather than reading
     * the report file, and does nothing for a null server.
     */
    public static void writeStartupSummary(MinecraftServer server, Path doctorReportPath) {
        if (server == null) {
            return;
        }

        DoctorStats stats = collectStats(server);
        List<String> configWarnings = collectConfigWarnings();
        List<String> dataWarnings = collectDataWarnings(server);

        LOGGER.info("[BlockMemory] Loaded Block Memory {} {} for Minecraft {}", VERSION_LABEL, LOADER_LABEL, MINECRAFT_LABEL);

        LOGGER.info("[BlockMemory] Config: {}", getConfigPath(server));
        LOGGER.info("[BlockMemory] Logs: {}", getLogsDir(server));

        // enabledText turns each boolean into "enabled" or "disabled" for this line only; both
        // reports print the raw true/false values.
        LOGGER.info(
                "[BlockMemory] Features: inspect={}, history={}, notes={}, burst_alerts={}",
                enabledText(BlockMemoryConfig.ENABLE_INSPECT.get()),
                enabledText(BlockMemoryConfig.ENABLE_HISTORY.get()),
                enabledText(BlockMemoryConfig.ENABLE_NOTES.get()),
                enabledText(BlockMemoryConfig.BURST_ALERTS_ENABLED.get())
        );

        LOGGER.info(
                "[BlockMemory] Data summary: {} tracked block(s), {} alert(s), {} incident(s), {} saved area(s).",
                stats.trackedBlockRecords,
                stats.savedAlerts,
                stats.tntIncidents + stats.suffocationIncidents,
                stats.savedWatchedAreas + stats.savedSuppressedAreas
        );

        LOGGER.info(
                "[BlockMemory] Doctor warnings: {} config warning(s), {} data warning(s).",
                configWarnings.size(),
                dataWarnings.size()
        );

        // A null path means the report was not written, so neither location is logged. The JSON
        // path is recomputed here and is not checked for existence.
        if (doctorReportPath != null) {
            LOGGER.info("[BlockMemory] Doctor report: {}", doctorReportPath);
            LOGGER.info("[BlockMemory] Doctor JSON: {}", getLatestDoctorJsonPath(server));
        }

        // The warn level is used only when at least one warning exists. For example, 2 config
        // warnings and 1 data warning log "found 3 warning(s)".
        if (configWarnings.isEmpty() && dataWarnings.isEmpty()) {
            LOGGER.info("[BlockMemory] Diagnostics: no warnings found.");
        } else {
            LOGGER.warn(
                    "[BlockMemory] Diagnostics found {} warning(s). See the doctor report for details.",
                    configWarnings.size() + dataWarnings.size()
            );
        }
    }

    /**
     * Assembles the text report as titled sections, each underlined with dashes, in a fixed order:
     * time, version, paths, world data counts, feature settings, burst alert settings, warning
     * counts, the two warning lists, then support notes.
     */
    private static String buildDoctorReport(MinecraftServer server) {
        DoctorStats stats = collectStats(server);
        List<String> configWarnings = collectConfigWarnings();
        List<String> dataWarnings = collectDataWarnings(server);

        StringBuilder out = new StringBuilder();

        out.append("BlockMemory Doctor Report\n");
        out.append("=========================\n\n");

        // The timestamp is local server time with no zone and uses the same pattern as the JSON
        // "generated" field.
        out.append("Generated: ").append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))).append("\n\n");

        out.append("Version\n");
        out.append("-------\n");
        out.append("BlockMemory: ").append(VERSION_LABEL).append("\n");
        out.append("Loader: ").append(LOADER_LABEL).append("\n");
        out.append("Minecraft: ").append(MINECRAFT_LABEL).append("\n\n");

        out.append("Paths\n");
        out.append("-----\n");
        out.append("Config location: ").append(getConfigPath(server)).append("\n");
        out.append("Readme location: ").append(getReadmePath(server)).append("\n");
        out.append("Logs folder: ").append(getLogsDir(server)).append("\n");
        out.append("Doctor report: ").append(getLatestDoctorTxtPath(server)).append("\n");
        out.append("Doctor JSON: ").append(getLatestDoctorJsonPath(server)).append("\n");
        out.append("Readme note: existing readme files are not overwritten automatically.\n");
        out.append("To regenerate the latest readme, delete blockmemory-readme.txt and restart the server/world.\n\n");

        out.append("World Data Summary\n");
        out.append("------------------\n");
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
        out.append("Presence chunk records: ").append(stats.presenceChunkRecords).append("\n\n");

        out.append("Feature Settings\n");
        out.append("----------------\n");
        out.append("Show UUIDs: ").append(BlockMemoryConfig.SHOW_UUID.get()).append("\n");
        out.append("Log inspections: ").append(BlockMemoryConfig.LOG_INSPECTIONS.get()).append("\n");
        out.append("Inspect enabled: ").append(BlockMemoryConfig.ENABLE_INSPECT.get()).append("\n");
        out.append("History enabled: ").append(BlockMemoryConfig.ENABLE_HISTORY.get()).append("\n");
        out.append("Notes enabled: ").append(BlockMemoryConfig.ENABLE_NOTES.get()).append("\n");
        out.append("Ignore animals: ").append(BlockMemoryConfig.IGNORE_ANIMALS.get()).append("\n");
        out.append("Ignore villagers: ").append(BlockMemoryConfig.IGNORE_VILLAGERS.get()).append("\n");
        out.append("Log ignored entities: ").append(BlockMemoryConfig.LOG_IGNORED_ENTITIES.get()).append("\n");
        // Every setting value is printed as returned by its config getter, so booleans appear as
        // true or false.
        out.append("Incidents per page: ").append(BlockMemoryConfig.INCIDENTS_PER_PAGE.get()).append("\n\n");

        out.append("Burst Alert Settings\n");
        out.append("--------------------\n");
        out.append("Burst alerts enabled: ").append(BlockMemoryConfig.BURST_ALERTS_ENABLED.get()).append("\n");
        out.append("Removal threshold: ").append(BlockMemoryConfig.BURST_ALERTS_REMOVAL_THRESHOLD.get()).append("\n");
        out.append("Window seconds: ").append(BlockMemoryConfig.BURST_ALERTS_WINDOW_SECONDS.get()).append("\n");
        out.append("Radius chunks: ").append(BlockMemoryConfig.BURST_ALERTS_RADIUS_CHUNKS.get()).append("\n");
        out.append("Cooldown seconds: ").append(BlockMemoryConfig.BURST_ALERTS_COOLDOWN_SECONDS.get()).append("\n");
        // These counts are lines in the config lists, blank or malformed ones included. The
        // saved-area counts above come from world data instead.
        out.append("Config watched areas: ").append(safeList(BlockMemoryConfig.BURST_ALERTS_WATCHED_AREAS.get()).size()).append("\n");
        out.append("Config suppressed areas: ").append(safeList(BlockMemoryConfig.BURST_ALERTS_SUPPRESSED_AREAS.get()).size()).append("\n\n");

        out.append("Warning Summary\n");
        out.append("---------------\n");
        out.append("Config warnings: ").append(configWarnings.size()).append("\n");
        out.append("Data health warnings: ").append(dataWarnings.size()).append("\n\n");

        out.append("Config Warnings\n");
        out.append("---------------\n");
        // appendWarnings prints "No issues found." for an empty list, so each warning section
        // always has at least one line.
        appendWarnings(out, configWarnings);
        out.append("\n");

        out.append("Data Health Warnings\n");
        out.append("--------------------\n");
        appendWarnings(out, dataWarnings);
        out.append("\n");

        out.append("Support Notes\n");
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
     * Writes JSON by hand with a StringBuilder, mirroring the text report's sections as nested
     * objects. Commas are placed manually: every member except the last in each object ends with
     * ",". Adding, removing or reordering a member therefore means moving the comma too, or the
     * output is no longer valid JSON.
     */
    private static String buildDoctorJson(MinecraftServer server) {
        DoctorStats stats = collectStats(server);
        List<String> configWarnings = collectConfigWarnings();
        List<String> dataWarnings = collectDataWarnings(server);

        StringBuilder out = new StringBuilder();

        out.append("{\n");
        // String values go through jsonEscape. Numbers and booleans from stats and config are
        // appended raw, so they become JSON number and boolean literals.
        out.append("  \"generated\": \"").append(jsonEscape(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))).append("\",\n");

        out.append("  \"version\": {\n");
        out.append("    \"blockMemory\": \"").append(jsonEscape(VERSION_LABEL)).append("\",\n");
        out.append("    \"loader\": \"").append(jsonEscape(LOADER_LABEL)).append("\",\n");
        out.append("    \"minecraft\": \"").append(jsonEscape(MINECRAFT_LABEL)).append("\"\n");
        out.append("  },\n");

        out.append("  \"paths\": {\n");
        out.append("    \"config\": \"").append(jsonEscape(getConfigPath(server).toString())).append("\",\n");
        out.append("    \"readme\": \"").append(jsonEscape(getReadmePath(server).toString())).append("\",\n");
        out.append("    \"logs\": \"").append(jsonEscape(getLogsDir(server).toString())).append("\",\n");
        out.append("    \"doctorTxt\": \"").append(jsonEscape(getLatestDoctorTxtPath(server).toString())).append("\",\n");
        out.append("    \"doctorJson\": \"").append(jsonEscape(getLatestDoctorJsonPath(server).toString())).append("\"\n");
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
        out.append("    \"presenceChunkRecords\": ").append(stats.presenceChunkRecords).append("\n");
        out.append("  },\n");

        out.append("  \"featureSettings\": {\n");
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
        out.append("    \"configWatchedAreas\": ").append(safeList(BlockMemoryConfig.BURST_ALERTS_WATCHED_AREAS.get()).size()).append(",\n");
        out.append("    \"configSuppressedAreas\": ").append(safeList(BlockMemoryConfig.BURST_ALERTS_SUPPRESSED_AREAS.get()).size()).append("\n");
        out.append("  },\n");

        out.append("  \"warnings\": {\n");
        out.append("    \"configCount\": ").append(configWarnings.size()).append(",\n");
        out.append("    \"dataCount\": ").append(dataWarnings.size()).append(",\n");
        // The config array is followed by the data array inside "warnings", so only the first
        // takes a trailing comma.
        appendJsonStringArray(out, "    ", "config", configWarnings, true);
        appendJsonStringArray(out, "    ", "data", dataWarnings, false);
        out.append("  },\n");

        // A constant array of notes, with the comma omitted after the last entry.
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
     * Writes one named array member at the given indent, with its elements one level deeper. A
     * null or empty list becomes "[]" on the same line. trailingComma decides whether a comma
     * follows the closing bracket, which lets the caller position the array within its enclosing
     * object.
     */
    private static void appendJsonStringArray(StringBuilder out, String indent, String name, List<String> values, boolean trailingComma) {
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
            // Every element except the last gets a comma; with three values, indices 0 and 1 get
            // one and index 2 does not.
            if (i + 1 < values.size()) out.append(",");
            out.append("\n");
        }
        out.append(indent).append("]");
        if (trailingComma) out.append(",");
        out.append("\n");
    }

    /**
     * Escapes backslash, double quote, newline, carriage return and tab, and turns null into an
     * empty string. Backslash is replaced first so that the backslashes added by the later
     * replacements are not doubled again.
     */
    private static String jsonEscape(String value) {
        if (value == null) {
            return "";
        }

        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    /**
     * Returns an all-zero DoctorStats for a null server. Otherwise it iterates each ServerLevel
     * from server.m_129785_() and adds that level's collection sizes to the shared running totals.
     */
    private static DoctorStats collectStats(MinecraftServer server) {
        DoctorStats stats = new DoctorStats();

        if (server == null) {
            return stats;
        }

        for (ServerLevel level : server.m_129785_()) {
            stats.worlds++;

            // BlockMemoryData.get is called once per level, so each level contributes its own
            // saved data to the totals.
            BlockMemoryData data = BlockMemoryData.get(level);

            stats.trackedBlockRecords += data.data.size();
            stats.knownPlayerNames += data.knownPlayerNames.size();
            stats.savedAlerts += data.alertHistory.size();

            // An area whose type is neither WATCHED nor SUPPRESSED is counted in neither total.
            for (BlockMemoryData.StaffArea area : data.staffAreas.values()) {
                if (area.type == BlockMemoryData.StaffAreaType.WATCHED) {
                    stats.savedWatchedAreas++;
                } else if (area.type == BlockMemoryData.StaffAreaType.SUPPRESSED) {
                    stats.savedSuppressedAreas++;
                }
            }

            stats.tntIncidents += data.tntDeaths.size();
            stats.suffocationIncidents += data.suffocationDeaths.size();
            stats.incidentMetaEntries += data.incidentMeta.size();

            stats.presencePlayers += data.presenceByPlayer.size();

            // Null per-player maps add nothing here, but their player was already counted in
            // presencePlayers because that uses the outer map's size.
            for (Map<String, BlockMemoryData.PresenceChunkData> perPlayer : data.presenceByPlayer.values()) {
                if (perPlayer != null) {
                    stats.presenceChunkRecords += perPlayer.size();
                }
            }
        }

        return stats;
    }

    /**
     * Builds warnings from config values alone, independent of the server. Each disabled feature
     * adds one message. The four burst tuning values are checked only when burst alerts are
     * enabled, but both area line lists are validated either way, suppressed before watched.
     */
    private static List<String> collectConfigWarnings() {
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

            // Warnings trigger at 500 or more removals, at a window of 10 seconds or less, and at
            // exactly 0 for radius or cooldown. For example, a threshold of 499 with a window of
            // 11 raises neither of the first two.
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

        validateSuppressedAreaLines(safeList(BlockMemoryConfig.BURST_ALERTS_SUPPRESSED_AREAS.get()), warnings);
        validateWatchedAreaLines(safeList(BlockMemoryConfig.BURST_ALERTS_WATCHED_AREAS.get()), warnings);

        return warnings;
    }

    /**
     * Checks each level's saved data for consistency and prefixes every message with that level's
     * label. A null server yields exactly one warning rather than an empty list, so callers still
     * see a nonzero data warning count.
     */
    private static List<String> collectDataWarnings(MinecraftServer server) {
        List<String> warnings = new ArrayList<>();

        if (server == null) {
            warnings.add("Server was null while collecting data warnings.");
            return warnings;
        }

        for (ServerLevel level : server.m_129785_()) {
            // The label is the string form of level.m_46472_().m_135782_() and begins every
            // warning produced for this level.
            String world = level.m_46472_().m_135782_().toString();
            BlockMemoryData data = BlockMemoryData.get(level);

            // Collects the valid incident ids from both death lists so metadata keys can be
            // matched against them. The set is rebuilt for each level, so metadata only matches
            // incidents saved in the same level.
            Set<Long> realIncidentIds = new HashSet<>();

            for (BlockMemoryData.TntDeathRecord record : data.tntDeaths) {
                // Ids of zero or below are reported and left out of realIncidentIds.
                if (record.incidentId <= 0) {
                    warnings.add(world + ": TNT incident has invalid id " + record.incidentId + ".");
                    continue;
                }

                realIncidentIds.add(record.incidentId);
            }

            for (BlockMemoryData.SuffocationDeathRecord record : data.suffocationDeaths) {
                if (record.incidentId <= 0) {
                    warnings.add(world + ": Suffocation incident has invalid id " + record.incidentId + ".");
                    continue;
                }

                realIncidentIds.add(record.incidentId);
            }

            // Each metadata key is checked in order: first for null or non-positive, then for a
            // matching incident. For example, key 7 with only TNT incident 5 and suffocation
            // incident 6 gives a "missing incident #7" warning.
            for (Long metaId : data.incidentMeta.keySet()) {
                if (metaId == null || metaId <= 0) {
                    warnings.add(world + ": Incident metadata has invalid id " + metaId + ".");
                    continue;
                }

                if (!realIncidentIds.contains(metaId)) {
                    warnings.add(world + ": Incident metadata exists for missing incident #" + metaId + ".");
                }
            }

            // The id check and the dimension check run independently, so a single alert can add
            // two warnings.
            for (BlockMemoryData.AlertRecord alert : data.alertHistory) {
                if (alert.alertId <= 0) {
                    warnings.add(world + ": Saved alert has invalid id " + alert.alertId + ".");
                }

                if (alert.dimensionId == null || alert.dimensionId.isBlank()) {
                    warnings.add(world + ": Saved alert #" + alert.alertId + " has a blank dimension.");
                }
            }

            // Only name and dimension are checked for saved staff areas, and each failing check
            // adds its own warning.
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
     * Checks each suppressed-area config line. A line must have exactly six "|"-separated fields,
     * with the five numeric ones at positions 1 to 5. Entries are numbered from 1 in messages, and
     * blank or wrongly sized lines skip the number checks. Field 0 is not checked here.
     */
    private static void validateSuppressedAreaLines(List<? extends String> lines, List<String> warnings) {
        int index = 0;

        for (String line : lines) {
            index++;

            String value = line == null ? "" : line.trim();
            if (value.isEmpty()) {
                warnings.add("suppressed_areas entry #" + index + " is blank.");
                continue;
            }

            // The -1 limit keeps trailing empty fields. "a|1|2|3|4|" therefore splits into six
            // parts with an empty last one, not five, and that empty field then fails number
            // parsing.
            String[] parts = value.split("\\|", -1);
            if (parts.length != 6) {
                warnings.add("suppressed_areas entry #" + index + " should have 6 fields but has " + parts.length + ".");
                continue;
            }

            validateAreaNumbers(
                    "suppressed_areas entry #" + index,
                    parts,
                    1,
                    2,
                    3,
                    4,
                    5,
                    warnings
            );
        }
    }

    /**
     * Applies the same line checks as the suppressed variant but expects seven fields: a name at
     * position 0, field 1 unchecked, and numbers at positions 2 to 6. A blank name adds a warning,
     * yet the numbers are still checked afterwards.
     */
    private static void validateWatchedAreaLines(List<? extends String> lines, List<String> warnings) {
        int index = 0;

        for (String line : lines) {
            index++;

            String value = line == null ? "" : line.trim();
            if (value.isEmpty()) {
                warnings.add("watched_areas entry #" + index + " is blank.");
                continue;
            }

            String[] parts = value.split("\\|", -1);
            if (parts.length != 7) {
                warnings.add("watched_areas entry #" + index + " should have 7 fields but has " + parts.length + ".");
                continue;
            }

            if (parts[0].trim().isEmpty()) {
                warnings.add("watched_areas entry #" + index + " has a blank area name.");
            }

            validateAreaNumbers(
                    "watched_areas entry #" + index,
                    parts,
                    2,
                    3,
                    4,
                    5,
                    6,
                    warnings
            );
        }
    }

    /**
     * Parses the five fields at the given indices after trimming; x and z are parsed only to
     * confirm they are integers. The first unparsable field stops all checks and yields one
     * combined message, so range checks run only when all five parse. Radius passes from 0 to 20,
     * so minY 70, maxY 60 and radius 25 give two warnings.
     */
    private static void validateAreaNumbers(String label, String[] parts, int xIndex, int zIndex,
                                            int minYIndex, int maxYIndex, int radiusIndex,
                                            List<String> warnings) {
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

    /**
     * Writes one "- " bullet line per warning, or a single "No issues found." line when the list
     * is null or empty.
     */
    private static void appendWarnings(StringBuilder out, List<String> warnings) {
        if (warnings == null || warnings.isEmpty()) {
            out.append("No issues found.\n");
            return;
        }

        for (String warning : warnings) {
            out.append("- ").append(warning).append("\n");
        }
    }

    /**
     * Treats a null config list as empty, so counts and validators see zero entries instead of
     * failing.
     */
    private static List<? extends String> safeList(List<? extends String> list) {
        return list == null ? Collections.emptyList() : list;
    }

    private static String enabledText(boolean value) {
        return value ? "enabled" : "disabled";
    }

    /**
     * Resolves "serverconfig" under server.m_129843_(LevelResource.f_78182_); the config and
     * readme paths both hang off this directory.
     */
    private static Path getServerConfigDir(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve("serverconfig");
    }

    private static Path getConfigPath(MinecraftServer server) {
        return getServerConfigDir(server).resolve("blockmemory-server.toml");
    }

    private static Path getReadmePath(MinecraftServer server) {
        return getServerConfigDir(server).resolve("blockmemory-readme.txt");
    }

    /**
     * Public so other code can locate the latest text report without writing it; the fixed file
     * name means each write replaces the previous report.
     */
    public static Path getLatestDoctorTxtPath(MinecraftServer server) {
        return getLogsDir(server).resolve("blockmemory-doctor-latest.txt");
    }

    /**
     * Public JSON counterpart of the text path, in the same folder with a .json name.
     */
    public static Path getLatestDoctorJsonPath(MinecraftServer server) {
        return getLogsDir(server).resolve("blockmemory-doctor-latest.json");
    }

    /**
     * Both doctor files go in "logs/blockmemory" resolved through server.m_129971_. This method
     * only builds the path; writeDoctorReport creates the folder when it writes.
     */
    private static Path getLogsDir(MinecraftServer server) {
        return server.m_129971_("logs/blockmemory").toPath();
    }
}
