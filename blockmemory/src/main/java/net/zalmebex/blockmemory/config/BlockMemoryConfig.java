/*
 * Reads blockmemory.json from the Fabric config directory with Gson into a ConfigFile, then copies
 * every field into the public static ConfigValue holders that the rest of the mod reads, clamping
 * integers to fixed ranges and copying lists. load() must run before the holders mean anything
 * beyond their built-in defaults. After a successful read or a missing file, save() rebuilds the
 * JSON from the holders, so the file on disk is normalized. If the file exists but is empty or
 * unreadable, defaults are used and the file is left as it is. writeReadme() runs on every load
 * regardless of outcome.
 */
package net.zalmebex.blockmemory.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.zalmebex.blockmemory.BlockMemoryFabric;

public class BlockMemoryConfig {

    /**
     * Pretty printing makes the saved file one key per line, so users can edit it by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * These initial values are only seen before load() runs. load() always overwrites every holder
     * from a ConfigFile, whose own field initializers then act as the real defaults, so a default
     * changed here but not in ConfigFile has no effect after loading.
     */
    public static final ConfigValue<Boolean>                       SHOW_UUID                 = new ConfigValue<>(true);
    public static final ConfigValue<Boolean>                       LOG_INSPECTIONS           = new ConfigValue<>(true);
    public static final ConfigValue<Boolean>                       ENABLE_NOTES              = new ConfigValue<>(true);
    public static final ConfigValue<Boolean>                       ENABLE_INSPECT            = new ConfigValue<>(true);
    public static final ConfigValue<Boolean>                       ENABLE_HISTORY            = new ConfigValue<>(true);
    /**
     * Entries are compared as exact strings against an entity's registry id in
     * BlockMemoryEntityFilter.shouldIgnore.
     */
    public static final ConfigValue<List<? extends String>>        IGNORED_ENTITIES          = new ConfigValue<>(new ArrayList<>());
    public static final ConfigValue<Boolean>                       IGNORE_ANIMALS            = new ConfigValue<>(false);
    public static final ConfigValue<Boolean>                       IGNORE_VILLAGERS          = new ConfigValue<>(false);
    public static final ConfigValue<Boolean>                       LOG_IGNORED_ENTITIES      = new ConfigValue<>(false);
    public static final ConfigValue<Integer>                       INCIDENTS_PER_PAGE        = new ConfigValue<>(15);
    public static final ConfigValue<Boolean>                       BURST_ALERTS_ENABLED              = new ConfigValue<>(true);
    public static final ConfigValue<Integer>                       BURST_ALERTS_REMOVAL_THRESHOLD    = new ConfigValue<>(20);
    public static final ConfigValue<Integer>                       BURST_ALERTS_WINDOW_SECONDS       = new ConfigValue<>(90);
    public static final ConfigValue<Integer>                       BURST_ALERTS_RADIUS_CHUNKS        = new ConfigValue<>(1);
    public static final ConfigValue<Integer>                       BURST_ALERTS_COOLDOWN_SECONDS     = new ConfigValue<>(120);
    public static final ConfigValue<List<? extends String>>        BURST_ALERTS_SUPPRESSED_AREAS     = new ConfigValue<>(new ArrayList<>());
    public static final ConfigValue<List<? extends String>>        BURST_ALERTS_WATCHED_AREAS        = new ConfigValue<>(new ArrayList<>());
    /**
     * All six retention values are clamped by load() to 0..36500.
     */
    public static final ConfigValue<Integer>                       RETENTION_COMPLETED_BLOCK_DAYS    = new ConfigValue<>(0);
    public static final ConfigValue<Integer>                       RETENTION_PRESENCE_DAYS           = new ConfigValue<>(0);
    public static final ConfigValue<Integer>                       RETENTION_TNT_CONTEXT_DAYS        = new ConfigValue<>(0);
    public static final ConfigValue<Integer>                       RETENTION_ARCHIVED_ALERT_DAYS     = new ConfigValue<>(0);
    public static final ConfigValue<Integer>                       RETENTION_ARCHIVED_INCIDENT_DAYS  = new ConfigValue<>(0);
    public static final ConfigValue<Integer>                       RETENTION_AUDIT_DAYS              = new ConfigValue<>(0);
    public static final ConfigValue<Boolean> HISTORY_CONTAINERS            = new ConfigValue<>(true);
    public static final ConfigValue<Boolean> HISTORY_SETTINGS              = new ConfigValue<>(true);
    public static final ConfigValue<Boolean> HISTORY_HOPPERS               = new ConfigValue<>(true);
    public static final ConfigValue<Integer> HISTORY_RECORD_LIMIT          = new ConfigValue<>(50000);
    public static final ConfigValue<Integer> HISTORY_STORAGE_CHARACTER_LIMIT = new ConfigValue<>(8_000_000);
    public static final ConfigValue<Integer> HISTORY_RECORD_CHARACTER_LIMIT  = new ConfigValue<>(16384);
    public static final ConfigValue<Integer> HISTORY_CAPTURES_PER_TICK     = new ConfigValue<>(200);
    public static final ConfigValue<Integer> HISTORY_SLOT_LIMIT            = new ConfigValue<>(512);
    public static final ConfigValue<Integer> HISTORY_ITEM_TAG_LIMIT        = new ConfigValue<>(8192);
    public static final ConfigValue<Integer> HISTORY_MONITOR_LIMIT         = new ConfigValue<>(32);
    public static final ConfigValue<Integer> HISTORY_MONITOR_INTERVAL      = new ConfigValue<>(20);
    public static final ConfigValue<Integer> HISTORY_VISUAL_LIMIT          = new ConfigValue<>(100);
    /**
     * List.of() is immutable, unlike the other list defaults. This only holds until load()
     * replaces it with a mutable ArrayList from safeList.
     */
    public static final ConfigValue<List<? extends String>> HISTORY_MACHINE_FIELDS
            = new ConfigValue<>(List.of());

