/*
 * Gathers diagnostics for a running server in three ways: a compact count summary for a command,
 * full text and JSON doctor reports written under a logs folder, and a startup summary sent to the
 * log. Statistics and warnings come from DoctorStatistics and DoctorChecks through private
 * pass-through helpers, and the report text comes from DoctorReports. Each public entry point
 * collects these again, so every result reflects the saved data and config at the moment of the
 * call. The startup summary prints report locations only when it is given the path that
 * writeDoctorReport returned.
 */
package net.zalmebex.blockmemory.diagnostics;

import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.zalmebex.blockmemory.config.BlockMemoryConfig;
import net.zalmebex.blockmemory.data.BlockMemoryData;
import net.zalmebex.blockmemory.service.DataRetentionService;

import org.slf4j.Logger;

public final class BlockMemoryDiagnostics {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Computed once when the class loads, from the metadata of the mod container with id
     * "blockmemory". It falls back to "unknown" when no such container is found.
     */
    static final String VERSION_LABEL = FabricLoader.getInstance()
            .getModContainer("blockmemory")
            .map(container -> container.getMetadata().getVersion().getFriendlyString())
            .orElse("unknown");

    static final String LOADER_LABEL = "Fabric";

    static final String MINECRAFT_LABEL = "1.20.1";

    private BlockMemoryDiagnostics() {
    }

    /**
     * Snapshot of counts for the doctor command. The constructor is private, so instances come
     * only from buildCommandSummary. Some fields add two statistics together and others hold only
     * the size of a warning list.
     */
    public static final class DoctorCommandSummary {
        public final long trackedBlockRecords;
        public final long savedAlerts;
        public final long incidents;
        public final long savedAreas;
        public final int configWarnings;
        public final int dataWarnings;
        public final int schemaVersion;
        public final int eligibleForPrune;
        public final long pendingQueueItems;
        public final int areaOverlaps;

        private DoctorCommandSummary(long trackedBlockRecords,
                                     long savedAlerts,
                                     long incidents,
                                     long savedAreas,
                                     int configWarnings,
                                     int dataWarnings,
                                     int schemaVersion,
                                     int eligibleForPrune,
                                     long pendingQueueItems,
                                     int areaOverlaps) {
            this.trackedBlockRecords = trackedBlockRecords;
            this.savedAlerts = savedAlerts;
            this.incidents = incidents;
            this.savedAreas = savedAreas;
            this.configWarnings = configWarnings;
            this.dataWarnings = dataWarnings;
            this.schemaVersion = schemaVersion;
            this.eligibleForPrune = eligibleForPrune;
            this.pendingQueueItems = pendingQueueItems;
            this.areaOverlaps = areaOverlaps;
        }
    }

    /**
     * Combines pairs of statistics: 3 TNT and 2 suffocation incidents give incidents = 5, and
     * watched plus suppressed areas give savedAreas. Unclaimed alerts plus unreviewed incidents
     * give pendingQueueItems. Warnings are counted, not kept. schemaVersion is the current
     * constant, not any loaded version. Unlike the writers, this method has no null check for the
     * server.
     */
    public static DoctorCommandSummary buildCommandSummary(MinecraftServer server) {
        DoctorStatistics.DoctorStats stats = collectStats(server);
        List<String> configWarnings = collectConfigWarnings();
        List<String> dataWarnings = collectDataWarnings(server);
        DataRetentionService.Stats retention = DataRetentionService.collectStats(server);
        return new DoctorCommandSummary(
                stats.trackedBlockRecords,
                stats.savedAlerts,
                stats.tntIncidents + stats.suffocationIncidents,
                stats.savedWatchedAreas + stats.savedSuppressedAreas,
                configWarnings.size(),
                dataWarnings.size(),
                BlockMemoryData.CURRENT_DATA_VERSION,
                retention.totalEligible(),
                stats.queueUnclaimedAlerts + stats.queueUnreviewedIncidents,
                stats.areaOverlapCount);
    }

