/*
 * Declares the mod's server settings as a Forge config spec, built once in the static initializer
 * and exposed through public static value handles that other code reads with get(), as
 * BlockMemoryEntityFilter does. The settings sit in three tables: general options under
 * blockmemory, and mob_filtering and burst_alerts, each pushed while blockmemory is still open.
 * register() binds the finished SPEC to blockmemory-server.toml, so it has to run during mod
 * construction, before the spec is needed.
 */
package net.zalmebex.blockmemory;

import java.util.Collections;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

public class BlockMemoryConfig {
    /**
     * Assigned once, at the end of the static block, so any new handle must be defined on the
     * builder before build() runs or it will not appear in the file.
     */
    public static final ForgeConfigSpec SPEC;

    // General Config Values
    public static ForgeConfigSpec.BooleanValue SHOW_UUID;
    public static ForgeConfigSpec.BooleanValue LOG_INSPECTIONS;
    public static ForgeConfigSpec.BooleanValue ENABLE_NOTES;
    public static ForgeConfigSpec.BooleanValue ENABLE_INSPECT;
    public static ForgeConfigSpec.BooleanValue ENABLE_HISTORY;
    
    // Mob filtering Config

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


    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // Every key defined after this push, until a matching pop, is written under the
        // blockmemory table.
        builder.push("blockmemory");

        SHOW_UUID = builder
                .comment("Show player UUIDs when inspecting blocks (sneak)")
                .define("show_uuid", true);

        LOG_INSPECTIONS = builder
                .comment("Log block inspections to server console")
                .define("log_inspections", true);

        ENABLE_NOTES = builder
                .comment("Allow admins to attach notes to blocks")
                .define("enable_notes", true);

        ENABLE_INSPECT = builder
                .comment("Enable block inspection (stick + sneak and /blockmemory inspect)")
                .define("enable_inspect", true);

        ENABLE_HISTORY = builder
                .comment("Enable /blockmemory history command")
                .define("enable_history", true);

        // The pop after INCIDENTS_PER_PAGE returns to blockmemory, so burst_alerts becomes a
        // sibling of mob_filtering rather than a child of it.
        builder.push("mob_filtering");

        // The validator only checks that each element is a String, so an entry like cow or
        // MINECRAFT:COW is accepted here but never matches minecraft:cow in the filter.
        IGNORED_ENTITIES = builder
                .comment("Entity registry IDs to ignore for death attribution",
                         "Examples: minecraft:cow, minecraft:sheep, minecraft:villager")
                .defineList("ignored_entities",
                        Collections.emptyList(),
                        o -> o instanceof String);

        IGNORE_ANIMALS = builder
                .comment("Ignore all passive animals (cows, sheep, pigs, etc)")
                .define("ignore_animals", false);

        IGNORE_VILLAGERS = builder
                .comment("Ignore villagers in TNT and suffocation attribution")
                .define("ignore_villagers", false);

        LOG_IGNORED_ENTITIES = builder
                .comment("Log ignored entity deaths to console (debug only)")
                .define("log_ignored_entities", false);

        // ForgeConfigSpec splits dotted paths, so per_page is stored in an incidents subtable
        // inside mob_filtering; the range is 5 to 50 and the default is 15.
        INCIDENTS_PER_PAGE = builder
                .comment("Number of incidents shown per page in /blockmemory incidents")
                .defineInRange("incidents.per_page", 15, 5, 50);

        builder.pop();

        // The comment is attached to the burst_alerts table itself, and its recommended values
        // repeat the defaults defined below.
        builder
            .comment("Neutral staff-only removal burst alerts.",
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
                    "- Raise cooldown if alerts feel spammy")
            .push("burst_alerts");

        BURST_ALERTS_ENABLED = builder
                .comment("Enable or disable removal burst alerts")
                .define("enabled", true);

        // Allowed range 1 to 100000; at 1, a single tracked removal meets the threshold.
        BURST_ALERTS_REMOVAL_THRESHOLD = builder
                .comment("How many tracked removals are needed to trigger an alert. Recommended: 20 for most servers")
                .defineInRange("removal_threshold", 20, 1, 100000);

        // Window length is bounded to 5 seconds through one hour.
        BURST_ALERTS_WINDOW_SECONDS = builder
                .comment("Rolling time window in seconds. Recommended: 90 for most servers")
                .defineInRange("window_seconds", 90, 5, 3600);

        // Range 0 to 6; 0 is accepted, so the count can be limited to the triggered chunk alone.
        BURST_ALERTS_RADIUS_CHUNKS = builder
                .comment("Chunk radius around the triggered chunk used for counting. Recommended: 1 for most servers")
                .defineInRange("radius_chunks", 1, 0, 6);

        // 0 is allowed, which means no waiting time before the same area can alert again.
        BURST_ALERTS_COOLDOWN_SECONDS = builder
                .comment("Cooldown before the same area can alert again. Recommended: 120 for most servers")
                .defineInRange("cooldown_seconds", 120, 0, 3600);

        // Only the element type is validated here; the pipe-separated fields, six for suppressed
        // areas, are not parsed or checked in this class.
        BURST_ALERTS_SUPPRESSED_AREAS = builder
            .comment("Areas where burst alerts should never fire.",
                    "Format: dimension|centerBlockX|centerBlockZ|minY|maxY|radiusChunks",
                    "Example: minecraft:overworld|0|0|-64|320|2")
            .defineList("suppressed_areas", Collections.emptyList(), o -> o instanceof String);

        // Watched entries carry a leading name, giving seven fields instead of six.
        BURST_ALERTS_WATCHED_AREAS = builder
            .comment("Named watched areas used in burst alerts.",
                    "Format: name|dimension|centerBlockX|centerBlockZ|minY|maxY|radiusChunks",
                    "Example: Spawn Market|minecraft:overworld|128|-64|60|120|1")
                .defineList("watched_areas", Collections.emptyList(), o -> o instanceof String);

        // Leaves burst_alerts and returns to the blockmemory level before the spec is built.
        builder.pop();

        SPEC = builder.build();
    }

    /**
     * Registered as ModConfig.Type.SERVER, so Forge loads it per world when a server starts, which
     * is why BlockMemoryMod writes its readme into each world's serverconfig folder.
     */
    public static void register() {
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.SERVER,
                SPEC,
                "blockmemory-server.toml"
        );
    }
}
