/*
 * Builds one Brigadier command tree under the literal Blockmemory, gated at the root by
 * BlockMemoryPermissions.canUseBlockMemory, with most branches adding a BlockMemoryPermissions.has
 * check for their own permission. Most branches only parse and range-check arguments, fill in
 * defaults, and pass the source to a handler method such as inspect, history, scan, showIncidents
 * or the run* methods. Block notes, incident notes, timezone preferences and the help listing are
 * handled inline. The block-note handlers find the block the player is looking at, read its
 * BlockMemoryData entry, and store a rebuilt Entry through setEntry. Incident notes instead change
 * the IncidentMeta object in place and then call data.m_77762_. Timezone choices are saved through
 * BlockMemoryTimezones, keyed by the player's UUID.
 */
package net.zalmebex.blockmemory;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import java.time.ZoneId;
import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Builds the /Blockmemory command tree. Every subcommand sits under the root requirement, and most
 * add their own permission check on top of it.
 */
public class BlockMemoryCommand {

    /**
     * The suggestion list is rebuilt from the server each time a player presses tab. It only
     * offers names and does not restrict input, so the word argument it is attached to still
     * accepts any name, including players who are offline.
     */
    private static final SuggestionProvider<CommandSourceStack> ONLINE_PLAYER_SUGGESTIONS =
            (ctx, b) -> SharedSuggestionProvider.m_82970_(Arrays.asList(ctx.getSource().m_81377_().m_7641_()), b);

