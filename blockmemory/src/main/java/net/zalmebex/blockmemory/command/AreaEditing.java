/*
 * Handles the commands that change an existing saved area: renaming it, moving one corner to the
 * player's position, and growing or shrinking it by a number of chunks. Each handler reads its
 * arguments, resolves the target through AreaSelection.resolveAreaForCommand and calls the
 * matching BlockMemoryData mutator, treating a null result as failure. Resize, expand and shrink
 * redraw the outline through AreaPreview and send a bounds summary through AreaViews. Every
 * handler replies and writes an AuditService entry only after the change succeeds, so failed
 * attempts leave no audit record. Each handler returns 1 on success and 0 otherwise.
 */
package net.zalmebex.blockmemory.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.zalmebex.blockmemory.data.BlockMemoryData;
import net.zalmebex.blockmemory.service.AuditService;

/**
 * Package-private with a private constructor; AreaCommands forwards to these static handlers.
 */
final class AreaEditing {
    private AreaEditing() {
    }

    static int runAreaRename(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        class_3218 level = source.method_9225();
        BlockMemoryData data = BlockMemoryData.get(level);
        String query = StringArgumentType.getString(ctx, "query");
        // The name is trimmed before the empty check, so a name made only of spaces is rejected
        // like an empty one, and stored names carry no outer spaces.
        String newName = StringArgumentType.getString(ctx, "newName").trim();
        if (newName.isEmpty()) {
            source.method_9213(class_2561.method_43470("[BlockMemory] New area name cannot be empty.")
                .method_27692(class_124.field_1061));
            return 0;
        }

        // A null result ends the command with 0, and this method sends no further message.
        BlockMemoryData.StaffArea area = AreaSelection.resolveAreaForCommand(source, data, query);
        if (area == null) {
            return 0;
        }
        // The area's own id is passed to the duplicate check along with the new name; if a clash
        // is reported, the rename is refused before any data changes.
        if (AreaSelection.areaNameExists(data, newName, area.areaId)) {
            source.method_9213(class_2561.method_43470(
                    "[BlockMemory] Another saved area already uses the name '" + newName + "'. Use a unique name."
                ).method_27692(class_124.field_1061));
            return 0;
        }

        // Read before renameStaffArea runs, so the reply and the audit text still show the earlier
        // name even if the rename updates this same object.
        String oldName = area.name;
        BlockMemoryData.StaffArea updated = data.renameStaffArea(area.areaId, newName);
        // A null result from the data layer is treated as a failed rename, and nothing is audited.
        if (updated == null) {
            source.method_9213(class_2561.method_43470(
                    "[BlockMemory] Failed to rename area #" + area.areaId + "."
                ).method_27692(class_124.field_1061));
            return 0;
        }
        source.method_45068(class_2561.method_43470("[BlockMemory] Renamed area #")
            .method_27692(class_124.field_1060)
            .method_10852(class_2561.method_43470(String.valueOf(updated.areaId))
                .method_27692(class_124.field_1068))
            .method_10852(class_2561.method_43470(" from ")
                .method_27692(class_124.field_1060))
            .method_10852(class_2561.method_43470(oldName)
                .method_27692(class_124.field_1054))
            .method_10852(class_2561.method_43470(" to ")
                .method_27692(class_124.field_1060))
            .method_10852(class_2561.method_43470(updated.name)
                .method_27692(class_124.field_1054))
            .method_10852(class_2561.method_43470(".")
                .method_27692(class_124.field_1060)));
        AuditService.record(source, BlockMemoryData.StaffAuditAction.AREA_RENAME, BlockMemoryData.StaffAuditTargetType.AREA,
            String.valueOf(updated.areaId),
            "Renamed area #" + updated.areaId + " from '" + oldName + "' to '" + updated.name + "'");
        return 1;
    }

    static int runAreaResize(CommandContext<class_2168> ctx, boolean updateFirstCorner) throws CommandSyntaxException {
        class_2168 source = ctx.getSource();
        // A player is needed because the new corner comes from the player's position; this call
        // may throw CommandSyntaxException, which the method declares and passes on.
        class_1657 player = source.method_9207();
        class_3218 level = source.method_9225();
        BlockMemoryData data = BlockMemoryData.get(level);
        String query = StringArgumentType.getString(ctx, "query");
        BlockMemoryData.StaffArea area = AreaSelection.resolveAreaForCommand(source, data, query);
        if (area == null) {
            return 0;
        }
        // This id string is built the same way as the one runAreaAdd stores, so a plain string
        // comparison tells whether the caller is in the area's dimension. Resizing from another
        // dimension would mix coordinates from two levels.
        String currentDimension = level.method_27983().method_29177().toString();
        if (!area.dimensionId.equals(currentDimension)) {
            source.method_9213(class_2561.method_43470(
                    "[BlockMemory] Area #" + area.areaId + " is in " + area.dimensionId + ", but you are in " + currentDimension + "."
                ).method_27692(class_124.field_1061));
            return 0;
        }

        class_2338 pos = player.method_24515();
        // An arithmetic shift by 4 is floor division by 16, so negative blocks land in the correct
        // chunk: x = 35 gives chunk 2, x = -1 gives chunk -1 and x = -20 gives chunk -2. The Y
        // value is passed unshifted, as a block coordinate.
        int chunkX = pos.method_10263() >> 4;
        int chunkZ = pos.method_10260() >> 4;
        BlockMemoryData.StaffArea updated = data.resizeStaffAreaFromCorner(area.areaId, updateFirstCorner, chunkX, chunkZ, pos.method_10264());
        if (updated == null) {
            source.method_9213(class_2561.method_43470(
                    "[BlockMemory] Failed to resize area #" + area.areaId + "."
                ).method_27692(class_124.field_1061));
            return 0;
        }

        // The outline is drawn in level without another dimension check, because the check above
        // has already matched this level to the area.
        AreaPreview.previewAreaOutline(level, updated);
        source.method_45068(class_2561.method_43470("[BlockMemory] Updated ")
            .method_27692(class_124.field_1060)
            .method_10852(class_2561.method_43470(updateFirstCorner ? "Pos1" : "Pos2")
                .method_27692(class_124.field_1054))
            .method_10852(class_2561.method_43470(" for area #")
                .method_27692(class_124.field_1060))
            .method_10852(class_2561.method_43470(String.valueOf(updated.areaId))
                .method_27692(class_124.field_1068))
            .method_10852(class_2561.method_43470(" using your current position.")
                .method_27692(class_124.field_1060)));
        // The bounds come from updated, the object the data layer returned, not from the area
        // found before the change.
        AreaViews.sendAreaBoundsSummary(source, updated);
        AuditService.record(source, BlockMemoryData.StaffAuditAction.AREA_RESIZE, BlockMemoryData.StaffAuditTargetType.AREA,
            String.valueOf(updated.areaId),
            "Updated " + (updateFirstCorner ? "Pos1" : "Pos2") + " for area #" + updated.areaId
                + " '" + updated.name + "'");
        return 1;
    }

