/*
 * Handles staff commands for BlockMemory incidents and alerts: claiming and unclaiming, setting
 * review states and deleting incidents, plus building plain-text reports and clickable chat
 * buttons that copy text to the clipboard. Each handler reads a long "id" argument from the
 * Brigadier context and fetches BlockMemoryData for the source's level. It then checks that the
 * record exists, changes it and replies. Alerts are looked up directly with getAlertRecord.
 * Incidents live in two lists, TNT and suffocation deaths, and their claim and review fields sit
 * in a separate IncidentMeta fetched by id. Failures send a red message through m_81352_ and
 * return 0, while successes use m_243053_ and return 1.
 */
package net.zalmebex.blockmemory;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

/**
 * Every member is static, so the handlers share no instance state; persistent data lives only in
 * BlockMemoryData.
 */
public class BlockMemoryCommand {
    /**
     * Used only by runIncidentDelete, to leave a warn-level record of each deletion.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Builds a clickable "[COPY PATH]" label whose click copies the given path string to the
     * client's clipboard and whose hover shows a tooltip; apart from label and tooltip it matches
     * copySummaryComponent.
     */
    private static Component copyPathComponent(String path) {
        return Component.m_237113_("[COPY PATH]")
                .m_130938_(style -> style
                        .m_131140_(ChatFormatting.AQUA)
                        .m_131136_(true)
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("Copy file path to clipboard")))
                        .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, path))
                );
    }

    /**
     * Same construction as copyPathComponent, labelled "[COPY]", carrying an arbitrary summary
     * string as the clipboard payload.
     */
    private static Component copySummaryComponent(String summary) {
        return Component.m_237113_("[COPY]")
                .m_130938_(style -> style
                        .m_131140_(ChatFormatting.AQUA)
                        .m_131136_(true)
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("Copies to clipboard. Paste with Ctrl+V")))
                        .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, summary))
                );
    }

    /**
     * Gold "[REPORT]" button; the whole multi-line string passed in, for example one from
     * buildAlertReport, becomes the clipboard payload.
     */
    private static Component reportCopyComponent(String report) {
        return Component.m_237113_("[REPORT]")
                .m_130938_(style -> style
                        .m_131140_(ChatFormatting.GOLD)
                        .m_131136_(true)
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("Copies full staff report to clipboard. Paste with Ctrl+V")))
                        .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, report))
                );
    }

    /**
     * Produces a newline-separated report with a fixed line order, and every optional field falls
     * back to "none": a null or blank staff note, a null reviewer or claimant, and a timestamp of
     * 0 or less. For example, with reviewedBy null and reviewedAtMillis 0 the report reads
     * "Reviewed by: none" and "Reviewed at: none". ownerDisplay is inserted exactly as given.
     */
    private static String buildTntIncidentReport(CommandSourceStack source, BlockMemoryData.TntDeathRecord r,
            String ownerDisplay, BlockMemoryData.IncidentMeta meta) {
        // isBlank treats whitespace-only notes as missing, so a note of "   " also prints "none".
        String note = (meta.staffNote == null || meta.staffNote.isBlank()) ? "none" : meta.staffNote;
        String reviewedBy = meta.reviewedBy != null ? resolveDisplayNameForUuid(source, meta.reviewedBy) : "none";
        String reviewedAt = meta.reviewedAtMillis > 0 ? timeAgo(meta.reviewedAtMillis) : "none";
        String claimedBy = meta.claimedBy != null ? resolveDisplayNameForUuid(source, meta.claimedBy) : "none";
        String claimedAt = meta.claimedAtMillis > 0 ? timeAgo(meta.claimedAtMillis) : "none";
        // The World line is read from the command source's current level rather than from the
        // record, so it names the level where the command ran.
        return "[BlockMemory Incident Report]\n"
                + "ID: " + r.incidentId + "\n"
                + "Type: TNT\n"
                + "State: " + meta.state.name() + "\n"
                + "Reviewed by: " + reviewedBy + "\n"
                + "Reviewed at: " + reviewedAt + "\n"
                + "Claimed by: " + claimedBy + "\n"
                + "Claimed at: " + claimedAt + "\n"
                + "Time: " + timeAgo(r.timeMillis) + "\n"
                + "World: " + String.valueOf(source.m_81372_().m_46472_().m_135782_()) + "\n"
                + "Position: " + r.deathPos.m_123341_() + " " + r.deathPos.m_123342_() + " " + r.deathPos.m_123343_() + "\n"
                + "Victim: " + r.victimName + "\n"
                + "Owner: " + ownerDisplay + "\n"
                + "Staff note: " + note;
    }

    /**
     * Mirrors buildTntIncidentReport line for line, except that the Type line reads SUFFOCATION
     * and the actor line is "Placed by" with placerDisplay; a field added to one report needs the
     * same change in the other.
     */
    private static String buildSuffocationIncidentReport(CommandSourceStack source,
            BlockMemoryData.SuffocationDeathRecord r, String placerDisplay, BlockMemoryData.IncidentMeta meta) {
        String note = (meta.staffNote == null || meta.staffNote.isBlank()) ? "none" : meta.staffNote;
        String reviewedBy = meta.reviewedBy != null ? resolveDisplayNameForUuid(source, meta.reviewedBy) : "none";
        String reviewedAt = meta.reviewedAtMillis > 0 ? timeAgo(meta.reviewedAtMillis) : "none";
        String claimedBy = meta.claimedBy != null ? resolveDisplayNameForUuid(source, meta.claimedBy) : "none";
        String claimedAt = meta.claimedAtMillis > 0 ? timeAgo(meta.claimedAtMillis) : "none";
        return "[BlockMemory Incident Report]\n"
                + "ID: " + r.incidentId + "\n"
                + "Type: SUFFOCATION\n"
                + "State: " + meta.state.name() + "\n"
                + "Reviewed by: " + reviewedBy + "\n"
                + "Reviewed at: " + reviewedAt + "\n"
                + "Claimed by: " + claimedBy + "\n"
                + "Claimed at: " + claimedAt + "\n"
                + "Time: " + timeAgo(r.timeMillis) + "\n"
                + "World: " + String.valueOf(source.m_81372_().m_46472_().m_135782_()) + "\n"
                + "Position: " + r.deathPos.m_123341_() + " " + r.deathPos.m_123342_() + " " + r.deathPos.m_123343_() + "\n"
                + "Victim: " + r.victimName + "\n"
                + "Placed by: " + placerDisplay + "\n"
                + "Staff note: " + note;
    }

    /**
     * Claims an alert for the executing player. Only a claim held by a different player blocks;
     * re-claiming your own alert succeeds and overwrites claimedAtMillis. Example: if player A
     * holds alert #5 and B runs the claim, B gets "already claimed by A" and 0, while A running it
     * again refreshes the time and returns 1.
     */
    private static int runAlertClaim(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerLevel level = ctx.getSource().m_81372_();
        long id = LongArgumentType.getLong(ctx, "id");
        BlockMemoryData data = BlockMemoryData.get(level);
        BlockMemoryData.AlertRecord record = data.getAlertRecord(id);
        // A null here means no alert has that id; returning early keeps the later field writes
        // from dereferencing null.
        if (record == null) {
            ctx.getSource().m_81352_(
                    Component.m_237113_("[BlockMemory] Alert #" + id + " not found.")
                            .m_130940_(ChatFormatting.RED));
            return 0;
        }
        // The player serves both for the ownership test and as the new holder, and the comparison
        // uses the UUID from m_20148_, not the display name.
        Player player = ctx.getSource().m_81375_();
        if (record.claimedBy != null && !player.m_20148_().equals(record.claimedBy)) {
            ctx.getSource().m_81352_(
                    Component.m_237113_("[BlockMemory] Alert #" + id + " is already claimed by ")
                            .m_130940_(ChatFormatting.RED)
                            .m_7220_(Component.m_237113_(resolveDisplayNameForUuid(ctx.getSource(), record.claimedBy))
                                    .m_130940_(ChatFormatting.YELLOW)));
            return 0;
        }
        // claimedBy and claimedAtMillis are set together; buildAlertReport reads them separately,
        // printing "none" for a null holder or a time of 0 or less.
        record.claimedBy = player.m_20148_();
        record.claimedAtMillis = System.currentTimeMillis();
        // m_77762_ runs after both writes and before the reply, the same order used by every
        // claim, unclaim and review handler here.
        data.m_77762_();
        ctx.getSource().m_243053_(
                Component.m_237113_("[BlockMemory] Alert #" + id + " claimed by ")
                        .m_130940_(ChatFormatting.GREEN)
                        .m_7220_(Component.m_237113_(player.m_36316_().getName())
                                .m_130940_(ChatFormatting.YELLOW)));
        return 1;
    }

    /**
     * Releases an alert claim; it returns 0 when the alert is missing or has no holder, so
     * unclaiming twice reports an error the second time.
     */
    private static int runAlertUnclaim(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81372_();
        long id = LongArgumentType.getLong(ctx, "id");
        BlockMemoryData data = BlockMemoryData.get(level);
        BlockMemoryData.AlertRecord record = data.getAlertRecord(id);
        if (record == null) {
            ctx.getSource().m_81352_(
                    Component.m_237113_("[BlockMemory] Alert #" + id + " not found.")
                            .m_130940_(ChatFormatting.RED));
            return 0;
        }
        if (record.claimedBy == null) {
            ctx.getSource().m_81352_(
                    Component.m_237113_("[BlockMemory] Alert #" + id + " is not currently claimed.")
                            .m_130940_(ChatFormatting.RED));
            return 0;
        }
        record.claimedBy = null;
        // Resetting the time to 0 matches the "> 0" test in buildAlertReport, so both Claimed
        // lines print "none" afterwards.
        record.claimedAtMillis = 0L;
        data.m_77762_();
        ctx.getSource().m_243053_(
                Component.m_237113_("[BlockMemory] Alert #" + id + " unclaimed.")
                        .m_130940_(ChatFormatting.YELLOW));
        return 1;
    }

    /**
     * Builds the alert report. Area falls back to "none" and top actors to a capitalised "None"
     * when null or blank. The radius line pluralises, so radiusChunks 1 gives "1 chunk" while 0 or
     * 3 give "0 chunks" or "3 chunks". The World line uses the stored dimensionId, unlike the
     * incident reports.
     */
    private static String buildAlertReport(CommandSourceStack source, BlockMemoryData.AlertRecord record) {
        String area = record.watchedAreaName == null || record.watchedAreaName.isBlank()
                ? "none"
                : record.watchedAreaName;
        String topActors = record.topActorsSummary == null || record.topActorsSummary.isBlank()
                ? "None"
                : record.topActorsSummary;
        String claimedBy = record.claimedBy != null ? resolveDisplayNameForUuid(source, record.claimedBy) : "none";
        // Same timestamp rule as the incident reports: a value of 0 or less means unclaimed.
        String claimedAt = record.claimedAtMillis > 0 ? timeAgo(record.claimedAtMillis) : "none";
        return "[BlockMemory Alert Report]\n"
                + "ID: " + record.alertId + "\n"
                + "Type: " + record.type.name() + "\n"
                + "Time: " + timeAgo(record.timeMillis) + "\n"
                + "Area: " + area + "\n"
                + "Claimed by: " + claimedBy + "\n"
                + "Claimed at: " + claimedAt + "\n"
                + "World: " + record.dimensionId + "\n"
                + "Trigger position: " + record.triggerPos.m_123341_() + " " + record.triggerPos.m_123342_() + " " + record.triggerPos.m_123343_() + "\n"
                + "Center chunk: " + record.centerChunkX + " " + record.centerChunkZ + "\n"
                + "Radius: " + record.radiusChunks + " chunk" + (record.radiusChunks == 1 ? "" : "s") + "\n"
                + "Window: " + record.windowSeconds + "s\n"
                + "Tracked removals: " + record.totalRemovals + "\n"
                + "Top actors: " + topActors;
    }

    /**
     * Scans both death lists linearly, TNT first, and returns true on the first matching
     * incidentId. It returns false when both lists are empty or neither matches, and each call
     * costs time in proportion to the total stored deaths.
     */
    private static boolean incidentExists(BlockMemoryData data, long id) {
        for (BlockMemoryData.TntDeathRecord r : data.tntDeaths) {
            if (r.incidentId == id) {
                return true;
            }
        }
        for (BlockMemoryData.SuffocationDeathRecord r : data.suffocationDeaths) {
            if (r.incidentId == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Incident counterpart of runAlertClaim. Incident ids are spread over two lists, so existence
     * is checked with incidentExists before getIncidentMeta, and the claim is stored on the meta
     * rather than on the death record.
     */
    private static int runIncidentClaim(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerLevel level = ctx.getSource().m_81372_();
        long id = LongArgumentType.getLong(ctx, "id");
        BlockMemoryData data = BlockMemoryData.get(level);
        if (!incidentExists(data, id)) {
            ctx.getSource().m_81352_(
                    Component.m_237113_("[BlockMemory] Incident #" + id + " not found.")
                            .m_130940_(ChatFormatting.RED));
            return 0;
        }
        Player player = ctx.getSource().m_81375_();
        // The fields written below live on this meta, and buildTntIncidentReport and
        // buildSuffocationIncidentReport read them back from there.
        BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(id);
        // As for alerts, only a different holder blocks, so the current holder can refresh the
        // claim time.
        if (meta.claimedBy != null && !player.m_20148_().equals(meta.claimedBy)) {
            ctx.getSource().m_81352_(
                    Component.m_237113_("[BlockMemory] Incident #" + id + " is already claimed by ")
                            .m_130940_(ChatFormatting.RED)
                            .m_7220_(Component.m_237113_(resolveDisplayNameForUuid(ctx.getSource(), meta.claimedBy))
                                    .m_130940_(ChatFormatting.YELLOW)));
            return 0;
        }
        meta.claimedBy = player.m_20148_();
        meta.claimedAtMillis = System.currentTimeMillis();
        data.m_77762_();
        ctx.getSource().m_243053_(
                Component.m_237113_("[BlockMemory] Incident #" + id + " claimed by ")
                        .m_130940_(ChatFormatting.GREEN)
                        .m_7220_(Component.m_237113_(player.m_36316_().getName())
                                .m_130940_(ChatFormatting.YELLOW)));
        return 1;
    }

    /**
     * Mirrors runAlertUnclaim for incidents: a missing incident or an unheld claim returns 0;
     * otherwise the holder is nulled and the time reset to 0, so reports show "none".
     */
    private static int runIncidentUnclaim(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81372_();
        long id = LongArgumentType.getLong(ctx, "id");
        BlockMemoryData data = BlockMemoryData.get(level);
        if (!incidentExists(data, id)) {
            ctx.getSource().m_81352_(
                    Component.m_237113_("[BlockMemory] Incident #" + id + " not found.")
                            .m_130940_(ChatFormatting.RED));
            return 0;
        }
        BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(id);
        if (meta.claimedBy == null) {
            ctx.getSource().m_81352_(
                    Component.m_237113_("[BlockMemory] Incident #" + id + " is not currently claimed.")
                            .m_130940_(ChatFormatting.RED));
            return 0;
        }
        meta.claimedBy = null;
        meta.claimedAtMillis = 0L;
        data.m_77762_();
        ctx.getSource().m_243053_(
                Component.m_237113_("[BlockMemory] Incident #" + id + " unclaimed.")
                        .m_130940_(ChatFormatting.YELLOW));
        return 1;
    }

    /**
     * The review state is written to meta only after incidentExists confirms the id.
     */
    private static int runIncidentReview(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81372_();
        long id = LongArgumentType.getLong(ctx, "id");
        // Upper-casing lets staff type the state in any case, so "false_positive" becomes
        // FALSE_POSITIVE for valueOf; note the argument is named "State".
        String stateArg = StringArgumentType.getString(ctx, "State").toUpperCase();
        BlockMemoryData data = BlockMemoryData.get(level);
        BlockMemoryData.ReviewState state;
        // valueOf throws IllegalArgumentException for names the enum lacks, which is caught and
        // turned into a message listing the accepted states. Parsing happens before the existence
        // check, so a bad state is reported even when the id is also unknown.
        try {
            state = BlockMemoryData.ReviewState.valueOf(stateArg);
        } catch (IllegalArgumentException e) {
            ctx.getSource().m_81352_(
                    Component.m_237113_(
                            "[BlockMemory] Invalid state. Use: UNREVIEWED, REVIEWED, FALSE_POSITIVE, ACTION_TAKEN")
                            .m_130940_(ChatFormatting.RED));
            return 0;
        }
        if (!incidentExists(data, id)) {
            ctx.getSource().m_81352_(
                    Component.m_237113_("[BlockMemory] Incident #" + id + " not found.")
                            .m_130940_(ChatFormatting.RED));
            return 0;
        }
        BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(id);
        meta.state = state;
        // Only a Player source updates reviewedBy; from the console or any other non-player source
        // the previous reviewer stays while state and reviewedAtMillis still change.
        if (ctx.getSource().m_81373_() instanceof Player player) {
            meta.reviewedBy = player.m_20148_();
        }
        meta.reviewedAtMillis = System.currentTimeMillis();
        data.m_77762_();
        ctx.getSource().m_243053_(
                Component.m_237113_("[BlockMemory] Incident #" + id + " marked as " + state)
                        .m_130940_(ChatFormatting.GREEN));
        return 1;
    }
    /**
     * Decides whether an incident matches a filter word, ignoring case. A null filter or any
     * unrecognised word lets everything pass. Example: "TNT" passes only TNT incidents, and
     * "reviewed" passes only REVIEWED, so FALSE_POSITIVE or ACTION_TAKEN incidents fail it.
     */
    private static boolean passesFilter(boolean isTnt, BlockMemoryData.IncidentMeta meta, String filter) {
        if (filter == null)
            return true;
        return switch (filter.toLowerCase()) {
            case "tnt" -> isTnt;
            case "suffocation" -> !isTnt;
            case "unreviewed" -> meta.state == BlockMemoryData.ReviewState.UNREVIEWED;
            case "reviewed" -> meta.state == BlockMemoryData.ReviewState.REVIEWED;
            case "false_positive" -> meta.state == BlockMemoryData.ReviewState.FALSE_POSITIVE;
            case "action_taken" -> meta.state == BlockMemoryData.ReviewState.ACTION_TAKEN;
            default -> true;
        };
    }

    /**
     * Deletes by id through deleteIncidentById and uses its boolean result for the not-found
     * message, so no separate incidentExists scan is done first.
     */
    private static int runIncidentDelete(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81372_();
        long id = LongArgumentType.getLong(ctx, "id");
        BlockMemoryData data = BlockMemoryData.get(level);
        boolean removed = data.deleteIncidentById(id);
        if (!removed) {
            ctx.getSource().m_81352_(
                    Component.m_237113_("[BlockMemory] Incident #" + id + " not found.")
                            .m_130940_(ChatFormatting.RED));
            return 0;
        }
        ctx.getSource().m_243053_(
                Component.m_237113_("[BlockMemory] Deleted incident #" + id + ".")
                        .m_130940_(ChatFormatting.YELLOW));
        // Logs after the chat reply, naming the player or "CONSOLE" for any non-player source, so
        // each deletion leaves its id and actor in the server log.
        LOGGER.warn("blockmemory.incidents.delete id={} by={}", id, ctx.getSource().m_81373_() instanceof Player p ? p.m_36316_().getName() : "CONSOLE");
        return 1;
    }

}
