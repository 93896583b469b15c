/*
 * Builds the "Incidents" command tree. Every subcommand node has its own permission check through
 * BlockMemoryPermissions.has, and each executable branch goes to a static handler in
 * IncidentListing, IncidentDetails or IncidentWorkflow. The private methods below are one-line
 * delegates, so this class decides only the syntax, the argument names and which permission string
 * guards which path. Handlers read arguments back by the names registered here ("id", "State",
 * "text"); IncidentDetails, for example, calls getLong(ctx, "id"). Renaming an argument therefore
 * means changing the handler that reads it.
 */
package net.zalmebex.blockmemory.command;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.zalmebex.blockmemory.config.BlockMemoryPermissions;

import org.slf4j.Logger;

/**
 * Holds only static members and cannot be instantiated. The caller of build must register the
 * returned builder for the commands to exist.
 */
public final class IncidentCommands {
    static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Private so that no instance can be created; everything is reached through the static build
     * method.
     */
    private IncidentCommands() {}

    /**
     * Returns the root builder and does not register it. The root requires
     * "blockmemory.incidents.view", and Brigadier reaches children only through their parent. So a
     * source also needs view to use Claim, Review, Archive, Delete or Note, on top of the node
     * each of those checks itself. Every "id" argument is longArg(1), so the parser rejects 0 and
     * negative ids before any handler runs. Delete works in two steps: "Delete <id>" runs
     * runIncidentDelete, and "Delete <id> Confirm" runs runIncidentDeleteConfirm.
     */
    public static LiteralArgumentBuilder<class_2168> build() {
        // With no subcommand, the root calls the one-argument showIncidents, which passes no
        // filter. Each filtered listing literal passes a fixed lowercase filter string such as
        // "unreviewed" or "tnt".
        return class_2170.method_9247("Incidents")
                .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.incidents.view"))
                .executes(ctx -> showIncidents(ctx.getSource()))
                .then(class_2170.method_9247("Unreviewed")
                        .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.incidents.view"))
                        .executes(ctx -> showIncidents(ctx.getSource(), "unreviewed")))
                .then(class_2170.method_9247("Reviewed")
                        .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.incidents.view"))
                        .executes(ctx -> showIncidents(ctx.getSource(), "reviewed")))
                .then(class_2170.method_9247("Claim")
                        .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.incidents.claim"))
                        .then(class_2170.method_9244("id", LongArgumentType.longArg(1))
                                .executes(IncidentCommands::runIncidentClaim)))
                .then(class_2170.method_9247("Unclaim")
                        .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.incidents.claim"))
                        .then(class_2170.method_9244("id", LongArgumentType.longArg(1))
                                .executes(IncidentCommands::runIncidentUnclaim)))
                .then(class_2170.method_9247("ActionTaken")
                        .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.incidents.view"))
                        .executes(ctx -> showIncidents(ctx.getSource(), "action_taken")))
                .then(class_2170.method_9247("FalsePositive")
                        .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.incidents.view"))
                        .executes(ctx -> showIncidents(ctx.getSource(), "false_positive")))
                .then(class_2170.method_9247("TNT")
                        .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.incidents.view"))
                        .executes(ctx -> showIncidents(ctx.getSource(), "tnt")))
                .then(class_2170.method_9247("Suffocation")
                        .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.incidents.view"))
                        .executes(ctx -> showIncidents(ctx.getSource(), "suffocation")))
                .then(class_2170.method_9247("Review")
                        .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.incidents.review"))
                        .then(class_2170.method_9244("id", LongArgumentType.longArg(1))
                                .then(class_2170.method_9244("State", StringArgumentType.word())
                                        .executes(IncidentCommands::runIncidentReview))))
                .then(class_2170.method_9247("Archived")
                        .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.incidents.view"))
                        .executes(ctx -> showArchivedIncidents(ctx.getSource())))
                .then(class_2170.method_9247("Archive")
                        .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.incidents.delete"))
                        .then(class_2170.method_9244("id", LongArgumentType.longArg(1))
                                .executes(IncidentCommands::runIncidentArchive)))
                .then(class_2170.method_9247("Restore")
                        .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.incidents.delete"))
                        .then(class_2170.method_9244("id", LongArgumentType.longArg(1))
                                .executes(IncidentCommands::runIncidentRestore)))
                .then(class_2170.method_9247("Delete")
                        .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.incidents.delete"))
                        .then(class_2170.method_9244("id", LongArgumentType.longArg(1))
                                .executes(IncidentCommands::runIncidentDelete)
                                .then(class_2170.method_9247("Confirm")
                                        .executes(IncidentCommands::runIncidentDeleteConfirm))))
                .then(class_2170.method_9247("Inspect")
                        .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.incidents.view"))
                        .then(class_2170.method_9244("id", LongArgumentType.longArg(1))
                                .executes(IncidentCommands::runIncidentInspect)))
                .then(class_2170.method_9247("Note")
                        .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.incidents.note"))
                        .then(class_2170.method_9244("id", LongArgumentType.longArg(1))
                                .then(class_2170.method_9244("text", StringArgumentType.greedyString())
                                        .executes(IncidentCommands::runIncidentNote)))
                        .then(class_2170.method_9247("Clear")
                                .then(class_2170.method_9244("id", LongArgumentType.longArg(1))
                                        .executes(IncidentCommands::runIncidentNoteClear))));
    }

