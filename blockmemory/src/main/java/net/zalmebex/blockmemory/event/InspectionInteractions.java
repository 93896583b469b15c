/*
 * Builds the chat reports that a player holding the block scanner gets about a block's recorded
 * placement, or about a removal near them, using entries from BlockMemoryData for the server
 * level. onRightClickBlock looks up the clicked position and prints the method, times, batch size
 * and confidence, plus optional UUID, note and context lines. onRightClickItem handles scanner use
 * when no block is within reach and reports a removal record for the position in front of the
 * player. The remaining static helpers turn entry fields into labels, colours and time strings for
 * both handlers, and they keep no state between calls.
 */
package net.zalmebex.blockmemory.event;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.zalmebex.blockmemory.config.BlockMemoryConfig;
import net.zalmebex.blockmemory.data.BlockMemoryData;
import net.zalmebex.blockmemory.item.BlockMemoryItems;

/**
 * Holds only static package-private handlers and helpers, and the private constructor keeps it
 * from being instantiated.
 */
final class InspectionInteractions {

    private InspectionInteractions() {
    }

    /**
     * Answers a right-click on a block with a multi-line report. Each guard returns without
     * touching the event, so clicks from the off hand, from players failing the level-2 check or
     * without the scanner in the main hand are left to other handlers. Only a fully reported
     * record ends with the event cancelled.
     */
    static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().m_5776_()) return;
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        Player player = event.getEntity();
        if (!player.m_20310_(2)) return;
        if (!player.m_21205_().m_150930_(BlockMemoryItems.BLOCK_SCANNER.get())) return;

        // BlockMemoryData is fetched per ServerLevel, so only records of the level where the click
        // happened are consulted.
        ServerLevel serverLevel = (ServerLevel) event.getLevel();
        BlockPos pos = event.getPos();
        BlockMemoryData.Entry entry = BlockMemoryData.get(serverLevel).get(pos);

        ChatFormatting color = colorFor(player);
        // With no record here, the report uses a fixed Low confidence with the same hover text
        // that confidenceFor's Low case gets. It returns before setCanceled, so the event is left
        // uncancelled.
        if (entry == null) {
            player.m_213846_(Component.m_237113_("BlockMemory")
                .m_130944_(ChatFormatting.BOLD, color));

            player.m_213846_(Component.m_237113_("  No direct placement record").m_130940_(ChatFormatting.GRAY));
            player.m_213846_(Component.m_237113_("  Possible origin: Natural generation, WorldEdit, or commands").m_130940_(ChatFormatting.GRAY));
            MutableComponent confidenceValue = Component.m_237113_("Low")
                .m_130938_(style -> style
                    .m_131140_(ChatFormatting.RED)
                    .m_131144_(new HoverEvent(
                        HoverEvent.Action.f_130831_,
                        Component.m_237113_(confidenceHoverText("Low")).m_130940_(ChatFormatting.GRAY)
                    ))
                );
            player.m_213846_(Component.m_237113_("  Confidence: ").m_130940_(ChatFormatting.AQUA).m_7220_(confidenceValue));
            return;
        }

        String placerName = "UNKNOWN";
        if (entry.uuid != null) {
            Player placerPlayer = serverLevel.m_46003_(entry.uuid);
            if (placerPlayer != null) {
                placerName = placerPlayer.m_7755_().getString();
            }
        }

        // Real time is formatted in the JVM's default zone, hence the "server" suffix. A
        // realMillis of zero or below prints Unknown.
        String irlServer = formatRealTime(entry.realMillis, ZoneId.systemDefault());
        String mcTime = formatMcTime(entry.mcTicks);

        player.m_213846_(Component.m_237113_("BlockMemory").m_130944_(ChatFormatting.BOLD, color));

        // Colour and label come separately from the same method string. An unrecognised method
        // gets GRAY and is printed unchanged.
        ChatFormatting methodColor = methodColor(entry.method);
        sendLine(player, "Method:", methodLabel(entry), methodColor);
        sendLine(player, "Time:", timeAgo(entry.realMillis) + " (" + irlServer + " server)", color);
        sendLine(player, "MC Time:", "Day " + entry.day + " at " + mcTime, color);

        // The size line appears only for batches larger than one. The warning uses the same 64
        // threshold at which confidenceFor lowers MASS_PLACE to Medium, so a batch of 64 prints
        // the size, the warning and Medium.
        if (entry.batchSize > 1) {
            sendLine(player, "Batch size:", String.valueOf(entry.batchSize), color);
        }
        if (entry.batchSize >= 64) {
            player.m_213846_(Component.m_237113_("  ⚠ Large batch placement detected").m_130940_(ChatFormatting.GOLD));
        }

        // The confidence string picks both its colour and its hover text, so confidenceFor,
        // confidenceColor and confidenceHoverText must agree on the exact spellings High, Medium
        // and Low.
        String confidence = confidenceFor(entry);
        MutableComponent confidenceValue = Component.m_237113_(confidence)
            .m_130938_(style -> style
                .m_131140_(confidenceColor(confidence))
                .m_131144_(new HoverEvent(
                    HoverEvent.Action.f_130831_,
                    Component.m_237113_(confidenceHoverText(confidence)).m_130940_(ChatFormatting.GRAY)
                ))
            );
        player.m_213846_(Component.m_237113_("  Confidence: ").m_130940_(ChatFormatting.AQUA).m_7220_(confidenceValue));

        // The UUID line needs all three conditions: the SHOW_UUID config, the inspector's m_6144_
        // state (the same state that adds the context block below) and a stored uuid. Clicking the
        // value copies it rather than running anything.
        if (BlockMemoryConfig.SHOW_UUID.get() && player.m_6144_() && entry.uuid != null) {
            MutableComponent uuidLine = Component.m_237113_("  UUID: ").m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_(entry.uuid.toString())
                    .m_130938_(style -> style
                        .m_131140_(ChatFormatting.GRAY)
                        .m_131144_(new HoverEvent(
                            HoverEvent.Action.f_130831_,
                            Component.m_237113_("Copies to clipboard. Paste with Ctrl+V")
                        ))
                        .m_131142_(new ClickEvent(
                            ClickEvent.Action.COPY_TO_CLIPBOARD,
                            entry.uuid.toString()
                        ))
                    ));
            player.m_213846_(uuidLine);
        }

        // Blank or whitespace-only notes are treated as no note. ENABLE_NOTES only hides notes in
        // the report and does not change the entry.
        if (BlockMemoryConfig.ENABLE_NOTES.get() && entry.note != null && !entry.note.isBlank()) {
            player.m_213846_(Component.m_237113_("  Note:").m_130940_(ChatFormatting.AQUA));
            player.m_213846_(Component.m_237113_("    " + entry.note).m_130944_(ChatFormatting.ITALIC, ChatFormatting.WHITE));
        }

        if (BlockMemoryConfig.LOG_INSPECTIONS.get()) {
            // The log records the inspector's name, the position and the stored method string, not
            // the report text.
            Events.LOGGER.info("[BlockMemory] {} inspected {} (method={})", player.m_7755_().getString(), pos, entry.method);
        }

        if (player.m_6144_()) {
            sendInspectionContext(player, entry);
        }

        // Cancelling happens only after a full report, so a scanner click on a recorded block is
        // not processed further.
        event.setCanceled(true);
    }

    /**
     * Reports who removed a block and when, for the position in front of the player, when the
     * scanner is used with no block within reach. The guards match onRightClickBlock and add the
     * m_6144_ requirement.
     */
    static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // Only run on server
        if (event.getLevel().m_5776_()) return;

        // Must be main hand only (prevents double-firing of hand swap)
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        Player player = event.getEntity();

        // Only shift+right click triggers the scan
        if (!player.m_6144_()) return;
        // Only op level 2+ can use this
        if (!player.m_20310_(2)) return;

        // Only triggers when holding the Block Scanner
        if (!player.m_21205_().m_150930_(BlockMemoryItems.BLOCK_SCANNER.get())) return;

        // The trace reaches up to 5.0 blocks. If it ends on a block, this handler stays silent, so
        // it reports only when nothing is hit within that reach.
        HitResult hit = player.m_19907_(5.0D, 0.0F, false);
        if (hit.m_6662_() == HitResult.Type.BLOCK) return;

        ServerLevel serverLevel = (ServerLevel) event.getLevel();

        // No block within reach: check the block next to the player's position
        // in the direction the player is facing.
        BlockPos targetPos = player.m_20183_().m_121945_(player.m_6350_());
        BlockMemoryData.Entry entry = BlockMemoryData.get(serverLevel).get(targetPos);

        // An entry whose removedRealMillis is zero or below counts as never removed, even if it
        // still holds placement data. This reply prints a header, but the found-record reply below
        // has none.
        if (entry == null || entry.removedRealMillis <= 0L) {
            // No removal record
            player.m_213846_(Component.m_237113_("BlockMemory")
                .m_130944_(ChatFormatting.BOLD, colorFor(player)));
            player.m_213846_(Component.m_237113_("  No removal record found at this location.")
                .m_130940_(ChatFormatting.GRAY));
            return;
        }

        String removedAt = formatRealTime(entry.removedRealMillis, ZoneId.systemDefault());
        // The remover's name resolves only while that player is present in this level. Otherwise,
        // or when there is no removerUuid, the line reads Unknown.
        String removerName = entry.removerUuid != null && serverLevel.m_46003_(entry.removerUuid) != null
                ? serverLevel.m_46003_(entry.removerUuid).m_7755_().getString()
                : "Unknown";

        sendLine(player, "Removed by:", removerName, ChatFormatting.RED);
        sendLine(player, "Removed:", timeAgo(entry.removedRealMillis) + " (" + removedAt + " server)", ChatFormatting.RED);
    }

    /**
     * Shared line layout: a two-space indent, a gray label and a space, then the value in the
     * caller's colour. For example ("Method:", "COMMAND", RED) renders "  Method: COMMAND" with
     * COMMAND in red.
     */
    static void sendLine(Player player, String label, String value, ChatFormatting color) {
        player.m_213846_(
            Component.m_237113_("  " + label + " ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(value).m_130940_(color))
        );
    }

    /**
     * Picks one of six colours from the hash of the player's m_20148_ value, so a player's header
     * colour is the same on each inspection. For example, a hash of 14 gives 14 % 6 = 2, which is
     * YELLOW.
     */
    static ChatFormatting colorFor(Player player) {
        ChatFormatting[] palette = {
            ChatFormatting.AQUA, ChatFormatting.GREEN, ChatFormatting.YELLOW,
            ChatFormatting.GOLD, ChatFormatting.LIGHT_PURPLE, ChatFormatting.BLUE
        };
        return palette[Math.abs(player.m_20148_().hashCode()) % palette.length];
    }

    /**
     * Converts ticks to a 24-hour clock. Adding 6000 makes tick 0 read 06:00, each 1000 ticks is
     * one hour, and the remainder is scaled to minutes with truncation. For example, 1500 ticks
     * becomes 7500, which is 07:30, and 18000 becomes 24000 % 24000 = 0, which is 00:00.
     */
    static String formatMcTime(long ticks) {
        long adjusted = (ticks + 6000L) % 24000L;
        int hours = (int) (adjusted / 1000L);
        int minutes = (int) ((adjusted % 1000L) * 60L / 1000L);
        return String.format("%02d:%02d", hours, minutes);
    }

    /**
     * Non-positive millis mean there is no timestamp, so they print Unknown instead of a formatted
     * epoch time. The formatter is built fresh on each call.
     */
    static String formatRealTime(long millis, ZoneId zone) {
        if (millis <= 0) return "Unknown";
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(zone)
            .format(Instant.ofEpochMilli(millis));
    }

    /**
     * Shows only the largest whole unit, truncating at each step. A gap of 3,725,000 ms is 3725 s,
     * then 62 min, then 1 h, so it prints "1h ago". Gaps of a day or more always stay in days.
     */
    static String timeAgo(long realMillis) {
        long diffSec = (System.currentTimeMillis() - realMillis) / 1000L;
        if (diffSec < 60) return diffSec + "s ago";
        long diffMin = diffSec / 60;
        if (diffMin < 60) return diffMin + "m ago";
        long diffHr = diffMin / 60;
        if (diffHr < 24) return diffHr + "h ago";
        long diffDay = diffHr / 24;
        return diffDay + "d ago";
    }

    /**
     * Any method outside the three known strings falls to GRAY, which matches its unchanged label
     * in methodLabel.
     */
    static ChatFormatting methodColor(String method) {
        return switch (method) {
            case "PLAYER" -> ChatFormatting.GREEN;
            case "MASS_PLACE" -> ChatFormatting.GOLD;
            case "COMMAND" -> ChatFormatting.RED;
            default -> ChatFormatting.GRAY;
        };
    }

    /**
     * Only PLAYER gets extra wording. The other known values and any unknown string are printed
     * exactly as stored.
     */
    static String methodLabel(BlockMemoryData.Entry entry) {
        return switch (entry.method) {
            case "PLAYER" -> "PLAYER (hand placed)";
            case "MASS_PLACE" -> "MASS_PLACE";
            case "COMMAND" -> "COMMAND";
            default -> entry.method;
        };
    }

    /**
     * Confidence depends on the method and, for MASS_PLACE, on the batch size: 63 blocks stays
     * High, while 64 or more becomes Medium. COMMAND and unknown methods both give Low.
     */
    static String confidenceFor(BlockMemoryData.Entry entry) {
            return switch (entry.method) {
                case "PLAYER" -> "High";
                case "MASS_PLACE" -> entry.batchSize >= 64 ? "Medium" : "High";
                case "COMMAND" -> "Low";
                default -> "Low";
            };
        }

    /**
     * Anything other than High or Medium, including Low and unexpected strings, is coloured red.
     */
    static ChatFormatting confidenceColor(String confidence) {
        return switch (confidence) {
            case "High" -> ChatFormatting.GREEN;
            case "Medium" -> ChatFormatting.GOLD;
            default -> ChatFormatting.RED;
        };
    }

    /**
     * Text after \n becomes a second tooltip line. A string matching none of the three levels gets
     * a generic message.
     */
    static String confidenceHoverText(String confidence) {
        return switch (confidence) {
            case "High" -> "High confidence means this block was placed directly by a player.";
            case "Medium" -> "Medium confidence means this block was recorded as part of a large batch placement.\nThe placement was recorded, but individual placement intent is less certain.";
            case "Low" -> "Low confidence means BlockMemory could not directly verify how this block was placed.\nThis may include command-based placement, WorldEdit, or world generation.";
            default -> "Placement confidence is unknown.";
        };
    }

    /**
     * Extra report for m_6144_ inspections, in three headed sections. The facts section always
     * includes the chunk-loaded line, adds the BlockPlaceEvent line only for PLAYER and
     * MASS_PLACE, and adds the UUID line only when a uuid exists. The data-sources section is
     * fixed.
     */
    static void sendInspectionContext(Player player, BlockMemoryData.Entry entry) {
        player.m_213846_(Component.m_237113_("Inspection Context ──────────────")
            .m_130940_(ChatFormatting.GRAY));

        player.m_213846_(Component.m_237113_("CONFIRMED FACTS:")
            .m_130940_(ChatFormatting.WHITE));
        if ("PLAYER".equals(entry.method) || "MASS_PLACE".equals(entry.method)) {
            player.m_213846_(Component.m_237113_("✔ Block placement recorded via Forge BlockPlaceEvent")
                .m_130940_(ChatFormatting.GREEN));
        }
        if (entry.uuid != null) {
            player.m_213846_(Component.m_237113_("✔ Placement actor UUID present")
                .m_130940_(ChatFormatting.GREEN));
        }
        player.m_213846_(Component.m_237113_("✔ Chunk loaded at time of placement")
            .m_130940_(ChatFormatting.GREEN));

        player.m_213846_(Component.m_237113_("DATA SOURCES:")
            .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        player.m_213846_(Component.m_237113_("• Forge BlockPlaceEvent")
            .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        player.m_213846_(Component.m_237113_("• BlockMemory SavedData")
            .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));

        player.m_213846_(Component.m_237113_("LIMITATIONS:")
            .m_130940_(ChatFormatting.WHITE));
        // The flag tracks whether any of the three checks printed, so the section is never left
        // empty. A PLAYER entry with a uuid prints only "None applicable", while a COMMAND entry
        // without a uuid prints two lines.
        boolean hasLimitations = false;
        if ("COMMAND".equals(entry.method)) {
            player.m_213846_(Component.m_237113_("ℹ Placed via command; player intent cannot be inferred")
                .m_130940_(ChatFormatting.GRAY));
            hasLimitations = true;
        }
        if ("MASS_PLACE".equals(entry.method)) {
            player.m_213846_(Component.m_237113_("ℹ Part of a mass placement batch")
                .m_130940_(ChatFormatting.GRAY));
            hasLimitations = true;
        }
        if (entry.uuid == null) {
            player.m_213846_(Component.m_237113_("ℹ No placement UUID available")
                .m_130940_(ChatFormatting.GRAY));
            hasLimitations = true;
        }
        if (!hasLimitations) {
            player.m_213846_(Component.m_237113_("ℹ None applicable")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
    }
}
