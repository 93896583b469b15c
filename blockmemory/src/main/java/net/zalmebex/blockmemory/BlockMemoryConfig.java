/*
 * Declares every server-side setting of the mod in one Forge config spec, built once in the static
 * initializer when the class is first loaded. Each builder.push opens a TOML table and the
 * matching pop closes it, so mob_filtering, burst_alerts and retention all sit inside the outer
 * blockmemory table. The public static handles are filled during that block and read elsewhere
 * through their get methods. register hands SPEC to Forge so the values are loaded from and saved
 * to a server config file.
 */
package net.zalmebex.blockmemory;

import java.util.Collections;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

/**
 * All state is static, and each field below is assigned exactly once in the static block.
 */
public class BlockMemoryConfig {
    public static final ForgeConfigSpec SPEC;

    public static ForgeConfigSpec.BooleanValue SHOW_UUID;
    public static ForgeConfigSpec.BooleanValue LOG_INSPECTIONS;
    public static ForgeConfigSpec.BooleanValue ENABLE_NOTES;
    public static ForgeConfigSpec.BooleanValue ENABLE_INSPECT;
    public static ForgeConfigSpec.BooleanValue ENABLE_HISTORY;
    public static ForgeConfigSpec.ConfigValue<List<? extends String>> IGNORED_ENTITIES;
    public static ForgeConfigSpec.BooleanValue IGNORE_ANIMALS;
    public static ForgeConfigSpec.BooleanValue IGNORE_VILLAGERS;
    public static ForgeConfigSpec.BooleanValue LOG_IGNORED_ENTITIES;
    public static ForgeConfigSpec.IntValue INCIDENTS_PER_PAGE;

    public static ForgeConfigSpec.BooleanValue BURST_ALERTS_ENABLED;
    public static ForgeConfigSpec.IntValue BURST_ALERTS_REMOVAL_THRESHOLD;
    public static ForgeConfigSpec.IntValue BURST_ALERTS_WINDOW_SECONDS;
    public static ForgeConfigSpec.IntValue BURST_ALERTS_RADIUS_CHUNKS;
    public static ForgeConfigSpec.IntValue BURST_ALERTS_COOLDOWN_SECONDS;
    public static ForgeConfigSpec.ConfigValue<List<? extends String>> BURST_ALERTS_SUPPRESSED_AREAS;
    public static ForgeConfigSpec.ConfigValue<List<? extends String>> BURST_ALERTS_WATCHED_AREAS;

    public static ForgeConfigSpec.IntValue RETENTION_COMPLETED_BLOCK_DAYS;
    public static ForgeConfigSpec.IntValue RETENTION_PRESENCE_DAYS;
    public static ForgeConfigSpec.IntValue RETENTION_TNT_CONTEXT_DAYS;
    public static ForgeConfigSpec.IntValue RETENTION_ARCHIVED_ALERT_DAYS;
    public static ForgeConfigSpec.IntValue RETENTION_ARCHIVED_INCIDENT_DAYS;
    public static ForgeConfigSpec.IntValue RETENTION_AUDIT_DAYS;