    /**
     * Reached from "Note <id> <text>". Because "text" is a greedyString, it takes the rest of the
     * input, spaces included, so it has to stay the last argument on that path.
     */
    private static int runIncidentNote(CommandContext<class_2168> ctx) {
        return IncidentWorkflow.runIncidentNote(ctx);
    }

    /**
     * Reached from "Note Clear <id>". "Clear" sits beside the id argument under "Note", and a
     * non-numeric word cannot parse as the long id, so the two paths do not overlap.
     */
    private static int runIncidentNoteClear(CommandContext<class_2168> ctx) {
        return IncidentWorkflow.runIncidentNoteClear(ctx);
    }

    /**
     * Overload with no filter, used by the bare "Incidents" literal.
     */
    private static int showIncidents(class_2168 source) {
        return IncidentListing.showIncidents(source);
    }

    /**
     * Overload that passes the filter string chosen by the literal, such as "reviewed",
     * "action_taken", "false_positive" or "suffocation".
     */
    private static int showIncidents(class_2168 source, String filter) {
        return IncidentListing.showIncidents(source, filter);
    }

    /**
     * Goes to IncidentDetails, which searches both record lists for the id.
     */
    private static int runIncidentInspect(CommandContext<class_2168> ctx) {
        return IncidentDetails.runIncidentInspect(ctx);
    }

    private static int showArchivedIncidents(class_2168 source) {
        return IncidentWorkflow.showArchivedIncidents(source);
    }

    private static int runIncidentArchive(CommandContext<class_2168> ctx) {
        return IncidentWorkflow.runIncidentArchive(ctx);
    }

    private static int runIncidentRestore(CommandContext<class_2168> ctx) {
        return IncidentWorkflow.runIncidentRestore(ctx);
    }

    /**
     * The only delegate here that declares CommandSyntaxException. Anything thrown by
     * IncidentWorkflow.runIncidentClaim passes straight through to Brigadier's execution.
     */
    private static int runIncidentClaim(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        return IncidentWorkflow.runIncidentClaim(ctx);
    }

    private static int runIncidentUnclaim(CommandContext<class_2168> ctx) {
        return IncidentWorkflow.runIncidentUnclaim(ctx);
    }

    /**
     * "State" is parsed with StringArgumentType.word(), so any single unquoted token gets through
     * the parser. Any check that it names a real review state has to happen in the handler.
     */
    private static int runIncidentReview(CommandContext<class_2168> ctx) {
        return IncidentWorkflow.runIncidentReview(ctx);
    }

    /**
     * First step of deletion, reached when "Confirm" is not appended after the id.
     */
    private static int runIncidentDelete(CommandContext<class_2168> ctx) {
        return IncidentWorkflow.runIncidentDelete(ctx);
    }

    /**
     * Second step of deletion, reached only through "Delete <id> Confirm".
     */
    private static int runIncidentDeleteConfirm(CommandContext<class_2168> ctx) {
        return IncidentWorkflow.runIncidentDeleteConfirm(ctx);
    }
}