    /**
     * Every holder is reassigned even when reading fails, so calling load() again after a broken
     * edit resets runtime values to defaults rather than keeping the previous ones.
     */
    public static void load() {
        Path            configPath = getConfigPath();
        ConfigFile      file       = new ConfigFile();
        // Stays true when the file is missing, so a fresh install gets a default file written by
        // save().
        boolean         loadedConfig = true;

        // When the file does not exist, file keeps its fresh defaults and nothing is logged.
        if (Files.exists(configPath)) {
            try (Reader reader = Files.newBufferedReader(configPath)) {
                // Gson builds ConfigFile through its no-argument constructor, so keys absent from
                // the JSON keep their field-initializer defaults and unknown keys are ignored.
                // fromJson returns null when the file has no content, which is handled below.
                ConfigFile loaded = GSON.fromJson(reader, ConfigFile.class);
                if (loaded != null) {
                    file = loaded;
                } else {
                    loadedConfig = false;
                    BlockMemoryFabric.LOGGER.warn("BlockMemory config is empty; using defaults without rewriting it");
                }
            } catch (Exception ex) {
                loadedConfig = false;
                BlockMemoryFabric.LOGGER.warn("Failed to load BlockMemory config; using defaults without rewriting it", ex);
            }
        }

        SHOW_UUID.set(file.showUuid);
        LOG_INSPECTIONS.set(file.logInspections);
        ENABLE_NOTES.set(file.enableNotes);
        ENABLE_INSPECT.set(file.enableInspect);
        ENABLE_HISTORY.set(file.enableHistory);
        // safeList covers an explicit "ignoredEntities": null in the JSON, which Gson sets as null
        // over the initializer. It also gives the holder its own copy, separate from the
        // ConfigFile list.
        IGNORED_ENTITIES.set(safeList(file.ignoredEntities));
        IGNORE_ANIMALS.set(file.ignoreAnimals);
        IGNORE_VILLAGERS.set(file.ignoreVillagers);
        LOG_IGNORED_ENTITIES.set(file.logIgnoredEntities);
        // Out-of-range values are pulled to the nearest bound rather than rejected: 0 becomes 5,
        // 200 becomes 50, and 15 stays 15.
        INCIDENTS_PER_PAGE.set(clamp(file.incidentsPerPage, 5, 50));
        BURST_ALERTS_ENABLED.set(file.burstAlertsEnabled);
        BURST_ALERTS_REMOVAL_THRESHOLD.set(clamp(file.burstAlertsRemovalThreshold, 1, 100000));
        BURST_ALERTS_WINDOW_SECONDS.set(clamp(file.burstAlertsWindowSeconds, 5, 3600));
        // A radius of 0 is allowed, while the window has a floor of 5 seconds and the threshold a
        // floor of 1.
        BURST_ALERTS_RADIUS_CHUNKS.set(clamp(file.burstAlertsRadiusChunks, 0, 6));
        BURST_ALERTS_COOLDOWN_SECONDS.set(clamp(file.burstAlertsCooldownSeconds, 0, 3600));
        BURST_ALERTS_SUPPRESSED_AREAS.set(safeList(file.burstAlertsSuppressedAreas));
        BURST_ALERTS_WATCHED_AREAS.set(safeList(file.burstAlertsWatchedAreas));
        RETENTION_COMPLETED_BLOCK_DAYS.set(clamp(file.retentionCompletedBlockDays, 0, 36500));
        RETENTION_PRESENCE_DAYS.set(clamp(file.retentionPresenceDays, 0, 36500));
        RETENTION_TNT_CONTEXT_DAYS.set(clamp(file.retentionTntContextDays, 0, 36500));
        RETENTION_ARCHIVED_ALERT_DAYS.set(clamp(file.retentionArchivedAlertDays, 0, 36500));
        RETENTION_ARCHIVED_INCIDENT_DAYS.set(clamp(file.retentionArchivedIncidentDays, 0, 36500));
        RETENTION_AUDIT_DAYS.set(clamp(file.retentionAuditDays, 0, 36500));
        HISTORY_CONTAINERS.set(file.historyContainers);
        HISTORY_SETTINGS.set(file.historySettings);
        // The JSON key historyHopperTransfers feeds HISTORY_HOPPERS. Several history keys differ
        // from their holder names, for example historyContainerSlotLimit feeds HISTORY_SLOT_LIMIT.
        HISTORY_HOPPERS.set(file.historyHopperTransfers);
        HISTORY_RECORD_LIMIT.set(clamp(file.historyRecordLimit, 100, 1_000_000));
        // Range is 65,536 to 100,000,000 characters. The default of 8,000,000 sits inside it.
        HISTORY_STORAGE_CHARACTER_LIMIT.set(
                clamp(file.historyStorageCharacterLimit, 65_536, 100_000_000));
        HISTORY_RECORD_CHARACTER_LIMIT.set(
                clamp(file.historyRecordCharacterLimit, 1024, 262_144));
        HISTORY_CAPTURES_PER_TICK.set(clamp(file.historyCapturesPerTick, 10, 2000));
        HISTORY_SLOT_LIMIT.set(clamp(file.historyContainerSlotLimit, 9, 4096));
        HISTORY_ITEM_TAG_LIMIT.set(clamp(file.historyItemTagCharacterLimit, 256, 65536));
        HISTORY_MONITOR_LIMIT.set(clamp(file.historyMonitorLimit, 1, 256));
        HISTORY_MONITOR_INTERVAL.set(clamp(file.historyMonitorIntervalTicks, 5, 1200));
        HISTORY_VISUAL_LIMIT.set(clamp(file.historyVisualEventLimit, 10, 500));
        HISTORY_MACHINE_FIELDS.set(safeList(file.historyMachineFields));
        // Writing back normalizes the file. A value of "incidentsPerPage": 200 is saved as 50,
        // missing keys are added with defaults, and unknown keys are dropped because only
        // ConfigFile fields are serialized.
        if (loadedConfig) {
            save();
        }
        // Runs even when the config failed to load, so the readme always shows the current config
        // path.
        writeReadme();
    }

