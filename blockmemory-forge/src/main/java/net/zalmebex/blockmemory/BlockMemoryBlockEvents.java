/*
 * Tracks block activity on server levels and raises staff alerts for removal bursts, TNT kills and
 * suffocation deaths. Three in-memory deques hold recent placements, removals and right-clicks.
 * Each is shared across all levels, filled in time order and pruned from its oldest end, and is
 * lost on restart. Persistent results go into BlockMemoryData: block entries, TNT explosions,
 * death records, burst alerts and presence time, each marked dirty after a change. Suffocation and
 * TNT death handlers read the recent deques to name assisters. The removal-burst entry point is
 * package-private, so removals are fed in from elsewhere in the package. Alerts go to players in
 * the same level who have permission level 2.
 */
package net.zalmebex.blockmemory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class BlockMemoryBlockEvents {

    // =====================================
    // SUFFOCATION TIER 2 (RECENT PLACEMENTS)
    // =====================================

    // How long a recent placement can qualify as an assister after a suffocation death (milliseconds).
    private static final long ASSIST_WINDOW_MILLIS = 9_000L;

    // Maximum number of assisters we will store for a single incident.
    private static final int MAX_ASSISTERS = 2;

    /**
     * One player placement, kept only in memory. The level reference lets lookups skip entries
     * from other dimensions, because the deque holds placements from every level.
     */
    private static class RecentPlacement {
        final long timeMillis;
        final BlockPos pos;
        final UUID placer;
        final ServerLevel level;

        RecentPlacement(long timeMillis, BlockPos pos, UUID placer, ServerLevel level) {
            this.timeMillis = timeMillis;
            this.pos = pos;
            this.placer = placer;
            this.level = level;
        }
    }

    /**
     * Filled only by onNormalBlockPlaced and read by onSuffocationDeath. Entries are in
     * non-decreasing time order, which both the head pruning and the newest-first assister scan
     * rely on.
     */
    private static final Deque<RecentPlacement> RECENT_PLACEMENTS = new ArrayDeque<>();

    /**
     * This relies on entries being appended with non-decreasing times, so the oldest always sits
     * at the head. Entries are kept for the 30-second Tier 3 window, and an entry exactly 30 s old
     * is kept: a placement at 1000 survives until now passes 31000.
     */
    private static void pruneOldPlacements(long now) {
        while (!RECENT_PLACEMENTS.isEmpty()) {
            RecentPlacement oldest = RECENT_PLACEMENTS.peekFirst();
            if (now - oldest.timeMillis <= 30_000L) {
                break;
            }
            RECENT_PLACEMENTS.removeFirst();
        }
    }

    /**
     * One block removal. The remover may be null; such removals are counted as UNKNOWN in burst
     * totals instead of being credited to a player.
     */
    private static class RecentRemovalEvent {
        final long timeMillis;
        final BlockPos pos;
        final UUID remover;
        final ServerLevel level;

        RecentRemovalEvent(long timeMillis, BlockPos pos, UUID remover, ServerLevel level) {
            this.timeMillis = timeMillis;
            this.pos = pos;
            this.remover = remover;
            this.level = level;
        }
    }

    /**
     * A suppression area from config. The center is stored in chunk coordinates, while the Y
     * bounds are block heights and both ends are inclusive.
     */
    private static class SuppressedBurstArea {
        final String dimensionId;
        final int centerChunkX;
        final int centerChunkZ;
        final int minY;
        final int maxY;
        final int radiusChunks;

        SuppressedBurstArea(String dimensionId, int centerChunkX, int centerChunkZ, int minY, int maxY, int radiusChunks) {
            this.dimensionId = dimensionId;
            this.centerChunkX = centerChunkX;
            this.centerChunkZ = centerChunkZ;
            this.minY = minY;
            this.maxY = maxY;
            this.radiusChunks = radiusChunks;
        }
    }

    /**
     * Same layout as a suppressed area plus a display name. A match adds that name to the alert
     * text and the stored alert.
     */
    private static class WatchedBurstArea {
        final String name;
        final String dimensionId;
        final int centerChunkX;
        final int centerChunkZ;
        final int minY;
        final int maxY;
        final int radiusChunks;

        WatchedBurstArea(String name, String dimensionId, int centerChunkX, int centerChunkZ, int minY, int maxY, int radiusChunks) {
            this.name = name;
            this.dimensionId = dimensionId;
            this.centerChunkX = centerChunkX;
            this.centerChunkZ = centerChunkZ;
            this.minY = minY;
            this.maxY = maxY;
            this.radiusChunks = radiusChunks;
        }
    }

    /**
     * Removals from every level, oldest at the head. They are pruned against the configured burst
     * window on each new removal, so a shorter configured window takes effect on the next call.
     */
    private static final Deque<RecentRemovalEvent> RECENT_REMOVALS = new ArrayDeque<>();
    /**
     * Last alert time per burst key of dimension and trigger chunk. It is held in memory only, so
     * cooldowns reset on restart.
     */
    private static final Map<String, Long> BURST_ALERT_COOLDOWNS = new HashMap<>();

    /**
     * Same head-pruning as pruneOldPlacements but with a caller-given window. With a 10000 ms
     * window, an event at 5000 is kept through now = 15000 and removed once now reaches 15001.
     */
    private static void pruneOldRemovalEvents(long now, long windowMillis) {
        while (!RECENT_REMOVALS.isEmpty()) {
            RecentRemovalEvent oldest = RECENT_REMOVALS.peekFirst();
            if (now - oldest.timeMillis <= windowMillis) {
                break;
            }
            RECENT_REMOVALS.removeFirst();
        }
    }

    /**
     * Reads a config entry of six pipe-separated fields: dimension, center block X, center block
     * Z, min Y, max Y and radius in chunks. Null, a wrong field count, a non-integer, an empty
     * dimension or a negative radius all give null.
     */
    private static SuppressedBurstArea parseSuppressedBurstArea(String raw) {
        if (raw == null) {
            return null;
        }

        // The pipe is escaped because split takes a regular expression, in which a bare pipe means
        // alternation.
        String[] parts = raw.split("\\|");
        if (parts.length != 6) {
            return null;
        }

        try {
            String dimensionId = parts[0].trim();
            int centerBlockX = Integer.parseInt(parts[1].trim());
            int centerBlockZ = Integer.parseInt(parts[2].trim());
            int minY = Integer.parseInt(parts[3].trim());
            int maxY = Integer.parseInt(parts[4].trim());
            int radiusChunks = Integer.parseInt(parts[5].trim());

            if (dimensionId.isEmpty() || radiusChunks < 0) {
                return null;
            }

            // Bounds are put in order, so an entry written as 80|10 gives the same range as 10|80.
            int finalMinY = Math.min(minY, maxY);
            int finalMaxY = Math.max(minY, maxY);

            // An arithmetic shift floors toward negative infinity, so block X 35 gives chunk 2 and
            // block X -17 gives chunk -2, matching the chunk a block lies in.
            return new SuppressedBurstArea(
                    dimensionId,
                    centerBlockX >> 4,
                    centerBlockZ >> 4,
                    finalMinY,
                    finalMaxY,
                    radiusChunks
            );
        } catch (Exception ignored) {
            // A parse failure gives null, so the caller drops a bad entry silently instead of
            // failing the removal event.
            return null;
        }
    }

    /**
     * Same as the suppressed parser but with a leading name field, seven fields in all. A blank
     * name rejects the entry.
     */
    private static WatchedBurstArea parseWatchedBurstArea(String raw) {
        if (raw == null) {
            return null;
        }

        String[] parts = raw.split("\\|");
        if (parts.length != 7) {
            return null;
        }

        try {
            String name = parts[0].trim();
            String dimensionId = parts[1].trim();
            int centerBlockX = Integer.parseInt(parts[2].trim());
            int centerBlockZ = Integer.parseInt(parts[3].trim());
            int minY = Integer.parseInt(parts[4].trim());
            int maxY = Integer.parseInt(parts[5].trim());
            int radiusChunks = Integer.parseInt(parts[6].trim());

            if (name.isEmpty() || dimensionId.isEmpty() || radiusChunks < 0) {
                return null;
            }

            int finalMinY = Math.min(minY, maxY);
            int finalMaxY = Math.max(minY, maxY);

            return new WatchedBurstArea(
                    name,
                    dimensionId,
                    centerBlockX >> 4,
                    centerBlockZ >> 4,
                    finalMinY,
                    finalMaxY,
                    radiusChunks
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Config is re-read and re-parsed on each call, so config edits apply without restart.
     * Unparseable lines are left out.
     */
    private static List<SuppressedBurstArea> getSuppressedBurstAreas() {
        List<SuppressedBurstArea> areas = new ArrayList<>();

        for (String raw : BlockMemoryConfig.BURST_ALERTS_SUPPRESSED_AREAS.get()) {
            SuppressedBurstArea parsed = parseSuppressedBurstArea(raw);
            if (parsed != null) {
                areas.add(parsed);
            }
        }

        return areas;
    }

    private static List<WatchedBurstArea> getWatchedBurstAreas() {
        List<WatchedBurstArea> areas = new ArrayList<>();

        for (String raw : BlockMemoryConfig.BURST_ALERTS_WATCHED_AREAS.get()) {
            WatchedBurstArea parsed = parseWatchedBurstArea(raw);
            if (parsed != null) {
                areas.add(parsed);
            }
        }

        return areas;
    }

    /**
     * The dimension must match exactly. The area is a square of chunks centered on the area chunk,
     * and Y must lie in the inclusive range. With center chunk 10 and radius 1, chunks 9 to 11 on
     * each axis match.
     */
    private static boolean burstAreaMatches(
            String dimensionId,
            int centerChunkX,
            int centerChunkZ,
            int y,
            String areaDimensionId,
            int areaCenterChunkX,
            int areaCenterChunkZ,
            int areaMinY,
            int areaMaxY,
            int areaRadiusChunks) {
        if (!dimensionId.equals(areaDimensionId)) {
            return false;
        }

        // Checking each axis on its own gives a square rather than a circle, so a corner chunk at
        // offset (r, r) still matches.
        if (Math.abs(centerChunkX - areaCenterChunkX) > areaRadiusChunks) {
            return false;
        }

        if (Math.abs(centerChunkZ - areaCenterChunkZ) > areaRadiusChunks) {
            return false;
        }

        return y >= areaMinY && y <= areaMaxY;
    }

    /**
     * The level's dimension id is the lookup key into areas saved in world data. Matching is left
     * to BlockMemoryData.findMatchingStaffArea with the SUPPRESSED type.
     */
    private static BlockMemoryData.StaffArea getMatchingSavedSuppressedArea(
            ServerLevel level,
            int centerChunkX,
            int centerChunkZ,
            int y) {
        String dimensionId = level.m_46472_().m_135782_().toString();
        BlockMemoryData data = BlockMemoryData.get(level);
        return data.findMatchingStaffArea(
                dimensionId,
                centerChunkX,
                centerChunkZ,
                y,
                BlockMemoryData.StaffAreaType.SUPPRESSED
        );
    }

    private static BlockMemoryData.StaffArea getMatchingSavedWatchedArea(
            ServerLevel level,
            int centerChunkX,
            int centerChunkZ,
            int y) {
        String dimensionId = level.m_46472_().m_135782_().toString();
        BlockMemoryData data = BlockMemoryData.get(level);
        return data.findMatchingStaffArea(
                dimensionId,
                centerChunkX,
                centerChunkZ,
                y,
                BlockMemoryData.StaffAreaType.WATCHED
        );
    }

    /**
     * A saved area is checked first. Config areas are only parsed when no saved area matches, and
     * any single match suppresses the alert.
     */
    private static boolean isBurstSuppressed(ServerLevel level, int centerChunkX, int centerChunkZ, int y) {
        if (getMatchingSavedSuppressedArea(level, centerChunkX, centerChunkZ, y) != null) {
            return true;
        }

        String dimensionId = level.m_46472_().m_135782_().toString();

        for (SuppressedBurstArea area : getSuppressedBurstAreas()) {
            if (burstAreaMatches(
                    dimensionId,
                    centerChunkX,
                    centerChunkZ,
                    y,
                    area.dimensionId,
                    area.centerChunkX,
                    area.centerChunkZ,
                    area.minY,
                    area.maxY,
                    area.radiusChunks)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first watched name found, from a saved area before config areas, or null when
     * none matches. Null leaves the alert unlabelled.
     */
    private static String getMatchingWatchedAreaName(ServerLevel level, int centerChunkX, int centerChunkZ, int y) {
        BlockMemoryData.StaffArea savedWatched = getMatchingSavedWatchedArea(level, centerChunkX, centerChunkZ, y);
        // A saved watched area with a null or blank name is passed over, so a config area can
        // still supply a name.
        if (savedWatched != null && savedWatched.name != null && !savedWatched.name.isBlank()) {
            return savedWatched.name;
        }

        String dimensionId = level.m_46472_().m_135782_().toString();

        for (WatchedBurstArea area : getWatchedBurstAreas()) {
            if (burstAreaMatches(
                    dimensionId,
                    centerChunkX,
                    centerChunkZ,
                    y,
                    area.dimensionId,
                    area.centerChunkX,
                    area.centerChunkZ,
                    area.minY,
                    area.maxY,
                    area.radiusChunks)) {
                return area.name;
            }
        }

        return null;
    }

    /**
     * A cooldown of zero or less disables cooldowns, so the map is left as is. Otherwise keys
     * older than the cooldown are dropped, which keeps the map from growing with every chunk that
     * ever alerted.
     */
    private static void pruneOldBurstCooldowns(long now, long cooldownMillis) {
        if (cooldownMillis <= 0L) {
            return;
        }

        Iterator<Map.Entry<String, Long>> it = BURST_ALERT_COOLDOWNS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> e = it.next();
            if (now - e.getValue() > cooldownMillis) {
                it.remove();
            }
        }
    }

    /**
     * The key holds the dimension and the trigger chunk. Two removals in different chunks of the
     * same burst therefore have separate cooldowns.
     */
    private static String burstAreaKey(ServerLevel level, int centerChunkX, int centerChunkZ) {
        return level.m_46472_().m_135782_() + "|" + centerChunkX + "|" + centerChunkZ;
    }

    /**
     * Tries an online player in this level first, then the name stored by rememberPlayerName, and
     * falls back to the UUID text. A null UUID gives UNKNOWN.
     */
    private static String resolveBurstActorName(ServerLevel level, UUID uuid) {
        if (uuid == null) {
            return "UNKNOWN";
        }

        Player online = level.m_46003_(uuid);
        if (online != null) {
            return online.m_7755_().getString();
        }

        BlockMemoryData data = BlockMemoryData.get(level);
        String stored = data.getKnownPlayerName(uuid);
        if (stored != null && !stored.isBlank()) {
            return stored;
        }

        return uuid.toString();
    }

    /**
     * Plain-text form of the top actors, stored with the alert and used in the copy summary. At
     * most three named actors are listed, highest count first. Removals with no actor are appended
     * after them, even when three names are already shown. For example, counts 7, 3, 2 and 1 plus
     * 2 with no actor give "<name> 7, <name> 3, <name> 2, UNKNOWN 2".
     */
    private static String buildBurstTopActorsSummary(ServerLevel level, Map<UUID, Integer> actorCounts, int unknownCount) {
        List<Map.Entry<UUID, Integer>> sortedActors = new ArrayList<>(actorCounts.entrySet());
        // List.sort is stable, so actors with equal counts keep the HashMap's iteration order,
        // which is not fixed.
        sortedActors.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));

        StringBuilder sb = new StringBuilder();
        int shown = 0;

        for (Map.Entry<UUID, Integer> e : sortedActors) {
            if (shown >= 3) {
                break;
            }

            if (shown > 0) {
                sb.append(", ");
            }

            sb.append(resolveBurstActorName(level, e.getKey()))
                    .append(" ")
                    .append(e.getValue());
            shown++;
        }

        if (unknownCount > 0) {
            if (shown > 0) {
                sb.append(", ");
            }
            sb.append("UNKNOWN ").append(unknownCount);
        }

        // With no actors at all the text is None rather than an empty string.
        if (shown == 0 && unknownCount == 0) {
            sb.append("None");
        }

        return sb.toString();
    }

    /**
     * One-line text for the clipboard button, for example "Removal burst | <area> |
     * minecraft:overworld (3,-2) ±2 chunks | 14 removals | 10s | Top: ...". The area part is
     * present only when a watched name is given, and a radius of 1 gets the singular "chunk".
     */
    private static String buildBurstCopySummary(
            ServerLevel level,
            String watchedAreaName,
            int centerChunkX,
            int centerChunkZ,
            int radiusChunks,
            int windowSeconds,
            int totalRemovals,
            Map<UUID, Integer> actorCounts,
            int unknownCount) {
        StringBuilder sb = new StringBuilder();
        sb.append("Removal burst | ");

        if (watchedAreaName != null && !watchedAreaName.isBlank()) {
            sb.append(watchedAreaName).append(" | ");
        }

        sb.append(level.m_46472_().m_135782_())
                .append(" (")
                .append(centerChunkX)
                .append(",")
                .append(centerChunkZ)
                .append(")")
                .append(" \u00b1")
                .append(radiusChunks)
                .append(" chunk")
                .append(radiusChunks == 1 ? "" : "s")
                .append(" | ")
                .append(totalRemovals)
                .append(" removals")
                .append(" | ")
                .append(windowSeconds)
                .append("s")
                .append(" | Top: ")
                .append(buildBurstTopActorsSummary(level, actorCounts, unknownCount));

        return sb.toString();
    }

    /**
     * Clickable tag that runs a tp command as the player who clicks it, with the trigger block
     * coordinates. Whether the command works depends on that player's own permissions.
     */
    private static Component burstTpComponent(BlockPos pos) {
        return Component.m_237113_("[TP]").m_130938_(style -> style
                .m_131140_(ChatFormatting.GREEN)
                .m_131136_(true)
                .m_131144_(new HoverEvent(
                        HoverEvent.Action.f_130831_,
                        Component.m_237113_("Teleport to burst location")
                ))
                .m_131142_(new ClickEvent(
                        ClickEvent.Action.RUN_COMMAND,
                        "/tp " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_()
                ))
        );
    }

    /**
     * Clickable tag that puts the summary text on the clicking client's clipboard.
     */
    private static Component burstCopyComponent(String summary) {
        return Component.m_237113_("[COPY]").m_130938_(style -> style
                .m_131140_(ChatFormatting.AQUA)
                .m_131136_(true)
                .m_131144_(new HoverEvent(
                        HoverEvent.Action.f_130831_,
                        Component.m_237113_("Copies burst summary to clipboard. Paste with Ctrl+V")
                ))
                .m_131142_(new ClickEvent(
                        ClickEvent.Action.COPY_TO_CLIPBOARD,
                        summary
                ))
        );
    }

    /**
     * Sends a multi-line alert to each player in this level with permission level 2. The lines are
     * a header, the area or world with the TP and COPY buttons, the window, the total count and
     * the colored top-actors line.
     */
    private static void notifyStaffRemovalBurst(
            ServerLevel level,
            BlockPos triggerPos,
            String watchedAreaName,
            int centerChunkX,
            int centerChunkZ,
            int radiusChunks,
            int windowSeconds,
            int totalRemovals,
            Map<UUID, Integer> actorCounts,
            int unknownCount) {
        MutableComponent topActorsLine = Component.m_237113_(" Top actors: ")
                .m_130940_(ChatFormatting.GRAY);

        String copySummary = buildBurstCopySummary(
                level,
                watchedAreaName,
                centerChunkX,
                centerChunkZ,
                radiusChunks,
                windowSeconds,
                totalRemovals,
                actorCounts,
                unknownCount
        );

        // Builds the same ranking as buildBurstTopActorsSummary, up to three names and then
        // UNKNOWN, but as colored components. A change to one ranking should be matched in the
        // other.
        List<Map.Entry<UUID, Integer>> sortedActors = new ArrayList<>(actorCounts.entrySet());
        sortedActors.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));

        int shown = 0;
        for (Map.Entry<UUID, Integer> e : sortedActors) {
            if (shown >= 3) {
                break;
            }

            if (shown > 0) {
                topActorsLine = topActorsLine.m_7220_(Component.m_237113_(", ").m_130940_(ChatFormatting.GRAY));
            }

            topActorsLine = topActorsLine
                    .m_7220_(Component.m_237113_(resolveBurstActorName(level, e.getKey()))
                            .m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_(" " + e.getValue())
                            .m_130940_(ChatFormatting.WHITE));
            shown++;
        }

        if (unknownCount > 0) {
            if (shown > 0) {
                topActorsLine = topActorsLine.m_7220_(Component.m_237113_(", ").m_130940_(ChatFormatting.GRAY));
            }

            topActorsLine = topActorsLine
                    .m_7220_(Component.m_237113_("UNKNOWN").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_(" " + unknownCount).m_130940_(ChatFormatting.WHITE));
        }

        if (shown == 0 && unknownCount == 0) {
            topActorsLine = topActorsLine.m_7220_(Component.m_237113_("None").m_130940_(ChatFormatting.DARK_GRAY));
        }

        // level.players() covers only this level, so staff in other dimensions get no alert.
        // Permission level 2 is the filter used by every alert in this class.
        for (Player player : level.m_6907_()) {
            if (!player.m_20310_(2)) {
                continue;
            }

            player.m_213846_(Component.m_237113_("[BlockMemory] ")
                    .m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_("Removal burst detected").m_130940_(ChatFormatting.RED)));

            // With a watched name, the buttons follow the name and the coordinates move to a
            // separate World line. Without one, the coordinates and buttons share the Area line.
            if (watchedAreaName != null && !watchedAreaName.isBlank()) {
                player.m_213846_(Component.m_237113_(" Area: ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(watchedAreaName).m_130940_(ChatFormatting.YELLOW))
                        .m_7220_(Component.m_237113_(" ").m_7220_(burstTpComponent(triggerPos)))
                        .m_7220_(Component.m_237113_(" ").m_7220_(burstCopyComponent(copySummary))));
                player.m_213846_(Component.m_237113_(" World: ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(level.m_46472_().m_135782_().toString()).m_130940_(ChatFormatting.WHITE))
                        .m_7220_(Component.m_237113_(" (" + centerChunkX + ", " + centerChunkZ + ")").m_130940_(ChatFormatting.WHITE))
                        .m_7220_(Component.m_237113_(" \u00b1" + radiusChunks + " chunk").m_130940_(ChatFormatting.GRAY))
                        .m_7220_(Component.m_237113_(radiusChunks == 1 ? "" : "s").m_130940_(ChatFormatting.GRAY)));
            } else {
                player.m_213846_(Component.m_237113_(" Area: ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(level.m_46472_().m_135782_().toString()).m_130940_(ChatFormatting.WHITE))
                        .m_7220_(Component.m_237113_(" (" + centerChunkX + ", " + centerChunkZ + ")").m_130940_(ChatFormatting.WHITE))
                        .m_7220_(Component.m_237113_(" \u00b1" + radiusChunks + " chunk").m_130940_(ChatFormatting.GRAY))
                        .m_7220_(Component.m_237113_(radiusChunks == 1 ? "" : "s").m_130940_(ChatFormatting.GRAY))
                        .m_7220_(Component.m_237113_(" ").m_7220_(burstTpComponent(triggerPos)))
                        .m_7220_(Component.m_237113_(" ").m_7220_(burstCopyComponent(copySummary))));
            }

            player.m_213846_(Component.m_237113_(" Window: ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_(windowSeconds + "s").m_130940_(ChatFormatting.AQUA)));
            player.m_213846_(Component.m_237113_(" Tracked removals: ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_(String.valueOf(totalRemovals)).m_130940_(ChatFormatting.WHITE)));
            player.m_213846_(topActorsLine);
        }
    }

    /**
     * Counts recent removals in the square of chunks around this removal. Once the count reaches
     * the threshold, and the spot is not suppressed or on cooldown, it saves the alert and
     * messages staff. Each call re-reads every setting, so config changes apply on the next
     * removal.
     */
    static void recordRemovalForBurstAlerts(ServerLevel level, BlockPos pos, UUID removerUuid) {
        if (!BlockMemoryConfig.BURST_ALERTS_ENABLED.get()) {
            return;
        }

        long now = System.currentTimeMillis();
        int windowSeconds = BlockMemoryConfig.BURST_ALERTS_WINDOW_SECONDS.get();
        int threshold = BlockMemoryConfig.BURST_ALERTS_REMOVAL_THRESHOLD.get();
        int radiusChunks = BlockMemoryConfig.BURST_ALERTS_RADIUS_CHUNKS.get();
        int cooldownSeconds = BlockMemoryConfig.BURST_ALERTS_COOLDOWN_SECONDS.get();

        // Multiplying by a long literal promotes the arithmetic to long before the product is
        // formed, so large second values cannot wrap as int.
        long windowMillis = windowSeconds * 1000L;
        long cooldownMillis = cooldownSeconds * 1000L;

        // Pruning runs before this event is added, so the new removal is never dropped by its own
        // call.
        pruneOldRemovalEvents(now, windowMillis);
        pruneOldBurstCooldowns(now, cooldownMillis);

        // The removal is appended before counting, so it counts toward its own threshold.
        RECENT_REMOVALS.addLast(new RecentRemovalEvent(now, pos.m_7949_(), removerUuid, level));

        // The burst is centered on this removal's chunk. For a removal at X 35 the center chunk X
        // is 2, and a stored removal at X -1 (chunk -1) is 3 chunks away, so it is outside a
        // radius of 2.
        int centerChunkX = pos.m_123341_() >> 4;
        int centerChunkZ = pos.m_123343_() >> 4;
        int y = pos.m_123342_();

        int totalRemovals = 0;
        int unknownCount = 0;
        Map<UUID, Integer> actorCounts = new HashMap<>();

        // A match needs the same level object and a position within the chunk square. Y is not
        // checked here, so removals at any height count toward the total.
        for (RecentRemovalEvent e : RECENT_REMOVALS) {
            if (e.level != level) {
                continue;
            }

            int chunkX = e.pos.m_123341_() >> 4;
            int chunkZ = e.pos.m_123343_() >> 4;

            if (Math.abs(chunkX - centerChunkX) > radiusChunks) {
                continue;
            }
            if (Math.abs(chunkZ - centerChunkZ) > radiusChunks) {
                continue;
            }

            totalRemovals++;

            if (e.remover == null) {
                unknownCount++;
            } else {
                actorCounts.put(e.remover, actorCounts.getOrDefault(e.remover, 0) + 1);
            }
        }

        // This returns before the suppression and cooldown lookups, so those lookups and the
        // config parsing run only once a burst has formed.
        if (totalRemovals < threshold) {
            return;
        }

        // Suppression is checked before the cooldown is read or written, so a suppressed burst
        // never starts a cooldown.
        if (isBurstSuppressed(level, centerChunkX, centerChunkZ, y)) {
            return;
        }

        String watchedAreaName = getMatchingWatchedAreaName(level, centerChunkX, centerChunkZ, y);

        String areaKey = burstAreaKey(level, centerChunkX, centerChunkZ);
        Long lastAlert = BURST_ALERT_COOLDOWNS.get(areaKey);
        // Each removal past the threshold in the same chunk comes here. Within the cooldown they
        // return without alerting. Example: with a 60 s cooldown and an alert at t = 0, the next
        // alert in that chunk can come at t ≥ 60 s.
        if (lastAlert != null && cooldownMillis > 0L && now - lastAlert < cooldownMillis) {
            return;
        }

        // The timestamp is stored before the save and the messages, so the cooldown starts at this
        // alert.
        BURST_ALERT_COOLDOWNS.put(areaKey, now);

        String topActorsSummary = buildBurstTopActorsSummary(level, actorCounts, unknownCount);

        // The alert is saved with the plain-text top actors before staff are messaged, so it is on
        // record even if no staff member is online in this level.
        BlockMemoryData data = BlockMemoryData.get(level);
        data.addRemovalBurstAlert(
                now,
                level.m_46472_().m_135782_().toString(),
                pos.m_7949_(),
                centerChunkX,
                centerChunkZ,
                radiusChunks,
                windowSeconds,
                totalRemovals,
                topActorsSummary,
                watchedAreaName
        );

        notifyStaffRemovalBurst(
                level,
                pos,
                watchedAreaName,
                centerChunkX,
                centerChunkZ,
                radiusChunks,
                windowSeconds,
                totalRemovals,
                actorCounts,
                unknownCount
        );
    }

    /**
     * While a command is being tracked, any entity placement is credited to that command through
     * BlockMemoryCommandTracker. The normal player path below skips the same event.
     */
    @SubscribeEvent
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        if (BlockMemoryCommandTracker.isCommandActive()) {
            BlockPos pos = event.getPos();
            BlockMemoryCommandTracker.recordCommandBlock(level, pos);
        }
    }

    /**
     * Records who placed a block when a player places it outside a tracked command. It also adds
     * the placement to the in-memory deque used for suffocation inference.
     */
    @SubscribeEvent
    public static void onNormalBlockPlaced(BlockEvent.EntityPlaceEvent event) {

        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // Non-player placers are ignored, so they create no entry and no recent placement.
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        // Returning here also skips the recent-placement record below, so command placements never
        // count toward suffocation inference or assists.
        if (BlockMemoryCommandTracker.isCommandActive()) {
            return;
        }

        BlockPos pos = event.getPos();

        BlockMemoryData data = BlockMemoryData.get(level);

        // The player's current name is stored under their UUID. Alerts can then show a name after
        // the player goes offline.
        data.rememberPlayerName(player.m_20148_(), player.m_7755_().getString());

        BlockMemoryData.Entry existing = data.get(pos);

        // A new entry is written only if none exists or the old one is marked removed. A live
        // entry keeps its first placer even if the block is placed over.
        if (existing == null || existing.removedRealMillis > 0) {

            // The second argument is the in-game day: the level's day time divided by the 24000
            // ticks of one day, so a day time of 50000 gives day 2. The game time, wall-clock
            // millis and the player's zone are stored with it.
            BlockMemoryData.Entry fresh =
                    new BlockMemoryData.Entry(
                            player.m_20148_(),
                            level.m_46468_() / 24000L,
                            level.m_46467_(),
                            "PLAYER",
                            1,
                            0L,
                            System.currentTimeMillis(),
                            BlockMemoryTimezones.getZone(player.m_20148_()),
                            "",
                            null,
                            0L,
                            null,
                            0L,
                            null
                    );

            data.setEntry(pos, fresh);

            data.m_77762_();
        }

        // =========================================================
        // STAGE 2 SUFFOCATION TRACKING (RECENT PLACEMENTS)
        // Records block placements so suffocation deaths can later be linked to assisting
        // or probable placers when no exact Tier 1 entry exists.
        // Stored in a rolling 30-second time window (Tier 3) and is NOT persisted.
        // =========================================================
        long now = System.currentTimeMillis();
        // The placement is appended whether or not a new entry was written, so a re-placement over
        // a live entry still counts for assists.
        pruneOldPlacements(now);

        RECENT_PLACEMENTS.addLast(new RecentPlacement(now, pos.m_7949_(), player.m_20148_(), level));
    }

    /**
     * Records every explosion whose exploder is primed TNT, with the blast center, the TNT's own
     * block position and its owner. Explosions from anything else are ignored.
     */
    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {

        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        if (!(event.getExplosion().getExploder() instanceof PrimedTnt tnt)) {
            return;
        }

        BlockPos explosionPos = BlockPos.m_274446_(event.getExplosion().getPosition());

        BlockPos sourcePos = tnt.m_20183_();
        long now = System.currentTimeMillis();

        // A TNT with no owner is recorded with a null owner and the chain flag set. Owner-less TNT
        // is thus treated as set off by another explosion.
        UUID owner = tnt.m_19749_() != null ? tnt.m_19749_().m_20148_() : null;

        boolean chain = owner == null;

        BlockMemoryData data = BlockMemoryData.get(level);

        // Records are appended in time order, which lets onTntDeath walk backward from the newest
        // and stop at the first stale one.
        data.tntExplosions.add(
                new BlockMemoryData.TntExplosionRecord(
                        now,
                        explosionPos,
                        sourcePos,
                        owner,
                        chain
                )
        );

        data.m_77762_();
    }

    /**
     * Links a death from a damage source with the tag checked here to a TNT explosion within 5
     * seconds and 10 blocks. It stores a TNT death with owner and up to two assisters, then alerts
     * staff unless the incident is silenced.
     */
    @SubscribeEvent
    public static void onTntDeath(LivingDeathEvent event) {

        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // Any other damage source ends the handler here, so only the tagged kind of death is
        // examined.
        if (!event.getSource().m_269533_(DamageTypeTags.f_268415_)) {
            return;
        }

        LivingEntity victim = event.getEntity();
        if (BlockMemoryEntityFilter.shouldIgnore(victim)) {
            return;
        }

        BlockPos deathPos = victim.m_20183_();

        long now = System.currentTimeMillis();

        BlockMemoryData data = BlockMemoryData.get(level);

        BlockMemoryData.TntExplosionRecord match = null;

        // Scans from the newest record, so the most recent explosion in range wins when several
        // qualify.
        for (int i = data.tntExplosions.size() - 1; i >= 0; i--) {

            BlockMemoryData.TntExplosionRecord r = data.tntExplosions.get(i);

            // Records are in time order, so the first one older than 5000 ms means every earlier
            // record is older too.
            if (now - r.timeMillis > 5000) {
                break;
            }

            // 10 block blast radius
            if (r.explosionPos.m_123331_(deathPos) <= 100) {

                match = r;
                break;
            }
        }

        if (match == null) {
            return;
        }

        // ===== ASSISTERS (players who right-clicked recently near the TNT source) =====
        long nowAssist = System.currentTimeMillis();
        // Assisters come from right-clicks on any block, not only TNT, recorded by
        // onPlayerInteract.
        pruneOldTntTriggers(nowAssist);

        List<UUID> assistants = new ArrayList<>();
        // Scans triggers newest first and stops at two assisters. A trigger from another level is
        // skipped before the age test, and the scan stops at the first same-level trigger older
        // than 30 s.
        for (Iterator<TntTrigger> it = RECENT_TNT_TRIGGERS.descendingIterator(); it.hasNext() && assistants.size() < MAX_ASSISTERS; ) {
            TntTrigger trig = it.next();

            if (trig.level != level) continue;
            // Distances are squared, so 36 means 6 blocks from the TNT's own position. A click at
            // offset (3, 0, 5) gives 9 + 25 = 34 and qualifies.
            if (nowAssist - trig.timeMillis > TNT_ASSIST_WINDOW_MILLIS) break;

            // Not the TNT owner
            if (match.owner != null && trig.player.equals(match.owner)) continue;

            // Must be near where the TNT was placed
            if (trig.pos.m_123331_(match.sourcePos) > 36) continue; // 6 blocks from plant spot

            // Dedup
            if (assistants.contains(trig.player)) continue;

            assistants.add(trig.player);
        }

        UUID tntAssist1 = assistants.size() > 0 ? assistants.get(0) : null;
        UUID tntAssist2 = assistants.size() > 1 ? assistants.get(1) : null;

        BlockMemoryData.TntDeathRecord record = new BlockMemoryData.TntDeathRecord(
                now,
                deathPos,
                victim.m_20148_(),
                victim.m_7755_().getString(),
                match.owner,
                tntAssist1,
                tntAssist2,
                match.explosionPos
        );
        // The incident id is taken and incremented on the shared data, so every TNT and
        // suffocation record gets its own id.
        record.incidentId = data.nextIncidentId++;
        data.tntDeaths.add(record);

        data.m_77762_();

        BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(record.incidentId);
        // The record is already stored and the data marked dirty, so a silenced incident stays on
        // file and only the chat alert is skipped.
        if (meta.alertSilenced) return;

        // Notify OPs
        String killerName = "UNKNOWN";

        // The owner's current name is used if they are online in this level, otherwise the UUID
        // text. A null owner leaves the killer as UNKNOWN.
        if (match.owner != null) {
            Player ownerPlayer = level.m_46003_(match.owner);
            killerName = ownerPlayer != null ? ownerPlayer.m_7755_().getString() : match.owner.toString();
        }

        MutableComponent msg =
                Component.m_237113_("[BlockMemory] ")
                        .m_130940_(ChatFormatting.RED)
                        .m_7220_(Component.m_237113_("TNT Kill: ").m_130940_(ChatFormatting.GOLD))
                        .m_7220_(Component.m_237113_(victim.m_7755_().getString()).m_130940_(ChatFormatting.WHITE))
                        .m_7220_(Component.m_237113_(" killed by ").m_130940_(ChatFormatting.GRAY))
                        .m_7220_(Component.m_237113_(killerName).m_130940_(ChatFormatting.YELLOW));

        // Add assisters (if any), not clickable
        if (!assistants.isEmpty()) {
            msg = msg.m_7220_(Component.m_237113_(" | Assisted by: ").m_130940_(ChatFormatting.GRAY));

            for (int i = 0; i < assistants.size(); i++) {
                UUID u = assistants.get(i);

                String name = Optional.ofNullable(level.m_46003_(u))
                        .map(p -> p.m_7755_().getString())
                        .orElse(u.toString());

                msg = msg.m_7220_(Component.m_237113_(name).m_130940_(ChatFormatting.GOLD));
                if (i + 1 < assistants.size()) {
                    msg = msg.m_7220_(Component.m_237113_(", ").m_130940_(ChatFormatting.GRAY));
                }
            }
        }

        // TP button at the end
        msg = msg.m_7220_(
                Component.m_237113_(" [TP]").m_130938_(style -> style
                        .m_131140_(ChatFormatting.AQUA)
                        .m_131142_(new ClickEvent(
                                ClickEvent.Action.RUN_COMMAND,
                                "/tp " + deathPos.m_123341_() + " " + deathPos.m_123342_() + " " + deathPos.m_123343_()
                        ))
                        .m_131144_(new HoverEvent(
                                HoverEvent.Action.f_130831_,
                                Component.m_237113_("Teleport to TNT death location")
                        ))
                )
        );

        // The finished message is sent to every player in this level with permission level 2.
        for (Player player : level.m_6907_()) {
            if (player.m_20310_(2)) {
                player.m_213846_(msg);
            }
        }
    }

    // =====================================
    // TNT ASSIST TRACKING (RECENT TRIGGERS)
    // =====================================

    // How long to remember a recent player right-click that could "light" TNT (milliseconds).
    private static final long TNT_ASSIST_WINDOW_MILLIS = 30_000L;

    /**
     * One right-click on a block by a player, kept only in memory and used for TNT assisters.
     */
    private static class TntTrigger {
        final long timeMillis;
        final BlockPos pos;
        final UUID player;
        final ServerLevel level;

        TntTrigger(long timeMillis, BlockPos pos, UUID player, ServerLevel level) {
            this.timeMillis = timeMillis;
            this.pos = pos;
            this.player = player;
            this.level = level;
        }
    }

    /**
     * Right-clicks from all levels in time order, with the oldest at the head.
     */
    private static final Deque<TntTrigger> RECENT_TNT_TRIGGERS = new ArrayDeque<>();

    /**
     * Drops triggers older than 30 s from the head. One clicked at 1000 is kept through now =
     * 31000.
     */
    private static void pruneOldTntTriggers(long now) {
        while (!RECENT_TNT_TRIGGERS.isEmpty()) {
            TntTrigger oldest = RECENT_TNT_TRIGGERS.peekFirst();
            if (now - oldest.timeMillis <= TNT_ASSIST_WINDOW_MILLIS) break;
            RECENT_TNT_TRIGGERS.removeFirst();
        }
    }

    /**
     * Records every server-side right-click on a block, whatever the block. It also refreshes the
     * player's stored name.
     */
    @SubscribeEvent
    public static void onPlayerInteract(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        Player player = event.getEntity();

        BlockMemoryData data = BlockMemoryData.get(level);
        data.rememberPlayerName(player.m_20148_(), player.m_7755_().getString());

        long now = System.currentTimeMillis();
        pruneOldTntTriggers(now);

        RECENT_TNT_TRIGGERS.addLast(new TntTrigger(now, event.getPos().m_7949_(), player.m_20148_(), level));
    }

    /**
     * Attributes an inWall death to a player. Tier 1 is the live entry at the death block. Failing
     * that, Tier 3 looks for a recent placement just above the victim. Assisters are recent
     * placements next to the victim. Only the Tier 1 placer is saved in the record, but the alert
     * falls back to the Tier 3 placer.
     */
    @SubscribeEvent
    public static void onSuffocationDeath(LivingDeathEvent event) {

        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // The check compares the damage source's message id with inWall, so only deaths inside a
        // block reach the tiers below.
        if (!event.getSource().m_19385_().equals("inWall")) {
            return;
        }

        LivingEntity victim = event.getEntity();
        if (BlockMemoryEntityFilter.shouldIgnore(victim)) {
            return;
        }

        BlockPos deathPos = victim.m_20183_();
        long now = System.currentTimeMillis();

        BlockMemoryData data = BlockMemoryData.get(level);

        // Tier 1 (exact position)
        BlockMemoryData.Entry entry = data.get(deathPos);
        // An entry marked removed (removedRealMillis above zero) does not count, since that block
        // is no longer the placer's.
        UUID tier1Placer = entry != null && entry.removedRealMillis <= 0 ? entry.uuid : null;

        // Tier 3 (inference for falling gravity blocks placed above the victim)
        UUID probablePlacer = null;
        // The 6-block column search runs only when there is no Tier 1 placer.
        if (tier1Placer == null) {
            pruneOldPlacements(now);

            // Iterates oldest first, so the earliest qualifying placement becomes the probable
            // placer. Only positions 1 to 6 blocks above the death block in the same column
            // qualify; for a death at Y 64 that is Y 65 through 70.
            for (RecentPlacement rp : RECENT_PLACEMENTS) {
                if (rp.level != level) continue;

                // Same column
                if (rp.pos.m_123341_() != deathPos.m_123341_() || rp.pos.m_123343_() != deathPos.m_123343_()) continue;

                // Placed above where they died
                if (rp.pos.m_123342_() <= deathPos.m_123342_()) continue;

                // Within a reasonable fall window (~6 blocks)
                if (rp.pos.m_123342_() > deathPos.m_123342_() + 6) continue;

                // Must be recent-ish
                if (now - rp.timeMillis > 30_000L) continue;

                // The block may have fallen, leaving its placed spot empty
                BlockPos checkPos = level.m_46859_(rp.pos) ? deathPos : rp.pos;

                // The block is read from the world at death time, at the placed spot or, if that
                // is now air, where the victim died. Any other block there does not count.
                BlockState state = level.m_8055_(checkPos);
                // If the chosen position does not match the tag or block in this check, the
                // placement is skipped. A non-matching block at the spot rules the placement out
                // even when it fits the column and time.
                if (!state.m_204336_(BlockTags.f_13029_) && !state.m_60713_(Blocks.f_49994_)) continue;

                probablePlacer = rp.placer;
                break;
            }
        }

        pruneOldPlacements(now);

        List<UUID> assistants = new ArrayList<>();
        // Newest placements are looked at first, and the search stops at two assisters or at the
        // first same-level placement older than 9 s. When there is no Tier 1 placer, equals
        // against null is false, so no placer is skipped. A Tier 3 placer can therefore also be
        // listed as an assister.
        for (Iterator<RecentPlacement> it = RECENT_PLACEMENTS.descendingIterator(); it.hasNext() && assistants.size() < MAX_ASSISTERS; ) {
            RecentPlacement rp = it.next();

            if (rp.level != level) continue;
            // Placements are in time order, so once one is older than the assist window every
            // later one in this descending scan is older too.
            if (now - rp.timeMillis > ASSIST_WINDOW_MILLIS) break;

            // Not the direct placer
            if (rp.placer.equals(tier1Placer)) continue;

            // Must be an actual placed block (not air)
            if (level.m_46859_(rp.pos)) continue;

            // Must be within 1 block of the victim
            if (rp.pos.m_123333_(deathPos) > 1) continue;

            // Dedup
            boolean dup = false;
            // Duplicates are checked by UUID, so a player who placed several nearby blocks fills
            // only one slot.
            for (UUID u : assistants) {
                if (u.equals(rp.placer)) {
                    dup = true;
                    break;
                }
            }
            if (dup) continue;

            assistants.add(rp.placer);
        }

        UUID suffocationAssist1 = assistants.size() > 0 ? assistants.get(0) : null;
        UUID suffocationAssist2 = assistants.size() > 1 ? assistants.get(1) : null;

        // The record stores only the Tier 1 placer, which is null when only a probable placer was
        // found.
        BlockMemoryData.SuffocationDeathRecord record =
                new BlockMemoryData.SuffocationDeathRecord(
                        now,
                        deathPos,
                        victim.m_20148_(),
                        victim.m_7755_().getString(),
                        tier1Placer,
                        suffocationAssist1,
                        suffocationAssist2,
                        deathPos
                );

        record.incidentId = data.nextIncidentId++;

        data.suffocationDeaths.add(record);
        data.m_77762_();

        data.m_77762_();

        BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(record.incidentId);

        // The alert names the Tier 1 placer, or the Tier 3 placer when there is none. A null
        // result shows UNKNOWN with a hover text.
        UUID alertPlacer = tier1Placer != null ? tier1Placer : probablePlacer;

        if (!meta.alertSilenced) {
            notifyStaffSuffocation(
                    level,
                    deathPos,
                    victim.m_7755_().getString(),
                    alertPlacer,
                    assistants
            );
        }
    }

    /**
     * Builds a one-line chat alert with the victim, the direct placer, any assisters and a TP
     * button, and sends it to staff in this level.
     */
    private static void notifyStaffSuffocation(
            ServerLevel level,
            BlockPos deathPos,
            String victimName,
            UUID tier1,
            List<UUID> assistants
    ) {

        String tier1Name = tier1 != null
                ? Optional.ofNullable(level.m_46003_(tier1))
                .map(p -> p.m_7755_().getString())
                .orElse(tier1.toString())
                : "UNKNOWN";

        MutableComponent msg =
                Component.m_237113_("[BlockMemory] ")
                        .m_130940_(ChatFormatting.AQUA)
                        .m_7220_(Component.m_237113_("Suffocation: ").m_130940_(ChatFormatting.GRAY))
                        .m_7220_(Component.m_237113_(victimName).m_130940_(ChatFormatting.RED))
                        .m_7220_(Component.m_237113_(" | Direct: ").m_130940_(ChatFormatting.GRAY));

        // A null placer is the only way the name becomes UNKNOWN here unless a name or UUID text
        // equals it. In that case a hover text lists possible causes instead of a name.
        if ("UNKNOWN".equals(tier1Name)) {
            msg = msg.m_7220_(
                    Component.m_237113_("UNKNOWN")
                            .m_130938_(style -> style
                                    .m_131140_(ChatFormatting.YELLOW)
                                    .m_131144_(new HoverEvent(
                                            HoverEvent.Action.f_130831_,
                                            Component.m_237113_(
                                                    "No player-placed block detected.\n\nPossible causes:\n" +
                                                            "Falling blocks (gravel, sand)\n" +
                                                            "Pistons or block movement\n" +
                                                            "World-generated blocks"
                                            )
                                    ))
                            )
            );
        } else {
            msg = msg.m_7220_(
                    Component.m_237113_(tier1Name)
                            .m_130940_(ChatFormatting.YELLOW)
            );
        }

        if (!assistants.isEmpty()) {
            msg = msg.m_7220_(Component.m_237113_(" | Assisted by: ").m_130940_(ChatFormatting.GRAY));

            for (int i = 0; i < assistants.size(); i++) {
                UUID u = assistants.get(i);

                String name = Optional.ofNullable(level.m_46003_(u))
                        .map(p -> p.m_7755_().getString())
                        .orElse(u.toString());

                msg = msg.m_7220_(Component.m_237113_(name).m_130940_(ChatFormatting.GOLD));
                if (i + 1 < assistants.size()) {
                    msg = msg.m_7220_(Component.m_237113_(", ").m_130940_(ChatFormatting.GRAY));
                }
            }
        }

        msg = msg.m_7220_(
                Component.m_237113_(" [TP]").m_130938_(style -> style
                        .m_131140_(ChatFormatting.GREEN)
                        .m_131142_(new ClickEvent(
                                ClickEvent.Action.RUN_COMMAND,
                                "/tp " + deathPos.m_123341_() + " " + deathPos.m_123342_() + " " + deathPos.m_123343_()
                        ))
                        .m_131144_(new HoverEvent(
                                HoverEvent.Action.f_130831_,
                                Component.m_237113_("Teleport to death site")
                        ))
                )
        );

        // Only players in this level with permission level 2 receive the alert.
        for (Player player : level.m_6907_()) {
            if (player.m_20310_(2)) {
                player.m_213846_(msg);
            }
        }
    }

    /**
     * Per-player sampling state in memory. A lastUpdateMillis of 0 makes the first tick after
     * creation sample at once, and a null chunk key makes that sample count as a visit.
     */
    private static class PresenceRuntimeState {
        long lastUpdateMillis = 0L;
        String lastChunkKey = null;
    }
    /**
     * Entries are created on a player's first server tick and removed on logout, so rejoining
     * starts fresh and counts a new visit.
     */
    private static final Map<UUID, PresenceRuntimeState> PRESENCE_RUNTIME = new ConcurrentHashMap<>();
    /**
     * Samples each player's chunk at most once per second on the server. A chunk change counts a
     * visit, and each sample adds 1000 ms of presence to the current chunk.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        // Returns on the client side and for any non-ServerLevel, so presence is only counted on
        // the server.
        if (player.m_9236_().f_46443_) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        long now = System.currentTimeMillis();
        UUID id = player.m_20148_();
        PresenceRuntimeState state = PRESENCE_RUNTIME.computeIfAbsent(id, u -> new PresenceRuntimeState());

        // Sample at most once per second
        if (now - state.lastUpdateMillis < 1000L) return;

        BlockPos pos = player.m_20183_();
        ChunkPos chunk = new ChunkPos(pos);
        String dim = level.m_46472_().m_135782_().toString();
        String key = dim + "|" + chunk.f_45578_ + "|" + chunk.f_45579_;

        BlockMemoryData data = BlockMemoryData.get(level);
        data.rememberPlayerName(id, player.m_7755_().getString());

        // Visit counter increments on chunk change
        if (state.lastChunkKey == null || !state.lastChunkKey.equals(key)) {
            // A visit is counted on the first sample and on each change of chunk key. Moving from
            // chunk (2,3) to (2,4) and back gives three visits.
            data.presenceVisit(id, key, now);
            state.lastChunkKey = key;
        }

        // A fixed 1000 ms is added per sample, not the real time since the last one. Samples 1500
        // ms apart still add 1000 ms.
        data.presenceAddTime(id, key, 1000L, now);
        state.lastUpdateMillis = now;
    }

    /**
     * Dropping the state on logout keeps the map from holding departed players.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        if (player == null) return;
        PRESENCE_RUNTIME.remove(player.m_20148_());
    }

}
