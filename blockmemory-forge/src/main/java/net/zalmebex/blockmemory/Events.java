package net.zalmebex.blockmemory;

import com.mojang.logging.LogUtils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;

/**
 * Handles block placement, break and inspection events for BlockMemory.
 *
 * <p>Block placement events:
 * <ul>
 *   <li>Record each placement into {@link BlockMemoryData}</li>
 *   <li>Track consecutive placements on the same game-tick to detect mass placement</li>
 *   <li>Label entries as {@code PLAYER} or {@code MASS_PLACE} accordingly</li>
 * </ul>
 *
 * <p>Block break events:
 * <ul>
 *   <li>Record the breaking player and time of removal on the block's entry</li>
 * </ul>
 */
public class Events {
    private static final Logger LOGGER = LogUtils.getLogger();

    // ── Mass placement detection ─────────────────────────────────────────────────
    // Tracks the last game-tick on which a player placed a block, and how many
    // blocks they have placed on that tick.  When the count on the same tick
    // reaches MASS_THRESHOLD, the placement is classified as MASS_PLACE.
    private static final Map<UUID, Long>    LAST_TICK  = new HashMap<>();
    private static final Map<UUID, Integer> TICK_COUNT = new HashMap<>();

    /**
     * The 25th placement by one player within the same server tick is the first one labelled
     * MASS_PLACE.
     */
    private static final int MASS_THRESHOLD = 25;

    /**
     * Records every block placed by a player into the per-block memory store.
     *
     * <p>The placement method is determined as follows:
     * <ul>
     *   <li>Fewer than {@value MASS_THRESHOLD} blocks placed on the same game-tick →
     *       {@code PLAYER} method, batchSize = 1</li>
     *   <li>{@value MASS_THRESHOLD} or more blocks placed on the same game-tick →
     *       {@code MASS_PLACE} method, batchSize = number of blocks placed on that tick</li>
     * </ul>
     *
     * @param event the block place event
     */
    @SubscribeEvent
    public void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        // Only process on the logical server side.
        if (event.getLevel().m_5776_()) {
            return;
        }
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        // The cast relies on the client-side check above having returned first.
        ServerLevel level = (ServerLevel) event.getLevel();
        BlockPos    pos   = event.getPos();

        // Both values come from the same day time. For example, 50000 gives day 2 at 2000 ticks
        // into that day.
        long day          = level.m_46468_() / 24000L; // Minecraft day number
        long mcTicks      = level.m_46468_() % 24000L; // In-game time of day
        long currentTick  = level.m_46467_();          // Server-side tick counter
        long realMillis   = System.currentTimeMillis();

        UUID player_uuid = player.m_20148_();

        // Determine tick number of the previous placement.
        long lastTick = LAST_TICK.getOrDefault(player_uuid, -1L);

        // For the same game-tick, increment; for a new tick, reset to 1.
        int count;
        // Counting is per player UUID across calls. LAST_TICK changes only when the tick differs,
        // while TICK_COUNT is written every time. With 30 placements on one tick, placements 1 to
        // 24 are stored as PLAYER with batchSize 1 and 25 to 30 as MASS_PLACE with batchSize 25 to
        // 30. Earlier entries are never relabelled.
        if (lastTick == currentTick) {
            count = TICK_COUNT.getOrDefault(player_uuid, 0) + 1;
        } else {
            count = 1;
            // A default of -1 marks "no earlier placement" for this player, so the first placement
            // starts a new count.
            LAST_TICK.put(player_uuid, currentTick);
        }
        TICK_COUNT.put(player_uuid, count);

        // Classify the placement as mass or player based on the tick count.
        boolean isMass    = count >= MASS_THRESHOLD;
        // These strings must match the cases in methodColor, methodLabel, confidenceFor and
        // sendInspectionContext. Any other value falls to their defaults.
        String  method    = isMass ? "MASS_PLACE" : "PLAYER";
        // batchSize records the running count of blocks placed on this tick so far.
        int     batchSize = isMass ? count : 1;

