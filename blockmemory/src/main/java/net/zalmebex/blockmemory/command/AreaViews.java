/*
 * Builds the chat views for saved staff areas. runAreaHere checks the player's chunk and Y against
 * every area from getStaffAreas(null) and offers clickable INSPECT and PREVIEW shortcuts built by
 * shortcutComponent. showAreas and showArchivedAreas list one type from the live or the archived
 * list, and runAreaInspect resolves an ID or name and prints the full record. Each method reads
 * BlockMemoryData.get for the caller's level on every call, and the class keeps no state of its
 * own. Command methods return 1 when they print a view and 0 after reporting a failed lookup
 * through method_9213.
 */
package net.zalmebex.blockmemory.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3218;
import net.zalmebex.blockmemory.data.BlockMemoryData;

/**
 * Chat views that list, locate and inspect saved areas.
 */
final class AreaViews {
    /**
     * Only static helpers live here, so the private constructor stops anyone from making
     * instances.
     */
    private AreaViews() {
    }

    /**
     * Lists every saved area whose bounds contain the player's block position in the current
     * dimension.
     */
    static int runAreaHere(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 source = ctx.getSource();
        // This call is the only source of the declared CommandSyntaxException, so a source with no
        // player fails before any line is printed.
        class_1657 player = source.method_9207();
        class_3218 level = source.method_9225();
        BlockMemoryData data = BlockMemoryData.get(level);

        // The block position the player stands on feeds both the chunk test and the Y test below.
        class_2338 pos = player.method_24515();
        // The key is turned into a string so it can be compared with each area's stored
        // dimensionId inside contains.
        String dimensionId = level.method_27983().method_29177().toString();
        // The arithmetic shift floors for negative coordinates: x -1 gives chunk -1 and x -17
        // gives -2, where division by 16 would give 0 and -1.
        int chunkX = pos.method_10263() >> 4;
        int chunkZ = pos.method_10260() >> 4;
        // Y is the raw block height and is not clamped to the build range, so contains sees
        // exactly where the player stands.
        int y = pos.method_10264();
        List<BlockMemoryData.StaffArea> matches = new ArrayList<>();
        // getStaffAreas(null) returns both watched and suppressed areas, and matches keep the
        // order that list returns.
        for (BlockMemoryData.StaffArea area : data.getStaffAreas(null)) {
            if (area.contains(dimensionId, chunkX, chunkZ, y)) {
                matches.add(area);
            }
        }

        // The heading and the position line are sent before any match is shown, so they appear
        // even when nothing matches.
        source.method_45068(class_2561.method_43470("[BlockMemory] Areas at your position")
                .method_27695(class_124.field_1065, class_124.field_1067));
        source.method_45068(class_2561.method_43470("  Position: ")
                .method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(pos.method_23854())
                        .method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(" | Chunk: ")
                        .method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470("(" + chunkX + ", " + chunkZ + ")")
                        .method_27692(class_124.field_1068)));

        // An empty result still returns 1, because finding no area is a valid answer and not a
        // command failure.
        if (matches.isEmpty()) {
            source.method_45068(class_2561.method_43470("  You are not inside any saved watched or suppressed area.")
                    .method_27692(class_124.field_1080));
            return 1;
        }

