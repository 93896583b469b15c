/*
 * Registers the Blockmemory command tree with its permission checks and runs the commands that
 * this class handles itself: inspect and its time-window context view, history, the per-player
 * summary, block notes, timezone preferences, help and the chunk scan. The classes in the command
 * package build the remaining branches. Most handlers get the per-level BlockMemoryData through
 * BlockMemoryData.get and walk its data map of BlockPos to Entry. They treat a record's event time
 * as its removal time when one is set, and otherwise as its placement time. The scan also writes
 * text and JSON reports and a log block. The player summary walks every level on the server.
 */
package net.zalmebex.blockmemory;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.zalmebex.blockmemory.command.AlertCommands;
import net.zalmebex.blockmemory.command.AreaCommands;
import net.zalmebex.blockmemory.command.AuditCommands;
import net.zalmebex.blockmemory.command.CommandSupport;
import net.zalmebex.blockmemory.command.DataCommands;
import net.zalmebex.blockmemory.command.DoctorCommands;
import net.zalmebex.blockmemory.command.IncidentCommands;
import net.zalmebex.blockmemory.command.QueueCommands;

import org.slf4j.Logger;

/**
 * Holds only static members: the registration entry point, the private handlers it wires up, and
 * small row types used while building output. Handlers return 1 when they produce their report.
 * They return 0 for the refusals they detect, such as a missing look target or disabled notes.
 * Inspect is an exception and returns 1 even when it finds no removal record.
 */
public class BlockMemoryCommand {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Result of resolvePlayerTarget: either a UUID with the name to display, or an error message
     * for the caller to send. On success resolvePlayerTarget sets uuid and displayName together.
     * On failure it leaves both null and sets error.
     */
    private static class PlayerLookupResult {
        final UUID uuid;
        final String displayName;
        final String error;

        PlayerLookupResult(UUID uuid, String displayName, String error) {
            this.uuid = uuid;
            this.displayName = displayName;
            this.error = error;
        }

        /**
         * Success depends on uuid alone, so runPlayerSummary reads uuid and displayName only after
         * this returns true.
         */
        boolean ok() {
            return uuid != null;
        }
    }

    /**
     * Per-chunk counter for the player summary, stored in a map keyed by addPlayerChunkActivity;
     * the dimension and chunk coordinates identify the chunk and never change after creation.
     */
    private static class PlayerChunkActivity {
        final String dimensionId;
        final int chunkX;
        final int chunkZ;
        /**
         * Starts at zero and goes up by one for each placement or removal counted in this chunk,
         * so a block the player both placed and removed inside the window adds two.
         */
        int actions;

        PlayerChunkActivity(String dimensionId, int chunkX, int chunkZ) {
            this.dimensionId = dimensionId;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.actions = 0;
        }
    }

    /**
     * One placement or removal by the summarised player, collected across all levels and then
     * sorted newest first by timeMillis.
     */
    private static class PlayerRecentAction {
        final String dimensionId;
        final BlockPos pos;
        /**
         * True for a removal, in which case timeMillis holds the removal time; false for a
         * placement, with the placement time.
         */
        final boolean removed;
        final long timeMillis;

        PlayerRecentAction(String dimensionId, BlockPos pos, boolean removed, long timeMillis) {
            this.dimensionId = dimensionId;
            this.pos = pos;
            this.removed = removed;
            this.timeMillis = timeMillis;
        }
    }

    /**
     * Links the summarised player to a TNT or suffocation death record; typeLabel is "TNT" or
     * "Suffocation" and sets the colour used when the link is printed.
     */
    private static class PlayerIncidentLink {
        final long incidentId;
        final long timeMillis;
        final String typeLabel;
        /**
         * One of "Primary", "Assist" or "Trapped By", chosen by which field of the death record
         * matched the player's UUID.
         */
        final String roleLabel;

        PlayerIncidentLink(long incidentId, long timeMillis, String typeLabel, String roleLabel) {
            this.incidentId = incidentId;
            this.timeMillis = timeMillis;
            this.typeLabel = typeLabel;
            this.roleLabel = roleLabel;
        }
    }

    /**
     * A note that someone other than the summarised player left on a block that player placed,
     * kept for the optional staff notes section of the summary.
     */
    private static class PlayerStaffNoteLink {
        final String dimensionId;
        final BlockPos pos;
        final long notedAtMillis;
        /**
         * UUID of the note's author; runPlayerSummary turns it into a name only when printing.
         */
        final UUID notedBy;
        final String noteText;

        PlayerStaffNoteLink(String dimensionId, BlockPos pos, long notedAtMillis, UUID notedBy, String noteText) {
            this.dimensionId = dimensionId;
            this.pos = pos;
            this.notedAtMillis = notedAtMillis;
            this.notedBy = notedBy;
            this.noteText = noteText;
        }
    }

    // ==================================================
    // UTIL: highlight block (visual feedback)
    // ==================================================

    private static void highlightBlock(ServerLevel level, BlockPos pos) {
        // Centres the call on the block by adding 0.5 to the x and z components and 0.8 to the
        // middle one. The literal arguments 8, 0.2, 0.2, 0.2 and 0.0 follow the coordinates in
        // that order.
        level.m_8767_(
                ParticleTypes.f_123810_,
                pos.m_123341_() + 0.5,
                pos.m_123342_() + 0.8,
                pos.m_123343_() + 0.5,
                8,
                0.2, 0.2, 0.2,
                0.0
        );
    }

    // ==================================================
    // UTIL: pick best recorded coordinate near hit point
    // ==================================================

    private static BlockPos pickBestRecordedPos(ServerLevel level, BlockMemoryData data, BlockHitResult bhr, boolean requireRemoval) {
        // Finds the recorded position closest to where the look ray struck. The wanted record may
        // sit on the hit block, on the position past the struck face, or next to either. Returns
        // null when no candidate has a record, or, with requireRemoval, when none has a removal
        // time. Inspect passes true and inspectContext passes false.
        BlockPos hitPos = bhr.m_82425_();
        BlockPos facePos = hitPos.m_121945_(bhr.m_82434_());
        Vec3 hitVec = bhr.m_82450_();

        // Insertion order matters. The order is hitPos, then facePos, then the six Direction
        // neighbours of each, interleaved per direction. At most 14 positions are added and the
        // set drops repeats. This iteration order later settles ties in distance.
        LinkedHashSet<BlockPos> candidates = new LinkedHashSet<>();
        candidates.add(hitPos);
        candidates.add(facePos);
        for (Direction dir : Direction.values()) {
            candidates.add(hitPos.m_121945_(dir));
            candidates.add(facePos.m_121945_(dir));
        }

        BlockPos best = null;
        // Starting from Double.MAX_VALUE means the first qualifying candidate always wins the
        // first comparison.
        double bestDist = Double.MAX_VALUE;

        for (BlockPos pos : candidates) {
            BlockMemoryData.Entry e = data.get(pos);
            if (e == null) continue;
            // A record whose removedRealMillis is zero or less has no removal. Inspect passes
            // requireRemoval, so it never lands on a block that is still placed, even a nearer
            // one.
            if (requireRemoval && e.removedRealMillis <= 0L) continue;

            // Distances are measured to each candidate's block centre, half a block in on every
            // axis. A hit point on the face shared by two recorded blocks is therefore equally far
            // from both, and the earlier candidate wins.
            double cx = pos.m_123341_() + 0.5;
            double cy = pos.m_123342_() + 0.5;
            double cz = pos.m_123343_() + 0.5;

            double dist = hitVec.m_82531_(cx, cy, cz);
            // Strict less-than keeps the first candidate on an exact tie. When distances match,
            // hitPos beats facePos, and both beat their neighbours.
            if (dist < bestDist) {
                bestDist = dist;
                best = pos;
            }
        }

        // Null here tells the caller to print its no-record message.
        return best;
    }

    // ==================================================
    // ZONE AUTOCOMPLETE (/blockmemory Tz <zoneId>)
    // ==================================================

    private static final List<String> ZONES = buildZones();

    /**
     * Collects every zone ID the JDK knows and sorts them alphabetically once, when the class
     * loads; ZONE_SUGGESTIONS only filters this list, so no sorting happens while a player types.
     */
    private static List<String> buildZones() {
        Set<String> ids = ZoneId.getAvailableZoneIds();
        List<String> list = new ArrayList<>(ids);
        Collections.sort(list);
        return list;
    }

    /**
     * Suggests zone IDs whose lower-cased form starts with the lower-cased text typed so far, so
     * typing europe/ matches the IDs beginning with Europe/. An empty remainder matches every
     * zone, which is why the cap below matters.
     */
    private static final SuggestionProvider<CommandSourceStack> ZONE_SUGGESTIONS =
            (context, builder) -> {
                String remaining = builder.getRemaining().toLowerCase();
                int added = 0;
                for (String zone : ZONES) {
                    if (!zone.toLowerCase().startsWith(remaining)) continue;
                    builder.suggest(zone);
                    // The pre-increment counts the suggestion just added. The loop stops when that
                    // count reaches 80, so the list holds at most 80 entries in sorted order.
                    if (++added >= 80) break;
                }
                return builder.buildFuture();
            };

    /**
     * Passes the String array from the server's m_7641_ to SharedSuggestionProvider.m_82970_ with
     * the current builder; suggestions only help typing and do not limit what runPlayerSummary
     * accepts.
     */
    private static final SuggestionProvider<CommandSourceStack> ONLINE_PLAYER_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82970_(
                    Arrays.asList(context.getSource().m_81377_().m_7641_()),
                    builder
            );

    // ==================================================
    // COMMAND REGISTRATION
    // ==================================================

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {

        // Builds the whole tree in one register call under the Blockmemory literal.
        // BlockMemoryPermissions.canUseBlockMemory guards the root, and most branches add their
        // own BlockMemoryPermissions.has check, so a source must pass both. Doctor and Help add no
        // requires of their own, so only the root check applies to them. Brigadier enforces the
        // numeric bounds while parsing, before any handler runs. Examples are seconds 5..600,
        // radiusChunks 0..6, history radius 0..4 and limit 1..50, scan radius 1..20, and chunks
        // 1..128.
        dispatcher.register(
                Commands.m_82127_("Blockmemory")
                        .requires(BlockMemoryPermissions::canUseBlockMemory)

                        // ---------------- INSPECT ----------------
                        .then(
                                Commands.m_82127_("Inspect")
                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.INSPECT))
                                        .executes(ctx ->
                                                inspect(ctx.getSource())
                                        )
                                        .then(
                                                Commands.m_82127_("Context")
                                                        .executes(ctx ->
                                                                inspectContext(ctx.getSource(), 60, 1)
                                                        )
                                                        .then(
                                                                Commands.m_82129_("seconds", IntegerArgumentType.integer(5, 600))
                                                                        .executes(ctx ->
                                                                                inspectContext(
                                                                                        ctx.getSource(),
                                                                                        IntegerArgumentType.getInteger(ctx, "seconds"),
                                                                                        1
                                                                                )
                                                                        )
                                                                        .then(
                                                                                Commands.m_82129_("radiusChunks", IntegerArgumentType.integer(0, 6))
                                                                                        .executes(ctx ->
                                                                                                inspectContext(
                                                                                                        ctx.getSource(),
                                                                                                        IntegerArgumentType.getInteger(ctx, "seconds"),
                                                                                                        IntegerArgumentType.getInteger(ctx, "radiusChunks")
                                                                                                )
                                                                                        )
                                                                        )
                                                        )
                                        )
                        )

