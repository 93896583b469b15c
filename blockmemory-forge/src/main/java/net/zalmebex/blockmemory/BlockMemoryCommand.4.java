/*
 * Implements the handlers behind BlockMemory's alert and staff-area commands, working on the data
 * of the command source's own dimension. Each handler gets the per-level BlockMemoryData for the
 * source's level, reads its Brigadier arguments, queries or changes that store, and prints the
 * outcome as colored chat components. Failure paths (not found, empty input, an ambiguous name, a
 * refused removal) return 0 and success paths return 1. Alerts are listed, inspected and deleted
 * by numeric id. Staff areas are added from block coordinates, listed by type, and removed or
 * inspected by id or by case-insensitive name.
 */
package net.zalmebex.blockmemory;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

/**
 * Holds only static handlers, so it keeps no state of its own beyond the logger; every piece of
 * data comes from BlockMemoryData.get for the level in use.
 */
public class BlockMemoryCommand {
    /**
     * Used for the warning line written when an alert is deleted, recording the id and who deleted
     * it.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Prints a gold header, then one numbered line per alert from the level's history, in the
     * order getAlertHistory returns them. An empty history prints a gray notice instead, and the
     * method still returns 1 because listing nothing is not an error.
     */
    private static int showAlerts(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        BlockMemoryData data = BlockMemoryData.get(level);
        List<BlockMemoryData.AlertRecord> alerts = data.getAlertHistory();

        source.m_243053_(Component.m_237113_("[BlockMemory] Recent Alerts:")
                .m_130944_(new ChatFormatting[]{ChatFormatting.GOLD, ChatFormatting.BOLD}));

        if (alerts.isEmpty()) {
            source.m_243053_(Component.m_237113_("  No alerts recorded in this dimension.")
                    .m_130940_(ChatFormatting.GRAY));
            return 1;
        }

        int shown = 0;
        int max = 15;
        for (BlockMemoryData.AlertRecord record : alerts) {
            // Checked before the record is rendered, so the sixteenth record is never built.
            if (shown >= max)
                break;
            // A named watched area shows its name. Otherwise the label falls back to the dimension
            // and center chunk, for example "dimensionId (3, -2)", so that alerts outside any
            // named area can still be told apart.
            String areaLabel = (record.watchedAreaName != null && !record.watchedAreaName.isBlank())
                    ? record.watchedAreaName
                    : (record.dimensionId + " (" + record.centerChunkX + ", " + record.centerChunkZ + ")");
            // The copy summary is built per record and passed to copySummaryComponent at the end
            // of the line.
            String copySummary = buildAlertHistoryCopySummary(record);

            // The 1-based index comes from shown, so numbering follows print order and not
            // alertId. The id is printed separately so it can be passed to the inspect and delete
            // commands.
            MutableComponent line = Component.m_237113_((shown + 1) + ". ")
                    .m_130940_(ChatFormatting.DARK_GRAY)
                    .m_7220_(Component.m_237113_("[" + record.type.name() + "] ").m_130940_(ChatFormatting.RED))
                    .m_7220_(Component.m_237113_(areaLabel).m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_(" - ").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_(record.totalRemovals + " removals").m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(" - ").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_(timeAgo(record.timeMillis)).m_130940_(ChatFormatting.AQUA))
                    .m_7220_(Component.m_237113_(" [ID: ").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_(String.valueOf(record.alertId)).m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_("]").m_130940_(ChatFormatting.GRAY));
            // The claim tag goes after the id bracket and before the teleport and copy parts;
            // appendClaimTag receives the line and the claimer's UUID to append to it.
            appendClaimTag(source, line, record.claimedBy);
            line.m_7220_(Component.m_237113_(" ").m_7220_(alertTpComponent(record.triggerPos)))
                .m_7220_(Component.m_237113_(" ").m_7220_(copySummaryComponent(copySummary)));
            source.m_243053_(line);
            shown++;
        }

        return 1;
    }

