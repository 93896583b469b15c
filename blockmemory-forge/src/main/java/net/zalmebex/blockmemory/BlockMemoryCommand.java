/*
 * Holds the helpers behind block-memory commands: picking which recorded block a player's ray hit
 * refers to, marking a block with particles, small value holders for player lookups and activity
 * reports, and tab-completion providers. pickBestRecordedPos reads BlockMemoryData entries around
 * a BlockHitResult. The suggestion providers build completions from the sorted time-zone list,
 * from an array the command source exposes, or from the names of WATCHED and SUPPRESSED staff
 * areas stored in that level's BlockMemoryData.
 */
package net.zalmebex.blockmemory;

import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.logging.LogUtils;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public class BlockMemoryCommand {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static void highlightBlock(ServerLevel level, BlockPos pos) {
        // Offsets the block corner by 0.5 on both horizontal axes and 0.8 vertically, so the 8
        // particles appear near the top centre of the block rather than at its corner.
        level.m_8767_(ParticleTypes.f_123810_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.8, pos.m_123343_() + 0.5, 8, 0.2, 0.2, 0.2, 0.0);
    }

    /**
     * Returns null when no candidate has an entry, or, with requireRemoval, when none has a
     * positive removedRealMillis.
     */
    private static BlockPos pickBestRecordedPos(ServerLevel level, BlockMemoryData data, BlockHitResult bhr, boolean requireRemoval) {
        BlockPos hitPos = bhr.m_82425_();
        BlockPos facePos = hitPos.m_121945_(bhr.m_82434_());
        Vec3 hitVec = bhr.m_82450_();

        // The LinkedHashSet drops repeats, since the hit block and the face block are neighbours
        // of each other, and it keeps insertion order so ties resolve predictably.
        LinkedHashSet<BlockPos> candidates = new LinkedHashSet<>();
        // Candidates: the hit block, the block on the hit face, and the neighbours of both;
        // the recorded one closest to the hit point wins.
        candidates.add(hitPos);
        candidates.add(facePos);
        for (Direction dir : Direction.values()) {
            candidates.add(hitPos.m_121945_(dir));
            candidates.add(facePos.m_121945_(dir));
        }

        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos pos : candidates) {
            BlockMemoryData.Entry e = data.get(pos);
            if (e == null) continue;
            // A removal time of zero or below counts as never removed, so these entries are
            // skipped when only removed blocks are wanted.
            if (requireRemoval && e.removedRealMillis <= 0L) continue;
            double cx = pos.m_123341_() + 0.5;
            double cy = pos.m_123342_() + 0.5;
            double cz = pos.m_123343_() + 0.5;
            // Distance runs to each candidate's block centre, not its corner, so a hit near a
            // shared face favours the block on the side the point lies.
            double dist = hitVec.m_82531_(cx, cy, cz);
            // Strict less-than keeps the earlier candidate on a tie, so the hit block beats the
            // face block when both are the same distance away.
            if (dist < bestDist) {
                bestDist = dist;
                best = pos;
            }
        }
        return best;
    }

    /**
     * Lookup outcome where success is signalled only by a non-null uuid, and error carries the
     * message otherwise.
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

        boolean ok() {
            return uuid != null;
        }
    }

    private static class PlayerChunkActivity {
        final String dimensionId;
        final int chunkX;
        final int chunkZ;
        /**
         * Mutable counter starting at zero, meant to be incremented per recorded action in that
         * dimension and chunk.
         */
        int actions;

        PlayerChunkActivity(String dimensionId, int chunkX, int chunkZ) {
            this.dimensionId = dimensionId;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.actions = 0;
        }
    }

    private static class PlayerRecentAction {
        final String dimensionId;
        final BlockPos pos;
        final boolean removed;
        final long timeMillis;

        PlayerRecentAction(String dimensionId, BlockPos pos, boolean removed, long timeMillis) {
            this.dimensionId = dimensionId;
            this.pos = pos;
            this.removed = removed;
            this.timeMillis = timeMillis;
        }
    }

    private static class PlayerIncidentLink {
        final long incidentId;
        final long timeMillis;
        final String typeLabel;
        final String roleLabel;

        PlayerIncidentLink(long incidentId, long timeMillis, String typeLabel, String roleLabel) {
            this.incidentId = incidentId;
            this.timeMillis = timeMillis;
            this.typeLabel = typeLabel;
            this.roleLabel = roleLabel;
        }
    }

    /**
     * Ties a staff note at a position in a dimension to the UUID of the staff member who wrote it
     * and the time it was written.
     */
    private static class PlayerStaffNoteLink {
        final String dimensionId;
        final BlockPos pos;
        final long notedAtMillis;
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

    /**
     * Built once at class load, sorted alphabetically so completion output order is stable between
     * calls.
     */
    private static final List<String> ZONES = buildZones();

    private static List<String> buildZones() {
        Set<String> ids = ZoneId.getAvailableZoneIds();
        List<String> list = new ArrayList<>(ids);
        Collections.sort(list);
        return list;
    }

    /**
     * Prefix match ignores case on both sides, so typing "eur" offers every "Europe/..." id; an
     * empty input matches all zones, and only the first 80 in sorted order are offered.
     */
    private static final SuggestionProvider<CommandSourceStack> ZONE_SUGGESTIONS = (context, builder) -> {
        String remaining = builder.getRemaining().toLowerCase();
        int added = 0;
        for (String zone : ZONES) {
            if (!zone.toLowerCase().startsWith(remaining)) continue;
            builder.suggest(zone);
            added++;
            if (added >= 80) break;
        }
        return builder.buildFuture();
    };

    private static final SuggestionProvider<CommandSourceStack> ONLINE_PLAYER_SUGGESTIONS = (context, builder) -> {
        // Wraps the array from the source in a list and lets SharedSuggestionProvider.m_82970_
        // filter it against the builder's input.
        return SharedSuggestionProvider.m_82970_(Arrays.asList(context.getSource().m_81377_().m_7641_()), builder);
    };

    /**
     * Offers every named WATCHED area in the source's level without filtering by typed text;
     * unnamed or blank-named areas are left out because they cannot be typed back.
     */
    private static final SuggestionProvider<CommandSourceStack> WATCHED_AREA_SUGGESTIONS = (context, builder) -> {
        net.minecraft.server.level.ServerLevel level = context.getSource().m_81372_();
        BlockMemoryData data = BlockMemoryData.get(level);
        for (BlockMemoryData.StaffArea area : data.getStaffAreas(BlockMemoryData.StaffAreaType.WATCHED)) {
            if (area.name == null || area.name.isBlank()) continue;
            builder.suggest(area.name);
        }
        return builder.buildFuture();
    };

    private static final SuggestionProvider<CommandSourceStack> SUPPRESSED_AREA_SUGGESTIONS = (context, builder) -> {
        net.minecraft.server.level.ServerLevel level = context.getSource().m_81372_();
        BlockMemoryData data = BlockMemoryData.get(level);
        for (BlockMemoryData.StaffArea area : data.getStaffAreas(BlockMemoryData.StaffAreaType.SUPPRESSED)) {
            if (area.name == null || area.name.isBlank()) continue;
            builder.suggest(area.name);
        }
        return builder.buildFuture();
    };

    /**
     * Adds WATCHED names first, then SUPPRESSED ones; a name used in both lists goes to the
     * builder once from each loop.
     */
    private static final SuggestionProvider<CommandSourceStack> ALL_AREA_SUGGESTIONS = (context, builder) -> {
        net.minecraft.server.level.ServerLevel level = context.getSource().m_81372_();
        BlockMemoryData data = BlockMemoryData.get(level);
        for (BlockMemoryData.StaffArea area : data.getStaffAreas(BlockMemoryData.StaffAreaType.WATCHED)) {
            if (area.name == null || area.name.isBlank()) continue;
            builder.suggest(area.name);
        }
        for (BlockMemoryData.StaffArea area : data.getStaffAreas(BlockMemoryData.StaffAreaType.SUPPRESSED)) {
            if (area.name == null || area.name.isBlank()) continue;
            builder.suggest(area.name);
        }
        return builder.buildFuture();
    };
}
