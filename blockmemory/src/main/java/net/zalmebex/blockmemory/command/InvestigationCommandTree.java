/*
 * Builds the Brigadier command nodes for the Inspect, History and Player subcommands, and each
 * node is gated by a BlockMemoryPermissions check on the command source. The builders only define
 * argument shapes, integer bounds and defaults. Each leaf passes its parsed values to
 * BlockInspectionCommands or PlayerInvestigationCommands, which do the lookups and print the
 * output. Missing trailing arguments get fixed defaults, so every prefix of an argument chain can
 * run on its own.
 */
package net.zalmebex.blockmemory.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.zalmebex.blockmemory.config.BlockMemoryPermissions;

final class InvestigationCommandTree {
    private InvestigationCommandTree() {
    }

    /**
     * Bare Inspect runs inspect, and Inspect Context with no arguments uses 60 seconds and a
     * 1-chunk radius. Brigadier rejects seconds outside 5–600 and radiusChunks outside 0–6 before
     * any handler runs, so inspectContext only receives values in those ranges. For example,
     * Inspect Context 120 calls inspectContext(source, 120, 1).
     */
    static LiteralArgumentBuilder<class_2168> buildInspect() {
        return class_2170.method_9247("Inspect")
            .requires(src -> BlockMemoryPermissions.has(src, "blockmemory.inspect"))
            .executes(ctx -> BlockInspectionCommands.inspect(ctx.getSource()))
            .then(class_2170.method_9247("Context")
                .executes(ctx -> BlockInspectionCommands.inspectContext(ctx.getSource(), 60, 1))
                .then(class_2170.method_9244("seconds", IntegerArgumentType.integer(5, 600))
                    .executes(ctx -> BlockInspectionCommands.inspectContext(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "seconds"), 1))
                    .then(class_2170.method_9244("radiusChunks", IntegerArgumentType.integer(0, 6))
                        .executes(ctx -> BlockInspectionCommands.inspectContext(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "seconds"), IntegerArgumentType.getInteger(ctx, "radiusChunks"))))));
    }

    /**
     * This tree matches buildInspect; Brigadier merges the two, and the handlers registered last
     * win. When the defaults, bounds or handlers change, change both methods together.
     */
    static LiteralArgumentBuilder<class_2168> buildInspectAdditional() {
        return class_2170.method_9247("Inspect")
            .requires(src -> BlockMemoryPermissions.has(src, "blockmemory.inspect"))
            .executes(ctx -> BlockInspectionCommands.inspect(ctx.getSource()))
            .then(class_2170.method_9247("Context")
                .executes(ctx -> BlockInspectionCommands.inspectContext(ctx.getSource(), 60, 1))
                .then(class_2170.method_9244("seconds", IntegerArgumentType.integer(5, 600))
                    .executes(ctx -> BlockInspectionCommands.inspectContext(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "seconds"), 1))
                    .then(class_2170.method_9244("radiusChunks", IntegerArgumentType.integer(0, 6))
                        .executes(ctx -> BlockInspectionCommands.inspectContext(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "seconds"), IntegerArgumentType.getInteger(ctx, "radiusChunks"))))));
    }

    /**
     * History defaults to radius 1 and limit 10. A limit can only follow a radius, so History 2
     * calls history(source, 2, 10). The argument types bound radius to 0–4 and limit to 1–50.
     */
    static LiteralArgumentBuilder<class_2168> buildHistory() {
        return class_2170.method_9247("History")
            .requires(src -> BlockMemoryPermissions.has(src, "blockmemory.history"))
            .executes(ctx -> BlockInspectionCommands.history(ctx.getSource(), 1, 10))
            .then(class_2170.method_9244("radius", IntegerArgumentType.integer(0, 4))
                .executes(ctx -> BlockInspectionCommands.history(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius"), 10))
                .then(class_2170.method_9244("limit", IntegerArgumentType.integer(1, 50))
                    .executes(ctx -> BlockInspectionCommands.history(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius"), IntegerArgumentType.getInteger(ctx, "limit")))));
    }

    /**
     * The Player literal has no executes of its own, so a name is required. The suggestions list
     * online players, but word() accepts any single word, so stored names of offline players work
     * too. The time window defaults to "7d" and is passed on as a raw string. runPlayerSummary
     * parses it, so a malformed window fails at run time rather than in the parser.
     */
    static LiteralArgumentBuilder<class_2168> buildPlayer() {
        return class_2170.method_9247("Player")
            .requires(src -> BlockMemoryPermissions.has(src, "blockmemory.player"))
            .then(class_2170.method_9244("name", StringArgumentType.word())
                .suggests(BlockMemoryCommand.ONLINE_PLAYER_SUGGESTIONS)
                .executes(ctx -> PlayerInvestigationCommands.runPlayerSummary(ctx.getSource(), StringArgumentType.getString(ctx, "name"), "7d"))
                .then(class_2170.method_9244("timeWindow", StringArgumentType.word())
                    .executes(ctx -> PlayerInvestigationCommands.runPlayerSummary(ctx.getSource(), StringArgumentType.getString(ctx, "name"), StringArgumentType.getString(ctx, "timeWindow")))));
    }
}
