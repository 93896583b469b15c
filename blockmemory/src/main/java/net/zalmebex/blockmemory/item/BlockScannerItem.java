/*
 * Handles use of the scanner on a block. It checks the config switch and the permission, picks
 * which tracked position to report, and renders that position's stored BlockMemoryData.Entry as a
 * series of styled text lines. method_7884 drives the whole flow: findBestInspectionTarget chooses
 * the position and entry, and the static helpers format the method, placer, times, batch,
 * confidence, removal, note and sneaking context. methodColor, methodLabel and confidenceFor share
 * the string keys "PLAYER", "MASS_PLACE" and "COMMAND". The "High"/"Medium"/"Low" string from
 * confidenceFor is then the key for confidenceColor and confidenceHoverText. Nothing is kept
 * between calls, and BlockMemoryData.get(level) is looked up again on each use.
 */
package net.zalmebex.blockmemory.item;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.zalmebex.blockmemory.BlockMemoryFabric;
import net.zalmebex.blockmemory.config.BlockMemoryConfig;
import net.zalmebex.blockmemory.config.BlockMemoryPermissions;
import net.zalmebex.blockmemory.data.BlockMemoryData;

import org.jetbrains.annotations.Nullable;

/**
 * Adds no state of its own; the constructor passes the properties straight to class_1792.
 */
public class BlockScannerItem extends class_1792 {

