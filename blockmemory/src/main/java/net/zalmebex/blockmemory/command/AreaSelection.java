/*
 * Turns what a staff member types into one saved area and supplies tab-completion names for area
 * arguments. The three suggestion providers list the non-blank names of watched areas, suppressed
 * areas, or both. resolveAreaForCommand tries the input as a numeric ID, then as a
 * case-insensitive name, and sends its own error message before returning null. areaNameExists
 * applies the same case-insensitive rule when a name is chosen, so names stay resolvable.
 */
package net.zalmebex.blockmemory.command;

import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.zalmebex.blockmemory.data.BlockMemoryData;

final class AreaSelection {
    private AreaSelection() {
    }

    static final SuggestionProvider<class_2168> WATCHED_AREA_SUGGESTIONS = (ctx, builder) -> {
        class_3218 level = ctx.getSource().method_9225();
        BlockMemoryData data = BlockMemoryData.get(level);
        for (BlockMemoryData.StaffArea area : data.getStaffAreas(BlockMemoryData.StaffAreaType.WATCHED)) {
            // Null or blank names cannot be typed back as a query, so they are not offered.
            if (area.name != null && !area.name.isBlank()) {
                builder.suggest(area.name);
            }
        }
        return builder.buildFuture();
    };

    static final SuggestionProvider<class_2168> SUPPRESSED_AREA_SUGGESTIONS = (ctx, builder) -> {
        class_3218 level = ctx.getSource().method_9225();
        BlockMemoryData data = BlockMemoryData.get(level);
        for (BlockMemoryData.StaffArea area : data.getStaffAreas(BlockMemoryData.StaffAreaType.SUPPRESSED)) {
            if (area.name != null && !area.name.isBlank()) {
                builder.suggest(area.name);
            }
        }
        return builder.buildFuture();
    };

    static final SuggestionProvider<class_2168> ALL_AREA_SUGGESTIONS = (ctx, builder) -> {
        class_3218 level = ctx.getSource().method_9225();
        BlockMemoryData data = BlockMemoryData.get(level);
        for (BlockMemoryData.StaffArea area : data.getStaffAreas(BlockMemoryData.StaffAreaType.WATCHED)) {
            if (area.name != null && !area.name.isBlank()) {
                builder.suggest(area.name);
            }
        }
        // Watched names are suggested first, then suppressed ones.
        for (BlockMemoryData.StaffArea area : data.getStaffAreas(BlockMemoryData.StaffAreaType.SUPPRESSED)) {
            if (area.name != null && !area.name.isBlank()) {
                builder.suggest(area.name);
            }
        }
        return builder.buildFuture();
    };

    static BlockMemoryData.StaffArea resolveAreaForCommand(class_2168 source, BlockMemoryData data, String query) {
        // A null query is treated as empty, and surrounding spaces are trimmed, so ' Spawn ' looks
        // up 'Spawn'.
        String cleanQuery = query == null ? "" : query.trim();
        if (cleanQuery.isEmpty()) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Area lookup cannot be empty.")
                    .method_27692(class_124.field_1061));
            return null;
        }

        // A numeric query is tried as an ID first; when no area has that ID the code falls
        // through, so an area named '42' is still found by name.
        try {
            long id = Long.parseLong(cleanQuery);
            BlockMemoryData.StaffArea byId = data.getStaffArea(id);
            if (byId != null) {
                return byId;
            }
        } catch (NumberFormatException ignored) {
            // Not a numeric ID; fall back to the name lookup below.
        }

        List<BlockMemoryData.StaffArea> matches = new ArrayList<>();
        // Every area returned for a null type is compared ignoring case, so the query 'spawn'
        // matches both 'Spawn' and 'SPAWN'.
        for (BlockMemoryData.StaffArea area : data.getStaffAreas(null)) {
            if (area.name != null && area.name.equalsIgnoreCase(cleanQuery)) {
                matches.add(area);
            }
        }

        if (matches.isEmpty()) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Saved area '" + cleanQuery + "' not found.")
                    .method_27692(class_124.field_1061));
            return null;
        }

        // Two or more areas with one name are ambiguous, so the caller is told to use the ID
        // rather than getting an arbitrary one.
        if (matches.size() > 1) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Multiple saved areas matched '"
                    + cleanQuery + "'. Use the area ID instead.").method_27692(class_124.field_1061));
            return null;
        }

        return matches.get(0);
    }

    /**
     * Reports whether another area already uses newName, ignoring case. A blank name never
     * clashes, and exceptAreaId lets an area keep or re-case its own name: renaming area 7 from
     * 'spawn' to 'Spawn' with exceptAreaId 7 returns false.
     */
    static boolean areaNameExists(BlockMemoryData data, String newName, long exceptAreaId) {
        String cleanName = newName == null ? "" : newName.trim();
        if (cleanName.isEmpty()) {
            return false;
        }

        for (BlockMemoryData.StaffArea area : data.getStaffAreas(null)) {
            if (area.areaId == exceptAreaId) {
                continue;
            }
            if (area.name != null && area.name.equalsIgnoreCase(cleanName)) {
                return true;
            }
        }
        return false;
    }

}
