/*
 * Handles the life cycle of saved watched and suppressed areas: creating one from block
 * coordinates, archiving it, restoring it from the archive and deleting it permanently. Deletion
 * takes two commands. runAreaDelete accepts only an archived area and registers a request with
 * DestructiveActionService, and runAreaDeleteConfirm removes the area only when
 * DestructiveActionService.consume accepts that request. Archiving and restoring both call
 * DestructiveActionService.cancelTarget for the area once they succeed. Each completed add,
 * archive, restore or deletion is reported to the source and written to AuditService, and every
 * handler returns 1 on success and 0 when it refuses.
 */
package net.zalmebex.blockmemory.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.zalmebex.blockmemory.data.BlockMemoryData;
import net.zalmebex.blockmemory.service.AuditService;
import net.zalmebex.blockmemory.service.DestructiveActionService;

final class AreaLifecycle {
    private AreaLifecycle() {
    }

    static int runAreaAdd(CommandContext<class_2168> ctx, BlockMemoryData.StaffAreaType type) {
        class_2168 source = ctx.getSource();
        class_3218 level = source.method_9225();
        BlockMemoryData data = BlockMemoryData.get(level);
        // Trimmed first, so a name made only of spaces counts as empty.
        String name = StringArgumentType.getString(ctx, "name").trim();
        if (name.isEmpty()) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Area name cannot be empty.")
                .method_27692(class_124.field_1061));
            return 0;
        }

        int x1 = IntegerArgumentType.getInteger(ctx, "x1");
        int z1 = IntegerArgumentType.getInteger(ctx, "z1");
        int x2 = IntegerArgumentType.getInteger(ctx, "x2");
        int z2 = IntegerArgumentType.getInteger(ctx, "z2");
        int y1 = IntegerArgumentType.getInteger(ctx, "y1");
        int y2 = IntegerArgumentType.getInteger(ctx, "y2");
        // Only X and Z become chunk indices, through a floor shift by 4; Y stays in blocks. For x1
        // = 100 and x2 = -20 the chunks are 6 and -2. The reply later prints the stored min and
        // max fields, not these raw values.
        int chunkX1 = x1 >> 4;
        int chunkZ1 = z1 >> 4;
        int chunkX2 = x2 >> 4;
        int chunkZ2 = z2 >> 4;

        // Stays null unless the source's entity is a class_1657; in that case the entity's UUID is
        // recorded as the creator.
        UUID createdBy = null;
        if (source.method_9228() instanceof class_1657 player) {
            createdBy = player.method_5667();
        }

        // The dimension is stored as the current level's id string, the same form the edit
        // commands compare against. The creation time is the current wall-clock time in epoch
        // milliseconds.
        BlockMemoryData.StaffArea area = data.addStaffArea(
            name,
            type,
            level.method_27983().method_29177().toString(),
            chunkX1,
            chunkZ1,
            chunkX2,
            chunkZ2,
            y1,
            y2,
            createdBy,
            System.currentTimeMillis()
        );
        source.method_45068(class_2561.method_43470("[BlockMemory] Added ")
            .method_27692(class_124.field_1060)
            .method_10852(class_2561.method_43470(type.name().toLowerCase())
                .method_27692(class_124.field_1054))
            .method_10852(class_2561.method_43470(" area #" + area.areaId + ": ")
                .method_27692(class_124.field_1060))
            .method_10852(class_2561.method_43470(area.name)
                .method_27692(class_124.field_1068)));
        source.method_45068(class_2561.method_43470("  Dimension: ")
            .method_27692(class_124.field_1080)
            .method_10852(class_2561.method_43470(area.dimensionId)
                .method_27692(class_124.field_1068)));
        // Reads the area's stored min and max fields rather than the arguments, so the reply shows
        // what was actually saved.
        source.method_45068(class_2561.method_43470("  Chunk bounds: ")
            .method_27692(class_124.field_1080)
            .method_10852(class_2561.method_43470(
                    "(" + area.minChunkX + ", " + area.minChunkZ + ") -> (" + area.maxChunkX + ", " + area.maxChunkZ + ")"
                ).method_27692(class_124.field_1068)));
        source.method_45068(class_2561.method_43470("  Y range: ")
            .method_27692(class_124.field_1080)
            .method_10852(class_2561.method_43470(
                    area.minY + " -> " + area.maxY
                ).method_27692(class_124.field_1068)));
        AuditService.record(source, BlockMemoryData.StaffAuditAction.AREA_ADD, BlockMemoryData.StaffAuditTargetType.AREA,
            String.valueOf(area.areaId),
            "Added " + type.name().toLowerCase() + " area #" + area.areaId + " '" + area.name + "'");
        return 1;
    }

    static int runAreaRemove(CommandContext<class_2168> ctx, BlockMemoryData.StaffAreaType type) {
        class_2168 source = ctx.getSource();
        class_3218 level = source.method_9225();
        BlockMemoryData data = BlockMemoryData.get(level);
        // Trimmed so a blank query is rejected here and never reaches the lookup.
        String query = StringArgumentType.getString(ctx, "query").trim();
        if (query.isEmpty()) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Area lookup cannot be empty.")
                .method_27692(class_124.field_1061));
            return 0;
        }

        // Any type other than WATCHED is labelled suppressed in messages.
        String typeLabel = (type == BlockMemoryData.StaffAreaType.WATCHED) ? "watched" : "suppressed";
        BlockMemoryData.StaffArea target = null;

        try {
            // A numeric query is tried as an id first. An id that belongs to the other type is
            // ignored rather than rejected, and the lookup falls through to names. For example,
            // with query "12", if area #12 is suppressed and a watched area is named "12", the
            // remove-watched command archives the named area.
            long id = Long.parseLong(query);
            BlockMemoryData.StaffArea byId = data.getStaffArea(id);
            if (byId != null && byId.type == type) {
                target = byId;
            }
        } catch (NumberFormatException ignored) {
            // Not numeric: fall back to lookup by name.
        }

        // Name lookup is an exact, case-insensitive match within this type only, and areas with a
        // null name are skipped.
        if (target == null) {
            List<BlockMemoryData.StaffArea> matches = new ArrayList<>();
            for (BlockMemoryData.StaffArea area : data.getStaffAreas(type)) {
                if (area.name != null && area.name.equalsIgnoreCase(query)) {
                    matches.add(area);
                }
            }
            if (matches.isEmpty()) {
                source.method_9213(class_2561.method_43470(
                        "[BlockMemory] Saved " + typeLabel + " area '" + query + "' not found."
                    ).method_27692(class_124.field_1061));
                return 0;
            }
            // When several areas match, the command ends with 0 instead of picking one, so the
            // caller has to retry with an id.
            if (matches.size() > 1) {
                source.method_9213(class_2561.method_43470(
                        "[BlockMemory] Multiple saved " + typeLabel + " areas matched '" + query + "'. BlockMemory will not guess."
                    ).method_27692(class_124.field_1061));
                return 0;
            }
            target = matches.get(0);
        }

        // archiveStaffArea receives the type as well as the id; a false result stops the method
        // before cancelTarget and before the audit entry.
        if (!data.archiveStaffArea(target.areaId, type)) {
            source.method_9213(class_2561.method_43470(
                    "[BlockMemory] Saved " + typeLabel + " area '" + query + "' could not be archived."
                ).method_27692(class_124.field_1061));
            return 0;
        }
        // Runs only after the archive succeeds, with the same "AREA" key and id that runAreaDelete
        // passes to request.
        DestructiveActionService.cancelTarget(source, "AREA", target.areaId);

        source.method_45068(class_2561.method_43470("[BlockMemory] Archived " + typeLabel + " area #" + target.areaId + " ")
            .method_27692(class_124.field_1054)
            .method_10852(class_2561.method_43470(target.name)
                .method_27692(class_124.field_1068))
            .method_10852(class_2561.method_43470(".")
                .method_27692(class_124.field_1054)));
        AuditService.record(source, BlockMemoryData.StaffAuditAction.AREA_ARCHIVE, BlockMemoryData.StaffAuditTargetType.AREA,
            String.valueOf(target.areaId),
            "Archived " + typeLabel + " area #" + target.areaId + " '" + target.name + "'");
        return 1;
    }

    static int runAreaRestore(CommandContext<class_2168> ctx, BlockMemoryData.StaffAreaType type) {
        class_2168 source = ctx.getSource();
        BlockMemoryData data = BlockMemoryData.get(source.method_9225());
        long id = LongArgumentType.getLong(ctx, "id");
        BlockMemoryData.StaffArea area = data.getStaffArea(id);
        // The checks short-circuit left to right, so restoreStaffArea runs only for an existing
        // area of the requested type. A missing id, a wrong type and a failed restore all get the
        // same message.
        if (area == null || area.type != type || !data.restoreStaffArea(id, type)) {
            source.method_9213(class_2561.method_43470(
                    "[BlockMemory] Archived area #" + id + " not found for this area type."
                ).method_27692(class_124.field_1061));
            return 0;
        }
        DestructiveActionService.cancelTarget(source, "AREA", id);

        source.method_45068(class_2561.method_43470("[BlockMemory] Restored area #" + id + " " + area.name + ".")
            .method_27692(class_124.field_1060));
        AuditService.record(source, BlockMemoryData.StaffAuditAction.AREA_RESTORE, BlockMemoryData.StaffAuditTargetType.AREA, String.valueOf(id),
            "Restored area #" + id + " '" + area.name + "'");
        return 1;
    }

    static int runAreaDelete(CommandContext<class_2168> ctx, BlockMemoryData.StaffAreaType type) {
        class_2168 source = ctx.getSource();
        BlockMemoryData data = BlockMemoryData.get(source.method_9225());
        long id = LongArgumentType.getLong(ctx, "id");
        BlockMemoryData.StaffArea area = data.getStaffArea(id);
        if (area == null || area.type != type) {
            source.method_9213(class_2561.method_43470(
                    "[BlockMemory] Area #" + id + " not found for this area type."
                ).method_27692(class_124.field_1061));
            return 0;
        }
        // Permanent deletion is offered only for archived areas; a live area has to be archived
        // through runAreaRemove first.
        if (!data.isStaffAreaArchived(id)) {
            source.method_9213(class_2561.method_43470(
                    "[BlockMemory] Area #" + id + " must be archived before permanent deletion."
                ).method_27692(class_124.field_1061));
            return 0;
        }

        // This only records the request: nothing is removed yet, and the method still returns 1
        // without writing an audit entry. This method does not itself check the 60-second window
        // mentioned in the reply.
        DestructiveActionService.request(source, "AREA", id);
        source.method_45068(class_2561.method_43470(
                "[BlockMemory] Permanent deletion requested for area #" + id + ". Run the same Delete command with Confirm within 60 seconds."
            ).method_27692(class_124.field_1054));
        return 1;
    }

    static int runAreaDeleteConfirm(CommandContext<class_2168> ctx, BlockMemoryData.StaffAreaType type) {
        class_2168 source = ctx.getSource();
        BlockMemoryData data = BlockMemoryData.get(source.method_9225());
        long id = LongArgumentType.getLong(ctx, "id");
        BlockMemoryData.StaffArea area = data.getStaffArea(id);
        // The archived state is checked again at confirm time, because the area could have been
        // restored between the two commands, and restoring also calls cancelTarget for it.
        if (area == null || area.type != type || !data.isStaffAreaArchived(id)) {
            source.method_9213(class_2561.method_43470(
                    "[BlockMemory] Archived area #" + id + " not found for this area type."
                ).method_27692(class_124.field_1061));
            return 0;
        }
        // consume is called only after the area checks pass, so a confirm for a missing or live
        // area never reaches it.
        if (!DestructiveActionService.consume(source, "AREA", id)) {
            source.method_9213(class_2561.method_43470(
                    "[BlockMemory] No valid delete confirmation exists for you, this area, and this dimension. Run Delete first."
                ).method_27692(class_124.field_1061));
            return 0;
        }
        // The name is copied before removeStaffArea runs, so the reply and the audit text can
        // still use it after the area is removed.
        String name = area.name;
        if (!data.removeStaffArea(id, type)) {
            source.method_9213(class_2561.method_43470(
                    "[BlockMemory] Area #" + id + " could not be deleted."
                ).method_27692(class_124.field_1061));
            return 0;
        }
        source.method_45068(class_2561.method_43470("[BlockMemory] Permanently deleted area #" + id + " " + name + ".")
            .method_27692(class_124.field_1061));
        AuditService.record(source, BlockMemoryData.StaffAuditAction.AREA_DELETE, BlockMemoryData.StaffAuditTargetType.AREA, String.valueOf(id),
            "Permanently deleted area #" + id + " '" + name + "'");
        return 1;
    }

}