    static {
        // A single builder collects every entry, and the order of the push and pop calls decides
        // each key's table path. Moving a define across a pop changes where that key lives in the
        // file.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // This table stays open through build, so every later section nests under it.
        builder.push("blockmemory");
        SHOW_UUID = builder.comment("Show player UUIDs when inspecting blocks (sneak)").define("show_uuid", true);
        LOG_INSPECTIONS = builder.comment("Log block inspections to server console").define("log_inspections", true);
        ENABLE_NOTES = builder.comment("Allow admins to attach notes to blocks").define("enable_notes", true);
        ENABLE_INSPECT = builder.comment("Enable block inspection (stick + sneak and /blockmemory inspect)").define("enable_inspect", true);
        ENABLE_HISTORY = builder.comment("Enable /blockmemory history command").define("enable_history", true);

        builder.push("mob_filtering");
        // Each element must be a String to pass validation, and with the empty default no entity
        // is ignored by ID.
        IGNORED_ENTITIES = builder.comment(
                "Entity registry IDs to ignore for death attribution",
                "Examples: minecraft:cow, minecraft:sheep, minecraft:villager"
        ).defineList("ignored_entities", Collections.emptyList(), o -> o instanceof String);
        // This flag and the two after it default to false, so that filtering stays off until it is
        // enabled.
        IGNORE_ANIMALS = builder.comment("Ignore all passive animals (cows, sheep, pigs, etc)").define("ignore_animals", false);
        IGNORE_VILLAGERS = builder.comment("Ignore villagers in TNT and suffocation attribution").define("ignore_villagers", false);
        LOG_IGNORED_ENTITIES = builder.comment("Log ignored entity deaths to console (debug only)").define("log_ignored_entities", false);
        // Forge splits the dotted key into a path, so this value sits at incidents.per_page inside
        // mob_filtering. It allows 5 to 50 with default 15, and Forge corrects a file value
        // outside that range.
        INCIDENTS_PER_PAGE = builder.comment("Number of incidents shown per page in /blockmemory incidents").defineInRange("incidents.per_page", 15, 5, 50);
        // Returns to the blockmemory table, so burst_alerts becomes a sibling of mob_filtering
        // rather than its child.
        builder.pop();

        // The comment comes before push, so the multi-line text is attached to the burst_alerts
        // table itself.
        builder.comment(
                "Neutral staff-only removal burst alerts.",
                "How it works:",
                "When tracked block removals in a chunk area reach the threshold within the time window,",
                "BlockMemory sends a staff-only alert with the area, total removals, and top actors.",
                "This feature is facts-only and does not infer intent.",
                "",
                "Recommended general-server starting values:",
                "enabled=true, removal_threshold=20, window_seconds=90, radius_chunks=1, cooldown_seconds=120",
                "",
                "Tuning tips:",
                "- Lower threshold = more sensitive, more alerts",
                "- Higher threshold = fewer false positives, but easier to miss smaller bursts",
                "- radius_chunks=1 is recommended for most servers",
                "- Raise cooldown if alerts feel spammy"
        ).push("burst_alerts");
        BURST_ALERTS_ENABLED = builder.comment("Enable or disable removal burst alerts").define("enabled", true);
        // The lower bound of 1 keeps the threshold from being zero.
        BURST_ALERTS_REMOVAL_THRESHOLD = builder.comment("How many tracked removals are needed to trigger an alert. Recommended: 20 for most servers").defineInRange("removal_threshold", 20, 1, 100000);
        BURST_ALERTS_WINDOW_SECONDS = builder.comment("Rolling time window in seconds. Recommended: 90 for most servers").defineInRange("window_seconds", 90, 5, 3600);
        BURST_ALERTS_RADIUS_CHUNKS = builder.comment("Chunk radius around the triggered chunk used for counting. Recommended: 1 for most servers").defineInRange("radius_chunks", 1, 0, 6);
        // The cooldown may be 0, while the window on the line above needs at least 5 seconds and
        // at most 3600.
        BURST_ALERTS_COOLDOWN_SECONDS = builder.comment("Cooldown before the same area can alert again. Recommended: 120 for most servers").defineInRange("cooldown_seconds", 120, 0, 3600);
        // Entries stay raw strings here. This spec checks only that each element is a String, not
        // the pipe-separated fields of the format.
        BURST_ALERTS_SUPPRESSED_AREAS = builder.comment(
                "Areas where burst alerts should never fire.",
                "Format: dimension|centerBlockX|centerBlockZ|minY|maxY|radiusChunks",
                "Example: minecraft:overworld|0|0|-64|320|2"
        ).defineList("suppressed_areas", Collections.emptyList(), o -> o instanceof String);
        // This uses the same String-only check as suppressed_areas, and its format has one extra
        // leading name field: seven fields against six.
        BURST_ALERTS_WATCHED_AREAS = builder.comment(
                "Named watched areas used in burst alerts.",
                "Format: name|dimension|centerBlockX|centerBlockZ|minY|maxY|radiusChunks",
                "Example: Spawn Market|minecraft:overworld|128|-64|60|120|1"
        ).defineList("watched_areas", Collections.emptyList(), o -> o instanceof String);
        // Closes burst_alerts, so the retention table opened next is also a direct child of
        // blockmemory.
        builder.pop();

        builder.comment(
                "Block Memory data-retention settings.",
                "These values only control what /Blockmemory Data Prune considers eligible.",
                "Pruning is never automatic in 1.10. A staff member must preview and confirm it.",
                "0 means never prune that category."
        ).push("retention");
        // All six retention entries share the range 0 to 36500 days and default to 0.
        RETENTION_COMPLETED_BLOCK_DAYS = builder.comment("Days to keep completed block records. Active/unremoved blocks and records with staff notes are always protected. 0 = never prune.").defineInRange("completed_block_history_days", 0, 0, 36500);
        RETENTION_PRESENCE_DAYS = builder.comment("Days to keep inactive presence chunk summaries. 0 = never prune.").defineInRange("presence_days", 0, 0, 36500);
        RETENTION_TNT_CONTEXT_DAYS = builder.comment("Days to keep TNT explosion context records. TNT death incidents are controlled separately. 0 = never prune.").defineInRange("tnt_context_days", 0, 0, 36500);
        RETENTION_ARCHIVED_ALERT_DAYS = builder.comment("Days to keep archived alerts. Active alerts are never pruned. 0 = never prune.").defineInRange("archived_alert_days", 0, 0, 36500);
        RETENTION_ARCHIVED_INCIDENT_DAYS = builder.comment("Days to keep archived incidents. Active incidents and archived incidents with staff notes are protected. 0 = never prune.").defineInRange("archived_incident_days", 0, 0, 36500);
        RETENTION_AUDIT_DAYS = builder.comment("Days to keep staff audit entries. Default 0 means keep audit history forever.").defineInRange("audit_days", 0, 0, 36500);
        builder.pop();

        // Built after every define, so the spec holds all entries. A define call made after this
        // point would not be part of it.
        SPEC = builder.build();
    }

    public static void register() {
        // Registered as a SERVER config under the explicit file name blockmemory-server.toml.
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, SPEC, "blockmemory-server.toml");
    }
}