    /**
     * Applies min() and then max(), so for example clamp(7, 5, 50) returns 7 and clamp(-3, 0, 6)
     * returns 0. If min were greater than max, min would win.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Always returns a new mutable list, so a null input becomes an empty list and no list is
     * shared with the caller.
     */
    private static List<String> safeList(List<String> list) {
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /**
     * Serializes the current holder values, not the file as read, so whatever load() clamped or
     * defaulted is what ends up on disk. Failures are logged and swallowed, so load() never throws
     * because of a save.
     */
    private static void save() {
        Path configPath = getConfigPath();
        try {
            // The config directory may not exist yet on first start. Writing without creating it
            // would fail.
            Files.createDirectories(configPath.getParent());

            ConfigFile file = new ConfigFile();
            file.showUuid               = SHOW_UUID.get();
            file.logInspections         = LOG_INSPECTIONS.get();
            file.enableNotes            = ENABLE_NOTES.get();
            file.enableInspect          = ENABLE_INSPECT.get();
            file.enableHistory          = ENABLE_HISTORY.get();
            // The holders are typed List<? extends String>, while ConfigFile needs List<String>.
            // Copying into a new ArrayList satisfies the field type and keeps ConfigFile from
            // holding the live holder list.
            file.ignoredEntities        = new ArrayList<>(IGNORED_ENTITIES.get());
            file.ignoreAnimals          = IGNORE_ANIMALS.get();
            file.ignoreVillagers        = IGNORE_VILLAGERS.get();
            file.logIgnoredEntities     = LOG_IGNORED_ENTITIES.get();
            file.incidentsPerPage       = INCIDENTS_PER_PAGE.get();
            file.burstAlertsEnabled           = BURST_ALERTS_ENABLED.get();
            file.burstAlertsRemovalThreshold  = BURST_ALERTS_REMOVAL_THRESHOLD.get();
            file.burstAlertsWindowSeconds     = BURST_ALERTS_WINDOW_SECONDS.get();
            file.burstAlertsRadiusChunks      = BURST_ALERTS_RADIUS_CHUNKS.get();
            file.burstAlertsCooldownSeconds   = BURST_ALERTS_COOLDOWN_SECONDS.get();
            file.burstAlertsSuppressedAreas   = new ArrayList<>(BURST_ALERTS_SUPPRESSED_AREAS.get());
            file.burstAlertsWatchedAreas      = new ArrayList<>(BURST_ALERTS_WATCHED_AREAS.get());
            file.retentionCompletedBlockDays  = RETENTION_COMPLETED_BLOCK_DAYS.get();
            file.retentionPresenceDays        = RETENTION_PRESENCE_DAYS.get();
            file.retentionTntContextDays      = RETENTION_TNT_CONTEXT_DAYS.get();
            file.retentionArchivedAlertDays   = RETENTION_ARCHIVED_ALERT_DAYS.get();
            file.retentionArchivedIncidentDays = RETENTION_ARCHIVED_INCIDENT_DAYS.get();
            file.retentionAuditDays           = RETENTION_AUDIT_DAYS.get();
            file.historyContainers            = HISTORY_CONTAINERS.get();
            file.historySettings              = HISTORY_SETTINGS.get();
            file.historyHopperTransfers       = HISTORY_HOPPERS.get();
            file.historyRecordLimit           = HISTORY_RECORD_LIMIT.get();
            file.historyStorageCharacterLimit = HISTORY_STORAGE_CHARACTER_LIMIT.get();
            file.historyRecordCharacterLimit  = HISTORY_RECORD_CHARACTER_LIMIT.get();
            file.historyCapturesPerTick       = HISTORY_CAPTURES_PER_TICK.get();
            file.historyContainerSlotLimit    = HISTORY_SLOT_LIMIT.get();
            file.historyItemTagCharacterLimit = HISTORY_ITEM_TAG_LIMIT.get();
            file.historyMonitorLimit          = HISTORY_MONITOR_LIMIT.get();
            file.historyMonitorIntervalTicks  = HISTORY_MONITOR_INTERVAL.get();
            file.historyVisualEventLimit      = HISTORY_VISUAL_LIMIT.get();
            file.historyMachineFields         = new ArrayList<>(HISTORY_MACHINE_FIELDS.get());

            // newBufferedWriter with default options creates or truncates the file.
            // try-with-resources flushes and closes it before the outer catch sees any error.
            try (Writer writer = Files.newBufferedWriter(configPath)) {
                GSON.toJson(file, writer);
            }
        } catch (Exception ex) {
            BlockMemoryFabric.LOGGER.warn("Failed to save BlockMemory config", ex);
        }
    }

    /**
     * The text is fixed apart from the config path, and it is rewritten on every call. Defaults,
     * ranges and key names quoted in it do not track the code, so changing a default or key needs
     * a matching edit here.
     */
    private static void writeReadme() {
        Path readmePath = getReadmePath();

        try {
            Files.createDirectories(readmePath.getParent());

            // List.of rejects null elements. The trailing empty string makes the file end with a
            // blank line, because Files.write ends every line with a separator.
            List<String> lines = List.of(
                    "BlockMemory Fabric Config Readme",
                    "================================",
                    "",
                    "Active config file:",
                    getConfigPath().toString(),
                    "",
                    "BlockMemory is a lightweight server-side investigation mod.",
                    "",
                    "Main systems:",
                    "- Block Scanner: inspect tracked block placement/removal history.",
                    "- Presence Wand: shows contextual player presence in chunks.",
                    "- Alerts: saved removal burst alerts for unusual tracked removals.",
                    "- Incidents: TNT and suffocation incident records.",
                    "- Areas: saved watched/suppressed areas for burst alert control.",
                    "- Queue: staff/admin summary for pending moderation work.",
                    "- Audit: persisted staff actions across dimensions.",
                    "- Journal: direct container actions, hopper transfers and machine changes.",
                    "- Search: combined block and journal history, with filters and paged results.",
                    "- Archive/restore: keep records while clearing them from active workflows.",
                    "- Data retention: review eligibility, then manually confirm a prune.",
                    "",
                    "Doctor reports and support files:",
                    "- BlockMemory writes a doctor report on server start.",
                    "- You can regenerate it with /Blockmemory Doctor.",
                    "- TXT report: logs/blockmemory/blockmemory-doctor-latest.txt",
                    "- JSON report: logs/blockmemory/blockmemory-doctor-latest.json",
                    "- The report includes version, loader, config path, feature settings, saved-data counts, config warnings, and data health warnings.",
                    "- The report does not include full block history entries.",
                    "- Review reports before posting publicly because they may include paths, player names, UUIDs, and counts.",
                    "",
                    "Important notes:",
                    "- Presence is context only. Presence does not prove intent.",
                    "- Alerts are neutral and factual. They do not accuse players.",
                    "- UNKNOWN means BlockMemory could not confidently identify an actor.",
                    "- OP access remains the fallback on Fabric.",
                    "",
                    "Burst alert config formats:",
                    "",
                    "suppressed areas:",
                    "dimension|centerBlockX|centerBlockZ|minY|maxY|radiusChunks",
                    "Example:",
                    "minecraft:overworld|0|0|-64|320|2",
                    "",
                    "watched areas:",
                    "name|dimension|centerBlockX|centerBlockZ|minY|maxY|radiusChunks",
                    "Example:",
                    "Spawn Market|minecraft:overworld|128|-64|60|120|1",
                    "",
                    "Retention settings (days; 0 = never prune):",
                    "retentionCompletedBlockDays=0",
                    "retentionPresenceDays=0",
                    "retentionTntContextDays=0",
                    "retentionArchivedAlertDays=0",
                    "retentionArchivedIncidentDays=0",
                    "retentionAuditDays=0",
                    "Review with /Blockmemory Data Stats and /Blockmemory Data Prune Preview.",
                    "A prune requires /Blockmemory Data Prune followed by /Blockmemory Data Prune Confirm within 60 seconds.",
                    "Each prune is limited to 5000 records. Active records and staff-noted evidence are protected.",
                    "",
                    "Journal settings:",
                    "- historyContainers, historyHopperTransfers and historySettings enable capture categories.",
                    "- historyMachineFields entries use namespace:block|Label|nbt/path.",
                    "- Journal Status shows configured limits, coverage and skipped records.",
                    "- Journal Prune Preview shows eligible records before any deletion.",
                    "",
                    "Config-defined areas are edited in blockmemory.json.",
                    "Saved in-game areas are managed with /Blockmemory Area commands.",
                    "",
                    "Recommended burst alert starting values:",
                    "enabled=true",
                    "removalThreshold=20",
                    "windowSeconds=90",
                    "radiusChunks=1",
                    "cooldownSeconds=120",
                    "",
                    "Tuning tips:",
                    "- Lower threshold = more sensitive, more alerts.",
                    "- Higher threshold = fewer false positives.",
                    "- Increase cooldown if alerts feel spammy.",
                    "- Use suppressed areas for high-activity zones.",
                    "- Use watched areas for staff-sensitive locations.",
                    ""
            );

            // Default options create or truncate the file and encode it as UTF-8.
            Files.write(readmePath, lines);
        } catch (Exception ex) {
            BlockMemoryFabric.LOGGER.warn("Failed to write BlockMemory readme", ex);
        }
    }

    /**
     * Both load() and save() resolve the path through this method, so the file name is defined in
     * one place.
     */
    public static Path getConfigPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("blockmemory.json");
    }

