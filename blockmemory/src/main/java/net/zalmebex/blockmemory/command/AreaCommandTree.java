/*
 * Declares the Brigadier command tree for the Area subcommand and sends each path to a handler in
 * AreaCommands. Access works in two layers: the root lets in any source holding either the view or
 * the manage permission, and each branch then requires the specific permission it needs. A source
 * with only one of the two therefore sees only that part of the tree. The Watch and Suppress
 * subtrees are identical apart from the StaffAreaType they pass, so a change to one should be made
 * to the other as well.
 */
package net.zalmebex.blockmemory.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.zalmebex.blockmemory.config.BlockMemoryPermissions;
import net.zalmebex.blockmemory.data.BlockMemoryData;

/**
 * Holds no state and only builds the tree, so it has a private constructor and a single static
 * method.
 */
final class AreaCommandTree {
    private AreaCommandTree() {
    }

    /**
     * Returns the unregistered builder; the caller attaches it under a parent command. Brigadier
     * matches literals case-sensitively, so users must type "Area", "Watch", "Confirm" and so on
     * exactly as written. Brigadier also looks up argument values by name, so renaming "query",
     * "id", "chunks", "name", "newName" or x1 through z2 here needs the same change wherever the
     * handler reads it.
     */
    static LiteralArgumentBuilder<class_2168> build() {
        // Expand and Shrink take chunk counts from 1 to 128, and Restore and Delete take ids of at
        // least 1, so values outside these ranges fail at parse time before any handler runs.
        // Deleting takes two steps: the bare id runs runAreaDelete, and adding Confirm runs
        // runAreaDeleteConfirm. Resize passes true for Pos1 and false for Pos2. newName is a
        // greedy string, so it must stay last and takes the rest of the input, spaces included.
        // query takes one word or a quoted string. Suggestions only offer choices and do not limit
        // what can be typed.
        return class_2170.method_9247("Area")
            .requires(s -> BlockMemoryPermissions.has(s, "blockmemory.area.view")
                || BlockMemoryPermissions.has(s, "blockmemory.area.manage"))
            .then(class_2170.method_9247("Here")
                .requires(s -> BlockMemoryPermissions.has(s, "blockmemory.area.view"))
                .executes(AreaCommands::runAreaHere))
            .then(class_2170.method_9247("Preview")
                .requires(s -> BlockMemoryPermissions.has(s, "blockmemory.area.view"))
                .then(class_2170.method_9244("query", StringArgumentType.string())
                    .suggests(AreaCommands.ALL_AREA_SUGGESTIONS)
                    .executes(AreaCommands::runAreaPreview)))
            .then(class_2170.method_9247("Rename")
                .requires(s -> BlockMemoryPermissions.has(s, "blockmemory.area.manage"))
                .then(class_2170.method_9244("query", StringArgumentType.string())
                    .suggests(AreaCommands.ALL_AREA_SUGGESTIONS)
                    .then(class_2170.method_9244("newName", StringArgumentType.greedyString())
                        .executes(AreaCommands::runAreaRename))))
            .then(class_2170.method_9247("Resize")
                .requires(s -> BlockMemoryPermissions.has(s, "blockmemory.area.manage"))
                .then(class_2170.method_9244("query", StringArgumentType.string())
                    .suggests(AreaCommands.ALL_AREA_SUGGESTIONS)
                    .then(class_2170.method_9247("Pos1").executes(ctx -> AreaCommands.runAreaResize(ctx, true)))
                    .then(class_2170.method_9247("Pos2").executes(ctx -> AreaCommands.runAreaResize(ctx, false)))))
            .then(class_2170.method_9247("Expand")
                .requires(s -> BlockMemoryPermissions.has(s, "blockmemory.area.manage"))
                .then(class_2170.method_9244("query", StringArgumentType.string())
                    .suggests(AreaCommands.ALL_AREA_SUGGESTIONS)
                    .then(class_2170.method_9244("chunks", IntegerArgumentType.integer(1, 128))
                        .executes(AreaCommands::runAreaExpand))))
            .then(class_2170.method_9247("Shrink")
                .requires(s -> BlockMemoryPermissions.has(s, "blockmemory.area.manage"))
                .then(class_2170.method_9244("query", StringArgumentType.string())
                    .suggests(AreaCommands.ALL_AREA_SUGGESTIONS)
                    .then(class_2170.method_9244("chunks", IntegerArgumentType.integer(1, 128))
                        .executes(AreaCommands::runAreaShrink))))
            .then(class_2170.method_9247("Watch")
                .then(class_2170.method_9247("Add")
                    .requires(s -> BlockMemoryPermissions.has(s, "blockmemory.area.manage"))
                    .then(class_2170.method_9244("name", StringArgumentType.string())
                        .then(class_2170.method_9244("x1", IntegerArgumentType.integer())
                            .then(class_2170.method_9244("y1", IntegerArgumentType.integer())
                                .then(class_2170.method_9244("z1", IntegerArgumentType.integer())
                                    .then(class_2170.method_9244("x2", IntegerArgumentType.integer())
                                        .then(class_2170.method_9244("y2", IntegerArgumentType.integer())
                                            .then(class_2170.method_9244("z2", IntegerArgumentType.integer())
                                                .executes(ctx -> AreaCommands.runAreaAdd(ctx, BlockMemoryData.StaffAreaType.WATCHED))))))))))
                .then(class_2170.method_9247("List")
                    .requires(s -> BlockMemoryPermissions.has(s, "blockmemory.area.view"))
                    .executes(ctx -> AreaCommands.showAreas(ctx.getSource(), BlockMemoryData.StaffAreaType.WATCHED)))
                .then(class_2170.method_9247("Archived")
                    .requires(s -> BlockMemoryPermissions.has(s, "blockmemory.area.view"))
                    .executes(ctx -> AreaCommands.showArchivedAreas(ctx.getSource(), BlockMemoryData.StaffAreaType.WATCHED)))
                .then(class_2170.method_9247("Restore")
                    .requires(s -> BlockMemoryPermissions.has(s, "blockmemory.area.manage"))
                    .then(class_2170.method_9244("id", LongArgumentType.longArg(1))
                        .executes(ctx -> AreaCommands.runAreaRestore(ctx, BlockMemoryData.StaffAreaType.WATCHED))))
                .then(class_2170.method_9247("Delete")
                    .requires(s -> BlockMemoryPermissions.has(s, "blockmemory.area.manage"))
                    .then(class_2170.method_9244("id", LongArgumentType.longArg(1))
                        .executes(ctx -> AreaCommands.runAreaDelete(ctx, BlockMemoryData.StaffAreaType.WATCHED))
                        .then(class_2170.method_9247("Confirm")
                            .executes(ctx -> AreaCommands.runAreaDeleteConfirm(ctx, BlockMemoryData.StaffAreaType.WATCHED)))))
                .then(class_2170.method_9247("Remove")
                    .requires(s -> BlockMemoryPermissions.has(s, "blockmemory.area.manage"))
                    .then(class_2170.method_9244("query", StringArgumentType.string())
                        .suggests(AreaCommands.WATCHED_AREA_SUGGESTIONS)
                        .executes(ctx -> AreaCommands.runAreaRemove(ctx, BlockMemoryData.StaffAreaType.WATCHED)))))
            .then(class_2170.method_9247("Suppress")
                .then(class_2170.method_9247("Add")
                    .requires(s -> BlockMemoryPermissions.has(s, "blockmemory.area.manage"))
                    .then(class_2170.method_9244("name", StringArgumentType.string())
                        .then(class_2170.method_9244("x1", IntegerArgumentType.integer())
                            .then(class_2170.method_9244("y1", IntegerArgumentType.integer())
                                .then(class_2170.method_9244("z1", IntegerArgumentType.integer())
                                    .then(class_2170.method_9244("x2", IntegerArgumentType.integer())
                                        .then(class_2170.method_9244("y2", IntegerArgumentType.integer())
                                            .then(class_2170.method_9244("z2", IntegerArgumentType.integer())
                                                .executes(ctx -> AreaCommands.runAreaAdd(ctx, BlockMemoryData.StaffAreaType.SUPPRESSED))))))))))
                .then(class_2170.method_9247("List")
                    .requires(s -> BlockMemoryPermissions.has(s, "blockmemory.area.view"))
                    .executes(ctx -> AreaCommands.showAreas(ctx.getSource(), BlockMemoryData.StaffAreaType.SUPPRESSED)))
                .then(class_2170.method_9247("Archived")
                    .requires(s -> BlockMemoryPermissions.has(s, "blockmemory.area.view"))
                    .executes(ctx -> AreaCommands.showArchivedAreas(ctx.getSource(), BlockMemoryData.StaffAreaType.SUPPRESSED)))
                .then(class_2170.method_9247("Restore")
                    .requires(s -> BlockMemoryPermissions.has(s, "blockmemory.area.manage"))
                    .then(class_2170.method_9244("id", LongArgumentType.longArg(1))
                        .executes(ctx -> AreaCommands.runAreaRestore(ctx, BlockMemoryData.StaffAreaType.SUPPRESSED))))
                .then(class_2170.method_9247("Delete")
                    .requires(s -> BlockMemoryPermissions.has(s, "blockmemory.area.manage"))
                    .then(class_2170.method_9244("id", LongArgumentType.longArg(1))
                        .executes(ctx -> AreaCommands.runAreaDelete(ctx, BlockMemoryData.StaffAreaType.SUPPRESSED))
                        .then(class_2170.method_9247("Confirm")
                            .executes(ctx -> AreaCommands.runAreaDeleteConfirm(ctx, BlockMemoryData.StaffAreaType.SUPPRESSED)))))
                .then(class_2170.method_9247("Remove")
                    .requires(s -> BlockMemoryPermissions.has(s, "blockmemory.area.manage"))
                    .then(class_2170.method_9244("query", StringArgumentType.string())
                        .suggests(AreaCommands.SUPPRESSED_AREA_SUGGESTIONS)
                        .executes(ctx -> AreaCommands.runAreaRemove(ctx, BlockMemoryData.StaffAreaType.SUPPRESSED)))))
            .then(class_2170.method_9247("Inspect")
                .requires(s -> BlockMemoryPermissions.has(s, "blockmemory.area.view"))
                .then(class_2170.method_9244("query", StringArgumentType.string())
                    .suggests(AreaCommands.ALL_AREA_SUGGESTIONS)
                    .executes(AreaCommands::runAreaInspect)));
    }
}