    static int runAreaExpand(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        class_3218 level = source.method_9225();
        BlockMemoryData data = BlockMemoryData.get(level);
        String query = StringArgumentType.getString(ctx, "query");
        // The chunk count goes to expandStaffArea as given; this method applies no range check of
        // its own.
        int chunks = IntegerArgumentType.getInteger(ctx, "chunks");
        BlockMemoryData.StaffArea area = AreaSelection.resolveAreaForCommand(source, data, query);
        if (area == null) {
            return 0;
        }

        BlockMemoryData.StaffArea updated = data.expandStaffArea(area.areaId, chunks);
        if (updated == null) {
            source.method_9213(class_2561.method_43470(
                    "[BlockMemory] Failed to expand area #" + area.areaId + "."
                ).method_27692(class_124.field_1061));
            return 0;
        }
        // The outline is drawn into the caller's level, so it is previewed only when the area
        // belongs to that level, but the expansion itself works from any dimension.
        if (updated.dimensionId.equals(level.method_27983().method_29177().toString())) {
            AreaPreview.previewAreaOutline(level, updated);
        }

        source.method_45068(class_2561.method_43470("[BlockMemory] Expanded area #")
            .method_27692(class_124.field_1060)
            .method_10852(class_2561.method_43470(String.valueOf(updated.areaId))
                .method_27692(class_124.field_1068))
            .method_10852(class_2561.method_43470(" by " + chunks + " chunk(s).")
                .method_27692(class_124.field_1060)));
        AreaViews.sendAreaBoundsSummary(source, updated);
        AuditService.record(source, BlockMemoryData.StaffAuditAction.AREA_EXPAND, BlockMemoryData.StaffAuditTargetType.AREA,
            String.valueOf(updated.areaId),
            "Expanded area #" + updated.areaId + " '" + updated.name + "' by " + chunks + " chunk(s)");
        return 1;
    }

    static int runAreaShrink(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        class_3218 level = source.method_9225();
        BlockMemoryData data = BlockMemoryData.get(level);
        String query = StringArgumentType.getString(ctx, "query");
        int chunks = IntegerArgumentType.getInteger(ctx, "chunks");
        BlockMemoryData.StaffArea area = AreaSelection.resolveAreaForCommand(source, data, query);
        if (area == null) {
            return 0;
        }

        BlockMemoryData.StaffArea updated = data.shrinkStaffArea(area.areaId, chunks);
        // Here a null result is reported as the area becoming invalid, and the message includes
        // the requested chunk count.
        if (updated == null) {
            source.method_9213(class_2561.method_43470(
                    "[BlockMemory] Area #" + area.areaId + " cannot be shrunk by " + chunks + " chunk(s). It would become invalid."
                ).method_27692(class_124.field_1061));
            return 0;
        }
        // Same dimension guard as in runAreaExpand.
        if (updated.dimensionId.equals(level.method_27983().method_29177().toString())) {
            AreaPreview.previewAreaOutline(level, updated);
        }

        source.method_45068(class_2561.method_43470("[BlockMemory] Shrunk area #")
            .method_27692(class_124.field_1060)
            .method_10852(class_2561.method_43470(String.valueOf(updated.areaId))
                .method_27692(class_124.field_1068))
            .method_10852(class_2561.method_43470(" by " + chunks + " chunk(s).")
                .method_27692(class_124.field_1060)));
        AreaViews.sendAreaBoundsSummary(source, updated);
        // The audit entry is written last, after the reply, so only a shrink that actually took
        // place is recorded.
        AuditService.record(source, BlockMemoryData.StaffAuditAction.AREA_SHRINK, BlockMemoryData.StaffAuditTargetType.AREA,
            String.valueOf(updated.areaId),
            "Shrunk area #" + updated.areaId + " '" + updated.name + "' by " + chunks + " chunk(s)");
        return 1;
    }

}