    public BlockScannerItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 level, List<class_2561> tooltip, class_1836 flag) {
        // Puts one fixed grey description line into the list before the superclass call adds its
        // own.
        tooltip.add(class_2561.method_43470("Inspects tracked block history").method_27692(class_124.field_1080));
        super.method_7851(stack, level, tooltip, flag);
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        // When the level's field_9236 is set, it returns field_5812 without reading any data. The
        // later steps also need a class_3218 level, because BlockMemoryData.get and
        // resolveDisplayName both take one.
        if (context.method_8045().field_9236) return class_1269.field_5812;

        if (!(context.method_8045() instanceof class_3218 level)) {
            return class_1269.field_5812;
        }

        class_1657 player = context.method_8036();
        // With no player there is nobody to report to, so it returns field_5812 like the other
        // early exits.
        if (player == null) return class_1269.field_5812;

        // Refusals for the disabled config and for missing permission return field_5814, not
        // field_5812.
        if (!BlockMemoryConfig.ENABLE_INSPECT.get()) {
            player.method_43496(class_2561.method_43470("BlockMemory inspection is disabled on this server.").method_27692(class_124.field_1079));
            return class_1269.field_5814;
        }

        // A player that is not a class_3222 is passed to the permission check as null.
        if (!BlockMemoryPermissions.has(player instanceof class_3222 sp ? sp : null, "blockmemory.inspect")) {
            player.method_43496(class_2561.method_43470("Staff only.").method_27692(class_124.field_1079));
            return class_1269.field_5814;
        }

        // Prefer clicked block, then adjacent face block, then a small neighborhood.
        class_2338 clickedPos = context.method_8037();
        // The block next to clickedPos across the clicked face; it is the second choice after
        // clickedPos itself.
        class_2338 facePos = clickedPos.method_10093(context.method_8038());

        BlockMemoryData data = BlockMemoryData.get(level);
        // Sneaking widens the neighbourhood search from radius 1 to radius 2.
        InspectionTarget target = findBestInspectionTarget(data, clickedPos, facePos, player.method_5715());
        class_2338 pos = target.pos;
        BlockMemoryData.Entry entry = target.entry;

        // The same player always gets the same header colour, since it comes from their UUID hash.
        class_124 color = colorFor(player);

        player.method_43496(class_2561.method_43470("BlockMemory")
            .method_27695(class_124.field_1067, color));

        // The Target line appears only when the reported position is not clickedPos, so the player
        // knows which block the data belongs to.
        if (target.snapped) {
            player.method_43496(class_2561.method_43470("  Target: ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260()).method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470(" (nearby tracked block)").method_27692(class_124.field_1063)));
        }

        // With no entry it still prints a Low confidence line and the disclaimer, and returns the
        // same field_21466 as a full report. It never reaches the LOG_INSPECTIONS step.
        if (entry == null) {
            player.method_43496(class_2561.method_43470("  No direct placement record").method_27692(class_124.field_1080));
            player.method_43496(class_2561.method_43470("  Possible origin: Natural generation, WorldEdit, commands, or untracked placement").method_27692(class_124.field_1063));
            sendConfidenceLine(player, "Low");
            player.method_43496(class_2561.method_43470("Presence ≠ intent. Context only.")
                .method_27695(class_124.field_1063, class_124.field_1056));
            return class_1269.field_21466;
        }

        sendLine(player, "Method:", methodLabel(entry), methodColor(entry.method));

        // A null placer UUID is shown as UNKNOWN, not resolved.
        if (entry.uuid != null) {
            String name = resolveDisplayName(level, entry.uuid);
            sendLine(player, "Placed by:", name, class_124.field_1054);
        } else {
            sendLine(player, "Placed by:", "UNKNOWN", class_124.field_1054);
        }

        // The real-time line is skipped for non-positive realMillis, because formatRealTime and
        // timeAgo would both print "Unknown".
        if (entry.realMillis > 0) {
            String irlServer = formatRealTime(entry.realMillis, ZoneId.systemDefault());
            sendLine(player, "Time:", timeAgo(entry.realMillis) + " (" + irlServer + " server)", color);
        }

        // Entries stored before real time was recorded still carry their game time. One with
        // neither, such as a removal with no placement record, has no time to show.
        if (entry.realMillis > 0 || entry.day > 0 || entry.mcTicks > 0) {
            sendLine(player, "MC Time:", "Day " + entry.day + " at " + formatMcTime(entry.mcTicks), color);
        }
        // The batch size is shown only above 1. The warning uses the same 64 threshold that makes
        // confidenceFor return Medium for MASS_PLACE.
        if (entry.batchSize > 1) sendLine(player, "Batch size:", String.valueOf(entry.batchSize), color);
        if (entry.batchSize >= 64) {
            player.method_43496(class_2561.method_43470("  ⚠ Large batch placement detected").method_27692(class_124.field_1065));
        }

        String confidence = confidenceFor(entry);
        sendConfidenceLine(player, confidence);

        // The removal section, led by a blank spacer line, appears only when removedRealMillis is
        // positive. The remover's name comes from the UUID if present, otherwise COMMAND when
        // removalMethod says so, and UNKNOWN in any other case.
        if (entry.removedRealMillis > 0) {
            player.method_43496(class_2561.method_43470(""));

            if (entry.removerUuid != null) {
                String removerName = resolveDisplayName(level, entry.removerUuid);
                sendLine(player, "Removed by:", removerName, class_124.field_1061);
            } else if ("COMMAND".equals(entry.removalMethod)) {
                sendLine(player, "Removed by:", "COMMAND", class_124.field_1061);
            } else {
                sendLine(player, "Removed by:", "UNKNOWN", class_124.field_1061);
            }

            String removedAt = formatRealTime(entry.removedRealMillis, ZoneId.systemDefault());
            sendLine(player, "Removed:", timeAgo(entry.removedRealMillis) + " (" + removedAt + " server)", class_124.field_1061);
        }

        // The copyable UUID line needs three things: the config switch, sneaking, and a non-null
        // placer UUID.
        if (BlockMemoryConfig.SHOW_UUID.get() && player.method_5715() && entry.uuid != null) {
            player.method_43496(class_2561.method_43470("  UUID: ").method_27692(class_124.field_1080)
                .method_10852(copyableText(entry.uuid.toString(), entry.uuid.toString(), "Copies UUID to clipboard")));
        }

        // Blank notes are suppressed as well as null ones, so a note of only spaces prints
        // nothing.
        if (BlockMemoryConfig.ENABLE_NOTES.get() && entry.note != null && !entry.note.isBlank()) {
            player.method_43496(class_2561.method_43470("  Note:").method_27692(class_124.field_1080));
            player.method_43496(class_2561.method_43470("    " + entry.note)
                .method_27695(class_124.field_1056, class_124.field_1068));
        }

        // Sneaking replaces the hint line with the full context block. Sneaking also widens the
        // target search earlier in this method.
        if (player.method_5715()) {
            sendInspectionContext(player, entry);
        } else {
            player.method_43496(class_2561.method_43470("(Sneak for detailed context / UUID copy)")
                .method_27692(class_124.field_1063));
        }

        player.method_43496(class_2561.method_43470("Presence ≠ intent. Context only.")
            .method_27695(class_124.field_1063, class_124.field_1056));

        // pos is the resolved target, so a snapped inspection logs the nearby tracked block, not
        // the clicked one.
        if (BlockMemoryConfig.LOG_INSPECTIONS.get()) {
            BlockMemoryFabric.LOGGER.info("[BlockMemory] {} inspected {} (method={})",
                player.method_5477().getString(), pos, entry.method);
        }

        return class_1269.field_21466;
    }

    /**
     * A null or blank value prints as UNKNOWN, so callers may pass names or labels without
     * checking them first.
     */
    private static void sendLine(class_1657 player, String label, String value, class_124 color) {
        player.method_43496(class_2561.method_43470("  " + label + " ").method_27692(class_124.field_1080)
            .method_10852(class_2561.method_43470(value == null || value.isBlank() ? "UNKNOWN" : value).method_27692(color)));
    }

    /**
     * The value's colour and hover text both come from the confidence string, so an unrecognised
     * string gets field_1061 and the "unknown" hover text.
     */
    private static void sendConfidenceLine(class_1657 player, String confidence) {
        class_5250 confidenceValue = class_2561.method_43470(confidence)
            .method_27694(style -> style
                .method_10977(confidenceColor(confidence))
                .method_10949(new class_2568(
                    class_2568.class_5247.field_24342,
                    class_2561.method_43470(confidenceHoverText(confidence)).method_27692(class_124.field_1080)
                )));

        player.method_43496(class_2561.method_43470("  Confidence: ").method_27692(class_124.field_1080)
            .method_10852(confidenceValue));
    }

    /**
     * Math.abs is applied after the modulo, so the index stays within 0..5 for every hash. For
     * example, a hash of -7 gives -7 % 6 = -1, which becomes index 1.
     */
    private static class_124 colorFor(class_1657 player) {
        class_124[] colors = {
            class_124.field_1075, class_124.field_1060, class_124.field_1054,
            class_124.field_1065, class_124.field_1076, class_124.field_1078
        };
        return colors[Math.abs(player.method_5667().hashCode() % colors.length)];
    }

    /**
     * Adding 6000 makes tick 0 read 06:00. For example, 1500 ticks gives 7500, which is hour 7 and
     * minute 500*60/1000 = 30, shown as "07:30". 18000 ticks wraps to 0 and shows "00:00".
     */
    private static String formatMcTime(long ticks) {
        long adjusted = (ticks + 6000L) % 24000L;
        int hours = (int) (adjusted / 1000L);
        int minutes = (int) ((adjusted % 1000L) * 60L / 1000L);
        return String.format("%02d:%02d", hours, minutes);
    }

    /**
     * Non-positive millis give "Unknown". Otherwise the instant is printed in the given zone, and
     * callers pass the server's system default zone.
     */
    private static String formatRealTime(long millis, ZoneId zone) {
        if (millis <= 0) return "Unknown";
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(zone)
            .format(Instant.ofEpochMilli(millis));
    }

    /**
     * Every step uses integer division, so values are truncated, not rounded. For example, 90
     * seconds shows "1m ago" and 3h59m shows "3h ago"; only whole days appear past 24 hours.
     */
    private static String timeAgo(long millis) {
        if (millis <= 0) return "Unknown";
        long seconds = (System.currentTimeMillis() - millis) / 1000L;
        if (seconds < 60) return seconds + "s ago";
        long minutes = seconds / 60L;
        if (minutes < 60) return minutes + "m ago";
        long hours = minutes / 60L;
        if (hours < 24) return hours + "h ago";
        long days = hours / 24L;
        return days + "d ago";
    }

    /**
     * A null method is mapped to "" so the switch does not throw, and it falls to the grey
     * default.
     */
    private static class_124 methodColor(String method) {
        return switch (method == null ? "" : method) {
            case "PLAYER" -> class_124.field_1060;
            case "MASS_PLACE" -> class_124.field_1065;
            case "COMMAND" -> class_124.field_1061;
            default -> class_124.field_1080;
        };
    }

    /**
     * A method outside the three known keys is shown verbatim, and only a null or blank one
     * becomes UNKNOWN.
     */
    private static String methodLabel(BlockMemoryData.Entry entry) {
        return switch (entry.method == null ? "" : entry.method) {
            case "PLAYER" -> "PLAYER (hand placed)";
            case "MASS_PLACE" -> "MASS_PLACE";
            case "COMMAND" -> "COMMAND";
            default -> entry.method == null || entry.method.isBlank() ? "UNKNOWN" : entry.method;
        };
    }

    /**
     * Only MASS_PLACE depends on batch size. A batch of 10 is High, while 64 or more is Medium.
     * COMMAND and any other value, including null, are Low.
     */
    private static String confidenceFor(BlockMemoryData.Entry entry) {
        return switch (entry.method == null ? "" : entry.method) {
            case "PLAYER" -> "High";
            case "MASS_PLACE" -> entry.batchSize >= 64 ? "Medium" : "High";
            case "COMMAND" -> "Low";
            default -> "Low";
        };
    }

    /**
     * The keys must match the strings produced by confidenceFor; anything else, Low included, gets
     * field_1061.
     */
    private static class_124 confidenceColor(String confidence) {
        return switch (confidence) {
            case "High" -> class_124.field_1060;
            case "Medium" -> class_124.field_1065;
            default -> class_124.field_1061;
        };
    }

    /**
     * The Low text spans two lines through an embedded newline.
     */
    private static String confidenceHoverText(String confidence) {
        return switch (confidence) {
            case "High" -> "High confidence means this block was placed directly by a player.";
            case "Medium" -> "Medium confidence means this was detected, but may be part of a larger batch.";
            case "Low" -> "Low confidence means BlockMemory could not directly verify normal player placement.\nThis may include command placement, WorldEdit-style placement, or world generation.";
            default -> "Placement confidence is unknown.";
        };
    }

    private static void sendInspectionContext(class_1657 player, BlockMemoryData.Entry entry) {
        // Detailed context shown while sneaking: recorded facts, data sources and limitations of the entry.
        player.method_43496(class_2561.method_43470("Inspection Context ──────────────").method_27692(class_124.field_1063));

        player.method_43496(class_2561.method_43470("CONFIRMED FACTS:").method_27692(class_124.field_1068));
        if ("PLAYER".equals(entry.method) || "MASS_PLACE".equals(entry.method)) {
            player.method_43496(class_2561.method_43470("✔ Block placement recorded by server-side placement tracking").method_27692(class_124.field_1060));
        }
        if ("COMMAND".equals(entry.method)) {
            player.method_43496(class_2561.method_43470("✔ Block placement recorded during command execution").method_27692(class_124.field_1060));
        }
        if (entry.uuid != null) {
            player.method_43496(class_2561.method_43470("✔ Placement actor UUID present").method_27692(class_124.field_1060));
        }
        if (entry.removedRealMillis > 0L) {
            player.method_43496(class_2561.method_43470("✔ Removal data present").method_27692(class_124.field_1060));
        }
        // Printed for every entry; it is not checked against the entry's fields.
        player.method_43496(class_2561.method_43470("✔ Chunk loaded at time of record").method_27692(class_124.field_1060));

        player.method_43496(class_2561.method_43470("DATA SOURCES:").method_27695(class_124.field_1063, class_124.field_1056));
        player.method_43496(class_2561.method_43470("• BlockMemory SavedData").method_27695(class_124.field_1063, class_124.field_1056));
        player.method_43496(class_2561.method_43470("• Fabric server event / mixin tracking").method_27695(class_124.field_1063, class_124.field_1056));

        player.method_43496(class_2561.method_43470("LIMITATIONS:").method_27692(class_124.field_1068));
        // Tracks whether any limitation line was printed, so the section always shows at least the
        // "None applicable" line.
        boolean hasLimitations = false;
        if ("COMMAND".equals(entry.method)) {
            player.method_43496(class_2561.method_43470("ℹ Command placement does not identify a normal player placer").method_27692(class_124.field_1080));
            hasLimitations = true;
        }
        if ("MASS_PLACE".equals(entry.method)) {
            player.method_43496(class_2561.method_43470("ℹ Part of a mass placement batch").method_27692(class_124.field_1080));
            hasLimitations = true;
        }
        if (entry.uuid == null) {
            player.method_43496(class_2561.method_43470("ℹ No placement UUID available").method_27692(class_124.field_1080));
            hasLimitations = true;
        }
        if (!hasLimitations) {
            player.method_43496(class_2561.method_43470("ℹ None applicable").method_27695(class_124.field_1063, class_124.field_1056));
        }
    }

    /**
     * Name lookup goes in order: first the level's method_18470 match, then the name stored in
     * BlockMemoryData, and finally the raw UUID string. A result is returned even when the player
     * is offline and has no stored name.
     */
    private static String resolveDisplayName(class_3218 level, UUID uuid) {
        if (uuid == null) return "UNKNOWN";

        class_1657 online = level.method_18470(uuid);
        if (online != null) {
            return online.method_5477().getString();
        }

        String stored = BlockMemoryData.get(level).getKnownPlayerName(uuid);
        if (stored != null && !stored.isBlank()) {
            return stored;
        }

        return uuid.toString();
    }


    /**
     * The visible text and the copied value are separate arguments. The hover text always has
     * "\nClick to copy" appended.
     */
    private static class_2561 copyableText(String visible, String copyValue, String hoverText) {
        return class_2561.method_43470(visible)
            .method_27694(style -> style
                .method_10977(class_124.field_1063)
                .method_10949(new class_2568(
                    class_2568.class_5247.field_24342,
                    class_2561.method_43470(hoverText + "\nClick to copy")
                ))
                .method_10958(new class_2558(
                    class_2558.class_2559.field_21462,
                    copyValue
                )));
    }


    /**
     * Lookup order: the entry at clickedPos (not snapped), then the entry at facePos (snapped),
     * then a cube search around both positions (snapped). If nothing is found, it falls back to
     * clickedPos with a null entry.
     */
    private static InspectionTarget findBestInspectionTarget(
        BlockMemoryData data,
        class_2338 clickedPos,
        class_2338 facePos,
        boolean sneaking
    ) {
        BlockMemoryData.Entry clickedEntry = data.get(clickedPos);
        if (clickedEntry != null) {
            return new InspectionTarget(clickedPos.method_10062(), clickedEntry, false);
        }

        BlockMemoryData.Entry faceEntry = data.get(facePos);
        if (faceEntry != null) {
            return new InspectionTarget(facePos.method_10062(), faceEntry, true);
        }

        int radius = sneaking ? 2 : 1;
        InspectionTarget best = null;
        double bestDistance = Double.MAX_VALUE;

        // Each origin is scanned as a (2r+1)^3 cube: 27 lookups at radius 1 or 125 at radius 2, so
        // up to 250 in total. Distances are always measured from clickedPos with method_10262.
        for (class_2338 origin : List.of(clickedPos, facePos)) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        class_2338 candidate = origin.method_10069(dx, dy, dz);
                        BlockMemoryData.Entry candidateEntry = data.get(candidate);
                        if (candidateEntry == null) continue;

                        double distance = candidate.method_10262(clickedPos);
                        // The comparison is strict, so on a tie the first candidate found wins.
                        // The clickedPos cube is scanned before the facePos cube, with dx, dy and
                        // dz each ascending.
                        if (best == null || distance < bestDistance) {
                            best = new InspectionTarget(candidate.method_10062(), candidateEntry, true);
                            bestDistance = distance;
                        }
                    }
                }
            }
        }

        if (best != null) return best;
        return new InspectionTarget(clickedPos.method_10062(), null, false);
    }

    /**
     * Holds the result of the target search. entry is null only in the fallback case, and snapped
     * is false for both the direct clicked hit and the fallback.
     */
    private static class InspectionTarget {
        final class_2338 pos;
        final BlockMemoryData.Entry entry;
        final boolean snapped;

        InspectionTarget(class_2338 pos, BlockMemoryData.Entry entry, boolean snapped) {
            this.pos = pos;
            this.entry = entry;
            this.snapped = snapped;
        }
    }
}
