/*
 * Entry point that Forge constructs for the blockmemory mod: the constructor wires game-event
 * listeners and commands onto the Forge event bus, then registers the server config, items and
 * creative tab. When a server finishes starting, it writes a one-time readme into the world's
 * serverconfig folder, then produces a doctor report and a startup summary that points at that
 * report. Readme failures are caught and logged, so they do not stop the diagnostics that follow.
 */
package net.zalmebex.blockmemory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * BlockMemory Mod
 * 
 * Tracks who last interacted with which block in your Minecraft world.
 */
@Mod(BlockMemoryMod.MOD_ID)
public class BlockMemoryMod {
    
    /**
     * Must equal the namespace string used by the item and creative tab deferred registers.
     */
    public static final String MOD_ID = "blockmemory";
    
    /**
     * Game events go on MinecraftForge.EVENT_BUS, while items and the tab attach to the mod event
     * bus inside their own register() methods.
     */
    public BlockMemoryMod() {
        // Register event handlers
        MinecraftForge.EVENT_BUS.register(new Events());
        // With addListener, the event type is taken from the method reference's parameter type, so
        // registerNodes's signature decides which event it receives.
        MinecraftForge.EVENT_BUS.addListener(BlockMemoryPermissions::registerNodes);


        // Register commands
        MinecraftForge.EVENT_BUS.addListener(this::onRegisterCommands);
        MinecraftForge.EVENT_BUS.addListener(this::onServerStarted);

        // Registered in the constructor so the SERVER spec is known before any world loads its
        // per-world file.
        BlockMemoryConfig.register();
        BlockMemoryItems.register();
        BlockMemoryCreativeTab.register();
    }
    /**
     * The readme comes first, then the doctor report; writeStartupSummary takes the report's path,
     * so the two diagnostics calls cannot be swapped.
     */
    private void onServerStarted(ServerStartedEvent event) {
        createServerConfigReadme(event.getServer());
        Path doctorReport = BlockMemoryDiagnostics.writeDoctorReport(event.getServer());
        BlockMemoryDiagnostics.writeStartupSummary(event.getServer(), doctorReport);
    }