    /** Registers the /Blockmemory command tree, including the in-game help text. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Brigadier will not descend past a node whose requirement fails. If canUseBlockMemory
        // refuses a source, none of the subcommands below are reachable, whatever their own checks
        // say. Handlers return 0 when they refuse and 1 when they succeed, and that value becomes
        // the command's result count.
        dispatcher.register(Commands.m_82127_("Blockmemory")
                .requires(BlockMemoryPermissions::canUseBlockMemory)

                .then(Commands.m_82127_("Inspect")
                        .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.INSPECT))
                        .executes(ctx -> inspect(ctx.getSource()))
                        .then(Commands.m_82127_("Context")
                                .executes(ctx -> inspectContext(ctx.getSource(), 60, 1))
                                .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(5, 600))
                                        .executes(ctx -> inspectContext(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "seconds"), 1))
                                        .then(Commands.m_82129_("radiusChunks", IntegerArgumentType.integer(0, 6))
                                                .executes(ctx -> inspectContext(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "seconds"), IntegerArgumentType.getInteger(ctx, "radiusChunks")))))))

                .then(Commands.m_82127_("Inspect")
                        .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.INSPECT))
                        .executes(ctx -> inspect(ctx.getSource()))
                        .then(Commands.m_82127_("Context")
                                .executes(ctx -> inspectContext(ctx.getSource(), 60, 1))
                                .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(5, 600))
                                        .executes(ctx -> inspectContext(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "seconds"), 1))
                                        .then(Commands.m_82129_("radiusChunks", IntegerArgumentType.integer(0, 6))
                                                .executes(ctx -> inspectContext(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "seconds"), IntegerArgumentType.getInteger(ctx, "radiusChunks")))))))

                .then(Commands.m_82127_("History")
                        .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.HISTORY))
                        .executes(ctx -> history(ctx.getSource(), 1, 10))
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(0, 4))
                                .executes(ctx -> history(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius"), 10))
                                .then(Commands.m_82129_("limit", IntegerArgumentType.integer(1, 50))
                                        .executes(ctx -> history(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius"), IntegerArgumentType.getInteger(ctx, "limit"))))))

                .then(Commands.m_82127_("Player")
                        .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.PLAYER_SUMMARY))
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests(ONLINE_PLAYER_SUGGESTIONS)
                                .executes(ctx -> runPlayerSummary(ctx.getSource(), StringArgumentType.getString(ctx, "name"), "7d"))
                                .then(Commands.m_82129_("timeWindow", StringArgumentType.word())
                                        .executes(ctx -> runPlayerSummary(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "name"),
                                                StringArgumentType.getString(ctx, "timeWindow")
                                        )))))

                .then(Commands.m_82127_("Queue")
                        .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.QUEUE))
                        .executes(ctx -> showQueue(ctx.getSource())))

                .then(Commands.m_82127_("Doctor")
                        .executes(ctx -> runDoctor(ctx.getSource())))

                .then(Commands.m_82127_("Scan")
                        .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.SCAN))
                        .executes(ctx -> scan(ctx.getSource(), 1))
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 20))
                                .executes(ctx -> scan(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius")))))

                .then(Commands.m_82127_("Area")
                        .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.AREA_VIEW)
                                || BlockMemoryPermissions.has(src, BlockMemoryPermissions.AREA_MANAGE))
                        .then(Commands.m_82127_("Watch")
                                .then(Commands.m_82127_("Add")
                                        .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.AREA_MANAGE))
                                        .then(Commands.m_82129_("name", StringArgumentType.string())
                                                .then(Commands.m_82129_("x1", IntegerArgumentType.integer())
                                                        .then(Commands.m_82129_("y1", IntegerArgumentType.integer())
                                                                .then(Commands.m_82129_("z1", IntegerArgumentType.integer())
                                                                        .then(Commands.m_82129_("x2", IntegerArgumentType.integer())
                                                                                .then(Commands.m_82129_("y2", IntegerArgumentType.integer())
                                                                                        .then(Commands.m_82129_("z2", IntegerArgumentType.integer())
                                                                                                .executes(ctx -> runAreaAdd(ctx, BlockMemoryData.StaffAreaType.WATCHED))))))))))
                                .then(Commands.m_82127_("List")
                                        .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.AREA_VIEW))
                                        .executes(ctx -> showAreas(ctx.getSource(), BlockMemoryData.StaffAreaType.WATCHED)))
                                .then(Commands.m_82127_("Remove")
                                        .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.AREA_MANAGE))
                                        .then(Commands.m_82129_("query", StringArgumentType.string())
                                                .suggests(WATCHED_AREA_SUGGESTIONS)
                                                .executes(ctx -> runAreaRemove(ctx, BlockMemoryData.StaffAreaType.WATCHED)))))
                        .then(Commands.m_82127_("Suppress")
                                .then(Commands.m_82127_("Add")
                                        .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.AREA_MANAGE))
                                        .then(Commands.m_82129_("name", StringArgumentType.string())
                                                .then(Commands.m_82129_("x1", IntegerArgumentType.integer())
                                                        .then(Commands.m_82129_("y1", IntegerArgumentType.integer())
                                                                .then(Commands.m_82129_("z1", IntegerArgumentType.integer())
                                                                        .then(Commands.m_82129_("x2", IntegerArgumentType.integer())
                                                                                .then(Commands.m_82129_("y2", IntegerArgumentType.integer())
                                                                                        .then(Commands.m_82129_("z2", IntegerArgumentType.integer())
                                                                                                .executes(ctx -> runAreaAdd(ctx, BlockMemoryData.StaffAreaType.SUPPRESSED))))))))))
                                .then(Commands.m_82127_("List")
                                        .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.AREA_VIEW))
                                        .executes(ctx -> showAreas(ctx.getSource(), BlockMemoryData.StaffAreaType.SUPPRESSED)))
                                .then(Commands.m_82127_("Remove")
                                        .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.AREA_MANAGE))
                                        .then(Commands.m_82129_("query", StringArgumentType.string())
                                                .suggests(SUPPRESSED_AREA_SUGGESTIONS)
                                                .executes(ctx -> runAreaRemove(ctx, BlockMemoryData.StaffAreaType.SUPPRESSED)))))
                        .then(Commands.m_82127_("Inspect")
                                .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.AREA_VIEW))
                                .then(Commands.m_82129_("query", StringArgumentType.string())
                                        .suggests(ALL_AREA_SUGGESTIONS)
                                        .executes(BlockMemoryCommand::runAreaInspect))))

                .then(Commands.m_82127_("Note")
                        .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.BLOCK_NOTES))
                        .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    // The config flag is read on every run rather than when the
                                    // command is registered. Toggling it takes effect without
                                    // re-registering, and the node stays visible and permitted
                                    // while the feature is off.
                                    if (!BlockMemoryConfig.ENABLE_NOTES.get()) {
                                        // This refusal goes to the command source, because the
                                        // player has not been fetched yet; the flag is checked
                                        // before anything player-specific runs.
                                        ctx.getSource().m_81352_(Component.m_237113_("Block notes are disabled on this server."));
                                        // Returning 0 here means no block lookup and no
                                        // BlockMemoryData access happen while notes are disabled.
                                        return 0;
                                    }
                                    // Notes are tied to the block the executing player is looking
                                    // at, so this path needs a player and not just a command
                                    // source.
                                    Player player = ctx.getSource().m_81375_();
                                    // Only a block hit carries the looked-at position. A miss is
                                    // refused before a position is read.
                                    HitResult hr = player.m_19907_(5.0, 0.0F, false);
                                    // Both tests must pass before the position is read. The
                                    // pattern variable bhr is only in scope on the path where the
                                    // instanceof succeeded, and the early return guarantees that
                                    // path for the position read below. The arguments 5.0, 0.0F
                                    // and false are the same ones Clearnote passes, so both
                                    // commands pick the same block for the same view.
                                    if (!(hr instanceof BlockHitResult bhr) || hr.m_6662_() != HitResult.Type.BLOCK) {
                                        // On a miss the message goes straight to the player, who
                                        // is already known at this point, unlike the
                                        // disabled-feature message above.
                                        player.m_213846_(Component.m_237113_("Look at a block to attach a note."));
                                        // Nothing has been read from stored data yet, so a miss
                                        // has no side effects.
                                        return 0;
                                    }
                                    // The note position comes from the hit block, not from where
                                    // the player is standing.
                                    BlockPos pos = bhr.m_82425_();
                                    // The level used for the lookup is whatever player.m_9236_
                                    // returns, cast to ServerLevel. Records are therefore read
                                    // from that level's data, and a non-ServerLevel value there
                                    // would throw ClassCastException.
                                    ServerLevel level = (ServerLevel) player.m_9236_();
                                    // BlockMemoryData.get(level) gives the data holder for this
                                    // level; Clearnote and the incident-note handlers obtain
                                    // theirs with the same call.
                                    BlockMemoryData data = BlockMemoryData.get(level);
                                    // A note can only be attached to a block that already has a
                                    // stored record. No new record is created here, so an
                                    // untracked block gets an explanation instead.
                                    BlockMemoryData.Entry entry = data.get(pos);
                                    // A null entry means nothing is stored for this exact
                                    // position. The check runs before the text is parsed, so an
                                    // untracked block is reported even when the note text is
                                    // valid.
                                    if (entry == null) {
                                        // Refusal message for an untracked block; no entry is
                                        // created or stored.
                                        player.m_213846_(Component.m_237113_("No record exists for this block."));
                                        // Returning 0 leaves the data holder untouched.
                                        return 0;
                                    }

                                    // The greedy argument takes the rest of the line, spaces
                                    // included. Trimming first means input made only of whitespace
                                    // counts as empty and is rejected instead of saved.
                                    String text = StringArgumentType.getString(ctx, "text").trim();
                                    // Example: an argument of "   " trims to "" and is refused
                                    // with 0, while " check chest " is stored as "check chest".
                                    if (text.isEmpty()) {
                                        // The message is sent only to the executing player.
                                        player.m_213846_(Component.m_237113_("Note cannot be empty."));
                                        // A rejected note leaves any existing note on the entry
                                        // unchanged.
                                        return 0;
                                    }

                                    // Entries are rebuilt rather than edited, so every placement
                                    // and removal field is copied across unchanged. Only the note
                                    // text, the note author's UUID and the note time are replaced.
                                    // The argument order must match the Entry constructor exactly:
                                    // a shifted argument would silently move a value into the
                                    // wrong field. A new note overwrites any previous note
                                    // together with its author and time.
                                    BlockMemoryData.Entry updated = new BlockMemoryData.Entry(
                                            entry.uuid,
                                            entry.day,
                                            entry.mcTicks,
                                            entry.method,
                                            entry.batchSize,
                                            entry.batchId,
                                            entry.realMillis,
                                            entry.placerZoneId,
                                            text,
                                            player.m_20148_(),
                                            System.currentTimeMillis(),
                                            entry.removerUuid,
                                            entry.removedRealMillis,
                                            entry.removalMethod
                                    );
                                    // The rebuilt entry replaces the old one at the same position.
                                    data.setEntry(pos, updated);
                                    // Confirmation is sent only after setEntry has been called, so
                                    // the message follows the write.
                                    player.m_213846_(Component.m_237113_("Block note saved."));
                                    // A saved note gives a result count of 1.
                                    return 1;
                                })))

                .then(Commands.m_82127_("Clearnote")
                        .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.BLOCK_NOTES))
                        .executes(ctx -> {
                            // The same config gate as Note, read per run and checked before the
                            // player is fetched, so a disabled feature is refused for any source.
                            if (!BlockMemoryConfig.ENABLE_NOTES.get()) {
                                // As in Note, this refusal goes through the command source rather
                                // than a player.
                                ctx.getSource().m_81352_(Component.m_237113_("Block notes are disabled on this server."));
                                // Nothing is looked up or changed while notes are disabled.
                                return 0;
                            }
                            // Unlike Note, Clearnote takes no text. The target block is chosen
                            // only by where the player is looking.
                            Player player = ctx.getSource().m_81375_();
                            // The same arguments as in Note, so Note and Clearnote always act on
                            // the same looked-at block for the same view.
                            HitResult hr = player.m_19907_(5.0, 0.0F, false);
                            // The hit must be a block hit before bhr can be used; any other result
                            // is refused.
                            if (!(hr instanceof BlockHitResult bhr) || hr.m_6662_() != HitResult.Type.BLOCK) {
                                // The refusal wording names clearing, but the check is the same
                                // one Note uses.
                                player.m_213846_(Component.m_237113_("Look at a block to clear its note."));
                                return 0;
                            }
                            // The position comes from the block hit, just as when a note is added.
                            BlockPos pos = bhr.m_82425_();
                            // The same cast as in Note: lookups use whatever level player.m_9236_
                            // returns.
                            ServerLevel level = (ServerLevel) player.m_9236_();
                            // This is the same per-level data holder that Note writes to, so a
                            // note saved there is the one cleared here.
                            BlockMemoryData data = BlockMemoryData.get(level);
                            // Clearing has the same precondition as adding: there must be a stored
                            // record for the looked-at block.
                            BlockMemoryData.Entry entry = data.get(pos);
                            // Without a stored record there is nothing to clear, so an untracked
                            // block is refused.
                            if (entry == null) {
                                // No entry is created for the untracked block.
                                player.m_213846_(Component.m_237113_("No record exists for this block."));
                                // Returning 0 leaves the data holder untouched.
                                return 0;
                            }

                            // The same copy-everything rebuild as Note, except that the three note
                            // fields are reset to empty text, a null author and time 0L. Running
                            // this on a block that has no note still succeeds and returns 1.
                            BlockMemoryData.Entry cleared = new BlockMemoryData.Entry(
                                    entry.uuid,
                                    entry.day,
                                    entry.mcTicks,
                                    entry.method,
                                    entry.batchSize,
                                    entry.batchId,
                                    entry.realMillis,
                                    entry.placerZoneId,
                                    "",
                                    null,
                                    0L,
                                    entry.removerUuid,
                                    entry.removedRealMillis,
                                    entry.removalMethod
                            );
                            // The cleared entry replaces the old one at the same position. The
                            // record itself and its placement and removal fields stay, so the
                            // block is still tracked after its note is gone.
                            data.setEntry(pos, cleared);
                            // Confirmation follows the write, as in Note.
                            player.m_213846_(Component.m_237113_("Block note cleared."));
                            // Success is reported even if the entry had no note before.
                            return 1;
                        }))

                .then(Commands.m_82127_("Alerts")
                        .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.ALERTS_VIEW))
                        .executes(ctx -> showAlerts(ctx.getSource()))
                        .then(Commands.m_82127_("Inspect")
                                .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.ALERTS_VIEW))
                                .then(Commands.m_82129_("id", LongArgumentType.longArg(1))
                                        .executes(BlockMemoryCommand::runAlertInspect)))
                        .then(Commands.m_82127_("Claim")
                                .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.ALERTS_CLAIM))
                                .then(Commands.m_82129_("id", LongArgumentType.longArg(1))
                                        .executes(BlockMemoryCommand::runAlertClaim)))
                        .then(Commands.m_82127_("Unclaim")
                                .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.ALERTS_CLAIM))
                                .then(Commands.m_82129_("id", LongArgumentType.longArg(1))
                                        .executes(BlockMemoryCommand::runAlertUnclaim)))
                        .then(Commands.m_82127_("Delete")
                                .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.ALERTS_DELETE))
                                .then(Commands.m_82129_("id", LongArgumentType.longArg(1))
                                        .executes(BlockMemoryCommand::runAlertDelete))))

                .then(Commands.m_82127_("Incidents")
                        .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.INCIDENTS_VIEW))
                        .executes(ctx -> showIncidents(ctx.getSource()))
                        .then(Commands.m_82127_("Unreviewed")
                                .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.INCIDENTS_VIEW))
                                .executes(ctx -> showIncidents(ctx.getSource(), "unreviewed")))
                        .then(Commands.m_82127_("Reviewed")
                                .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.INCIDENTS_VIEW))
                                .executes(ctx -> showIncidents(ctx.getSource(), "reviewed")))
                        .then(Commands.m_82127_("Claim")
                                .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.INCIDENTS_CLAIM))
                                .then(Commands.m_82129_("id", LongArgumentType.longArg(1))
                                        .executes(BlockMemoryCommand::runIncidentClaim)))
                        .then(Commands.m_82127_("Unclaim")
                                .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.INCIDENTS_CLAIM))
                                .then(Commands.m_82129_("id", LongArgumentType.longArg(1))
                                        .executes(BlockMemoryCommand::runIncidentUnclaim)))
                        .then(Commands.m_82127_("ActionTaken")
                                .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.INCIDENTS_VIEW))
                                .executes(ctx -> showIncidents(ctx.getSource(), "action_taken")))
                        .then(Commands.m_82127_("FalsePositive")
                                .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.INCIDENTS_VIEW))
                                .executes(ctx -> showIncidents(ctx.getSource(), "false_positive")))
                        .then(Commands.m_82127_("TNT")
                                .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.INCIDENTS_VIEW))
                                .executes(ctx -> showIncidents(ctx.getSource(), "tnt")))
                        .then(Commands.m_82127_("Suffocation")
                                .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.INCIDENTS_VIEW))
                                .executes(ctx -> showIncidents(ctx.getSource(), "suffocation")))
                        .then(Commands.m_82127_("Review")
                                .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.INCIDENTS_REVIEW))
                                .then(Commands.m_82129_("id", LongArgumentType.longArg(1))
                                        .then(Commands.m_82129_("State", StringArgumentType.word())
                                                .executes(BlockMemoryCommand::runIncidentReview))))
                        .then(Commands.m_82127_("Delete")
                                .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.INCIDENTS_DELETE))
                                .then(Commands.m_82129_("id", LongArgumentType.longArg(1))
                                        .executes(BlockMemoryCommand::runIncidentDelete)))
                        .then(Commands.m_82127_("Inspect")
                                .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.INCIDENTS_VIEW))
                                .then(Commands.m_82129_("id", LongArgumentType.longArg(1))
                                        .executes(BlockMemoryCommand::runIncidentInspect)))
                        .then(Commands.m_82127_("Note")
                                .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.INCIDENTS_NOTE))
                                .then(Commands.m_82129_("id", LongArgumentType.longArg(1))
                                        .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    // Incident notes are keyed by incident id rather
                                                    // than by a looked-at block. The level comes from
                                                    // the command source, and feedback goes through the
                                                    // source rather than a player.
                                                    ServerLevel level = ctx.getSource().m_81372_();
                                                    // The id argument is declared with longArg(1), so 0
                                                    // and negative values are refused by the parser and
                                                    // this handler only ever sees ids of 1 or more.
                                                    long id = LongArgumentType.getLong(ctx, "id");
                                                    // The same trim-then-reject rule as block notes:
                                                    // text made only of spaces is refused before any
                                                    // stored data is touched.
                                                    String text = StringArgumentType.getString(ctx, "text").trim();
                                                    // Emptiness is checked before the data is loaded. An
                                                    // all-space note for an id that does not exist is
                                                    // therefore reported as "Note cannot be empty", not
                                                    // as "not found".
                                                    if (text.isEmpty()) {
                                                        // This refusal goes through the command source, so
                                                        // it also works for sources that are not players.
                                                        // The text is prefixed with [BlockMemory] and
                                                        // coloured RED.
                                                        ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("[BlockMemory] Note cannot be empty.").m_130940_(net.minecraft.ChatFormatting.RED));
                                                        // No incident data is read or changed when the note
                                                        // is empty.
                                                        return 0;
                                                    }
                                                    // The data holder comes from the source's level, not
                                                    // from a player's view.
                                                    BlockMemoryData data = BlockMemoryData.get(level);
                                                    // incidentExists must pass before getIncidentMeta is
                                                    // called. The lines below use meta without a null
                                                    // check and rely on this guard.
                                                    if (!incidentExists(data, id)) {
                                                        // The missing id is echoed back so staff can see
                                                        // which number was not found.
                                                        ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("[BlockMemory] Incident #" + id + " not found.").m_130940_(net.minecraft.ChatFormatting.RED));
                                                        // Nothing is written for an unknown id.
                                                        return 0;
                                                    }
                                                    // The note is written in place on the object
                                                    // returned by getIncidentMeta, and no replacement is
                                                    // stored back. data.m_77762_ follows the write here
                                                    // and in Clear, and any new in-place edit should
                                                    // keep that pairing.
                                                    BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(id);
                                                    // Any earlier staff note is overwritten. Unlike
                                                    // block notes, no author or time is recorded
                                                    // alongside it here.
                                                    meta.staffNote = text;
                                                    data.m_77762_();
                                                    // Success goes through m_243053_ in GREEN, while
                                                    // both refusals above use m_81352_ in RED.
                                                    ctx.getSource().m_243053_(net.minecraft.network.chat.Component.m_237113_("[BlockMemory] Note saved for incident #" + id).m_130940_(net.minecraft.ChatFormatting.GREEN));
                                                    // A saved incident note gives a result count of 1.
                                                    return 1;
                                                })))
                                .then(Commands.m_82127_("Clear")
                                        .then(Commands.m_82129_("id", LongArgumentType.longArg(1))
                                                .executes(ctx -> {
                                                    // Clear is a literal child of Note and has no
                                                    // requirement of its own, so it inherits Note's
                                                    // INCIDENTS_NOTE check. It is reached as Note Clear
                                                    // <id>. Brigadier tries the literal first, and
                                                    // "Clear" would not parse as the long id anyway.
                                                    ServerLevel level = ctx.getSource().m_81372_();
                                                    // The same longArg(1) bound applies, so the id is at
                                                    // least 1.
                                                    long id = LongArgumentType.getLong(ctx, "id");
                                                    // The level comes from the command source, the same
                                                    // way the incident Note handler gets it.
                                                    BlockMemoryData data = BlockMemoryData.get(level);
                                                    // The same existence guard as for adding a note
                                                    // protects the getIncidentMeta call below.
                                                    if (!incidentExists(data, id)) {
                                                        // The failure message matches the Note handler's
                                                        // wording and colour.
                                                        ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("[BlockMemory] Incident #" + id + " not found.").m_130940_(net.minecraft.ChatFormatting.RED));
                                                        // An unknown id changes nothing.
                                                        return 0;
                                                    }
                                                    // The meta object is edited in place and never
                                                    // stored back, just as when a note is added.
                                                    BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(id);
                                                    // Clearing stores an empty note rather than removing
                                                    // the meta. Clearing an incident that has no note
                                                    // still reports success.
                                                    meta.staffNote = "";
                                                    data.m_77762_();
                                                    // YELLOW sets the clear confirmation apart from the
                                                    // GREEN save confirmation.
                                                    ctx.getSource().m_243053_(net.minecraft.network.chat.Component.m_237113_("[BlockMemory] Note cleared for incident #" + id).m_130940_(net.minecraft.ChatFormatting.YELLOW));
                                                    // Clearing reports 1 whether or not a note was
                                                    // present.
                                                    return 1;
                                                })))))

                .then(Commands.m_82127_("Tz")
                        .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.TIMEZONE))
                        .then(Commands.m_82129_("zoneId", StringArgumentType.greedyString())
                                .suggests(ZONE_SUGGESTIONS)
                                .executes(ctx -> {
                                    // The zone argument is greedy and trimmed. For example, "
                                    // Europe/London " is validated and stored as "Europe/London".
                                    Player player = ctx.getSource().m_81375_();
                                    // The player is fetched before validation because it receives
                                    // both the error message and the success message.
                                    String zoneId = StringArgumentType.getString(ctx, "zoneId").trim();
                                    // Only the validation call is inside the try, so failures in
                                    // setZone or in messaging are not turned into the
                                    // invalid-timezone message.
                                    try {
                                        // This call is used only to validate. The parsed ZoneId is
                                        // discarded and the trimmed text is what gets stored, so
                                        // any spelling ZoneId.of accepts, such as a fixed offset
                                        // like "+02:00", is kept exactly as typed.
                                        ZoneId.of(zoneId);
                                    } catch (Exception ex) {
                                        // ZoneId.of reports bad formats and unknown region ids
                                        // with different exception types. Catching Exception turns
                                        // all of them into this one message, and nothing is
                                        // stored.
                                        player.m_213846_(Component.m_237113_("Invalid timezone. Example: Europe/London or America/New_York"));
                                        // On invalid input nothing is stored, so whatever zone the
                                        // player had before is left as it was.
                                        return 0;
                                    }
                                    // Stored per player UUID, so the preference follows the player
                                    // rather than the name they happen to be using.
                                    BlockMemoryTimezones.setZone(player.m_20148_(), zoneId);
                                    // The confirmation echoes the trimmed text exactly as it was
                                    // passed to setZone.
                                    player.m_213846_(Component.m_237113_("BlockMemory timezone set to: " + zoneId));
                                    // A stored zone gives a result count of 1.
                                    return 1;
                                })))

                .then(Commands.m_82127_("Tzclear")
                        .requires(src -> BlockMemoryPermissions.has(src, BlockMemoryPermissions.TIMEZONE))
                        .executes(ctx -> {
                            // Tzclear takes no argument and acts only on the executing player's
                            // own UUID.
                            Player player = ctx.getSource().m_81375_();
                            // Tzclear writes the empty string directly. Tz cannot store it,
                            // because ZoneId.of rejects blank input.
                            BlockMemoryTimezones.setZone(player.m_20148_(), "");
                            // The message and the result of 1 are the same whether or not a zone
                            // had been set before.
                            player.m_213846_(Component.m_237113_("BlockMemory timezone cleared."));
                            // Clearing always reports success.
                            return 1;
                        }))

                .then(Commands.m_82127_("Help")
                        .executes(ctx -> {
                            // Help adds no requirement beyond the root check, but it writes to the
                            // executing player, so it needs a player source.
                            Player player = ctx.getSource().m_81375_();
                            // A gold, bold heading, followed by a dark-gray rule line that
                            // separates it from the grouped entries.
                            player.m_213846_(Component.m_237113_("BlockMemory Commands").m_130944_(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));
                            // The rule line is plain dark-gray text; only the headings use a
                            // second formatting such as BOLD.
                            player.m_213846_(Component.m_237113_("────────────────────────").m_130940_(net.minecraft.ChatFormatting.DARK_GRAY));
                            // Each group heading pairs a colour with BOLD through m_130944_: AQUA
                            // for investigation, RED for incidents, GREEN for block notes and
                            // YELLOW for preferences.
                            player.m_213846_(Component.m_237113_("Investigation").m_130944_(net.minecraft.ChatFormatting.AQUA, net.minecraft.ChatFormatting.BOLD));
                            // Each sendHelp call pairs a usage string with a short description for
                            // this player. The list is fixed and is sent whether or not the player
                            // passes the per-subcommand permission checks.
                            sendHelp(player, "/blockmemory Inspect", "Inspect who placed or removed a block");
                            // The bracketed arguments match the optional radius (0 to 4) and limit
                            // (1 to 50) nodes of History; without them the handler uses radius 1
                            // and limit 10.
                            sendHelp(player, "/blockmemory History [radius] [limit]", "Show block placement/removal history");
                            sendHelp(player, "/blockmemory Player", "Show tracked player activity summary");
                            sendHelp(player, "/blockmemory Queue", "Show pending staff review and claim counts");
                            sendHelp(player, "/Blockmemory Doctor", "Write a BlockMemory doctor report for server setup/support");
                            // Scan's optional radius accepts 1 to 20 and defaults to 1.
                            sendHelp(player, "/blockmemory Scan [radius]", "Scan nearby chunks for tracked blocks");
                            // The alert usages below mirror the Alerts branch; each id is a long
                            // of at least 1.
                            sendHelp(player, "/blockmemory Alerts", "Show recent saved burst alerts");
                            sendHelp(player, "/blockmemory Alerts inspect <id>", "Show details for a saved alert");
                            sendHelp(player, "/blockmemory Alerts claim <id>", "Claim an alert so other staff know it is being handled");
                            sendHelp(player, "/blockmemory Alerts unclaim <id>", "Remove the claim from an alert");
                            sendHelp(player, "/blockmemory Alerts delete <id>", "Delete a saved alert by id");
                            // The six coordinates are the integer arguments x1 to z2 of the Area
                            // Watch Add branch, taken as two corner positions.
                            sendHelp(player, "/blockmemory Area watch add <name> <x1> <y1> <z1> <x2> <y2> <z2>", "Add a saved watched area in the current dimension");
                            // Same argument shape as the watch entry, but the handler stores the
                            // SUPPRESSED area type.
                            sendHelp(player, "/blockmemory Area suppress add <name> <x1> <y1> <z1> <x2> <y2> <z2>", "Add a saved suppressed area in the current dimension");
                            // The area Inspect node takes one quoted-or-word string, described
                            // here as an id or an exact name.
                            sendHelp(player, "/blockmemory Area inspect <idOrName>", "Inspect a saved area by id or exact name");
                            // An empty component is sent as a blank spacer line between help
                            // groups.
                            player.m_213846_(Component.m_237113_(""));
                            // The incident entries follow after a blank spacer line.
                            player.m_213846_(Component.m_237113_("Incidents").m_130944_(net.minecraft.ChatFormatting.RED, net.minecraft.ChatFormatting.BOLD));
                            sendHelp(player, "/blockmemory Incidents", "Show recent incidents");
                            // The tnt entry corresponds to the branch that calls showIncidents
                            // with the filter key "tnt".
                            sendHelp(player, "/blockmemory Incidents tnt", "Show TNT death incidents");
                            // The suffocation entry corresponds to the filter key "suffocation".
                            sendHelp(player, "/blockmemory Incidents suffocation", "Show suffocation incidents");
                            sendHelp(player, "/blockmemory Incidents claim <id>", "Claim an incident so other staff know it is being handled");
                            sendHelp(player, "/blockmemory Incidents unclaim <id>", "Remove the claim from an incident");
                            // The state is a single word argument passed to runIncidentReview.
                            sendHelp(player, "/blockmemory Incidents review <id> <state>", "Mark an incident as reviewed");
                            // The note text is greedy, so it may contain spaces; the Note Clear
                            // form is not listed.
                            sendHelp(player, "/blockmemory Incidents note <id> <text>", "Attach a staff note to an incident");
                            sendHelp(player, "/blockmemory Incidents inspect <id>", "Show details for a single incident");
                            player.m_213846_(Component.m_237113_(""));
                            // The block-note group covers the two commands handled inline above.
                            player.m_213846_(Component.m_237113_("Block Notes").m_130944_(net.minecraft.ChatFormatting.GREEN, net.minecraft.ChatFormatting.BOLD));
                            // The note attaches to the block the player is looking at, and only if
                            // that block has a stored record.
                            sendHelp(player, "/blockmemory Note <text>", "Attach a note to the looked-at block");
                            // Clearnote keeps the block's record and empties only the note fields.
                            sendHelp(player, "/blockmemory Clearnote", "Remove a block note");
                            player.m_213846_(Component.m_237113_(""));
                            // Area list and remove entries are grouped here together with the
                            // timezone commands.
                            player.m_213846_(Component.m_237113_("Preferences").m_130944_(net.minecraft.ChatFormatting.YELLOW, net.minecraft.ChatFormatting.BOLD));
                            sendHelp(player, "/blockmemory Area watch list", "List saved watched areas");
                            sendHelp(player, "/blockmemory Area watch remove <idOrName>", "Remove a saved watched area by id or exact name");
                            sendHelp(player, "/blockmemory Area suppress list", "List saved suppressed areas");
                            sendHelp(player, "/blockmemory Area suppress remove <idOrName>", "Remove a saved suppressed area by id or exact name");
                            // The zone must be accepted by ZoneId.of, and it is stored as typed
                            // after trimming.
                            sendHelp(player, "/blockmemory Tz <zone>", "Set your timezone for timestamps");
                            // Tzclear stores an empty zone for the player.
                            sendHelp(player, "/blockmemory Tzclear", "Clear your timezone");
                            // Help always returns 1 once every line has been sent.
                            return 1;
                        }))
        );

    }

}