        for (BlockMemoryData.StaffArea area : matches) {
            // Any type other than WATCHED gets the second colour.
            class_124 typeColor = area.type == BlockMemoryData.StaffAreaType.WATCHED ? class_124.field_1075 : class_124.field_1054;
            // Both shortcuts carry the numeric areaId rather than the name, so clicking them
            // resolves the area by ID even when several areas share one name.
            source.method_45068(class_2561.method_43470("  - ")
                    .method_27692(class_124.field_1080)
                    .method_10852(class_2561.method_43470("[" + area.type.name() + "] ")
                            .method_27692(typeColor))
                    .method_10852(class_2561.method_43470("#" + area.areaId + " ")
                            .method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(area.name)
                            .method_27692(class_124.field_1068))
                    .method_10852(class_2561.method_43470(" "))
                    .method_10852(shortcutComponent("INSPECT", "/Blockmemory Area Inspect " + area.areaId))
                    .method_10852(class_2561.method_43470(" "))
                    .method_10852(shortcutComponent("PREVIEW", "/Blockmemory Area Preview " + area.areaId)));
        }
        return 1;
    }

    /**
     * Builds a bold "[LABEL]" text. Its hover reads "Run <command>" and its click event carries
     * the same command string.
     */
    static class_2561 shortcutComponent(String label, String command) {
        // The style is applied to this single literal, so the bold text, hover and click cover
        // only the bracketed label and not the spaces joined around it.
        return class_2561.method_43470("[" + label + "]")
                .method_27694(style -> style.method_10977(class_124.field_1075).method_10982(true)
                        .method_10949(new class_2568(
                                class_2568.class_5247.field_24342,
                                class_2561.method_43470("Run " + command)))
                        .method_10958(new class_2558(
                                class_2558.class_2559.field_11750,
                                command)));
    }

    /**
     * Prints the stored chunk corners and Y range exactly as saved, with no clamping to the
     * level's build height, unlike the particle preview.
     */
    static void sendAreaBoundsSummary(class_2168 source, BlockMemoryData.StaffArea area) {
        source.method_45068(class_2561.method_43470("  Chunks: ")
                .method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470("(" + area.minChunkX + ", " + area.minChunkZ
                                + ") -> (" + area.maxChunkX + ", " + area.maxChunkZ + ")")
                        .method_27692(class_124.field_1068)));
        source.method_45068(class_2561.method_43470("  Y range: ")
                .method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(area.minY + " -> " + area.maxY)
                        .method_27692(class_124.field_1068)));
    }

    /**
     * Lists saved areas of one type. Every type other than WATCHED is labelled "suppressed".
     */
    static int showAreas(class_2168 source, BlockMemoryData.StaffAreaType type) {
        class_3218 level = source.method_9225();
        BlockMemoryData data = BlockMemoryData.get(level);
        // The data comes from the caller's level, which is why the empty message below speaks of
        // this dimension.
        List<BlockMemoryData.StaffArea> areas = data.getStaffAreas(type);
        String label = type == BlockMemoryData.StaffAreaType.WATCHED ? "watched" : "suppressed";

        source.method_45068(class_2561.method_43470("[BlockMemory] Saved " + label + " areas:")
                .method_27695(class_124.field_1065, class_124.field_1067));
        // The empty case returns 1 like the filled case, so an empty list is not treated as
        // failure.
        if (areas.isEmpty()) {
            source.method_45068(class_2561.method_43470("  None in this dimension.")
                    .method_27692(class_124.field_1080));
            return 1;
        }

        // Each area takes two lines: a header with ID, name, type, a fixed SAVED tag and the
        // dimension, then its chunk corners. The Y range is not shown here.
        for (BlockMemoryData.StaffArea area : areas) {
            source.method_45068(class_2561.method_43470("  #" + area.areaId + " ")
                    .method_27692(class_124.field_1080)
                    .method_10852(class_2561.method_43470(area.name)
                            .method_27692(class_124.field_1068))
                    .method_10852(class_2561.method_43470(" [" + area.type.name() + "] ")
                            .method_27692(class_124.field_1075))
                    .method_10852(class_2561.method_43470("[SAVED] ")
                            .method_27692(class_124.field_1060))
                    .method_10852(class_2561.method_43470(area.dimensionId)
                            .method_27692(class_124.field_1080)));
            source.method_45068(class_2561.method_43470("    Chunks: ")
                    .method_27692(class_124.field_1075)
                    .method_10852(class_2561.method_43470("(" + area.minChunkX + ", " + area.minChunkZ + ") -> ("
                                    + area.maxChunkX + ", " + area.maxChunkZ + ")")
                            .method_27692(class_124.field_1080)));
        }
        return 1;
    }

    /**
     * Same as showAreas, but reads the archived list and prints one plain line per area.
     */
    static int showArchivedAreas(class_2168 source, BlockMemoryData.StaffAreaType type) {
        class_3218 level = source.method_9225();
        BlockMemoryData data = BlockMemoryData.get(level);
        // Archived areas come from their own list, so an area shown here is not expected among the
        // saved areas for the same type.
        List<BlockMemoryData.StaffArea> areas = data.getArchivedStaffAreas(type);
        String label = type == BlockMemoryData.StaffAreaType.WATCHED ? "watched" : "suppressed";

        source.method_45068(class_2561.method_43470("[BlockMemory] Archived " + label + " areas:")
                .method_27695(class_124.field_1065, class_124.field_1067));
        if (areas.isEmpty()) {
            source.method_45068(class_2561.method_43470("  None in this dimension.")
                    .method_27692(class_124.field_1080));
            return 1;
        }

        for (BlockMemoryData.StaffArea area : areas) {
            // Everything goes on one grey line with no chunk bounds or shortcuts, so this view
            // only identifies the archived areas.
            source.method_45068(class_2561.method_43470("  #" + area.areaId + " " + area.name + " [" + area.type.name() + "] " + area.dimensionId)
                    .method_27692(class_124.field_1080));
        }
        return 1;
    }

    /**
     * Resolves the area on its own rather than through resolveAreaForCommand. Name matching covers
     * only WATCHED and SUPPRESSED lists, and an ambiguous name gets a different message.
     */
    static int runAreaInspect(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        class_3218 level = source.method_9225();
        BlockMemoryData data = BlockMemoryData.get(level);
        // The query is trimmed before both the ID parse and the name match, so surrounding spaces
        // cannot turn a valid ID or name into a miss.
        String query = StringArgumentType.getString(ctx, "query").trim();

        if (query.isEmpty()) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Area lookup cannot be empty.")
                    .method_27692(class_124.field_1061));
            return 0;
        }

        BlockMemoryData.StaffArea area = null;
        // A query that isn't a number, or a number with no matching ID, leaves area null and falls
        // through to name matching.
        try {
            long id = Long.parseLong(query);
            // A parsed ID with no matching area leaves area null, so the name search below still
            // runs.
            area = data.getStaffArea(id);
        } catch (NumberFormatException ignored) {
        }

        // Name matching is exact apart from case: "Spawn" matches "spawn" but not "Spawn Town".
        if (area == null) {
            List<BlockMemoryData.StaffArea> matches = new ArrayList<>();
            for (BlockMemoryData.StaffArea candidate : data.getStaffAreas(BlockMemoryData.StaffAreaType.WATCHED)) {
                if (candidate.name != null && candidate.name.equalsIgnoreCase(query)) {
                    matches.add(candidate);
                }
            }
            // Watched matches are collected before suppressed ones. The order has no effect,
            // because more than one match is refused anyway.
            for (BlockMemoryData.StaffArea candidate : data.getStaffAreas(BlockMemoryData.StaffAreaType.SUPPRESSED)) {
                if (candidate.name != null && candidate.name.equalsIgnoreCase(query)) {
                    matches.add(candidate);
                }
            }
            if (matches.isEmpty()) {
                source.method_9213(class_2561.method_43470("[BlockMemory] Saved area '" + query + "' not found.")
                        .method_27692(class_124.field_1061));
                return 0;
            }
            // Two areas with the same name are refused. The INSPECT shortcut in runAreaHere avoids
            // this by passing the ID.
            if (matches.size() > 1) {
                source.method_9213(class_2561.method_43470("[BlockMemory] Multiple saved areas matched '"
                                + query + "'. BlockMemory will not guess.")
                        .method_27692(class_124.field_1061));
                return 0;
            }
            // Exactly one match is left at this point, so taking the first element is the only
            // choice.
            area = matches.get(0);
        }

        // From here the output is the same whether the area was found by ID or by name.
        source.method_45068(class_2561.method_43470("[BlockMemory] Area: ")
                .method_27695(class_124.field_1065, class_124.field_1067)
                .method_10852(class_2561.method_43470(area.name)
                        .method_27692(class_124.field_1054))
                .method_10852(class_2561.method_43470(" [ID: " + area.areaId + "]")
                        .method_27692(class_124.field_1080)));
        source.method_45068(class_2561.method_43470("  Type: ")
                .method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(area.type.name())
                        .method_27692(class_124.field_1075)));
        // The source line is fixed text, because only saved areas can be reached through these
        // lookups.
        source.method_45068(class_2561.method_43470("  Source: ")
                .method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470("SAVED")
                        .method_27692(class_124.field_1060)));
        source.method_45068(class_2561.method_43470("  Dimension: ")
                .method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(area.dimensionId)
                        .method_27692(class_124.field_1068)));
        source.method_45068(class_2561.method_43470("  Chunk bounds: ")
                .method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470("(" + area.minChunkX + ", " + area.minChunkZ + ") -> ("
                                + area.maxChunkX + ", " + area.maxChunkZ + ")")
                        .method_27692(class_124.field_1068)));
        // Creator and age are printed only when recorded. A createdAtMillis of 0 or less counts as
        // unset.
        if (area.createdBy != null) {
            // The stored UUID is turned into a display name through CommandSupport, so the chat
            // shows a readable creator instead of the raw UUID.
            source.method_45068(class_2561.method_43470("  Created by: ")
                    .method_27692(class_124.field_1075)
                    .method_10852(class_2561.method_43470(CommandSupport.resolveDisplayNameForUuid(source, area.createdBy))
                            .method_27692(class_124.field_1054)));
        }
        if (area.createdAtMillis > 0L) {
            // The creation time is shown as relative text from CommandSupport.timeAgo rather than
            // as a timestamp.
            source.method_45068(class_2561.method_43470("  Created: ")
                    .method_27692(class_124.field_1075)
                    .method_10852(class_2561.method_43470(CommandSupport.timeAgo(area.createdAtMillis))
                            .method_27692(class_124.field_1075)));
        }
        // Inspection prints a view and changes no data, so reaching this point always counts as
        // success.
        return 1;
    }

}