    private static void createServerConfigReadme(MinecraftServer server) {
        try {
            // Resolves serverconfig under the path the server returns for this level resource, the
            // same per-world folder that holds blockmemory-server.toml.
            Path serverConfigDir = server.m_129843_(LevelResource.f_78182_).resolve("serverconfig");
            // createDirectories does nothing if the folder already exists, so repeated starts do
            // not fail here.
            Files.createDirectories(serverConfigDir);

            Path readmePath = serverConfigDir.resolve("blockmemory-readme.txt");
            // An existing readme is never overwritten, so edits made by server owners survive
            // restarts.
            if (Files.exists(readmePath)) {
                return;
            }

            // The content lines start at column zero like the closing delimiter, so no indentation
            // is stripped and the file gets exactly this layout; indenting the content alone would
            // add leading spaces to every line.
            String text = """
BlockMemory Readme
==================

This file is generated automatically by BlockMemory.
It exists to explain where this world's active BlockMemory config is stored
and what the main settings/area formats mean.

ACTIVE CONFIG LOCATION
----------------------
BlockMemory uses a per-world server config.
The active config file for THIS world is stored in this same folder as:
- blockmemory-server.toml

Important:
- Each world/save can have different BlockMemory settings.
- Editing one world's config does not affect another world.
- This file is only a guide. The real settings are in blockmemory-server.toml.

WHAT BLOCKMEMORY IS FOR
-----------------------
BlockMemory is a server-side investigation and moderation tool.
It records tracked block activity and gives staff in-game tools for inspection,
history review, incident review, scan summaries, burst alerts, and saved areas.

Design principles:
- Facts first
- Neutral wording
- Accuracy over guessing
- Clear limits when data is unknown or incomplete

MAIN SYSTEMS
------------
- Inspect / history / scan
- Incidents
- Burst alerts
- Saved watched and suppressed areas
- Presence/context investigation tools

CONFIG SECTIONS
---------------
[blockmemory]
- General BlockMemory settings.
- Includes options like inspect, history, notes, UUID display, and inspection logging.

[blockmemory.mob_filtering]
- Controls ignored entities for death/incident attribution.
- Can ignore specific entity IDs, animals, villagers, and optional ignored-entity logging.
- Also contains incidents.per_page for incident list size.

[blockmemory.burst_alerts]
- Controls neutral staff-only tracked removal burst alerts.
- Main options:
  - enabled
  - removal_threshold
  - window_seconds
  - radius_chunks
  - cooldown_seconds
  - suppressed_areas
  - watched_areas

RECOMMENDED STARTING VALUES
---------------------------
For most servers, a good starting point is:
- enabled = true
- removal_threshold = 20
- window_seconds = 90
- radius_chunks = 1
- cooldown_seconds = 120

Notes:
- Lower threshold = more sensitive, more alerts
- Higher threshold = fewer alerts, but easier to miss smaller bursts
- radius_chunks = 1 is a solid default for most servers
- Higher cooldown reduces repeat alert spam in the same area

BURST ALERT AREA FORMATS
------------------------
suppressed_areas format:
dimension|centerBlockX|centerBlockZ|minY|maxY|radiusChunks
Example:
minecraft:overworld|0|0|64|200|2

watched_areas format:
name|dimension|centerBlockX|centerBlockZ|minY|maxY|radiusChunks
Example:
Spawn Market|minecraft:overworld|128|-64|64|180|1

How matching works:
- The dimension must match
- The alert center chunk must be inside the configured chunk radius
- The trigger Y level must be between minY and maxY

What the fields mean:
- centerBlockX / centerBlockZ = center position in block coordinates
- minY / maxY = vertical range where the area should apply
- radiusChunks = horizontal chunk radius around the center position

SAVED AREAS VS CONFIG AREAS
---------------------------
BlockMemory supports two different area sources:

1) Config-defined areas
- Stored in blockmemory-server.toml
- Best for long-term permanent setup
- Good for major build zones, spawn, markets, admin areas, etc.

2) Saved in-game areas
- Added with BlockMemory commands by staff
- Stored in BlockMemory world data, not in the TOML config
- Best for live staff workflow and temporary investigation areas

In short:
- TOML config = manual server configuration
- Saved areas = staff-managed world data

COMMAND/GENERATED DATA VS CONFIG
--------------------------------
Not everything BlockMemory uses is stored in the config file.

Stored in config:
- Feature toggles
- Alert thresholds/windows/radius/cooldowns
- Config-defined watched/suppressed areas

Stored in BlockMemory world data:
- Tracked block records
- Notes
- Incidents
- Saved alerts
- Saved watched/suppressed areas created in-game
- Presence/context data

DOCTOR REPORTS AND SUPPORT FILES
--------------------------------
BlockMemory can generate a doctor report for server owners and support.

Doctor report location:
- logs/blockmemory/blockmemory-doctor-latest.txt

The doctor report can show:
- BlockMemory version and loader
- Config location
- Logs folder location
- Major feature settings
- Saved data counts
- Saved alert and incident counts
- Saved watched/suppressed area counts
- Presence data counts
- Config sanity warnings
- Basic data health warnings

You can regenerate the report in-game with:
- /Blockmemory Doctor

This report is intended for server owners, staff, and support.
It does not include full block history entries.

IMPORTANT NOTES
---------------
- Burst alerts are neutral and facts-only.
- Presence/context does not imply intent.
- Unknown data may remain unknown if BlockMemory cannot verify it reliably.
- This file is not auto-overwritten if it already exists.

UPDATING THIS FILE
------------------
If you change the text in code and want the new version to appear,
delete the existing blockmemory-readme.txt from this world's serverconfig folder
and restart the server/world so BlockMemory can generate it again.

MORE HELP
---------
For full feature documentation, changelogs, and usage examples,
use the main project README / GitHub page (when made).
""";

            // CREATE_NEW throws if the file appears after the exists check, and the catch below
            // turns that into a logged message instead of a crash.
            Files.writeString(readmePath, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        } catch (Exception e) {
            // Errors go to stderr with a stack trace instead of propagating, so the diagnostics
            // calls in onServerStarted still run.
            System.err.println("[BlockMemory] Failed to create serverconfig readme.");
            e.printStackTrace();
        }
    }

    
    /**
     * Passes the server's command dispatcher to BlockMemoryCommand.register, which adds the
     * commands to it each time the event fires.
     */
    private void onRegisterCommands(RegisterCommandsEvent event) {
        BlockMemoryCommand.register(event.getDispatcher());
    }
}