    /**
     * Looks up one alert by the "id" argument and prints every stored field on its own line. The
     * trigger line also carries teleport, summary-copy and full-report-copy parts.
     */
    private static int runAlertInspect(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        ServerLevel level = source.m_81372_();
        BlockMemoryData data = BlockMemoryData.get(level);
        long id = LongArgumentType.getLong(ctx, "id");

        BlockMemoryData.AlertRecord alert = data.getAlertRecord(id);
        // An unknown id prints a red message and returns 0 without building anything.
        if (alert == null) {
            source.m_81352_(Component.m_237113_("[BlockMemory] Alert #" + id + " not found.")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }

        String copySummary = buildAlertHistoryCopySummary(alert);
        // The full report is built once from the source and the alert, and only surfaces through
        // the copy part on the trigger line.
        String report = buildAlertReport(source, alert);

        source.m_243053_(Component.m_237113_("[BlockMemory] Alert #" + alert.alertId)
                .m_130944_(new ChatFormatting[]{ChatFormatting.GOLD, ChatFormatting.BOLD}));
        source.m_243053_(Component.m_237113_(" Type: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(alert.type.name()).m_130940_(ChatFormatting.RED)));
        source.m_243053_(Component.m_237113_(" Time: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(timeAgo(alert.timeMillis)).m_130940_(ChatFormatting.AQUA)));
        // A null or blank area name prints "none", which matches the check showAlerts uses for its
        // label fallback.
        if (alert.watchedAreaName != null && !alert.watchedAreaName.isBlank()) {
            source.m_243053_(Component.m_237113_(" Area: ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_(alert.watchedAreaName).m_130940_(ChatFormatting.YELLOW)));
        } else {
            source.m_243053_(Component.m_237113_(" Area: ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_("none").m_130940_(ChatFormatting.DARK_GRAY)));
        }
        // Claimer and claim time are gated separately: a UUID with a zero timestamp shows only the
        // name, and a positive timestamp with no UUID shows only the time.
        if (alert.claimedBy != null) {
            source.m_243053_(Component.m_237113_(" Claimed by: ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_(resolveDisplayNameForUuid(source, alert.claimedBy)).m_130940_(ChatFormatting.YELLOW)));
        }
        if (alert.claimedAtMillis > 0L) {
            source.m_243053_(Component.m_237113_(" Claimed: ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_(timeAgo(alert.claimedAtMillis)).m_130940_(ChatFormatting.AQUA)));
        }
        source.m_243053_(Component.m_237113_(" World: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(alert.dimensionId).m_130940_(ChatFormatting.WHITE)));
        source.m_243053_(Component.m_237113_(" Trigger: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(alert.triggerPos.m_123344_()).m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(" ").m_7220_(alertTpComponent(alert.triggerPos)))
                .m_7220_(Component.m_237113_(" ").m_7220_(copySummaryComponent(copySummary)))
                .m_7220_(Component.m_237113_(" ").m_7220_(reportCopyComponent(report))));
        source.m_243053_(Component.m_237113_(" Center chunk: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_("(" + alert.centerChunkX + ", " + alert.centerChunkZ + ")").m_130940_(ChatFormatting.WHITE)));
        // Pluralizes only for exactly 1, so a radius of 1 reads "1 chunk" and radii of 0 or 2 read
        // "0 chunks" and "2 chunks".
        source.m_243053_(Component.m_237113_(" Radius: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(alert.radiusChunks + " chunk" + (alert.radiusChunks == 1 ? "" : "s")).m_130940_(ChatFormatting.WHITE)));
        source.m_243053_(Component.m_237113_(" Window: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(alert.windowSeconds + "s").m_130940_(ChatFormatting.WHITE)));
        source.m_243053_(Component.m_237113_(" Tracked removals: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(String.valueOf(alert.totalRemovals)).m_130940_(ChatFormatting.WHITE)));
        // A null or blank summary is shown as "None", so the line never prints "null" or an empty
        // value.
        source.m_243053_(Component.m_237113_(" Top actors: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(alert.topActorsSummary == null || alert.topActorsSummary.isBlank() ? "None" : alert.topActorsSummary)
                        .m_130940_(ChatFormatting.YELLOW)));
        return 1;
    }

    /**
     * Deletes the alert with the "id" argument. deleteAlertById reports whether anything was
     * removed, and a false result gives the not-found message and returns 0.
     */
    private static int runAlertDelete(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        ServerLevel level = source.m_81372_();
        BlockMemoryData data = BlockMemoryData.get(level);
        long id = LongArgumentType.getLong(ctx, "id");

        boolean removed = data.deleteAlertById(id);
        if (!removed) {
            source.m_81352_(Component.m_237113_("[BlockMemory] Alert #" + id + " not found.")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }

        source.m_243053_(Component.m_237113_("[BlockMemory] Deleted alert #" + id + ".")
                .m_130940_(ChatFormatting.YELLOW));
        // The pattern-matching instanceof is false for a non-player or null entity, so command
        // blocks and the server console are both logged as "CONSOLE".
        LOGGER.warn("blockmemory.alerts.delete id={} by={}", id, source.m_81373_() instanceof Player p ? p.m_36316_().getName() : "CONSOLE");
        return 1;
    }

    /**
     * Creates a staff area of the given type in the source's dimension from two block-coordinate
     * corners and a Y range, then echoes the stored bounds. The echo reads the returned area's min
     * and max fields, so it shows whatever addStaffArea stored, not the raw arguments.
     */
    private static int runAreaAdd(CommandContext<CommandSourceStack> ctx, BlockMemoryData.StaffAreaType type) {
        CommandSourceStack source = ctx.getSource();
        ServerLevel level = source.m_81372_();
        BlockMemoryData data = BlockMemoryData.get(level);

        // Trimming first means a name made only of spaces is rejected by the empty check, and
        // stored names never carry leading or trailing spaces.
        String name = StringArgumentType.getString(ctx, "name").trim();
        if (name.isEmpty()) {
            source.m_81352_(Component.m_237113_("[BlockMemory] Area name cannot be empty.")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }

        int x1 = IntegerArgumentType.getInteger(ctx, "x1");
        int z1 = IntegerArgumentType.getInteger(ctx, "z1");
        int x2 = IntegerArgumentType.getInteger(ctx, "x2");
        int z2 = IntegerArgumentType.getInteger(ctx, "z2");
        int y1 = IntegerArgumentType.getInteger(ctx, "y1");
        int y2 = IntegerArgumentType.getInteger(ctx, "y2");

        // The right shift by 4 turns a block coordinate into its chunk coordinate by floor
        // division by 16. Block 31 maps to chunk 1, block 16 to chunk 1, and block -1 to chunk -1
        // rather than 0, which plain integer division would give.
        int chunkX1 = x1 >> 4;
        int chunkZ1 = z1 >> 4;
        int chunkX2 = x2 >> 4;
        int chunkZ2 = z2 >> 4;

        // The creator stays null unless a player ran the command; runAreaInspect then leaves out
        // its "Created by" line.
        UUID createdBy = null;
        if (source.m_81373_() instanceof Player player) {
            createdBy = player.m_20148_();
        }

        // The dimension id is taken from the level's key, which ties the area to the dimension
        // where the command ran. The Y values go in as given, without the chunk conversion used
        // for X and Z.
        BlockMemoryData.StaffArea area = data.addStaffArea(name, type, level.m_46472_().m_135782_().toString(),
                chunkX1, chunkZ1, chunkX2, chunkZ2, y1, y2, createdBy, System.currentTimeMillis());

        source.m_243053_(Component.m_237113_("[BlockMemory] Added ")
                .m_130940_(ChatFormatting.GREEN)
                .m_7220_(Component.m_237113_(type.name().toLowerCase()).m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(" area #" + area.areaId + ": ").m_130940_(ChatFormatting.GREEN))
                .m_7220_(Component.m_237113_(area.name).m_130940_(ChatFormatting.WHITE)));
        source.m_243053_(Component.m_237113_("  Dimension: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(area.dimensionId).m_130940_(ChatFormatting.WHITE)));
        source.m_243053_(Component.m_237113_("  Chunk bounds: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(
                        "(" + area.minChunkX + ", " + area.minChunkZ + ") -> (" + area.maxChunkX + ", " + area.maxChunkZ + ")")
                        .m_130940_(ChatFormatting.WHITE)));
        source.m_243053_(Component.m_237113_("  Y range: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(area.minY + " -> " + area.maxY).m_130940_(ChatFormatting.WHITE)));
        return 1;
    }

    /**
     * Lists the saved areas of one type for this level, two lines each: the header with id, name,
     * type and dimension, then the chunk bounds. An empty list prints "None in this dimension."
     * and still returns 1.
     */
    private static int showAreas(CommandSourceStack source, BlockMemoryData.StaffAreaType type) {
        ServerLevel level = source.m_81372_();
        BlockMemoryData data = BlockMemoryData.get(level);
        List<BlockMemoryData.StaffArea> areas = data.getStaffAreas(type);

        // Any type other than WATCHED is labeled "suppressed", so a new enum constant would also
        // display under that word.
        String label = type == BlockMemoryData.StaffAreaType.WATCHED ? "watched" : "suppressed";
        source.m_243053_(Component.m_237113_("[BlockMemory] Saved " + label + " areas:")
                .m_130944_(new ChatFormatting[]{ChatFormatting.GOLD, ChatFormatting.BOLD}));

        if (areas.isEmpty()) {
            source.m_243053_(Component.m_237113_("  None in this dimension.").m_130940_(ChatFormatting.GRAY));
            return 1;
        }

        for (BlockMemoryData.StaffArea area : areas) {
            source.m_243053_(Component.m_237113_("  #" + area.areaId + " ").m_130940_(ChatFormatting.DARK_GRAY)
                    .m_7220_(Component.m_237113_(area.name).m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(" [" + area.type.name() + "] ").m_130940_(ChatFormatting.AQUA))
                    .m_7220_(Component.m_237113_("[SAVED] ").m_130940_(ChatFormatting.GREEN))
                    .m_7220_(Component.m_237113_(area.dimensionId).m_130940_(ChatFormatting.GRAY))
            );
            source.m_243053_(Component.m_237113_("    Chunks: ").m_130940_(ChatFormatting.DARK_GRAY)
                    .m_7220_(Component.m_237113_(
                            "(" + area.minChunkX + ", " + area.minChunkZ + ") -> (" + area.maxChunkX + ", "
                                    + area.maxChunkZ + ")").m_130940_(ChatFormatting.GRAY)));
        }
        return 1;
    }

    /**
     * Removes one area of the given type, found by numeric id or by exact case-insensitive name. A
     * name that matches more than one area is refused instead of picking one.
     */
    private static int runAreaRemove(CommandContext<CommandSourceStack> ctx, BlockMemoryData.StaffAreaType type) {
        CommandSourceStack source = ctx.getSource();
        ServerLevel level = source.m_81372_();
        BlockMemoryData data = BlockMemoryData.get(level);

        String query = StringArgumentType.getString(ctx, "query").trim();

        if (query.isEmpty()) {
            source.m_81352_(Component.m_237113_("[BlockMemory] Area lookup cannot be empty.")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }

        String typeLabel = type == BlockMemoryData.StaffAreaType.WATCHED ? "watched" : "suppressed";
        BlockMemoryData.StaffArea target = null;

        // A query that parses as a long is tried as an id first. Text, or digits too large for a
        // long, throws NumberFormatException and goes straight to the name search.
        try {
            long id = Long.parseLong(query);
            BlockMemoryData.StaffArea byId = data.getStaffArea(id);
            // An id that belongs to an area of the other type is ignored. The digits are then
            // matched as a name, so "7" can still remove a watched area literally named "7".
            if (byId != null && byId.type == type) {
                target = byId;
            }
        } catch (NumberFormatException ignored) {
            // Not a numeric ID; fall back to name lookup.
        }

        // The name search runs only when the id path found nothing, and it searches just the areas
        // of the requested type.
        if (target == null) {
            List<BlockMemoryData.StaffArea> matches = new ArrayList<>();
            for (BlockMemoryData.StaffArea area : data.getStaffAreas(type)) {
                if (area.name != null && area.name.equalsIgnoreCase(query)) {
                    matches.add(area);
                }
            }

            if (matches.isEmpty()) {
                source.m_81352_(Component.m_237113_("[BlockMemory] Saved " + typeLabel + " area '" + query + "' not found.")
                        .m_130940_(ChatFormatting.RED));
                return 0;
            }

            // With two matches, such as "Spawn" and "spawn", nothing is removed and 0 is returned;
            // the user then has to use the numeric id.
            if (matches.size() > 1) {
                source.m_81352_(Component.m_237113_("[BlockMemory] Multiple saved " + typeLabel + " areas matched '" + query + "'. BlockMemory will not guess.")
                        .m_130940_(ChatFormatting.RED));
                return 0;
            }

            target = matches.get(0);
        }

        // The type is passed again, and a false result is reported as "could not be removed"
        // rather than "not found", because the area was found in the lookup above.
        boolean removed = data.removeStaffArea(target.areaId, type);

        if (!removed) {
            source.m_81352_(Component.m_237113_("[BlockMemory] Saved " + typeLabel + " area '" + query + "' could not be removed.")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }

        source.m_243053_(Component.m_237113_("[BlockMemory] Removed " + typeLabel + " area #" + target.areaId + " ")
                .m_130940_(ChatFormatting.YELLOW)
                .m_7220_(Component.m_237113_(target.name).m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(".").m_130940_(ChatFormatting.YELLOW)));
        return 1;
    }

    /**
     * Shows details of one saved area of either type, looked up by id or by case-insensitive name
     * over both watched and suppressed areas.
     */
    private static int runAreaInspect(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        ServerLevel level = source.m_81372_();
        BlockMemoryData data = BlockMemoryData.get(level);

        String query = StringArgumentType.getString(ctx, "query").trim();

        if (query.isEmpty()) {
            source.m_81352_(Component.m_237113_("[BlockMemory] Area lookup cannot be empty.")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }

        BlockMemoryData.StaffArea area = null;

        // Unlike runAreaRemove, the id lookup here has no type filter, so any existing id is shown
        // directly whatever its type.
        try {
            long id = Long.parseLong(query);
            area = data.getStaffArea(id);
        } catch (NumberFormatException ignored) {
            // fall back to name lookup
        }

        // Watched areas are searched first and suppressed areas second. The order only matters
        // when exactly one area matches, because two or more are rejected below.
        if (area == null) {
            List<BlockMemoryData.StaffArea> matches = new ArrayList<>();

            for (BlockMemoryData.StaffArea candidate : data.getStaffAreas(BlockMemoryData.StaffAreaType.WATCHED)) {
                if (candidate.name != null && candidate.name.equalsIgnoreCase(query)) {
                    matches.add(candidate);
                }
            }

            for (BlockMemoryData.StaffArea candidate : data.getStaffAreas(BlockMemoryData.StaffAreaType.SUPPRESSED)) {
                if (candidate.name != null && candidate.name.equalsIgnoreCase(query)) {
                    matches.add(candidate);
                }
            }

            if (matches.isEmpty()) {
                source.m_81352_(Component.m_237113_("[BlockMemory] Saved area '" + query + "' not found.")
                        .m_130940_(ChatFormatting.RED));
                return 0;
            }

            // A watched and a suppressed area with the same name count as an ambiguous match here,
            // although runAreaRemove could remove either one by naming its type.
            if (matches.size() > 1) {
                source.m_81352_(Component.m_237113_("[BlockMemory] Multiple saved areas matched '" + query + "'. BlockMemory will not guess.")
                        .m_130940_(ChatFormatting.RED));
                return 0;
            }

            area = matches.get(0);
        }

        source.m_243053_(Component.m_237113_("[BlockMemory] Area: ")
                .m_130944_(new ChatFormatting[]{ChatFormatting.GOLD, ChatFormatting.BOLD})
                .m_7220_(Component.m_237113_(area.name).m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(" [ID: " + area.areaId + "]").m_130940_(ChatFormatting.DARK_GRAY)));
        source.m_243053_(Component.m_237113_("  Type: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(area.type.name()).m_130940_(ChatFormatting.AQUA)));
        source.m_243053_(Component.m_237113_("  Source: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_("SAVED").m_130940_(ChatFormatting.GREEN)));
        source.m_243053_(Component.m_237113_("  Dimension: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(area.dimensionId).m_130940_(ChatFormatting.WHITE)));
        source.m_243053_(Component.m_237113_("  Chunk bounds: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(
                        "(" + area.minChunkX + ", " + area.minChunkZ + ") -> (" + area.maxChunkX + ", " + area.maxChunkZ + ")")
                        .m_130940_(ChatFormatting.WHITE)));
        // Skipped for areas created without a player, which runAreaAdd stores with a null creator.
        if (area.createdBy != null) {
            source.m_243053_(Component.m_237113_("  Created by: ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_(resolveDisplayNameForUuid(source, area.createdBy)).m_130940_(ChatFormatting.YELLOW)));
        }
        // A creation time of zero or less is treated as unknown, and the line is left out.
        if (area.createdAtMillis > 0L) {
            source.m_243053_(Component.m_237113_("  Created: ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_(timeAgo(area.createdAtMillis)).m_130940_(ChatFormatting.AQUA)));
        }
        return 1;
    }

}
