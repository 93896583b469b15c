/*
 * Wires the mod into Forge when it is constructed. An Events instance goes on the Forge event bus,
 * along with listeners for permission nodes, command registration and server start, and then
 * config, items and the creative tab register. After the server starts, a guide text file is
 * written once into a serverconfig folder and left alone afterwards. A doctor report is then
 * produced, and its path feeds the startup summary.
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
import net.zalmebex.blockmemory.command.BlockMemoryCommand;
import net.zalmebex.blockmemory.config.BlockMemoryConfig;
import net.zalmebex.blockmemory.config.BlockMemoryPermissions;
import net.zalmebex.blockmemory.diagnostics.BlockMemoryDiagnostics;
import net.zalmebex.blockmemory.event.Events;
import net.zalmebex.blockmemory.item.BlockMemoryCreativeTab;
import net.zalmebex.blockmemory.item.BlockMemoryItems;

@Mod(BlockMemoryMod.MOD_ID)
public class BlockMemoryMod {
  public static final String MOD_ID = "blockmemory";

  /**
   * Everything here runs at mod construction, so each listener is already on the bus before any
   * command-registration or server-start event can fire.
   */
  public BlockMemoryMod() {
    // Events is registered as an instance, so its non-static @SubscribeEvent methods are the ones
    // that receive events.
    MinecraftForge.EVENT_BUS.register(new Events());
    MinecraftForge.EVENT_BUS.addListener(BlockMemoryPermissions::registerNodes);
    MinecraftForge.EVENT_BUS.addListener(this::onRegisterCommands);
    MinecraftForge.EVENT_BUS.addListener(this::onServerStarted);
    BlockMemoryConfig.register();
    BlockMemoryItems.register();
    BlockMemoryCreativeTab.register();
  }

  private void onServerStarted(ServerStartedEvent event) {
    createServerConfigReadme(event.getServer());
    // The doctor report must be written before the summary, because the path this call returns is
    // passed straight into writeStartupSummary.
    Path doctorReport = BlockMemoryDiagnostics.writeDoctorReport(event.getServer());
    BlockMemoryDiagnostics.writeStartupSummary(event.getServer(), doctorReport);
  }

  private static void createServerConfigReadme(MinecraftServer server) {
    try {
      // The serverconfig folder is resolved beneath the path the server returns for
      // LevelResource.f_78182_; createDirectories does nothing when the folder already exists.
      Path serverConfigDir = server.m_129843_(LevelResource.f_78182_).resolve("serverconfig");
      Files.createDirectories(serverConfigDir);

      Path readmePath = serverConfigDir.resolve("blockmemory-readme.txt");
      // An existing readme is kept as is, even if its text differs from the block below. Deleting
      // the file is the only way to get it written again on the next start.
      if (Files.exists(readmePath)) {
        return;
      }

      // Text block written verbatim as UTF-8. The config keys, area formats and doctor report path
      // it lists are documentation only, so any change to those elsewhere has to be mirrored here
      // by hand.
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

      // CREATE_NEW makes the write fail rather than overwrite if the file appeared after the
      // exists check, and that failure lands in the catch below.
      Files.writeString(
          readmePath,
          text,
          StandardCharsets.UTF_8,
          StandardOpenOption.CREATE_NEW
      );
    } catch (Exception e) {
      // Any failure, such as FileAlreadyExistsException or an I/O error, is only printed to
      // stderr, so server startup continues without the readme.
      System.err.println("[BlockMemory] Failed to create serverconfig readme.");
      e.printStackTrace();
    }
  }

  /**
   * Hands the Brigadier dispatcher to BlockMemoryCommand each time Forge fires command
   * registration.
   */
  private void onRegisterCommands(RegisterCommandsEvent event) {
    BlockMemoryCommand.register(event.getDispatcher());
  }
}
