/*
 * Exposes the area command handlers through one public class so command registration can reach
 * them. Each method passes its arguments unchanged to AreaViews, AreaPreview, AreaEditing or
 * AreaLifecycle and returns that handler's result. The three suggestion fields refer to the
 * providers that AreaSelection holds. No state is kept here.
 */
package net.zalmebex.blockmemory.command;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.class_2168;
import net.zalmebex.blockmemory.data.BlockMemoryData;

public final class AreaCommands {
    /**
     * Private so the class is never instantiated; it only holds static members.
     */
    private AreaCommands() {
    }

    /**
     * These refer to the provider objects AreaSelection holds, read once when this class
     * initialises, so callers use the same instances through either class.
     */
    public static final SuggestionProvider<class_2168> WATCHED_AREA_SUGGESTIONS =
            AreaSelection.WATCHED_AREA_SUGGESTIONS;
    public static final SuggestionProvider<class_2168> SUPPRESSED_AREA_SUGGESTIONS =
            AreaSelection.SUPPRESSED_AREA_SUGGESTIONS;
    public static final SuggestionProvider<class_2168> ALL_AREA_SUGGESTIONS =
            AreaSelection.ALL_AREA_SUGGESTIONS;

    public static int runAreaHere(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        return AreaViews.runAreaHere(ctx);
    }

    public static int runAreaPreview(CommandContext<class_2168> ctx) {
        return AreaPreview.runAreaPreview(ctx);
    }

    public static int runAreaRename(CommandContext<class_2168> ctx) {
        return AreaEditing.runAreaRename(ctx);
    }

    /**
     * updateFirstCorner selects the corner to move: true moves Pos1 and false moves Pos2, both to
     * the caller's current chunk and Y. A CommandSyntaxException from the handler propagates to
     * the caller.
     */
    public static int runAreaResize(
        CommandContext<class_2168> ctx,
        boolean updateFirstCorner
    ) throws CommandSyntaxException {
        return AreaEditing.runAreaResize(ctx, updateFirstCorner);
    }

    public static int runAreaExpand(CommandContext<class_2168> ctx) {
        return AreaEditing.runAreaExpand(ctx);
    }

    public static int runAreaShrink(CommandContext<class_2168> ctx) {
        return AreaEditing.runAreaShrink(ctx);
    }

    public static int runAreaAdd(CommandContext<class_2168> ctx, BlockMemoryData.StaffAreaType type) {
        return AreaLifecycle.runAreaAdd(ctx, type);
    }

    /**
     * Takes the source directly rather than a command context, because listing areas needs no
     * parsed arguments.
     */
    public static int showAreas(class_2168 source, BlockMemoryData.StaffAreaType type) {
        return AreaViews.showAreas(source, type);
    }

    public static int runAreaRemove(CommandContext<class_2168> ctx, BlockMemoryData.StaffAreaType type) {
        return AreaLifecycle.runAreaRemove(ctx, type);
    }

    public static int showArchivedAreas(class_2168 source, BlockMemoryData.StaffAreaType type) {
        return AreaViews.showArchivedAreas(source, type);
    }

    public static int runAreaRestore(CommandContext<class_2168> ctx, BlockMemoryData.StaffAreaType type) {
        return AreaLifecycle.runAreaRestore(ctx, type);
    }

    public static int runAreaDelete(CommandContext<class_2168> ctx, BlockMemoryData.StaffAreaType type) {
        return AreaLifecycle.runAreaDelete(ctx, type);
    }

    public static int runAreaDeleteConfirm(CommandContext<class_2168> ctx, BlockMemoryData.StaffAreaType type) {
        return AreaLifecycle.runAreaDeleteConfirm(ctx, type);
    }

    public static int runAreaInspect(CommandContext<class_2168> ctx) {
        return AreaViews.runAreaInspect(ctx);
    }
}