    /**
     * Returns the text report path on success. It returns null when the server is null or when any
     * exception occurs, and logs the error instead of rethrowing it.
     */
    public static Path writeDoctorReport(MinecraftServer server) {
        if (server == null) {
            return null;
        }

        try {
            Path reportPath = getLatestDoctorTxtPath(server);
            Path jsonPath = getLatestDoctorJsonPath(server);

            // Both files resolve into the same logs directory, so this one call prepares the
            // folder for both writes.
            Files.createDirectories(reportPath.getParent());
            // CREATE with TRUNCATE_EXISTING overwrites the previous "latest" file completely, so a
            // shorter new report leaves no tail of old text.
            Files.writeString(
                    reportPath,
                    buildDoctorReport(server),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
            // The JSON file is written after the text file. If this write fails, the text file has
            // already been replaced, but the method still returns null.
            Files.writeString(
                    jsonPath,
                    buildDoctorJson(server),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
            return reportPath;
        } catch (Exception ex) {
            LOGGER.error("[BlockMemory] Failed to write doctor report", ex);
            return null;
        }
    }

    /**
     * Does nothing for a null server. Otherwise it logs version, paths, feature flags, data counts
     * and warning counts. When both warning lists are empty it logs at info level; otherwise it
     * logs at warn level with the combined total.
     */
    public static void writeStartupSummary(MinecraftServer server, Path doctorReportPath) {
        if (server == null) {
            return;
        }

        DoctorStatistics.DoctorStats stats = collectStats(server);
        List<String> configWarnings = collectConfigWarnings();
        List<String> dataWarnings = collectDataWarnings(server);

        LOGGER.info("[BlockMemory] Loaded Block Memory {} {} for Minecraft {}",
                VERSION_LABEL,
                LOADER_LABEL,
                MINECRAFT_LABEL);
        LOGGER.info("[BlockMemory] Config: {}", getConfigPath(server));
        LOGGER.info("[BlockMemory] Logs: {}", getLogsDir(server));
        LOGGER.info("[BlockMemory] Features: inspect={}, history={}, notes={}, burst_alerts={}",
                enabledText(BlockMemoryConfig.ENABLE_INSPECT.get()),
                enabledText(BlockMemoryConfig.ENABLE_HISTORY.get()),
                enabledText(BlockMemoryConfig.ENABLE_NOTES.get()),
                enabledText(BlockMemoryConfig.BURST_ALERTS_ENABLED.get()));
        LOGGER.info("[BlockMemory] Data summary: {} tracked block(s), {} alert(s), {} incident(s), {} saved area(s).",
                stats.trackedBlockRecords,
                stats.savedAlerts,
                stats.tntIncidents + stats.suffocationIncidents,
                stats.savedWatchedAreas + stats.savedSuppressedAreas);
        LOGGER.info("[BlockMemory] Doctor warnings: {} config warning(s), {} data warning(s).",
                configWarnings.size(),
                dataWarnings.size());

        // A null path means the report was not written. The JSON path is printed on the assumption
        // that it was written alongside the text file.
        if (doctorReportPath != null) {
            LOGGER.info("[BlockMemory] Doctor report: {}", doctorReportPath);
            LOGGER.info("[BlockMemory] Doctor JSON: {}", getLatestDoctorJsonPath(server));
        }

        if (configWarnings.isEmpty() && dataWarnings.isEmpty()) {
            LOGGER.info("[BlockMemory] Diagnostics: no warnings found.");
        } else {
            LOGGER.warn("[BlockMemory] Diagnostics found {} warning(s). See the doctor report for details.",
                    configWarnings.size() + dataWarnings.size());
        }
    }

    private static String buildDoctorReport(MinecraftServer server) {
        return DoctorReports.buildDoctorReport(server);
    }

    private static String buildDoctorJson(MinecraftServer server) {
        return DoctorReports.buildDoctorJson(server);
    }

    private static DoctorStatistics.DoctorStats collectStats(MinecraftServer server) {
        return DoctorStatistics.collectStats(server);
    }

    private static List<String> collectConfigWarnings() {
        return DoctorChecks.collectConfigWarnings();
    }

    private static List<String> collectDataWarnings(MinecraftServer server) {
        return DoctorChecks.collectDataWarnings(server);
    }

    /**
     * Turns null into an empty list so callers can iterate without checking. The result may be an
     * immutable empty list and must not be modified.
     */
    static List<? extends String> safeList(List<? extends String> list) {
        return list == null ? Collections.emptyList() : list;
    }

    private static String enabledText(boolean value) {
        return value ? "enabled" : "disabled";
    }

    /**
     * The server argument is ignored here and in getReadmePath; both paths come from the config
     * class.
     */
    static Path getConfigPath(MinecraftServer server) {
        return BlockMemoryConfig.getConfigPath();
    }

    static Path getReadmePath(MinecraftServer server) {
        return BlockMemoryConfig.getReadmePath();
    }

    /**
     * The file names are fixed, so each new report replaces the previous one instead of adding
     * dated copies.
     */
    public static Path getLatestDoctorTxtPath(MinecraftServer server) {
        return getLogsDir(server).resolve("blockmemory-doctor-latest.txt");
    }

    public static Path getLatestDoctorJsonPath(MinecraftServer server) {
        return getLogsDir(server).resolve("blockmemory-doctor-latest.json");
    }

    /**
     * The logs directory is obtained from the server using the relative path "logs/blockmemory".
     * The server must not be null, and the public writers check this before they get here.
     */
    static Path getLogsDir(MinecraftServer server) {
        return server.method_3758("logs/blockmemory").toPath();
    }
}