    /**
     * Places the readme next to blockmemory.json, in the same config directory.
     */
    public static Path getReadmePath() {
        return getConfigPath().resolveSibling("blockmemory-readme.txt");
    }

    /**
     * A plain mutable box with no validation or synchronization. Range checks live only in load(),
     * so a direct set() bypasses them and can even store null.
     */
    public static class ConfigValue<T> {
        private T value;

        public ConfigValue(T defaultValue) {
            this.value = defaultValue;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }

    /**
     * Gson mapping of the JSON file, in which each field name is the JSON key. Renaming a field
     * silently orphans that key in existing files. The initializers serve as defaults both for a
     * missing file and for keys absent from the JSON.
     */
    private static class ConfigFile {
        boolean      showUuid                  = true;
        boolean      logInspections            = true;
        boolean      enableNotes               = true;
        boolean      enableInspect             = true;
        boolean      enableHistory             = true;
        List<String> ignoredEntities           = new ArrayList<>();
        boolean      ignoreAnimals             = false;
        boolean      ignoreVillagers           = false;
        boolean      logIgnoredEntities        = false;
        int          incidentsPerPage          = 15;
        boolean      burstAlertsEnabled                = true;
        int          burstAlertsRemovalThreshold       = 20;
        int          burstAlertsWindowSeconds          = 90;
        int          burstAlertsRadiusChunks           = 1;
        int          burstAlertsCooldownSeconds        = 120;
        List<String> burstAlertsSuppressedAreas        = new ArrayList<>();
        List<String> burstAlertsWatchedAreas           = new ArrayList<>();
        int          retentionCompletedBlockDays       = 0;
        int          retentionPresenceDays             = 0;
        int          retentionTntContextDays           = 0;
        int          retentionArchivedAlertDays        = 0;
        int          retentionArchivedIncidentDays     = 0;
        int          retentionAuditDays                = 0;
        boolean      historyContainers                 = true;
        boolean      historySettings                   = true;
        boolean      historyHopperTransfers            = true;
        int          historyRecordLimit                = 50000;
        int          historyStorageCharacterLimit      = 8_000_000;
        int          historyRecordCharacterLimit       = 16384;
        int          historyCapturesPerTick            = 200;
        int          historyContainerSlotLimit         = 512;
        int          historyItemTagCharacterLimit      = 8192;
        int          historyMonitorLimit               = 32;
        int          historyMonitorIntervalTicks       = 20;
        int          historyVisualEventLimit           = 100;
        List<String> historyMachineFields              = new ArrayList<>();
    }
}