                        // Registered again: brigadier merges this into the node above, so these executors win
                        .then(
                                Commands.m_82127_("Inspect")
                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.INSPECT))
                                        .executes(ctx ->
                                                inspect(ctx.getSource())
                                        )
                                        .then(
                                                Commands.m_82127_("Context")
                                                        .executes(ctx ->
                                                                inspectContext(ctx.getSource(), 30, 1)
                                                        )
                                                        .then(
                                                                Commands.m_82129_("seconds", IntegerArgumentType.integer(5, 600))
                                                                        .executes(ctx ->
                                                                                inspectContext(
                                                                                        ctx.getSource(),
                                                                                        IntegerArgumentType.getInteger(ctx, "seconds"),
                                                                                        1
                                                                                )
                                                                        )
                                                                        .then(
                                                                                Commands.m_82129_("radiusChunks", IntegerArgumentType.integer(0, 6))
                                                                                        .executes(ctx ->
                                                                                                inspectContext(
                                                                                                        ctx.getSource(),
                                                                                                        IntegerArgumentType.getInteger(ctx, "seconds"),
                                                                                                        IntegerArgumentType.getInteger(ctx, "radiusChunks")
                                                                                                )
                                                                                        )
                                                                        )
                                                        )
                                        )
                        )

                        // ---------------- HISTORY ----------------
                        .then(
                                Commands.m_82127_("History")
                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.HISTORY))
                                        .executes(ctx ->
                                                history(ctx.getSource(), 1, 10)
                                        )
                                        .then(
                                                Commands.m_82129_("radius", IntegerArgumentType.integer(0, 4))
                                                        .executes(ctx ->
                                                                history(
                                                                        ctx.getSource(),
                                                                        IntegerArgumentType.getInteger(ctx, "radius"),
                                                                        10
                                                                )
                                                        )
                                                        .then(
                                                                Commands.m_82129_("limit", IntegerArgumentType.integer(1, 50))
                                                                        .executes(ctx ->
                                                                                history(
                                                                                        ctx.getSource(),
                                                                                        IntegerArgumentType.getInteger(ctx, "radius"),
                                                                                        IntegerArgumentType.getInteger(ctx, "limit")
                                                                                )
                                                                        )
                                                        )
                                        )
                        )

                        // ---------------- PLAYER SUMMARY ----------------
                        .then(
                                Commands.m_82127_("Player")
                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.PLAYER_SUMMARY))
                                        .then(
                                                Commands.m_82129_("name", StringArgumentType.word())
                                                        .suggests(ONLINE_PLAYER_SUGGESTIONS)
                                                        .executes(ctx ->
                                                                runPlayerSummary(
                                                                        ctx.getSource(),
                                                                        StringArgumentType.getString(ctx, "name"),
                                                                        "7d"
                                                                )
                                                        )
                                                        .then(
                                                                Commands.m_82129_("timeWindow", StringArgumentType.word())
                                                                        .executes(ctx ->
                                                                                runPlayerSummary(
                                                                                        ctx.getSource(),
                                                                                        StringArgumentType.getString(ctx, "name"),
                                                                                        StringArgumentType.getString(ctx, "timeWindow")
                                                                                )
                                                                        )
                                                        )
                                        )
                        )

                        // ---------------- CLASSIFICATION QUEUE ----------------
                        .then(
                                Commands.m_82127_("Queue")
                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.QUEUE))
                                        .executes(ctx ->
                                                QueueCommands.showQueue(ctx.getSource())
                                        )
                        )


                        // ---------------- AUDIT ----------------
                        .then(AuditCommands.build())

                        // ---------------- DATA ----------------
                        .then(DataCommands.build())

                        // ---------------- DOCTOR ----------------
                        .then(
                                Commands.m_82127_("Doctor")
                                        .executes(ctx ->
                                                DoctorCommands.runDoctor(ctx.getSource())
                                        )
                        )

                        // ---------------- SCAN ----------------
                        .then(
                                Commands.m_82127_("Scan")
                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.SCAN))
                                        .executes(ctx ->
                                                scan(ctx.getSource(), 1)
                                        )
                                        .then(
                                                Commands.m_82129_("radius", IntegerArgumentType.integer(1, 20))
                                                        .executes(ctx ->
                                                                scan(
                                                                        ctx.getSource(),
                                                                        IntegerArgumentType.getInteger(ctx, "radius")
                                                                )
                                                        )
                                        )
                        )

                        // ---------------- AREA ----------------
                        .then(
                                Commands.m_82127_("Area")
                                        .requires(source ->
                                                BlockMemoryPermissions.has(source, BlockMemoryPermissions.AREA_VIEW)
                                                        || BlockMemoryPermissions.has(source, BlockMemoryPermissions.AREA_MANAGE)
                                        )

                                        .then(
                                                Commands.m_82127_("Here")
                                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.AREA_VIEW))
                                                        .executes(AreaCommands::runAreaHere)
                                        )

                                        .then(
                                                Commands.m_82127_("Preview")
                                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.AREA_VIEW))
                                                        .then(
                                                                Commands.m_82129_("query", StringArgumentType.string())
                                                                        .suggests(AreaCommands.ALL_AREA_SUGGESTIONS)
                                                                        .executes(AreaCommands::runAreaPreview)
                                                        )
                                        )

                                        .then(
                                                Commands.m_82127_("Rename")
                                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.AREA_MANAGE))
                                                        .then(
                                                                Commands.m_82129_("query", StringArgumentType.string())
                                                                        .suggests(AreaCommands.ALL_AREA_SUGGESTIONS)
                                                                        .then(
                                                                                Commands.m_82129_("newName", StringArgumentType.greedyString())
                                                                                        .executes(AreaCommands::runAreaRename)
                                                                        )
                                                        )
                                        )

                                        .then(
                                                Commands.m_82127_("Resize")
                                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.AREA_MANAGE))
                                                        .then(
                                                                Commands.m_82129_("query", StringArgumentType.string())
                                                                        .suggests(AreaCommands.ALL_AREA_SUGGESTIONS)
                                                                        .then(
                                                                                Commands.m_82127_("Pos1")
                                                                                        .executes(ctx -> AreaCommands.runAreaResize(ctx, true))
                                                                        )
                                                                        .then(
                                                                                Commands.m_82127_("Pos2")
                                                                                        .executes(ctx -> AreaCommands.runAreaResize(ctx, false))
                                                                        )
                                                        )
                                        )

                                        .then(
                                                Commands.m_82127_("Expand")
                                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.AREA_MANAGE))
                                                        .then(
                                                                Commands.m_82129_("query", StringArgumentType.string())
                                                                        .suggests(AreaCommands.ALL_AREA_SUGGESTIONS)
                                                                        .then(
                                                                                Commands.m_82129_("chunks", IntegerArgumentType.integer(1, 128))
                                                                                        .executes(AreaCommands::runAreaExpand)
                                                                        )
                                                        )
                                        )

                                        .then(
                                                Commands.m_82127_("Shrink")
                                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.AREA_MANAGE))
                                                        .then(
                                                                Commands.m_82129_("query", StringArgumentType.string())
                                                                        .suggests(AreaCommands.ALL_AREA_SUGGESTIONS)
                                                                        .then(
                                                                                Commands.m_82129_("chunks", IntegerArgumentType.integer(1, 128))
                                                                                        .executes(AreaCommands::runAreaShrink)
                                                                        )
                                                        )
                                        )

                                        .then(
                                                Commands.m_82127_("Watch")
                                                        .then(
                                                                Commands.m_82127_("Add")
                                                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.AREA_MANAGE))
                                                                        .then(
                                                                                Commands.m_82129_("name", StringArgumentType.string())
                                                                                        .then(
                                                                                                Commands.m_82129_("x1", IntegerArgumentType.integer())
                                                                                                        .then(
                                                                                                                Commands.m_82129_("y1", IntegerArgumentType.integer())
                                                                                                                        .then(
                                                                                                                                Commands.m_82129_("z1", IntegerArgumentType.integer())
                                                                                                                                        .then(
                                                                                                                                                Commands.m_82129_("x2", IntegerArgumentType.integer())
                                                                                                                                                        .then(
                                                                                                                                                                Commands.m_82129_("y2", IntegerArgumentType.integer())
                                                                                                                                                                        .then(
                                                                                                                                                                                Commands.m_82129_("z2", IntegerArgumentType.integer())
                                                                                                                                                                                        .executes(ctx -> AreaCommands.runAreaAdd(ctx, BlockMemoryData.StaffAreaType.WATCHED))
                                                                                                                                                                        )
                                                                                                                                                        )
                                                                                                                                        )
                                                                                                                        )
                                                                                                        )
                                                                                        )
                                                                        )
                                                        )
                                                        .then(
                                                                Commands.m_82127_("List")
                                                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.AREA_VIEW))
                                                                        .executes(ctx -> AreaCommands.showAreas(ctx.getSource(), BlockMemoryData.StaffAreaType.WATCHED))
                                                        )
                                                        .then(
                                                                Commands.m_82127_("Archived")
                                                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.AREA_VIEW))
                                                                        .executes(ctx -> AreaCommands.showArchivedAreas(ctx.getSource(), BlockMemoryData.StaffAreaType.WATCHED))
                                                        )
                                                        .then(
                                                                Commands.m_82127_("Restore")
                                                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.AREA_MANAGE))
                                                                        .then(
                                                                                Commands.m_82129_("id", LongArgumentType.longArg(1L))
                                                                                        .executes(ctx -> AreaCommands.runAreaRestore(ctx, BlockMemoryData.StaffAreaType.WATCHED))
                                                                        )
                                                        )
                                                        .then(
                                                                Commands.m_82127_("Delete")
                                                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.AREA_MANAGE))
                                                                        .then(
                                                                                Commands.m_82129_("id", LongArgumentType.longArg(1L))
                                                                                        .executes(ctx -> AreaCommands.runAreaDelete(ctx, BlockMemoryData.StaffAreaType.WATCHED))
                                                                                        .then(
                                                                                                Commands.m_82127_("Confirm")
                                                                                                        .executes(ctx -> AreaCommands.runAreaDeleteConfirm(ctx, BlockMemoryData.StaffAreaType.WATCHED))
                                                                                        )
                                                                        )
                                                        )
                                                        .then(
                                                                Commands.m_82127_("Remove")
                                                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.AREA_MANAGE))
                                                                        .then(
                                                                                Commands.m_82129_("query", StringArgumentType.string())
                                                                                        .suggests(AreaCommands.WATCHED_AREA_SUGGESTIONS)
                                                                                        .executes(ctx -> AreaCommands.runAreaRemove(ctx, BlockMemoryData.StaffAreaType.WATCHED))
                                                                        )
                                                        )
                                        )

                                        .then(
                                                Commands.m_82127_("Suppress")
                                                        .then(
                                                                Commands.m_82127_("Add")
                                                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.AREA_MANAGE))
                                                                        .then(
                                                                                Commands.m_82129_("name", StringArgumentType.string())
                                                                                        .then(
                                                                                                Commands.m_82129_("x1", IntegerArgumentType.integer())
                                                                                                        .then(
                                                                                                                Commands.m_82129_("y1", IntegerArgumentType.integer())
                                                                                                                        .then(
                                                                                                                                Commands.m_82129_("z1", IntegerArgumentType.integer())
                                                                                                                                        .then(
                                                                                                                                                Commands.m_82129_("x2", IntegerArgumentType.integer())
                                                                                                                                                        .then(
                                                                                                                                                                Commands.m_82129_("y2", IntegerArgumentType.integer())
                                                                                                                                                                        .then(
                                                                                                                                                                                Commands.m_82129_("z2", IntegerArgumentType.integer())
                                                                                                                                                                                        .executes(ctx -> AreaCommands.runAreaAdd(ctx, BlockMemoryData.StaffAreaType.SUPPRESSED))
                                                                                                                                                                        )
                                                                                                                                                        )
                                                                                                                                        )
                                                                                                                        )
                                                                                                        )
                                                                                        )
                                                                        )
                                                        )
                                                        .then(
                                                                Commands.m_82127_("List")
                                                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.AREA_VIEW))
                                                                        .executes(ctx -> AreaCommands.showAreas(ctx.getSource(), BlockMemoryData.StaffAreaType.SUPPRESSED))
                                                        )
                                                        .then(
                                                                Commands.m_82127_("Archived")
                                                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.AREA_VIEW))
                                                                        .executes(ctx -> AreaCommands.showArchivedAreas(ctx.getSource(), BlockMemoryData.StaffAreaType.SUPPRESSED))
                                                        )
                                                        .then(
                                                                Commands.m_82127_("Restore")
                                                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.AREA_MANAGE))
                                                                        .then(
                                                                                Commands.m_82129_("id", LongArgumentType.longArg(1L))
                                                                                        .executes(ctx -> AreaCommands.runAreaRestore(ctx, BlockMemoryData.StaffAreaType.SUPPRESSED))
                                                                        )
                                                        )
                                                        .then(
                                                                Commands.m_82127_("Delete")
                                                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.AREA_MANAGE))
                                                                        .then(
                                                                                Commands.m_82129_("id", LongArgumentType.longArg(1L))
                                                                                        .executes(ctx -> AreaCommands.runAreaDelete(ctx, BlockMemoryData.StaffAreaType.SUPPRESSED))
                                                                                        .then(
                                                                                                Commands.m_82127_("Confirm")
                                                                                                        .executes(ctx -> AreaCommands.runAreaDeleteConfirm(ctx, BlockMemoryData.StaffAreaType.SUPPRESSED))
                                                                                        )
                                                                        )
                                                        )
                                                        .then(
                                                                Commands.m_82127_("Remove")
                                                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.AREA_MANAGE))
                                                                        .then(
                                                                                Commands.m_82129_("query", StringArgumentType.string())
                                                                                        .suggests(AreaCommands.SUPPRESSED_AREA_SUGGESTIONS)
                                                                                        .executes(ctx -> AreaCommands.runAreaRemove(ctx, BlockMemoryData.StaffAreaType.SUPPRESSED))
                                                                        )
                                                        )
                                        )

                                        .then(
                                                Commands.m_82127_("Inspect")
                                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.AREA_VIEW))
                                                        .then(
                                                                Commands.m_82129_("query", StringArgumentType.string())
                                                                        .suggests(AreaCommands.ALL_AREA_SUGGESTIONS)
                                                                        .executes(AreaCommands::runAreaInspect)
                                                        )
                                        )
                        )

                        // ---------------- BLOCK NOTES ----------------
                        .then(
                                Commands.m_82127_("Note")
                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.BLOCK_NOTES))
                                        .then(
                                                Commands.m_82129_("text", StringArgumentType.greedyString())
                                                        .executes(ctx -> {
                                                            // Checked at run time on every call, so turning the
                                                            // config value off blocks new notes at once. The
                                                            // refusal goes to the source before m_81375_ is ever
                                                            // called.
                                                            if (!BlockMemoryConfig.ENABLE_NOTES.get()) {
                                                                ctx.getSource().m_81352_(
                                                                        Component.m_237113_("Block notes are disabled on this server.")
                                                                );
                                                                return 0;
                                                            }

                                                            Player player = ctx.getSource().m_81375_();
                                                            // Gets the look target from player.m_19907_ with
                                                            // 5.0, 0.0F and false. Both the hit's class and its
                                                            // type must say BLOCK, whereas inspect checks only
                                                            // the class.
                                                            HitResult hit = player.m_19907_(5.0, 0.0F, false);

                                                            if (hit instanceof BlockHitResult bhr && hit.m_6662_() == HitResult.Type.BLOCK) {
                                                                // The note attaches to the exact hit block, not to a
                                                                // neighbour chosen by pickBestRecordedPos. A note
                                                                // can therefore only go on a block that has a record
                                                                // of its own.
                                                                BlockPos pos = bhr.m_82425_();
                                                                ServerLevel level = (ServerLevel) player.m_9236_();
                                                                BlockMemoryData data = BlockMemoryData.get(level);
                                                                BlockMemoryData.Entry entry = data.get(pos);

                                                                // Notes live inside Entry, so a block with no record
                                                                // cannot carry one, and nothing is created here to
                                                                // hold it.
                                                                if (entry == null) {
                                                                    player.m_213846_(
                                                                            Component.m_237113_("No record exists for this block.")
                                                                    );
                                                                    return 0;
                                                                }

                                                                // greedyString takes the rest of the input. After
                                                                // trimming, text made only of spaces is refused
                                                                // below, and a stored note never starts or ends with
                                                                // whitespace.
                                                                String text = StringArgumentType.getString(ctx, "text").trim();
                                                                if (text.isEmpty()) {
                                                                    player.m_213846_(
                                                                            Component.m_237113_("Note cannot be empty.")
                                                                    );
                                                                    return 0;
                                                                }

                                                                // The Entry is rebuilt rather than changed. Every
                                                                // field is copied from the old record except the
                                                                // three note fields, which get the trimmed text, the
                                                                // author's UUID and the current wall-clock time. The
                                                                // argument order must match the Entry constructor
                                                                // exactly. Several neighbouring parameters share a
                                                                // type, so a swap would still compile.
                                                                BlockMemoryData.Entry updated = new BlockMemoryData.Entry(
                                                                        entry.uuid,
                                                                        entry.day,
                                                                        entry.mcTicks,
                                                                        entry.method,
                                                                        entry.batchSize,
                                                                        entry.batchId,
                                                                        entry.realMillis,
                                                                        entry.placerZoneId,
                                                                        text,
                                                                        player.m_20148_(),
                                                                        System.currentTimeMillis(),
                                                                        entry.removerUuid,
                                                                        entry.removedRealMillis,
                                                                        entry.removalMethod
                                                                );

                                                                // setEntry replaces the record at pos, so an
                                                                // existing note is overwritten, not added to.
                                                                data.setEntry(pos, updated);

                                                                player.m_213846_(
                                                                        Component.m_237113_("Block note saved.")
                                                                );
                                                                return 1;
                                                            }

                                                            player.m_213846_(
                                                                    Component.m_237113_("Look at a block to attach a note.")
                                                            );
                                                            return 0;
                                                        })
                                        )
                        )

                        .then(
                                Commands.m_82127_("Clearnote")
                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.BLOCK_NOTES))
                                        .executes(ctx -> {
                                            // Clearnote uses the same config gate and look-target
                                            // checks as Note, so it also works only on the exact
                                            // hit block and only while notes are enabled.
                                            if (!BlockMemoryConfig.ENABLE_NOTES.get()) {
                                                ctx.getSource().m_81352_(
                                                        Component.m_237113_("Block notes are disabled on this server.")
                                                );
                                                return 0;
                                            }

                                            Player player = ctx.getSource().m_81375_();
                                            HitResult hit = player.m_19907_(5.0, 0.0F, false);

                                            if (hit instanceof BlockHitResult bhr && hit.m_6662_() == HitResult.Type.BLOCK) {
                                                BlockPos pos = bhr.m_82425_();
                                                ServerLevel level = (ServerLevel) player.m_9236_();
                                                BlockMemoryData data = BlockMemoryData.get(level);
                                                BlockMemoryData.Entry entry = data.get(pos);

                                                if (entry == null) {
                                                    player.m_213846_(
                                                            Component.m_237113_("No record exists for this block.")
                                                    );
                                                    return 0;
                                                }

                                                // Resets the three note fields to an empty string, a
                                                // null author and 0L, and keeps the placement and
                                                // removal data. runPlayerSummary skips such records
                                                // when listing staff notes. It requires a non-blank
                                                // note, a non-null author and a positive time.
                                                BlockMemoryData.Entry cleared = new BlockMemoryData.Entry(
                                                        entry.uuid,
                                                        entry.day,
                                                        entry.mcTicks,
                                                        entry.method,
                                                        entry.batchSize,
                                                        entry.batchId,
                                                        entry.realMillis,
                                                        entry.placerZoneId,
                                                        "",
                                                        null,
                                                        0L,
                                                        entry.removerUuid,
                                                        entry.removedRealMillis,
                                                        entry.removalMethod
                                                );

                                                // The rebuilt record is written even when the block
                                                // had no note, so running Clearnote twice reports
                                                // success both times.
                                                data.setEntry(pos, cleared);

                                                player.m_213846_(
                                                        Component.m_237113_("Block note cleared.")
                                                );
                                                return 1;
                                            }

                                            player.m_213846_(
                                                    Component.m_237113_("Look at a block to clear its note.")
                                            );
                                            return 0;
                                        })
                        )

                        // ---------------- ALERTS ----------------
                        .then(AlertCommands.build())

                        // ---------------- INCIDENTS ----------------
                        .then(IncidentCommands.build())

                        // ---------------- TZ ----------------
                        .then(
                                Commands.m_82127_("Tz")
                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.TIMEZONE))
                                        .then(
                                                Commands.m_82129_("zoneId", StringArgumentType.greedyString())
                                                        .suggests(ZONE_SUGGESTIONS)
                                                        .executes(ctx -> {
                                                            // Stores the timezone per player UUID through
                                                            // BlockMemoryTimezones; the greedy argument accepts
                                                            // the whole remaining text, spaces included.
                                                            Player player = ctx.getSource().m_81375_();
                                                            String zoneId = StringArgumentType.getString(ctx, "zoneId").trim();

                                                            try {
                                                                // ZoneId.of is called only to check the input. It
                                                                // throws for unknown or malformed IDs, and any
                                                                // exception leads to the error message. The parsed
                                                                // result is discarded and the trimmed text is stored
                                                                // as typed. Offset forms that ZoneId.of accepts,
                                                                // such as +02:00, are stored too.
                                                                ZoneId.of(zoneId);
                                                            } catch (Exception ex) {
                                                                player.m_213846_(
                                                                        Component.m_237113_("Invalid timezone. Example: Europe/London or America/New_York")
                                                                );
                                                                return 0;
                                                            }

                                                            BlockMemoryTimezones.setZone(player.m_20148_(), zoneId);

                                                            player.m_213846_(
                                                                    Component.m_237113_("BlockMemory timezone set to: " + zoneId)
                                                            );
                                                            return 1;
                                                        })
                                        )
                        )

                        .then(
                                Commands.m_82127_("Tzclear")
                                        .requires(source -> BlockMemoryPermissions.has(source, BlockMemoryPermissions.TIMEZONE))
                                        .executes(ctx -> {
                                            Player player = ctx.getSource().m_81375_();
                                            // Stores an empty string for the player through the
                                            // same setZone call, without the ZoneId check that Tz
                                            // performs.
                                            BlockMemoryTimezones.setZone(player.m_20148_(), "");
                                            player.m_213846_(
                                                    Component.m_237113_("BlockMemory timezone cleared.")
                                            );
                                            return 1;
                                        })
                        )

                        // ---------------- HELP ----------------
                        .then(
                                Commands.m_82127_("Help")
                                        .executes(ctx -> {
                                            // Help sends only fixed text: a title, a divider line
                                            // and four sections of command lines through sendHelp,
                                            // separated by empty messages. It reads nothing from
                                            // BlockMemoryData and always returns 1.
                                            Player player = ctx.getSource().m_81375_();

                                            player.m_213846_(Component.m_237113_("BlockMemory Commands")
                                                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));

                                            player.m_213846_(Component.m_237113_("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")
                                                    .m_130940_(ChatFormatting.DARK_GRAY));

                                            player.m_213846_(Component.m_237113_("Investigation")
                                                    .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD));
                                            // Each line is a literal string, so the help text does
                                            // not follow changes to the registered tree. It must
                                            // be edited by hand whenever branches are renamed or
                                            // added.
                                            sendHelp(player, "/blockmemory Inspect", "Inspect who placed or removed a block");
                                            sendHelp(player, "/blockmemory History [radius] [limit]", "Show block placement/removal history");
                                            sendHelp(player, "/blockmemory Player", "Show tracked player activity summary");
                                            sendHelp(player, "/blockmemory Queue", "Show pending staff review and claim counts");
                                            sendHelp(player, "/blockmemory Audit", "Show recent BlockMemory staff actions");
                                            sendHelp(player, "/Blockmemory Doctor", "Write a BlockMemory doctor report for server setup/support");
                                            sendHelp(player, "/blockmemory Scan [radius]", "Scan nearby chunks for tracked blocks");
                                            sendHelp(player, "/blockmemory Alerts", "Show recent saved burst alerts");
                                            sendHelp(player, "/blockmemory Alerts inspect <id>", "Show details for a saved alert");
                                            sendHelp(player, "/blockmemory Alerts claim <id>", "Claim an alert so other staff know it is being handled");
                                            sendHelp(player, "/blockmemory Alerts unclaim <id>", "Remove the claim from an alert");
                                            sendHelp(player, "/blockmemory Alerts delete <id>", "Delete a saved alert by id");
                                            sendHelp(player, "/blockmemory Area watch add <name> <x1> <y1> <z1> <x2> <y2> <z2>", "Add a saved watched area in the current dimension");
                                            sendHelp(player, "/blockmemory Area suppress add <name> <x1> <y1> <z1> <x2> <y2> <z2>", "Add a saved suppressed area in the current dimension");
                                            sendHelp(player, "/blockmemory Area inspect <idOrName>", "Inspect a saved area by id or exact name");
                                            sendHelp(player, "/blockmemory Area here", "Show saved watched/suppressed areas at your current position");
                                            sendHelp(player, "/blockmemory Area preview <idOrName>", "Show a particle outline for a saved area");
                                            sendHelp(player, "/blockmemory Area rename <idOrName> <newName>", "Rename a saved area");
                                            sendHelp(player, "/blockmemory Area resize <idOrName> pos1", "Move one corner of a saved area to your current position");
                                            sendHelp(player, "/blockmemory Area resize <idOrName> pos2", "Move the other corner of a saved area to your current position");
                                            sendHelp(player, "/blockmemory Area expand <idOrName> <chunks>", "Expand a saved area horizontally by chunk radius");
                                            sendHelp(player, "/blockmemory Area shrink <idOrName> <chunks>", "Shrink a saved area horizontally by chunk radius");

                                            player.m_213846_(Component.m_237113_(""));

                                            player.m_213846_(Component.m_237113_("Incidents")
                                                    .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));
                                            sendHelp(player, "/blockmemory Incidents", "Show recent incidents");
                                            sendHelp(player, "/blockmemory Incidents tnt", "Show TNT death incidents");
                                            sendHelp(player, "/blockmemory Incidents suffocation", "Show suffocation incidents");
                                            sendHelp(player, "/blockmemory Incidents claim <id>", "Claim an incident so other staff know it is being handled");
                                            sendHelp(player, "/blockmemory Incidents unclaim <id>", "Remove the claim from an incident");
                                            sendHelp(player, "/blockmemory Incidents review <id> <state>", "Mark an incident as reviewed");
                                            sendHelp(player, "/blockmemory Incidents note <id> <text>", "Attach a staff note to an incident");
                                            sendHelp(player, "/blockmemory Incidents inspect <id>", "Show details for a single incident");

                                            player.m_213846_(Component.m_237113_(""));

                                            player.m_213846_(Component.m_237113_("Block Notes")
                                                    .m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD));
                                            sendHelp(player, "/blockmemory Note <text>", "Attach a note to the looked-at block");
                                            sendHelp(player, "/blockmemory Clearnote", "Remove a block note");

                                            player.m_213846_(Component.m_237113_(""));

                                            player.m_213846_(Component.m_237113_("Preferences")
                                                    .m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD));
                                            sendHelp(player, "/blockmemory Area watch list", "List saved watched areas");
                                            sendHelp(player, "/blockmemory Area watch remove <idOrName>", "Remove a saved watched area by id or exact name");
                                            sendHelp(player, "/blockmemory Area suppress list", "List saved suppressed areas");
                                            sendHelp(player, "/blockmemory Area suppress remove <idOrName>", "Remove a saved suppressed area by id or exact name");
                                            sendHelp(player, "/blockmemory Tz <zone>", "Set your timezone for timestamps");
                                            sendHelp(player, "/blockmemory Tzclear", "Clear your timezone");

                                            return 1;
                                        })
                        )
        );
    }

    /**
     * Builds one help line as the command in gray followed by " - " and the description in dark
     * gray, sent together as a single message.
     */
    private static void sendHelp(Player player, String command, String description) {
        player.m_213846_(
                Component.m_237113_(" " + command)
                        .m_130940_(ChatFormatting.GRAY)
                        .m_7220_(
                                Component.m_237113_(" - " + description)
                                        .m_130940_(ChatFormatting.DARK_GRAY)
                        )
        );
    }

    // ==================================================
    // SCAN
    // ==================================================

    private static class ScanActorRow {
        /**
         * Display name for one actor in the scan summary. The constructor replaces a null or blank
         * name with Unknown, so the summary never prints an empty name.
         */
        final String name;
        /**
         * Number of placements plus removals credited to this actor inside the scan area; rows are
         * ranked by it.
         */
        final int actions;

        ScanActorRow(String name, int actions) {
            this.name = name != null && !name.isBlank() ? name : "Unknown";
            this.actions = actions;
        }
    }

    /**
     * Escapes text for use inside a JSON string value; null yields an empty string.
     */
    private static String jsonEscape(String value) {
        if (value == null) {
            return "";
        }
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled again; for example, a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Turns the per-UUID counts and the unknown count into one line ranked by actions. It shows at
     * most limit rows, followed by a count of the rest. Take counts A=5, B=3, unknown 2 and C=1
     * with limit 3. The result reads A — 5 actions; B — 3 actions; Unknown — 2 actions; +1 more.
     * With no rows at all it returns None.
     */
    private static String buildTopScanActorsSummary(
            CommandSourceStack source,
            Map<UUID, Integer> actorCounts,
            int unknownActorActions,
            int limit
    ) {
        List<ScanActorRow> rows = new ArrayList<>();

        for (Map.Entry<UUID, Integer> entry : actorCounts.entrySet()) {
            UUID uuid = entry.getKey();
            // A null count is treated as zero. Entries with zero actions or a null UUID key are
            // left out, so only actors with at least one action get a row.
            int actions = entry.getValue() == null ? 0 : entry.getValue();
            if (uuid != null && actions > 0) {
                // CommandSupport.resolveDisplayNameForUuid runs once for every actor before the
                // list is cut to limit, not only for the rows shown.
                rows.add(new ScanActorRow(CommandSupport.resolveDisplayNameForUuid(source, uuid), actions));
            }
        }

        // Actions with no recorded actor form a single Unknown row, which competes in the ranking
        // like any other row.
        if (unknownActorActions > 0) {
            rows.add(new ScanActorRow("Unknown", unknownActorActions));
        }

        // Sorted by actions, highest first. List.sort is stable, so tied rows keep their insertion
        // order. For UUID rows that is HashMap iteration order, and the Unknown row comes after
        // them.
        rows.sort((a, b) -> Integer.compare(b.actions, a.actions));

        if (rows.isEmpty()) {
            return "None";
        }

        StringBuilder sb = new StringBuilder();
        int shown = 0;

        for (ScanActorRow row : rows) {
            if (shown >= limit) break;

            if (sb.length() > 0) {
                sb.append("; ");
            }

            // The word action gets an s for every count except exactly 1.
            sb.append(row.name).append(" — ").append(row.actions).append(" action")
                    .append(row.actions == 1 ? "" : "s");
            shown++;
        }

        // rows.size() - shown is the number of ranked rows cut by limit; nothing is appended when
        // all rows fit.
        if (rows.size() > shown) {
            sb.append("; +").append(rows.size() - shown).append(" more");
        }

        return sb.toString();
    }

    /**
     * Builds up to limit recent placement or removal phrases from entries the caller has already
     * sorted newest first. It walks the whole sorted list and filters by chunk distance here, so
     * limit counts only entries inside the square of chunks around the centre.
     */
    private static String buildScanRecentActionsSummary(
            CommandSourceStack source,
            List<Map.Entry<BlockPos, BlockMemoryData.Entry>> entries,
            int centerChunkX,
            int centerChunkZ,
            int radius,
            int limit
    ) {
        StringBuilder sb = new StringBuilder();
        int shown = 0;

        for (Map.Entry<BlockPos, BlockMemoryData.Entry> entry : entries) {
            if (shown >= limit) break;

            BlockPos pos = entry.getKey();
            BlockMemoryData.Entry e = entry.getValue();

            // An arithmetic shift by 4 is floor division by 16, so it gives the right chunk index
            // for negative coordinates too: x 17 gives 1, x -1 gives -1 and x -17 gives -2.
            int cx = pos.m_123341_() >> 4;
            int cz = pos.m_123343_() >> 4;

            // The test is per axis, so the area is a square with 2 * radius + 1 chunks on each
            // side; radius 1 covers 3 by 3 chunks.
            if (Math.abs(cx - centerChunkX) > radius || Math.abs(cz - centerChunkZ) > radius)
                continue;

            // A record with a removal time is reported as a removal by removerUuid at that time.
            // Otherwise it is reported as a placement by uuid at realMillis.
            boolean removed = e.removedRealMillis > 0L;
            long time = removed ? e.removedRealMillis : e.realMillis;
            UUID actorUuid = removed ? e.removerUuid : e.uuid;

            // Records with no usable time are skipped and do not count toward limit.
            if (time <= 0L)
                continue;

            // A null actor prints as Unknown without calling the resolver.
            String actorName = actorUuid == null
                    ? "Unknown"
                    : CommandSupport.resolveDisplayNameForUuid(source, actorUuid);

            if (sb.length() > 0) {
                sb.append("; ");
            }

            sb.append(removed ? "REMOVED" : "PLACED").append(" by ").append(actorName).append(" at ")
                    .append(pos.m_123344_()).append(" ").append(CommandSupport.timeAgo(time));
            shown++;
        }

        // Returns None when nothing in range had a time, the same text buildTopScanActorsSummary
        // uses for no rows.
        return sb.length() == 0 ? "None" : sb.toString();
    }

    /**
     * Writes the scan result as two files in the server's logs/blockmemory directory. One is a
     * key=value text block and the other a JSON document, both holding the same counts, ratios,
     * summaries and assessment. Entity counts, batch statistics and the time span are not written
     * here; they appear only in the log block from logSparkReport.
     */
    private static void writeScanFiles(
            ServerLevel level,
            int radius,
            int centerChunkX,
            int centerChunkZ,
            int total,
            int playerCount,
            int massCount,
            int commandCount,
            double playerRatio,
            double massRatio,
            double commandRatio,
            String assessment,
            String confidence,
            String topActorsSummary,
            String recentActionsSummary
    ) {
        try {
            // Gets the directory from the server's m_129971_ for logs/blockmemory. mkdirs returns
            // false both when creation fails and when the directory already exists, so the warning
            // is logged only if the directory still does not exist afterwards. Writing is tried
            // either way, and any failure lands in the catch below.
            File dir = level.m_7654_().m_129971_("logs/blockmemory");
            if (!dir.mkdirs() && !dir.exists()) {
                LOGGER.warn("Failed to create directory: {}", dir);
            }

            // The timestamp uses the server's local clock down to the second. Two scans with the
            // same radius in the same second get the same base name. new PrintWriter(File)
            // truncates, so the later scan replaces the earlier files.
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            String baseName = "scan-" + timestamp + "_radius-" + radius;

            File txt = new File(dir, baseName + ".txt");
            File json = new File(dir, baseName + ".json");

            // try-with-resources closes and flushes each writer, and the JSON file is opened only
            // after the text file has been written.
            try (PrintWriter out = new PrintWriter(txt)) {
                out.println("[BlockMemoryScan]");
                out.println("blockmemory.scan.version=1");
                out.println("blockmemory.scan.world=" + level.m_46472_().m_135782_());
                out.println("blockmemory.scan.center_chunk_x=" + centerChunkX);
                out.println("blockmemory.scan.center_chunk_z=" + centerChunkZ);
                out.println("blockmemory.scan.radius_chunks=" + radius);
                out.println("blockmemory.scan.total_blocks=" + total);
                out.println("blockmemory.scan.method.player=" + playerCount);
                out.println("blockmemory.scan.method.mass_place=" + massCount);
                out.println("blockmemory.scan.method.command=" + commandCount);
                // Ratios are written with three decimals, so 2 out of 3 appears as 0.667.
                out.println("blockmemory.scan.ratio.player=" + String.format("%.3f", playerRatio));
                out.println("blockmemory.scan.ratio.mass_place=" + String.format("%.3f", massRatio));
                out.println("blockmemory.scan.ratio.command=" + String.format("%.3f", commandRatio));
                out.println("blockmemory.scan.top_actors=" + topActorsSummary);
                out.println("blockmemory.scan.recent_actions=" + recentActionsSummary);
                out.println("blockmemory.scan.assessment.primary=" + assessment);
                out.println("blockmemory.scan.assessment.confidence=" + confidence);
                out.println("[EndBlockMemoryScan]");
            }

            try (PrintWriter out = new PrintWriter(json)) {
                out.println("{");
                out.println("  \"version\": 1,");
                out.println("  \"world\": \"" + level.m_46472_().m_135782_() + "\",");
                out.println("  \"centerChunk\": { \"x\": " + centerChunkX + ", \"z\": " + centerChunkZ + " },");
                out.println("  \"radiusChunks\": " + radius + ",");
                out.println("  \"totalBlocks\": " + total + ",");
                out.println("  \"methods\": {");
                out.println("    \"player\": " + playerCount + ",");
                out.println("    \"mass_place\": " + massCount + ",");
                out.println("    \"command\": " + commandCount);
                out.println("  },");
                out.println("  \"ratios\": {");
                out.println("    \"player\": " + String.format("%.3f", playerRatio) + ",");
                out.println("    \"mass_place\": " + String.format("%.3f", massRatio) + ",");
                out.println("    \"command\": " + String.format("%.3f", commandRatio));
                out.println("  },");
                // Only the two free-text summaries, which hold resolved player names, pass through
                // jsonEscape. The counts are written bare, and assessment and confidence come from
                // the fixed words chosen in scan.
                out.println("  \"topActors\": \"" + jsonEscape(topActorsSummary) + "\",");
                out.println("  \"recentActions\": \"" + jsonEscape(recentActionsSummary) + "\",");
                out.println("  \"assessment\": {");
                out.println("    \"primary\": \"" + assessment + "\",");
                out.println("    \"confidence\": \"" + confidence + "\"");
                out.println("  }");
                out.println("}");
            }
        } catch (Exception ex) {
            // Any exception, including a file that cannot be created, is logged and swallowed, so
            // the rest of the scan output still reaches chat.
            LOGGER.error("Failed to write BlockMemory scan files", ex);
        }
    }

    /**
     * Counts every record within radius chunks of the player's chunk by method and collects actor,
     * time and batch statistics. It then counts entities in the same chunk square. Output order
     * is: counts in chat, the log block through logSparkReport, the two report files, then the
     * assessment line and hints in chat.
     */
    private static int scan(CommandSourceStack source, int radius) throws CommandSyntaxException {

        Player player = source.m_81375_();
        ServerLevel level = source.m_81372_();

        // Repeats the brigadier bounds of 1..20, so a direct call with any other value stays in
        // range; 20 gives a square of 41 by 41 chunks.
        radius = Math.max(1, Math.min(radius, 20));

        // The centre chunk comes from the player's own block position, not from the look target as
        // in inspectContext.
        BlockPos center = player.m_20183_();
        int centerChunkX = center.m_123341_() >> 4;
        int centerChunkZ = center.m_123343_() >> 4;

        // ---------------- BLOCK SCAN ----------------

        BlockMemoryData data = BlockMemoryData.get(level);

        int total = 0;
        int playerCount = 0;
        int massCount = 0;
        int commandCount = 0;

        // Counts actions per actor UUID for the top-actors line. Records with no actor go to the
        // separate unknown counter, so they show up as one Unknown row.
        Map<UUID, Integer> scanActorCounts = new HashMap<>();
        int unknownScanActorActions = 0;

        long earliest = Long.MAX_VALUE;
        // earliest starts at Long.MAX_VALUE and latest at 0, so the first placement time seen sets
        // both.
        long latest = 0;

        int maxBatch = 0;
        int batchSum = 0;

        int largeBatchCount = 0;

        // Walks every record stored for this level, so the cost grows with the size of the whole
        // store rather than with radius.
        for (var entry : data.data.entrySet()) {

            BlockPos pos = entry.getKey();
            BlockMemoryData.Entry e = entry.getValue();

            int cx = pos.m_123341_() >> 4;
            int cz = pos.m_123343_() >> 4;

            if (Math.abs(cx - centerChunkX) > radius || Math.abs(cz - centerChunkZ) > radius)
                continue;

            total++;

            // Only the method strings PLAYER, MASS_PLACE and COMMAND are counted. Any other value
            // adds to total but to none of the three, so the three counts can sum to less than
            // total and the ratios to less than 1.
            switch (e.method) {
                case "PLAYER" -> playerCount++;
                case "MASS_PLACE" -> massCount++;
                case "COMMAND" -> commandCount++;
            }

            // Placer and remover each count as one action
            if (e.uuid != null) {
                scanActorCounts.put(e.uuid, scanActorCounts.getOrDefault(e.uuid, 0) + 1);
            } else {
                // A record with no placer UUID adds one unknown action, and its placement still
                // counts toward total.
                unknownScanActorActions++;
            }

            // A removal adds a second action for the remover. A block placed by A and removed by B
            // gives A and B one each, while one placed and removed by A gives A two.
            if (e.removedRealMillis > 0L) {
                if (e.removerUuid != null) {
                    scanActorCounts.put(e.removerUuid, scanActorCounts.getOrDefault(e.removerUuid, 0) + 1);
                } else {
                    unknownScanActorActions++;
                }
            }

            // Earliest and latest come from placement time only, in whole seconds. Removal times
            // and removal-only records, which have no placement time, do not move them.
            if (e.realMillis > 0L) {
                long seconds = e.realMillis / 1000L;

                earliest = Math.min(earliest, seconds);
                latest = Math.max(latest, seconds);
            }

            // Batch statistics cover every record in range, including removed ones. batchSum is
            // later divided by total, so 10 records whose batch sizes add up to 130 average 13.0.
            maxBatch = Math.max(maxBatch, e.batchSize);
            batchSum += e.batchSize;

            // A batch of 64 or more counts as large; the log reports only this count, not the
            // sizes.
            if (e.batchSize >= 64)
                largeBatchCount++;
        }

        int minChunkX = centerChunkX - radius;
        int maxChunkX = centerChunkX + radius;

        int minChunkZ = centerChunkZ - radius;
        int maxChunkZ = centerChunkZ + radius;

        // This second list copies every record of the level and sorts it newest first, by removal
        // time if set, otherwise by placement time; records with neither time sort last.
        // buildScanRecentActionsSummary filters it by area afterwards.
        List<Map.Entry<BlockPos, BlockMemoryData.Entry>> entries = new ArrayList<>(data.data.entrySet());

        entries.sort((a, b) -> {
            long ta = a.getValue().removedRealMillis > 0L ? a.getValue().removedRealMillis : a.getValue().realMillis;
            long tb = b.getValue().removedRealMillis > 0L ? b.getValue().removedRealMillis : b.getValue().realMillis;
            return Long.compare(tb, ta);
        });

        // Fixes the limits at 3 actors and 5 recent actions. The two resulting strings go
        // unchanged to chat, the copy text, the text file and the JSON.
        String topActorsSummary = buildTopScanActorsSummary(source, scanActorCounts, unknownScanActorActions, 3);
        String recentActionsSummary = buildScanRecentActionsSummary(source, entries, centerChunkX, centerChunkZ, radius, 5);

        // ---------------- ENTITY SCAN ----------------

        int entityTotal = 0;
        int itemEntityCount = 0;
        int livingEntityCount = 0;

        // Tests entities from the level's m_142646_().m_142273_() against the same chunk square,
        // written here as min and max bounds instead of absolute differences.
        for (Entity entity : level.m_142646_().m_142273_()) {

            BlockPos pos = entity.m_20183_();

            int cx = pos.m_123341_() >> 4;
            int cz = pos.m_123343_() >> 4;

            if (cx < minChunkX || cx > maxChunkX || cz < minChunkZ || cz > maxChunkZ)
                continue;

            entityTotal++;

            // ItemEntity is checked first and counted only as an item. Other LivingEntity
            // instances count as living, and everything else adds only to entityTotal.
            if (entity instanceof ItemEntity)
                itemEntityCount++;

            else if (entity instanceof LivingEntity)
                livingEntityCount++;
        }

        // If no record had a placement time, earliest is still Long.MAX_VALUE. Resetting it to 0
        // makes logSparkReport skip the time lines, because it prints them only when both ends are
        // positive.
        if (earliest == Long.MAX_VALUE)
            earliest = 0;

        // Guards the division when the area holds no records, in which case avgBatch is 0.0.
        double avgBatch = total > 0 ? (double) batchSum / total : 0.0;

        // ---------------- MESSAGE OUTPUT ----------------

        player.m_213846_(
                Component.m_237113_("BlockMemory Scan")
                        .m_130940_(ChatFormatting.BOLD)
        );

        player.m_213846_(
                Component.m_237113_(" Radius: " + radius + " chunks")
        );

        player.m_213846_(
                Component.m_237113_(" Total blocks: ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(String.valueOf(total)).m_130940_(ChatFormatting.WHITE))
        );

        player.m_213846_(
                Component.m_237113_(" Player: ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(String.valueOf(playerCount)).m_130940_(ChatFormatting.GREEN))
        );

        player.m_213846_(
                Component.m_237113_(" Mass-Place: ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(String.valueOf(massCount)).m_130940_(ChatFormatting.RED))
        );

        player.m_213846_(
                Component.m_237113_(" Command: ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(String.valueOf(commandCount)).m_130940_(ChatFormatting.LIGHT_PURPLE))
        );

        player.m_213846_(Component.m_237113_(""));

        player.m_213846_(
                Component.m_237113_(" Entities:")
                        .m_130944_(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD)
        );

        player.m_213846_(
                Component.m_237113_("  Total: ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(String.valueOf(entityTotal)).m_130940_(ChatFormatting.WHITE))
        );

        player.m_213846_(
                Component.m_237113_("  Items: ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(String.valueOf(itemEntityCount)).m_130940_(ChatFormatting.YELLOW))
        );

        player.m_213846_(
                Component.m_237113_("  Living: ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(String.valueOf(livingEntityCount)).m_130940_(ChatFormatting.GREEN))
        );

        player.m_213846_(Component.m_237113_(""));

        player.m_213846_(
                Component.m_237113_(" Top actors: ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(topActorsSummary).m_130940_(ChatFormatting.YELLOW))
        );

        player.m_213846_(
                Component.m_237113_(" Recent actions: ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(recentActionsSummary).m_130940_(ChatFormatting.AQUA))
        );

        // ---------------- SPARK LOG ----------------

        logSparkReport(
                level,
                centerChunkX,
                centerChunkZ,
                radius,
                total,
                playerCount,
                massCount,
                commandCount,
                entityTotal,
                itemEntityCount,
                livingEntityCount,
                earliest,
                latest,
                maxBatch,
                avgBatch,
                largeBatchCount
        );

        // ---------------- CHAT ASSESSMENT OUTPUT ----------------

        double playerRatio = total > 0 ? (double) playerCount / total : 0.0;
        // Ratios use the same formulas as logSparkReport. With total 0 all three are 0.0, which
        // falls through to mixed with low confidence.
        double massRatio = total > 0 ? (double) massCount / total : 0.0;
        double commandRatio = total > 0 ? (double) commandCount / total : 0.0;

        String assessment;
        String confidence;

        // Thresholds are checked in order, so an 80 percent mass-place share wins even if the
        // player share also passes. For 10 records, 8 MASS_PLACE gives mass_place, and 7 PLAYER
        // with 2 MASS_PLACE gives player. 6 PLAYER, 3 MASS_PLACE and 1 COMMAND gives mixed.
        // logSparkReport repeats these checks, so both copies must change together or the log and
        // the files will disagree.
        if (massRatio >= 0.80) {
            assessment = "mass_place";
            confidence = "high";
        } else if (playerRatio >= 0.70) {
            assessment = "player";
            confidence = "high";
        } else {
            assessment = "mixed";
            confidence = "low";
        }

        writeScanFiles(
                level,
                radius,
                centerChunkX,
                centerChunkZ,
                total,
                playerCount,
                massCount,
                commandCount,
                playerRatio,
                massRatio,
                commandRatio,
                assessment,
                confidence,
                topActorsSummary,
                recentActionsSummary
        );

        // Picks the colour for the assessment word: green for player, red for mass_place, and
        // yellow for anything else, which here can only be mixed.
        ChatFormatting assessmentColor = switch (assessment) {
            case "player" -> ChatFormatting.GREEN;
            case "mass_place" -> ChatFormatting.RED;
            default -> ChatFormatting.YELLOW;
        };

        // Plain-text copy of the whole report with one key=value per line, passed to
        // CommandSupport.copySummaryComponent for the clickable part of the assessment line.
        String scanSummary =
                "BlockMemory Scan\n" +
                "Radius=" + radius + " chunks\n" +
                "Total blocks=" + total + "\n" +
                "Player=" + playerCount + "\n" +
                "Mass-Place=" + massCount + "\n" +
                "Command=" + commandCount + "\n" +
                "Entities=" + entityTotal + "\n" +
                "Items=" + itemEntityCount + "\n" +
                "Living=" + livingEntityCount + "\n" +
                "Top actors=" + topActorsSummary + "\n" +
                "Recent actions=" + recentActionsSummary + "\n" +
                "Assessment=" + assessment + "\n" +
                "Confidence=" + confidence;

        // A directory only, not a file name; the next line uses it for both the displayed text and
        // the click action.
        String path = "logs/blockmemory/";

        player.m_213846_(
                Component.m_237113_("Assessment: ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(assessment).m_130940_(assessmentColor))
                        .m_7220_(Component.m_237113_(" ").m_7220_(CommandSupport.copySummaryComponent(scanSummary)))
        );

        // SUGGEST_COMMAND places the path text in the player's chat input instead of running
        // anything, so the player can copy it from there.
        player.m_213846_(
                Component.m_237113_("  " + path)

                        .m_130938_(style -> style
                        .m_131140_(ChatFormatting.GRAY)
                        .m_131144_(new HoverEvent(
                                HoverEvent.Action.f_130831_,
                                Component.m_237113_("Click to copy file path")
                        ))
                        .m_131142_(new ClickEvent(
                                ClickEvent.Action.SUGGEST_COMMAND,
                                path
                        )))
        );

        // The closing hint lines are fixed text, except that the example command uses the clamped
        // radius of this scan.
        player.m_213846_(
                Component.m_237113_(" Tip: Run this scan while Spark profiling for full context. (still in development)")
                        .m_130940_(ChatFormatting.DARK_GRAY)
        );

        player.m_213846_(
                Component.m_237113_(" Example:")
                        .m_130940_(ChatFormatting.DARK_GRAY)
        );

        player.m_213846_(
                Component.m_237113_("  /spark profiler start")
                        .m_130940_(ChatFormatting.GRAY)
        );

        player.m_213846_(
                Component.m_237113_("  /Blockmemory Scan " + radius)
                        .m_130940_(ChatFormatting.GRAY)
        );

        player.m_213846_(
                Component.m_237113_("  /spark profiler stop")
                        .m_130940_(ChatFormatting.GRAY)
        );

        return 1;
    }
    // ==================================================
    // SPARK COPYABLE LOG OUTPUT
    // ==================================================

    private static void logSparkReport(
            ServerLevel level,
            int centerChunkX,
            int centerChunkZ,
            int radius,
            int total,
            int playerCount,
            int massCount,
            int commandCount,
            int entityTotal,
            int itemEntityCount,
            int livingEntityCount,
            long earliest,
            long latest,
            int maxBatch,
            double avgBatch,
            int largeBatchCount
    ) {
        // Writes the scan as key=value log lines between [BlockMemoryScan] and
        // [EndBlockMemoryScan], after first trying to add a spark marker. The ratios, assessment
        // and confidence are computed here again from the same counts and thresholds as in scan.
        // The log and the files agree only while both copies match.
        double playerRatio = total > 0 ? (double) playerCount / total : 0.0;
        double massRatio = total > 0 ? (double) massCount / total : 0.0;
        double commandRatio = total > 0 ? (double) commandCount / total : 0.0;

        String assessment;
        String confidence;

        if (massRatio >= 0.80) {
            assessment = "mass_place";
            confidence = "high";
        } else if (playerRatio >= 0.70) {
            assessment = "player";
            confidence = "high";
        } else {
            assessment = "mixed";
            confidence = "low";
        }

        // The marker label carries the radius, the four counts and the confidence, and
        // addSparkMarker wraps it in quotes inside the command text.
        String markerLabel =
            "BlockMemory scan r=" + radius +
            " total=" + total +
            " player=" + playerCount +
            " mass=" + massCount +
            " cmd=" + commandCount +
            " confidence=" + confidence;

        // The outcome is only logged as added or unavailable, and the scan continues either way.
        boolean sparkMarkerAdded = addSparkMarker(level, markerLabel);

        if (sparkMarkerAdded) {
            LOGGER.info("blockmemory.spark.marker=added");
        } else {
            LOGGER.info("blockmemory.spark.marker=unavailable");
        }

        // Unix time in whole seconds, the same unit as earliest and latest.
        long now = System.currentTimeMillis() / 1000L;

        LOGGER.info("[BlockMemoryScan]");
        LOGGER.info("blockmemory.scan.version=1");
        LOGGER.info("blockmemory.scan.timestamp_unix={}", now);
        LOGGER.info("blockmemory.scan.world={}", level.m_46472_().m_135782_());
        LOGGER.info("blockmemory.scan.center_chunk_x={}", centerChunkX);
        LOGGER.info("blockmemory.scan.center_chunk_z={}", centerChunkZ);
        LOGGER.info("blockmemory.scan.radius_chunks={}", radius);

        LOGGER.info("blockmemory.scan.entities.total={}", entityTotal);
        LOGGER.info("blockmemory.scan.entities.items={}", itemEntityCount);
        LOGGER.info("blockmemory.scan.entities.living={}", livingEntityCount);

        LOGGER.info("blockmemory.scan.total_blocks={}", total);
        LOGGER.info("blockmemory.scan.method.player={}", playerCount);
        LOGGER.info("blockmemory.scan.method.mass_place={}", massCount);
        LOGGER.info("blockmemory.scan.method.command={}", commandCount);
        LOGGER.info("blockmemory.scan.ratio.player={}", String.format("%.3f", playerRatio));
        LOGGER.info("blockmemory.scan.ratio.mass_place={}", String.format("%.3f", massRatio));
        LOGGER.info("blockmemory.scan.ratio.command={}", String.format("%.3f", commandRatio));

        // Time lines appear only when scan found a placement time. span_seconds is latest minus
        // earliest, so 1000 and 1600 give 600.
        if (earliest > 0 && latest > 0) {
            LOGGER.info("blockmemory.scan.time.earliest={}", earliest);
            LOGGER.info("blockmemory.scan.time.latest={}", latest);
            LOGGER.info("blockmemory.scan.time.span_seconds={}", (latest - earliest));
        }

        LOGGER.info("blockmemory.scan.batch.max={}", maxBatch);
        // The average is printed with two decimals, while the ratios use three.
        LOGGER.info("blockmemory.scan.batch.avg={}", String.format("%.2f", avgBatch));
        LOGGER.info("blockmemory.scan.batch.large_count={}", largeBatchCount);

        LOGGER.info("blockmemory.scan.assessment.primary={}", assessment);
        LOGGER.info("blockmemory.scan.assessment.confidence={}", confidence);

        LOGGER.info("[EndBlockMemoryScan]");
    }

    /**
     * Sends the text spark marker add followed by the quoted label to
     * level.m_7654_().m_129892_().m_230957_, together with the source from m_129893_. A true
     * result means only that the call returned without throwing; any exception gives false.
     */
    private static boolean addSparkMarker(ServerLevel level, String label) {
        try {
            level.m_7654_()
                    .m_129892_()
                    .m_230957_(
                            level.m_7654_().m_129893_(),
                            "spark marker add \"" + label + "\""
                    );
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // ==================================================
    // INSPECT (PRIMARY)
    // ==================================================

    private static int inspect(CommandSourceStack source) throws CommandSyntaxException {

        // Shows who placed and who removed a block near the player's look target. It considers
        // only records that have a removal time and leaves blocks still in place to other
        // commands.
        Player player = source.m_81375_();
        ServerLevel level = source.m_81372_();

        // Passes 5.0, 0.0F and false to m_19907_. Any result that is not a BlockHitResult ends the
        // command with a red hint and result 0.
        HitResult hit = player.m_19907_(5.0, 0.0F, false);

        if (!(hit instanceof BlockHitResult bhr)) {
            player.m_213846_(
                    Component.m_237113_("Look at the position where the block was broken.")
                            .m_130940_(ChatFormatting.RED)
            );
            return 0;
        }

        BlockMemoryData data = BlockMemoryData.get(level);
        // With requireRemoval set to true, pickBestRecordedPos ignores records without a removal
        // time, even when one of them is closer to the hit point.
        BlockPos pos = pickBestRecordedPos(level, data, bhr, true);

        player.m_213846_(
                Component.m_237113_("BlockMemory")
                        .m_130944_(ChatFormatting.BOLD, ChatFormatting.AQUA)
        );

        if (pos == null) {
            player.m_213846_(
                    Component.m_237113_("  No removal record found at this location.")
                            .m_130940_(ChatFormatting.GRAY)
            );
            // Finding nothing still returns 1 after the header. inspectContext, by contrast,
            // returns 0 when it finds no record.
            return 1;
        }

        BlockMemoryData.Entry entry = data.get(pos);

        if (entry == null || entry.removedRealMillis <= 0L) {
            player.m_213846_(
                    Component.m_237113_("  No removal record found at this location.")
                            .m_130940_(ChatFormatting.GRAY)
            );
            return 1;
        }

        // Make inspection easier
        highlightBlock(level, pos);

        // Placer lines appear only when the record has a UUID. The name comes from level.m_46003_,
        // and Unknown is printed when that returns null, while the raw UUID is shown next to it.
        if (entry.uuid != null) {
            String placerName = "Unknown";
            Player placer = level.m_46003_(entry.uuid);
            if (placer != null) placerName = placer.m_7755_().getString();

            sendInspectLine(player, "Placed by:", placerName, ChatFormatting.GREEN);
            sendInspectLine(player, "Placer UUID:", entry.uuid.toString(), ChatFormatting.DARK_GRAY);
        }

        // A realMillis of zero or less means no placement time was recorded, so the Placed line is
        // left out.
        if (entry.realMillis > 0) {
            sendInspectLine(
                    player,
                    "Placed:",
                    CommandSupport.timeAgo(entry.realMillis),
                    ChatFormatting.AQUA
            );
        }

        if (entry.removedRealMillis > 0) {

            String removerName = "Unknown";

            // Removed by is always printed once a removal exists. It falls back to Unknown when
            // removerUuid is null or level.m_46003_ finds nothing, and the UUID line appears only
            // when a UUID exists.
            if (entry.removerUuid != null) {
                Player remover = level.m_46003_(entry.removerUuid);
                if (remover != null) {
                    removerName = remover.m_7755_().getString();
                }
            }

            sendInspectLine(player, "Removed by:", removerName, ChatFormatting.RED);

            if (entry.removerUuid != null) {
                sendInspectLine(player, "Remover UUID:", entry.removerUuid.toString(), ChatFormatting.DARK_GRAY);
            }

            sendInspectLine(
                    player,
                    "Removed:",
                    CommandSupport.timeAgo(entry.removedRealMillis),
                    ChatFormatting.RED
            );
        }

        return 1;
    }

    /**
     * Lists tracked events within ±seconds of an anchor record and within radiusChunks chunks of
     * it. Output gives counts, a net figure per actor and a newest-first timeline of up to 12
     * lines. The anchor is the record nearest the look target, whether or not it has a removal.
     * Its own time is its removal time if set, otherwise its placement time.
     */
    private static int inspectContext(CommandSourceStack source, int seconds, int radiusChunks) throws CommandSyntaxException {
        Player player = source.m_81375_();
        ServerLevel level = source.m_81372_();

        // These clamps mirror the brigadier bounds of 5..600 seconds and 0..6 chunks; radius 0
        // limits the search to the anchor's own chunk.
        seconds = Math.max(5, Math.min(seconds, 600));
        radiusChunks = Math.max(0, Math.min(radiusChunks, 6));

        HitResult hit = player.m_19907_(5.0, 0.0F, false);
        if (!(hit instanceof BlockHitResult bhr)) {
            player.m_213846_(Component.m_237113_("Look at a block to inspect context.")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }

        BlockMemoryData data = BlockMemoryData.get(level);

        BlockPos centerPos = pickBestRecordedPos(level, data, bhr, false);
        if (centerPos == null) {
            player.m_213846_(Component.m_237113_("No record exists for this block.")
                    .m_130940_(ChatFormatting.GRAY));
            return 0;
        }

        BlockMemoryData.Entry centerEntry = data.get(centerPos);
        // Looks the record up again by position; a null result gives the same message as finding
        // no candidate.
        if (centerEntry == null) {
            player.m_213846_(Component.m_237113_("No record exists for this block.")
                    .m_130940_(ChatFormatting.GRAY));
            return 0;
        }

        // Visual anchor
        highlightBlock(level, centerPos);

        // The anchor's label and time follow the same removal-first rule as every event in the
        // window.
        boolean anchorRemoved = centerEntry.removedRealMillis > 0L;
        long anchorMillis = anchorRemoved ? centerEntry.removedRealMillis : centerEntry.realMillis;

        // An anchor with no positive time cannot define a window, so the command stops after the
        // highlight and returns 0.
        if (anchorMillis <= 0) {
            player.m_213846_(Component.m_237113_("No timestamp available for this block.")
                    .m_130940_(ChatFormatting.GRAY));
            return 0;
        }

        String anchorLabel = anchorRemoved ? "REMOVED" : "PLACED";
        // Both ends are inclusive. For an anchor at time T with seconds 30, events from T - 30000
        // through T + 30000 milliseconds are kept. seconds * 1000L is long arithmetic, so 600
        // seconds becomes 600000 without int overflow.
        long windowStart = anchorMillis - (seconds * 1000L);
        long windowEnd = anchorMillis + (seconds * 1000L);

        int centerChunkX = centerPos.m_123341_() >> 4;
        int centerChunkZ = centerPos.m_123343_() >> 4;

        List<Map.Entry<BlockPos, BlockMemoryData.Entry>> entries = new ArrayList<>();
        int placedCount = 0;
        int removedCount = 0;
        HashMap<UUID, Integer> actorDelta = new HashMap<>();
        int unknownActorEvents = 0;

        for (Map.Entry<BlockPos, BlockMemoryData.Entry> entry : data.data.entrySet()) {
            BlockPos pos = entry.getKey();
            BlockMemoryData.Entry e = entry.getValue();

            int cx = pos.m_123341_() >> 4;
            int cz = pos.m_123343_() >> 4;

            // Uses the same per-axis square as the scan, but centred on the anchor's chunk rather
            // than the player's.
            if (Math.abs(cx - centerChunkX) > radiusChunks || Math.abs(cz - centerChunkZ) > radiusChunks) {
                continue;
            }

            // Each record yields exactly one event. A removed record counts only at its removal
            // time, so a block placed inside the window but removed outside it is left out,
            // placement included.
            long t = e.removedRealMillis > 0L ? e.removedRealMillis : e.realMillis;
            if (t < windowStart || t > windowEnd) continue;

            entries.add(entry);

            boolean removed = e.removedRealMillis > 0L;
            if (removed) removedCount++;
            else placedCount++;

            // Events with no actor UUID are counted and skip the delta map, but they stay in
            // entries and appear in the timeline as Unknown.
            UUID actor = removed ? e.removerUuid : e.uuid;
            if (actor == null) {
                unknownActorEvents++;
                continue;
            }
            // Net per actor is +1 for each placement and -1 for each removal: 4 placements and 1
            // removal give +3, and two removals alone give -2.
            int delta = removed ? -1 : 1;
            actorDelta.put(actor, actorDelta.getOrDefault(actor, 0) + delta);
        }

        // Sorted newest first by the same event time used for the window; the timeline prints in
        // this order.
        entries.sort((a, b) -> {
            long ta = a.getValue().removedRealMillis > 0L ? a.getValue().removedRealMillis : a.getValue().realMillis;
            long tb = b.getValue().removedRealMillis > 0L ? b.getValue().removedRealMillis : b.getValue().realMillis;
            return Long.compare(tb, ta);
        });

        player.m_213846_(
                Component.m_237113_("BlockMemory Context")
                        .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD)
        );
        player.m_213846_(
                Component.m_237113_(" Window: ±" + seconds + "s around " + anchorLabel + " (" + CommandSupport.timeAgo(anchorMillis) + "), Radius: " + radiusChunks + " chunk(s)")
                        .m_130940_(ChatFormatting.GRAY)
        );

        player.m_213846_(
                Component.m_237113_(" Center: " + centerPos.m_123344_())
                        .m_130940_(ChatFormatting.DARK_GRAY)
        );

        // The header, window line and centre line are sent before this check, so an empty window
        // still shows what was searched.
        if (entries.isEmpty()) {
            player.m_213846_(
                    Component.m_237113_(" No tracked placement/removal events in this window.")
                            .m_130940_(ChatFormatting.GRAY)
            );
            return 1;
        }

        // Summary line
        player.m_213846_(
                Component.m_237113_(" Summary: ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_("PLACED ").m_130940_(ChatFormatting.GREEN))
                        .m_7220_(Component.m_237113_(String.valueOf(placedCount)).m_130940_(ChatFormatting.WHITE))
                        .m_7220_(Component.m_237113_("  ").m_130940_(ChatFormatting.GRAY))
                        .m_7220_(Component.m_237113_("REMOVED ").m_130940_(ChatFormatting.RED))
                        .m_7220_(Component.m_237113_(String.valueOf(removedCount)).m_130940_(ChatFormatting.WHITE))
        );

        // Top actors (single-line facts)
        if (!actorDelta.isEmpty()) {
            List<Map.Entry<UUID, Integer>> list = new ArrayList<>(actorDelta.entrySet());
            // Ranked by absolute net value, so -5 ranks above +3. An actor who placed 3 and
            // removed 3 nets 0 and sorts last despite six events. Only the first three are
            // printed.
            list.sort((a, b) -> Integer.compare(Math.abs(b.getValue()), Math.abs(a.getValue())));

            player.m_213846_(Component.m_237113_(" Top:").m_130940_(ChatFormatting.GRAY));

            int topShown = 0;
            for (Map.Entry<UUID, Integer> it : list) {
                if (topShown >= 3) break;

                UUID id = it.getKey();
                int delta = it.getValue();

                String name = "Unknown";
                // Names come from level.m_46003_ on the player's current level, with Unknown when
                // that returns null or the name is null.
                Player p = level.m_46003_(id);
                if (p != null && p.m_7755_() != null) name = p.m_7755_().getString();

                // Zero counts as positive, so it prints as +0 in green.
                ChatFormatting c = delta >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED;
                String sign = delta >= 0 ? "+" : "";

                player.m_213846_(
                        Component.m_237113_("  ").m_130940_(ChatFormatting.DARK_GRAY)
                                .m_7220_(Component.m_237113_(name).m_130940_(ChatFormatting.WHITE))
                                .m_7220_(Component.m_237113_(" ").m_130940_(ChatFormatting.GRAY))
                                .m_7220_(Component.m_237113_(sign + delta).m_130940_(c))
                );

                topShown++;
            }
        }

        // Unknown actor note (facts, no guessing)
        if (unknownActorEvents > 0) {
            player.m_213846_(
                    Component.m_237113_(" Note: ").m_130940_(ChatFormatting.DARK_GRAY)
                            .m_7220_(Component.m_237113_(unknownActorEvents + " event(s) had no actor UUID recorded.")
                                    .m_130940_(ChatFormatting.GRAY))
            );
        }

        // Timeline
        int shown = 0;
        // Caps the timeline at 12 lines, and the line after the loop reports the rest: 15 events
        // print 12 lines followed by ...and 3 more.
        int maxLines = 12;

        for (Map.Entry<BlockPos, BlockMemoryData.Entry> entry : entries) {
            if (shown >= maxLines) break;

            BlockPos pos = entry.getKey();
            BlockMemoryData.Entry e = entry.getValue();

            boolean removed = e.removedRealMillis > 0L;
            String type = removed ? "REMOVED" : "PLACED";
            ChatFormatting typeColor = removed ? ChatFormatting.RED : ChatFormatting.GREEN;

            long t = removed ? e.removedRealMillis : e.realMillis;

            UUID actorUuid = removed ? e.removerUuid : e.uuid;
            String actorName = "Unknown";

            if (actorUuid != null) {
                Player actor = level.m_46003_(actorUuid);
                if (actor != null && actor.m_7755_() != null) {
                    actorName = actor.m_7755_().getString();
                }
            }

            player.m_213846_(
                    Component.m_237113_("  [" + type + "] ").m_130940_(typeColor)
                            .m_7220_(Component.m_237113_(CommandSupport.timeAgo(t)).m_130940_(ChatFormatting.AQUA))
                            .m_7220_(Component.m_237113_(" by ").m_130940_(ChatFormatting.GRAY))
                            .m_7220_(Component.m_237113_(actorName).m_130940_(ChatFormatting.YELLOW))
                            .m_7220_(Component.m_237113_(" at " + pos.m_123344_()).m_130940_(ChatFormatting.DARK_GRAY))
            );

            shown++;
        }

        if (entries.size() > maxLines) {
            player.m_213846_(
                    Component.m_237113_("  ...and " + (entries.size() - maxLines) + " more")
                            .m_130940_(ChatFormatting.DARK_GRAY)
            );
        }

        // Footer: enforce "facts, not intent"
        player.m_213846_(
                Component.m_237113_(" Presence ≠ intent. Context only.")
                        .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)
        );

        return 1;
    }

    /**
     * Sends one inspect row as a single message: two spaces, the gray label and a space, then the
     * value in the given colour.
     */
    private static void sendInspectLine(
            Player player,
            String label,
            String value,
            ChatFormatting color
    ) {
        player.m_213846_(
                Component.m_237113_("  " + label + " ")
                        .m_130940_(ChatFormatting.GRAY)
                        .m_7220_(
                                Component.m_237113_(value)
                                        .m_130940_(color)
                        )
        );
    }

    /**
     * Returns the first non-blank name that any level's BlockMemoryData knows for the UUID,
     * checking levels in the order the server returns them, or null when no level has one.
     */
    private static String findKnownPlayerNameAcrossLevels(
            CommandSourceStack source,
            UUID uuid
    ) {
        for (ServerLevel level : source.m_81377_().m_129785_()) {
            BlockMemoryData data = BlockMemoryData.get(level);
            String name = data.getKnownPlayerName(uuid);

            if (name != null && !name.isBlank()) {
                return name;
            }
        }

        return null;
    }

    /**
     * Resolves typed text to a single player UUID. An online player whose name matches ignoring
     * case wins first. Otherwise, the exact-name lookup across every level's known players must
     * yield exactly one UUID. No match and several matches are both reported as errors rather than
     * choosing one.
     */
    private static PlayerLookupResult resolvePlayerTarget(
            CommandSourceStack source,
            String rawName
    ) {
        // Null input and input of only whitespace both become an empty name and fail before any
        // lookup.
        String targetName = rawName == null ? "" : rawName.trim();

        if (targetName.isEmpty()) {
            return new PlayerLookupResult(
                    null,
                    null,
                    "Player name cannot be empty."
            );
        }

        // Online names are compared with equalsIgnoreCase, while stored names go through
        // findKnownPlayerUuidsByNameExact. So steve finds an online Steve, but an offline Steve
        // only if that method matches the typed text.
        for (ServerPlayer online : source.m_81377_().m_6846_().m_11314_()) {
            String onlineName = online.m_36316_().getName();
            if (onlineName != null && onlineName.equalsIgnoreCase(targetName)) {
                return new PlayerLookupResult(
                        online.m_20148_(),
                        onlineName,
                        null
                );
            }
        }

        // The LinkedHashSet merges the same UUID found in several levels into one match, so a
        // player known in three dimensions still counts as a single result.
        LinkedHashSet<UUID> matchSet = new LinkedHashSet<>();

        for (ServerLevel level : source.m_81377_().m_129785_()) {
            BlockMemoryData data = BlockMemoryData.get(level);
            matchSet.addAll(data.findKnownPlayerUuidsByNameExact(targetName));
        }

        List<UUID> matches = new ArrayList<>(matchSet);

        if (matches.isEmpty()) {
            return new PlayerLookupResult(
                    null,
                    null,
                    "No tracked player found for '" + targetName + "'."
            );
        }

        // Two different UUIDs stored under one name stop here with an error instead of having one
        // picked.
        if (matches.size() > 1) {
            return new PlayerLookupResult(
                    null,
                    null,
                    "Multiple stored players matched '" + targetName + "'. BlockMemory will not guess."
            );
        }

        UUID uuid = matches.get(0);
        // Reads the display name again from stored data, and uses the typed text when nothing
        // non-blank is stored.
        String displayName = findKnownPlayerNameAcrossLevels(source, uuid);

        if (displayName == null || displayName.isBlank()) {
            displayName = targetName;
        }

        return new PlayerLookupResult(
                uuid,
                displayName,
                null
        );
    }

    /**
     * Summarises one player's tracked placements, removals, busiest chunks, recent actions,
     * incident links and notes left by others. It covers every level, for a window ending now. It
     * never calls m_81375_ and sends everything to the source. Every list is sorted newest first,
     * except the chunks, which are ranked by action count. Printing stops at 3 chunks, 5 actions,
     * 5 incidents and 3 notes.
     */
    private static int runPlayerSummary(
            CommandSourceStack source,
            String rawName,
            String timeWindow
    ) {
        PlayerLookupResult resolved = resolvePlayerTarget(
                source,
                rawName
        );

        // On lookup failure only the error text is sent, prefixed with [BlockMemory], and the
        // result is 0.
        if (!resolved.ok()) {
            source.m_81352_(
                    Component.m_237113_("[BlockMemory] " + resolved.error)
                            .m_130940_(ChatFormatting.RED)
            );
            return 0;
        }

        // timeWindow arrives as typed and defaults to 7d at registration. Anything
        // parseTimeWindowMillis rejects is reported as an invalid window.
        long windowMillis = parseTimeWindowMillis(timeWindow);

        if (windowMillis <= 0L) {
            source.m_81352_(
                    Component.m_237113_("[BlockMemory] Invalid time window. Use formats like 30m, 24h, or 7d.")
                            .m_130940_(ChatFormatting.RED)
            );
            return 0;
        }

        long now = System.currentTimeMillis();
        // The window has no upper bound. A 7d window keeps times at or after now - 604800000 ms,
        // and later times pass as well.
        long windowStart = now - windowMillis;

        int placements = 0;
        int removals = 0;
        Map<String, PlayerChunkActivity> chunkActivity = new HashMap<>();
        List<PlayerRecentAction> recentActions = new ArrayList<>();
        List<PlayerIncidentLink> incidentLinks = new ArrayList<>();
        List<PlayerStaffNoteLink> staffNotes = new ArrayList<>();

        // Every level is scanned in full, so the cost grows with the records stored across the
        // whole server.
        for (ServerLevel level : source.m_81377_().m_129785_()) {
            BlockMemoryData data = BlockMemoryData.get(level);
            String dimensionId = level.m_46472_().m_135782_().toString();

            for (Map.Entry<BlockPos, BlockMemoryData.Entry> mapEntry : data.data.entrySet()) {
                BlockPos pos = mapEntry.getKey();
                BlockMemoryData.Entry e = mapEntry.getValue();

                // A placement counts when the placer UUID matches and realMillis is positive and
                // inside the window; the same record can also count as a removal below.
                if (
                    resolved.uuid.equals(e.uuid)
                        && e.realMillis > 0L
                        && e.realMillis >= windowStart
                ) {
                    placements++;
                    addPlayerChunkActivity(chunkActivity, level, pos);
                    recentActions.add(
                            new PlayerRecentAction(
                                    dimensionId,
                                    pos.m_7949_(),
                                    false,
                                    e.realMillis
                            )
                    );
                }

                // A removal counts by removerUuid and removedRealMillis, whoever placed the block.
                // A player who placed and removed the same block inside the window gets one of
                // each and two chunk actions.
                if (
                    resolved.uuid.equals(e.removerUuid)
                        && e.removedRealMillis > 0L
                        && e.removedRealMillis >= windowStart
                ) {
                    removals++;
                    addPlayerChunkActivity(chunkActivity, level, pos);
                    recentActions.add(
                            new PlayerRecentAction(
                                    dimensionId,
                                    pos.m_7949_(),
                                    true,
                                    e.removedRealMillis
                            )
                    );
                }

                // A staff note is listed when it sits on a block this player placed and has text.
                // Its author must be someone else and its note time must fall in the window. The
                // placement itself may be older than the window.
                if (
                    resolved.uuid.equals(e.uuid)
                        && e.note != null
                        && !e.note.isBlank()
                        && e.notedBy != null
                        && !resolved.uuid.equals(e.notedBy)
                        && e.notedAt > 0L
                        && e.notedAt >= windowStart
                ) {
                    staffNotes.add(
                            new PlayerStaffNoteLink(
                                    dimensionId,
                                    pos.m_7949_(),
                                    e.notedAt,
                                    e.notedBy,
                                    e.note
                            )
                    );
                }
            }

            // TNT records are filtered by their own timeMillis. owner is checked before the
            // assists, so a UUID found in both is labelled Primary once and never also Assist.
            for (BlockMemoryData.TntDeathRecord r : data.tntDeaths) {
                if (r.timeMillis < windowStart) {
                    continue;
                }

                String role = null;

                if (resolved.uuid.equals(r.owner)) {
                    role = "Primary";
                } else if (
                    resolved.uuid.equals(r.assist1)
                        || resolved.uuid.equals(r.assist2)
                ) {
                    role = "Assist";
                }

                if (role != null) {
                    incidentLinks.add(
                            new PlayerIncidentLink(
                                    r.incidentId,
                                    r.timeMillis,
                                    "TNT",
                                    role
                            )
                    );
                }
            }

            // Suffocation records follow the same pattern, with placer as the main role, labelled
            // Trapped By.
            for (BlockMemoryData.SuffocationDeathRecord r : data.suffocationDeaths) {
                if (r.timeMillis < windowStart) {
                    continue;
                }

                String role = null;

                if (resolved.uuid.equals(r.placer)) {
                    role = "Trapped By";
                } else if (
                    resolved.uuid.equals(r.assist1)
                        || resolved.uuid.equals(r.assist2)
                ) {
                    role = "Assist";
                }

                if (role != null) {
                    incidentLinks.add(
                            new PlayerIncidentLink(
                                    r.incidentId,
                                    r.timeMillis,
                                    "Suffocation",
                                    role
                            )
                    );
                }
            }
        }

        // Net is placements minus removals, with a + sign for zero and above: 12 and 5 give +7 in
        // green, 3 and 5 give -2 in red.
        int net = placements - removals;
        String netText = (net >= 0 ? "+" : "") + net;
        ChatFormatting netColor = net >= 0
                ? ChatFormatting.GREEN
                : ChatFormatting.RED;

        List<PlayerChunkActivity> topChunks = new ArrayList<>(chunkActivity.values());

        // Most actions first. Ties are broken by dimension ID, then chunk x, then chunk z, so the
        // top three come out the same on every run over the same data.
        topChunks.sort((a, b) -> {
            int cmp = Integer.compare(b.actions, a.actions);
            if (cmp != 0) {
                return cmp;
            }

            cmp = a.dimensionId.compareTo(b.dimensionId);
            if (cmp != 0) {
                return cmp;
            }

            cmp = Integer.compare(a.chunkX, b.chunkX);
            if (cmp != 0) {
                return cmp;
            }

            return Integer.compare(a.chunkZ, b.chunkZ);
        });

        // Each list is sorted newest first, and ties keep the order in which they were collected.
        recentActions.sort((a, b) -> Long.compare(b.timeMillis, a.timeMillis));
        incidentLinks.sort((a, b) -> Long.compare(b.timeMillis, a.timeMillis));
        staffNotes.sort((a, b) -> Long.compare(b.notedAtMillis, a.notedAtMillis));

        // The header echoes timeWindow as typed, so 7D shows as Last 7D even though parsing
        // lower-cased it.
        source.m_243053_(
                Component.m_237113_("[BlockMemory] Player Summary: ")
                        .m_130940_(ChatFormatting.GOLD)
                        .m_7220_(
                                Component.m_237113_(resolved.displayName)
                                        .m_130940_(ChatFormatting.YELLOW)
                        )
                        .m_7220_(
                                Component.m_237113_(" | Last " + timeWindow)
                                        .m_130940_(ChatFormatting.GRAY)
                        )
        );

        source.m_243053_(
                Component.m_237113_("Tracked placements: ")
                        .m_130940_(ChatFormatting.GRAY)
                        .m_7220_(
                                Component.m_237113_(String.valueOf(placements))
                                        .m_130940_(ChatFormatting.GREEN)
                        )
        );

        source.m_243053_(
                Component.m_237113_("Tracked removals: ")
                        .m_130940_(ChatFormatting.GRAY)
                        .m_7220_(
                                Component.m_237113_(String.valueOf(removals))
                                        .m_130940_(ChatFormatting.RED)
                        )
        );

        source.m_243053_(
                Component.m_237113_("Net: ")
                        .m_130940_(ChatFormatting.GRAY)
                        .m_7220_(
                                Component.m_237113_(netText)
                                        .m_130940_(netColor)
                        )
        );

        source.m_243053_(
                Component.m_237113_("")
        );

        source.m_243053_(
                Component.m_237113_("Top activity chunks:")
                        .m_130940_(ChatFormatting.GRAY)
        );

        if (topChunks.isEmpty()) {
            source.m_243053_(
                    Component.m_237113_("- None in selected window")
                            .m_130940_(ChatFormatting.DARK_GRAY)
            );
        } else {
            // Only the first three ranked chunks are printed, and no line counts the ones left
            // out.
            int maxChunks = Math.min(3, topChunks.size());

            for (int i = 0; i < maxChunks; i++) {
                PlayerChunkActivity activity = topChunks.get(i);

                source.m_243053_(
                        Component.m_237113_((i + 1) + ". ")
                                .m_130940_(ChatFormatting.GRAY)
                                .m_7220_(
                                        Component.m_237113_(
                                                activity.dimensionId
                                                        + " ("
                                                        + activity.chunkX
                                                        + ", "
                                                        + activity.chunkZ
                                                        + ")"
                                        ).m_130940_(ChatFormatting.WHITE)
                                )
                                .m_7220_(
                                        Component.m_237113_(" — " + activity.actions + " actions")
                                                .m_130940_(ChatFormatting.GRAY)
                                )
                );
            }
        }

        source.m_243053_(
                Component.m_237113_("")
        );

        source.m_243053_(
                Component.m_237113_("Recent tracked actions:")
                        .m_130940_(ChatFormatting.GRAY)
        );

        if (recentActions.isEmpty()) {
            source.m_243053_(
                    Component.m_237113_("- None in selected window")
                            .m_130940_(ChatFormatting.DARK_GRAY)
            );
        } else {
            // Prints at most five of the newest actions, each with relative time, type, position
            // and dimension.
            int maxActions = Math.min(5, recentActions.size());

            for (int i = 0; i < maxActions; i++) {
                PlayerRecentAction action = recentActions.get(i);
                String type = action.removed ? "REMOVED" : "PLACED";
                ChatFormatting typeColor = action.removed
                        ? ChatFormatting.RED
                        : ChatFormatting.GREEN;

                source.m_243053_(
                        Component.m_237113_("- ")
                                .m_130940_(ChatFormatting.GRAY)
                                .m_7220_(
                                        Component.m_237113_(CommandSupport.timeAgo(action.timeMillis))
                                                .m_130940_(ChatFormatting.AQUA)
                                )
                                .m_7220_(
                                        Component.m_237113_(": ")
                                                .m_130940_(ChatFormatting.GRAY)
                                )
                                .m_7220_(
                                        Component.m_237113_(type)
                                                .m_130940_(typeColor)
                                )
                                .m_7220_(
                                        Component.m_237113_(" at ")
                                                .m_130940_(ChatFormatting.GRAY)
                                )
                                .m_7220_(
                                        Component.m_237113_(action.pos.m_123344_())
                                                .m_130940_(ChatFormatting.WHITE)
                                )
                                .m_7220_(
                                        Component.m_237113_(" in " + action.dimensionId)
                                                .m_130940_(ChatFormatting.DARK_GRAY)
                                )
                );
            }
        }

        source.m_243053_(
                Component.m_237113_("")
        );

        source.m_243053_(
                Component.m_237113_("Recent incident links:")
                        .m_130940_(ChatFormatting.GRAY)
        );

        if (incidentLinks.isEmpty()) {
            source.m_243053_(
                    Component.m_237113_("- None in selected window")
                            .m_130940_(ChatFormatting.DARK_GRAY)
            );
        } else {
            int maxIncidents = Math.min(5, incidentLinks.size());

            for (int i = 0; i < maxIncidents; i++) {
                PlayerIncidentLink link = incidentLinks.get(i);
                // TNT links are shown in red and every other type, which here can only be
                // Suffocation, in dark red.
                ChatFormatting typeColor = "TNT".equals(link.typeLabel)
                        ? ChatFormatting.RED
                        : ChatFormatting.DARK_RED;

                source.m_243053_(
                        Component.m_237113_("- ")
                                .m_130940_(ChatFormatting.GRAY)
                                .m_7220_(
                                        Component.m_237113_(
                                                link.typeLabel
                                                        + " incident #"
                                                        + link.incidentId
                                        ).m_130940_(typeColor)
                                )
                                .m_7220_(
                                        Component.m_237113_(" — ")
                                                .m_130940_(ChatFormatting.GRAY)
                                )
                                .m_7220_(
                                        Component.m_237113_(link.roleLabel)
                                                .m_130940_(ChatFormatting.YELLOW)
                                )
                );
            }
        }

        // The staff notes block and its blank line are printed only when at least one note
        // matched; the other sections print a None line instead.
        if (!staffNotes.isEmpty()) {
            source.m_243053_(
                    Component.m_237113_("")
            );

            source.m_243053_(
                    Component.m_237113_("Recent staff notes on placed blocks:")
                            .m_130940_(ChatFormatting.GRAY)
            );

            int maxNotes = Math.min(3, staffNotes.size());

            for (int i = 0; i < maxNotes; i++) {
                PlayerStaffNoteLink note = staffNotes.get(i);
                // Author UUIDs are resolved through CommandSupport here. The recent actions carry
                // no actor name at all, since their actor is always the summarised player.
                String authorName = CommandSupport.resolveDisplayNameForUuid(source, note.notedBy);

                source.m_243053_(
                        Component.m_237113_("- ")
                                .m_130940_(ChatFormatting.GRAY)
                                .m_7220_(
                                        Component.m_237113_(note.pos.m_123344_())
                                                .m_130940_(ChatFormatting.WHITE)
                                )
                                .m_7220_(
                                        Component.m_237113_(" in " + note.dimensionId)
                                                .m_130940_(ChatFormatting.DARK_GRAY)
                                )
                                .m_7220_(
                                        Component.m_237113_(" — note by ")
                                                .m_130940_(ChatFormatting.GRAY)
                                )
                                .m_7220_(
                                        Component.m_237113_(authorName)
                                                .m_130940_(ChatFormatting.YELLOW)
                                )
                                .m_7220_(
                                        Component.m_237113_(" — " + CommandSupport.timeAgo(note.notedAtMillis))
                                                .m_130940_(ChatFormatting.AQUA)
                                )
                );

                source.m_243053_(
                        Component.m_237113_("  " + note.noteText)
                                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)
                );
            }
        }

        source.m_243053_(
                Component.m_237113_("")
        );

        source.m_243053_(
                Component.m_237113_("Facts only. No intent inference.")
                        .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)
        );

        return 1;
    }

    /**
     * Parses a number with a unit suffix (m for minutes, h for hours, d for days) into
     * milliseconds and returns -1 for anything else. 30m gives 1800000, 24h gives 86400000 and 7d
     * gives 604800000. Trimming and lower-casing make " 2H " valid, while 1.5h, 10s, a bare
     * number, 0d and -3d are all rejected.
     */
    private static long parseTimeWindowMillis(String raw) {
        if (raw == null) {
            return -1L;
        }

        String s = raw.trim().toLowerCase();

        if (s.isEmpty()) {
            return -1L;
        }

        long multiplier;

        if (s.endsWith("m")) {
            multiplier = 60L * 1000L;
            s = s.substring(0, s.length() - 1);
        } else if (s.endsWith("h")) {
            multiplier = 60L * 60L * 1000L;
            s = s.substring(0, s.length() - 1);
        } else if (s.endsWith("d")) {
            multiplier = 24L * 60L * 60L * 1000L;
            s = s.substring(0, s.length() - 1);
        } else {
            return -1L;
        }

        long amount;

        try {
            // Long.parseLong accepts a leading plus sign, so +5d parses as five days, while a
            // suffix on its own leaves an empty string that fails here.
            amount = Long.parseLong(s);
        } catch (NumberFormatException ignored) {
            return -1L;
        }

        if (amount <= 0L) {
            return -1L;
        }

        // The product is plain long multiplication; runPlayerSummary rejects only results that are
        // zero or negative.
        return amount * multiplier;
    }

    /**
     * Adds one action to the counter for the chunk holding pos in this level, creating the counter
     * on first use.
     */
    private static void addPlayerChunkActivity(
            Map<String, PlayerChunkActivity> chunkActivity,
            ServerLevel level,
            BlockPos pos
    ) {
        String dimensionId = level.m_46472_().m_135782_().toString();
        int chunkX = pos.m_123341_() >> 4;
        int chunkZ = pos.m_123343_() >> 4;

        // Joins the dimension ID and chunk coordinates with | so that equal chunk numbers in
        // different dimensions stay separate: block x 37, z -5 in dim becomes dim|2|-1.
        String key = dimensionId + "|" + chunkX + "|" + chunkZ;

        PlayerChunkActivity activity = chunkActivity.get(key);

        if (activity == null) {
            activity = new PlayerChunkActivity(dimensionId, chunkX, chunkZ);
            chunkActivity.put(key, activity);
        }

        activity.actions++;
    }

    // ==================================================
    // HISTORY
    // ==================================================

    private static int history(CommandSourceStack source, int radius, int limit) throws CommandSyntaxException {

        // Lists the newest tracked events of the player's current level, up to limit lines,
        // optionally only those near the player; radius 0 turns the distance filter off.
        Player player = source.m_81375_();
        ServerLevel level = source.m_81372_();

        BlockPos center = player.m_20183_();
        BlockMemoryData data = BlockMemoryData.get(level);

        player.m_5661_(
                Component.m_237113_("Blockmemory History")
                        .m_130940_(ChatFormatting.BOLD),
                false
        );

        int shown = 0;

        // Copies and sorts every record of the level newest first, by removal time if set,
        // otherwise by placement time, before filtering, so the sorting cost does not shrink with
        // radius.
        List<Map.Entry<BlockPos, BlockMemoryData.Entry>> entries =
                new ArrayList<>(data.data.entrySet());

        entries.sort((a, b) -> {

            long ta = a.getValue().removedRealMillis > 0
                    ? a.getValue().removedRealMillis
                    : a.getValue().realMillis;

            long tb = b.getValue().removedRealMillis > 0
                    ? b.getValue().removedRealMillis
                    : b.getValue().realMillis;

            return Long.compare(tb, ta);
        });

        for (Map.Entry<BlockPos, BlockMemoryData.Entry> entry : entries) {

            // limit counts printed lines only, so far-away records that are skipped do not use it
            // up.
            if (shown >= limit) break;

            BlockPos pos = entry.getKey();
            BlockMemoryData.Entry e = entry.getValue();

            // Compares pos.m_123333_(center) with radius * 16, so radius 2 keeps records up to 32
            // in that measure. Unlike scan and context, this is a distance from the player's
            // block, not a chunk square.
            if (radius > 0 && pos.m_123333_(center) > radius * 16) continue;

            // Actor, label, colour and time all follow one rule: the removal side when
            // removedRealMillis is positive, otherwise the placement side.
            UUID actorUuid = e.removedRealMillis > 0 ? e.removerUuid : e.uuid;

            String actorName = "Unknown";

            if (actorUuid != null) {
                Player actor = level.m_46003_(actorUuid);
                if (actor != null && actor.m_7755_() != null) {
                    actorName = actor.m_7755_().getString();
                }
            }

            String type = e.removedRealMillis > 0 ? "REMOVED" : "PLACED";
            ChatFormatting color = e.removedRealMillis > 0 ? ChatFormatting.RED : ChatFormatting.GREEN;

            long time = e.removedRealMillis > 0 ? e.removedRealMillis : e.realMillis;

            player.m_5661_(
                    Component.m_237113_("  [" + type + "] ").m_130940_(color)
                            .m_7220_(
                                    Component.m_237113_(CommandSupport.timeAgo(time))
                                            .m_130940_(ChatFormatting.AQUA)
                            )
                            .m_7220_(
                                    Component.m_237113_(" by ")
                                            .m_130940_(ChatFormatting.GRAY)
                            )
                            .m_7220_(
                                    Component.m_237113_(actorName)
                                            .m_130940_(ChatFormatting.YELLOW)
                            )
                            .m_7220_(
                                    Component.m_237113_(" at " + pos.m_123344_())
                                            .m_130940_(ChatFormatting.DARK_GRAY)
                            ),
                    false
            );

            shown++;
        }

        return 1;
    }


    /**
     * Public pass-through that hands the joining player straight to
     * QueueCommands.sendQueueJoinNotice.
     */
    public static void sendQueueJoinNotice(ServerPlayer player) {
        QueueCommands.sendQueueJoinNotice(player);
    }
}