        // Persist the entry; the current tick number is passed as the batch id.
        BlockMemoryData.get(level).put(
                pos,
                player_uuid,
                day,
                mcTicks,
                method,
                batchSize,
                currentTick,
                realMillis,
                BlockMemoryTimezones.getZone(player_uuid)
        );
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players are checked, and the notice goes only to holders of the QUEUE
        // permission.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!BlockMemoryPermissions.has(player, BlockMemoryPermissions.QUEUE)) {
            return;
        }
        BlockMemoryCommand.sendQueueJoinNotice(player);
    }

    @SubscribeEvent
    public void onBlockBroken(BlockEvent.BreakEvent event) {
        if (event.getLevel().m_5776_()) return;
        Player breaker = event.getPlayer();
        if (breaker == null) return;

        ServerLevel level = (ServerLevel) event.getLevel();
        BlockPos pos = event.getPos();
        BlockMemoryData data = BlockMemoryData.get(level);
        BlockMemoryData.Entry existing = data.get(pos);
        // A break with no stored placement still creates an entry, with method "UNKNOWN", a null
        // placer and zero times, so that the removal is kept. A later inspection of this position
        // then finds an entry rather than taking the "No direct placement record" branch.
        if (existing == null) {
            BlockMemoryData.Entry entry = new BlockMemoryData.Entry(
                    null, 0L, 0L, "UNKNOWN", 0, 0L, 0L,
                    null, "", null, 0L,
                    breaker.m_20148_(), System.currentTimeMillis(), "PLAYER");
            data.setEntry(pos, entry);
            // Burst alerts are fed on both the new-entry path and the update path.
            BlockMemoryBlockEvents.recordRemovalForBurstAlerts(level, pos, breaker.m_20148_());
            return;
        }

        // Placement and note fields are copied unchanged and only the removal fields are replaced.
        // A second break at the same position overwrites the earlier remover and time.
        BlockMemoryData.Entry updated = new BlockMemoryData.Entry(
                existing.uuid, existing.day, existing.mcTicks, existing.method, existing.batchSize, existing.batchId, existing.realMillis,
                existing.placerZoneId, existing.note, existing.notedBy, existing.notedAt,
                breaker.m_20148_(), System.currentTimeMillis(), "PLAYER");
        data.setEntry(pos, updated);
        BlockMemoryBlockEvents.recordRemovalForBurstAlerts(level, pos, breaker.m_20148_());
    }

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Server only — item logic runs server side
        if (event.getLevel().m_5776_()) return;

        // Main hand only
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        Player player = event.getEntity();

        // Level 2+ permission check
        if (!player.m_20310_(2)) return;

        // Held item check — ignore if not the BlockMemory tool
        if (!player.m_21205_().m_150930_(BlockMemoryItems.BLOCK_SCANNER.get())) return;

        ServerLevel level = (ServerLevel) event.getLevel();
        BlockPos pos = event.getPos();
        BlockMemoryData.Entry entry = BlockMemoryData.get(level).get(pos);

        ChatFormatting color = colorFor(player);

        if (entry == null) {
            player.m_213846_(Component.m_237113_("BlockMemory")
                    .m_130944_(ChatFormatting.BOLD, color));
            player.m_213846_(Component.m_237113_("  No direct placement record")
                    .m_130940_(ChatFormatting.GRAY));
            player.m_213846_(Component.m_237113_("  Possible origin: Natural generation, WorldEdit, or commands")
                    .m_130940_(ChatFormatting.DARK_GRAY));
            MutableComponent lowConfidence = Component.m_237113_("Low")
                    .m_130938_(style -> style
                            .m_131140_(ChatFormatting.RED)
                            .m_131144_(new HoverEvent(
                                    HoverEvent.Action.f_130831_,
                                    Component.m_237113_(confidenceHoverText("Low"))
                                            .m_130940_(ChatFormatting.GRAY))));
            player.m_213846_(Component.m_237113_("  Confidence: ")
                    .m_130940_(ChatFormatting.GRAY)
                    .m_7220_(lowConfidence));
            // This returns before the cancel at the end of the method, so when there is no record,
            // normal block interaction still goes ahead.
            return;
        }

        // Resolve placer display name
        String placerName = "UNKNOWN";
        // The name is filled in only when the lookup returns a player. Otherwise it stays
        // "UNKNOWN" even though a UUID is stored.
        if (entry.uuid != null) {
            Player placerPlayer = level.m_46003_(entry.uuid);
            if (placerPlayer != null) {
                placerName = placerPlayer.m_7755_().getString();
            }
        }

        // Derive display fields
        String irlServer = formatRealTime(entry.realMillis, java.time.ZoneId.systemDefault());
        String mcTime    = formatMcTime(entry.mcTicks);

        player.m_213846_(Component.m_237113_("BlockMemory").m_130944_(ChatFormatting.BOLD, color));

        ChatFormatting methodColor = methodColor(entry.method);
        sendLine(player, "Method:", methodLabel(entry), methodColor);
        sendLine(player, "Time:",
                entry.realMillis > 0L ? timeAgo(entry.realMillis) + " (" + irlServer + " server)" : "Unknown", color);
        // Entries stored before real time was recorded still carry their game time.
        boolean hasMcTime = entry.realMillis > 0L || entry.day > 0L || entry.mcTicks > 0L;
        sendLine(player, "MC Time:", hasMcTime ? "Day " + entry.day + " at " + mcTime : "Unknown", color);
        // MASS_PLACE entries always have a batchSize of at least 25, so this line shows for them.
        // PLAYER entries store 1, so it never shows for those.
        if (entry.batchSize > 1) {
            sendLine(player, "Batch size:", String.valueOf(entry.batchSize), color);
        }
        // The 64 here must stay in step with the 64 in confidenceFor, where MASS_PLACE at 64 or
        // more becomes Medium.
        if (entry.batchSize >= 64) {
            player.m_213846_(Component.m_237113_("  \u26a0 Large batch placement detected")
                    .m_130940_(ChatFormatting.GOLD));
        }
        
        String confidence = confidenceFor(entry);
        MutableComponent confidenceValue = Component.m_237113_(confidence)
                .m_130938_(style -> style
                        .m_131140_(confidenceColor(confidence))
                        .m_131144_(new HoverEvent(
                                HoverEvent.Action.f_130831_,
                                Component.m_237113_(confidenceHoverText(confidence))
                                        .m_130940_(ChatFormatting.GRAY))));
        player.m_213846_(Component.m_237113_("  Confidence: ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(confidenceValue));

        // Sneaking shows the placer UUID, copyable on click
        if (BlockMemoryConfig.SHOW_UUID.get() && player.m_6144_() && entry.uuid != null) {
            MutableComponent uuidLine = Component.m_237113_("  UUID: ")
                    .m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_(entry.uuid.toString()).m_130938_(style -> style
                            .m_131140_(ChatFormatting.DARK_GRAY)
                            .m_131144_(new HoverEvent(
                                    HoverEvent.Action.f_130831_,
                                    Component.m_237113_("Copies to clipboard. Paste with Ctrl+V")))
                            .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD,
                                    entry.uuid.toString()))));
            player.m_213846_(uuidLine);
        }

        if (BlockMemoryConfig.ENABLE_NOTES.get() && entry.note != null && !entry.note.isBlank()) {
            player.m_213846_(Component.m_237113_("  Note:").m_130940_(ChatFormatting.GRAY));
            player.m_213846_(Component.m_237113_("    " + entry.note)
                    .m_130944_(ChatFormatting.ITALIC, ChatFormatting.WHITE));
        }

        if (BlockMemoryConfig.LOG_INSPECTIONS.get()) {
            LOGGER.info("[BlockMemory] {} inspected {} (method={})",
                    player.m_7755_().getString(), pos, entry.method);
        }

        // Sneaking also adds the inspection context after the main lines.
        if (player.m_6144_()) {
            sendInspectionContext(player, entry);
        }

        // Stop normal block interaction
        event.setCanceled(true);
    }

    /**
     * Handles right-click in air (no block target).
     * Shift + Right-click + Scanner -> shows removal info for the block next to the player in the facing direction.
     */
    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().m_5776_()) return;

        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        Player player = event.getEntity();

        // Shift required
        if (!player.m_6144_()) return;

        // Level 2+ permission check
        if (!player.m_20310_(2)) return;

        // Held item check
        if (!player.m_21205_().m_150930_(BlockMemoryItems.BLOCK_SCANNER.get())) return;

        // Only fire if aimed at air — if aimed at a block, RightClickBlock already handles it
        if (player.m_19907_(5, 0.0F, false).m_6662_() == HitResult.Type.BLOCK) return;

        ServerLevel level = (ServerLevel) event.getLevel();

        // Block adjacent to the player in the horizontal facing direction
        BlockPos originPos = player.m_20183_();
        // The target is at the player's own block position, so only a block at foot height
        // directly ahead is checked.
        BlockPos targetPos = originPos.m_121945_(player.m_6350_());

        BlockMemoryData.Entry entry = BlockMemoryData.get(level).get(targetPos);

        // A removedRealMillis greater than 0 means a break was recorded. Entries written only by
        // placement carry no removal data.
        if (entry != null && entry.removedRealMillis > 0L) {
            String removalTime = formatRealTime(entry.removedRealMillis, java.time.ZoneId.systemDefault());
            // Falls back to "Unknown" when no remover UUID is stored or the lookup returns no
            // player.
            String removerName = entry.removerUuid != null && level.m_46003_(entry.removerUuid) != null
                    ? level.m_46003_(entry.removerUuid).m_7755_().getString()
                    : "Unknown";

            sendLine(player, "Removed by:", removerName, ChatFormatting.RED);
            sendLine(player, "Removed:", timeAgo(entry.removedRealMillis) + " (" + removalTime + " server)", ChatFormatting.RED);
        } else {
            player.m_213846_(Component.m_237113_("BlockMemory")
                    .m_130944_(ChatFormatting.BOLD, colorFor(player)));
            player.m_213846_(Component.m_237113_("  No removal record found at this location.")
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    /**
     * Shared two-colour layout: a gray label followed by the value in the given colour.
     */
    private static void sendLine(Player p, String label, String value, ChatFormatting color) {
        p.m_213846_(
                Component.m_237113_("  " + label + " ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(value).m_130940_(color)));
    }

    private static ChatFormatting colorFor(Player p) {
        ChatFormatting[] colors = {
                ChatFormatting.AQUA, ChatFormatting.GREEN, ChatFormatting.YELLOW,
                ChatFormatting.GOLD, ChatFormatting.LIGHT_PURPLE, ChatFormatting.BLUE
        };
        // The colour is derived from the inspector's UUID hash, so the same player always gets the
        // same header colour.
        return colors[Math.abs(p.m_20148_().hashCode()) % colors.length];
    }

    private static String formatMcTime(long ticks) {
        // Adds 6000 so that time-of-day tick 0 shows as 06:00, then wraps to 0..23999. At 1000
        // ticks per hour, 0 shows "06:00", 18000 shows "00:00" and 13500 shows "19:30", since 500
        // × 60 / 1000 = 30 minutes.
        long adjusted = (ticks + 6000) % 24000;
        int h = (int)(adjusted / 1000);
        int m = (int)((adjusted % 1000) * 60 / 1000);
        return String.format("%02d:%02d", h, m);
    }

    private static String formatRealTime(long millis, java.time.ZoneId zone) {
        // A value of 0 or less means no time was recorded, as in entries created on break without
        // a placement.
        if (millis <= 0L) return "Unknown";
        java.time.format.DateTimeFormatter fmt = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(zone);
        return fmt.format(java.time.Instant.ofEpochMilli(millis));
    }

    private static String timeAgo(long eventMillis) {
        // Integer division truncates. For example, 90 s shows "1m ago", 3599 s shows "59m ago" and
        // 216000 s shows "2d ago".
        long secondsAgo = (System.currentTimeMillis() - eventMillis) / 1000;
        if (secondsAgo < 60) return secondsAgo + "s ago";
        long minutesAgo = secondsAgo / 60;
        if (minutesAgo < 60) return minutesAgo + "m ago";
        long hoursAgo = minutesAgo / 60;
        if (hoursAgo < 24) return hoursAgo + "h ago";
        return (hoursAgo / 24) + "d ago";
    }

    private static ChatFormatting methodColor(String method) {
        return switch (method) {
            case "PLAYER"     -> ChatFormatting.GREEN;
            case "MASS_PLACE" -> ChatFormatting.GOLD;
            case "COMMAND"    -> ChatFormatting.RED;
            default           -> ChatFormatting.GRAY;
        };
    }

    private static String methodLabel(BlockMemoryData.Entry entry) {
        return switch (entry.method) {
            case "PLAYER"     -> "PLAYER (hand placed)";
            case "MASS_PLACE" -> "MASS_PLACE";
            case "COMMAND"    -> "COMMAND";
            default           -> entry.method;
        };
    }

    /**
     * Any method outside the listed cases, including "UNKNOWN", is rated Low.
     */
    private static String confidenceFor(BlockMemoryData.Entry entry) {
        return switch (entry.method) {
            case "PLAYER" -> "High";
            // Large mass batches of 64 or more drop to Medium. Smaller ones stay High, like hand
            // placement.
            case "MASS_PLACE" -> entry.batchSize >= 64 ? "Medium" : "High";
            case "COMMAND" -> "Low";
            default -> "Low";
        };
    }

    private static ChatFormatting confidenceColor(String confidence) {
        return switch (confidence) {
            case "High" -> ChatFormatting.GREEN;
            case "Medium" -> ChatFormatting.GOLD;
            default -> ChatFormatting.RED;
        };
    }

    private static String confidenceHoverText(String confidence) {
        return switch (confidence) {
            case "High" -> "High confidence means this block was placed directly by a player.";
            case "Medium" -> "Medium confidence means this block was placed by a player as part of a large mass placement batch.";
            case "Low" -> "Low confidence means BlockMemory could not directly verify how this block was placed.\nThis may include command-based placement, WorldEdit, or world generation.";
            default -> "Placement confidence is unknown.";
        };
    }

    /**
     * Renders the inspection context section: confirmed facts, data sources
     * and limitations for the given entry.
     */
    private static void sendInspectionContext(Player player, BlockMemoryData.Entry entry) {
        // Divider header
        player.m_213846_(Component.m_237113_(
                "Inspection Context \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")
                .m_130940_(ChatFormatting.DARK_GRAY));

        // ── Confirmed Facts ────────────────────────────────────────────────────
        player.m_213846_(Component.m_237113_("CONFIRMED FACTS:")
                .m_130940_(ChatFormatting.WHITE));

        // Only player and mass placements come from the place event
        if ("PLAYER".equals(entry.method) || "MASS_PLACE".equals(entry.method)) {
            player.m_213846_(Component.m_237113_(
                    "✔ Block placement recorded via Forge BlockPlaceEvent")
                    .m_130940_(ChatFormatting.GREEN));
        }
        if (entry.uuid != null) {
            player.m_213846_(Component.m_237113_(
                    "✔ Placement actor UUID present")
                    .m_130940_(ChatFormatting.GREEN));
        }
        player.m_213846_(Component.m_237113_(
                "✔ Chunk loaded at time of placement")
                .m_130940_(ChatFormatting.GREEN));

        // ── Data Sources ───────────────────────────────────────────────────────
        player.m_213846_(Component.m_237113_("DATA SOURCES:")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        player.m_213846_(Component.m_237113_(
                "• Forge BlockPlaceEvent")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        player.m_213846_(Component.m_237113_(
                "• BlockMemory SavedData")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));

        // ── Limitations ────────────────────────────────────────────────────────
        player.m_213846_(Component.m_237113_("LIMITATIONS:")
                .m_130940_(ChatFormatting.WHITE));

        // Tracks whether any limitation line was sent, so that "None applicable" appears only when
        // none were.
        boolean printed = false;
        if ("COMMAND".equals(entry.method)) {
            player.m_213846_(Component.m_237113_(
                    "ℹ Placed via command; player intent cannot be inferred")
                    .m_130940_(ChatFormatting.GRAY));
            printed = true;
        }
        if ("MASS_PLACE".equals(entry.method)) {
            player.m_213846_(Component.m_237113_(
                    "ℹ Part of a mass placement batch")
                    .m_130940_(ChatFormatting.GRAY));
            printed = true;
        }
        if (entry.uuid == null) {
            player.m_213846_(Component.m_237113_(
                    "ℹ No placement UUID available")
                    .m_130940_(ChatFormatting.GRAY));
            printed = true;
        }
        if (!printed) {
            player.m_213846_(Component.m_237113_("ℹ None applicable")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
    }
}
