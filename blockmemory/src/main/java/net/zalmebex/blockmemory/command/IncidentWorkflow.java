/*
 * Staff commands for managing recorded incidents: notes, archiving and restoring, claiming, review
 * state, and two-step permanent deletion. Most handlers read the "id" argument, load
 * BlockMemoryData for the source's level, check the incident, change its IncidentMeta or archive
 * state, and return 1 on success or 0 after an error message. Handlers that change IncidentMeta
 * call method_80 on the data before sending feedback. Every handler that changes state also
 * records an AuditService entry, except the deletion request, which only sets up a pending
 * confirmation. Archive and restore cancel any pending delete confirmation, and confirmation needs
 * the incident to still be archived.
 */
package net.zalmebex.blockmemory.command;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.zalmebex.blockmemory.data.BlockMemoryData;
import net.zalmebex.blockmemory.service.AuditService;
import net.zalmebex.blockmemory.service.DestructiveActionService;

/**
 * Holds only static command handlers; the private constructor below keeps it from being
 * instantiated.
 */
final class IncidentWorkflow {
    private IncidentWorkflow() {}

    /**
     * The note is trimmed first, so input made only of whitespace is rejected as empty. Feedback
     * and the audit entry follow only after the note is stored.
     */
    static int runIncidentNote(CommandContext<class_2168> ctx) {
        class_3218 level = ctx.getSource().method_9225();
        long id = LongArgumentType.getLong(ctx, "id");
        // Trimming also fixes what gets stored: an argument of "  griefed base  " is saved as
        // "griefed base".
        String text = StringArgumentType.getString(ctx, "text").trim();
        if (text.isEmpty()) {
            ctx.getSource().method_9213(class_2561.method_43470("[BlockMemory] Note cannot be empty.").method_27692(class_124.field_1061));
            return 0;
        }
        // The data is loaded only after the text passes, so an empty note fails without looking up
        // the incident.
        BlockMemoryData data = BlockMemoryData.get(level);
        // incidentExists counts archived incidents too, so notes can still be edited after an
        // incident is archived.
        if (!incidentExists(data, id)) {
            ctx.getSource().method_9213(class_2561.method_43470("[BlockMemory] Incident #" + id + " not found.").method_27692(class_124.field_1061));
            return 0;
        }
        BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(id);
        // The new note replaces any earlier note outright; nothing is appended.
        meta.staffNote = text;
        data.method_80();
        ctx.getSource().method_45068(class_2561.method_43470("[BlockMemory] Note saved for incident #" + id).method_27692(class_124.field_1060));
        // The audit details carry the incident id but not the note text itself.
        AuditService.record(ctx.getSource(), BlockMemoryData.StaffAuditAction.INCIDENT_NOTE, BlockMemoryData.StaffAuditTargetType.INCIDENT, String.valueOf(id), "Updated staff note for incident #" + id);
        return 1;
    }

    /**
     * Succeeds and writes an audit entry even when the incident had no note to clear; the only
     * failure is an unknown id.
     */
    static int runIncidentNoteClear(CommandContext<class_2168> ctx) {
        class_3218 level = ctx.getSource().method_9225();
        long id = LongArgumentType.getLong(ctx, "id");
        BlockMemoryData data = BlockMemoryData.get(level);
        if (!incidentExists(data, id)) {
            ctx.getSource().method_9213(class_2561.method_43470("[BlockMemory] Incident #" + id + " not found.").method_27692(class_124.field_1061));
            return 0;
        }
        BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(id);
        // Clearing sets an empty string rather than null. The listing treats blank and null notes
        // alike.
        meta.staffNote = "";
        data.method_80();
        ctx.getSource().method_45068(class_2561.method_43470("[BlockMemory] Note cleared for incident #" + id).method_27692(class_124.field_1054));
        AuditService.record(ctx.getSource(), BlockMemoryData.StaffAuditAction.INCIDENT_NOTE_CLEAR, BlockMemoryData.StaffAuditTargetType.INCIDENT, String.valueOf(id), "Cleared staff note for incident #" + id);
        return 1;
    }

    /**
     * Lists in storage order, all TNT records before all suffocation records, with no page limit.
     * Returns 1 even when nothing is archived.
     */
    static int showArchivedIncidents(class_2168 source) {
        // Data comes from the source's own level, so only incidents stored for that dimension are
        // listed, which is why the empty message says "in this dimension".
        BlockMemoryData data = BlockMemoryData.get(source.method_9225());
        source.method_45068(class_2561.method_43470("[BlockMemory] Archived Incidents:").method_27695(class_124.field_1065, class_124.field_1067));
        int shown = 0;
        for (BlockMemoryData.TntDeathRecord r : data.tntDeaths) {
            // Each record's archive state is looked up by its incidentId, so a record is listed
            // only if its incident is archived.
            if (!data.isIncidentArchived(r.incidentId)) continue;
            source.method_45068(class_2561.method_43470("  #" + r.incidentId + " [TNT] " + CommandSupport.timeAgo(r.timeMillis)).method_27692(class_124.field_1080));
            shown++;
        }
        for (BlockMemoryData.SuffocationDeathRecord r : data.suffocationDeaths) {
            if (!data.isIncidentArchived(r.incidentId)) continue;
            source.method_45068(class_2561.method_43470("  #" + r.incidentId + " [SUFFOCATION] " + CommandSupport.timeAgo(r.timeMillis)).method_27692(class_124.field_1080));
            shown++;
        }
        // The counter only decides whether the empty-list line is sent; the return value stays 1
        // either way.
        if (shown == 0) source.method_45068(class_2561.method_43470("  None in this dimension.").method_27692(class_124.field_1080));
        return 1;
    }

    /**
     * Unlike the note and claim handlers, this one does not call incidentExists; the boolean from
     * archiveIncident alone decides success or failure.
     */
    static int runIncidentArchive(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        BlockMemoryData data = BlockMemoryData.get(source.method_9225());
        long id = LongArgumentType.getLong(ctx, "id");
        // A false result covers both an unknown id and an id that is already archived.
        if (!data.archiveIncident(id)) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Incident #" + id + " was not found or is already archived.").method_27692(class_124.field_1061));
            return 0;
        }
        // Any pending delete confirmation for this incident is cancelled when its archive state
        // changes. A confirmation requested earlier cannot then be applied to a later state.
        DestructiveActionService.cancelTarget(source, "INCIDENT", id);
        source.method_45068(class_2561.method_43470("[BlockMemory] Archived incident #" + id + ".").method_27692(class_124.field_1054));
        // The audit entry is written only after the archive has succeeded and any pending
        // confirmation has been cancelled.
        AuditService.record(source, BlockMemoryData.StaffAuditAction.INCIDENT_ARCHIVE, BlockMemoryData.StaffAuditTargetType.INCIDENT, String.valueOf(id), "Archived incident #" + id);
        return 1;
    }

    /**
     * There is no separate existence check here: any false result from restoreIncident produces
     * the same "not found" message.
     */
    static int runIncidentRestore(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        BlockMemoryData data = BlockMemoryData.get(source.method_9225());
        long id = LongArgumentType.getLong(ctx, "id");
        if (!data.restoreIncident(id)) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Archived incident #" + id + " not found.").method_27692(class_124.field_1061));
            return 0;
        }
        // Cancelling here means a delete requested while the incident was archived cannot be
        // confirmed after it is restored.
        DestructiveActionService.cancelTarget(source, "INCIDENT", id);
        source.method_45068(class_2561.method_43470("[BlockMemory] Restored incident #" + id + ".").method_27692(class_124.field_1060));
        AuditService.record(source, BlockMemoryData.StaffAuditAction.INCIDENT_RESTORE, BlockMemoryData.StaffAuditTargetType.INCIDENT, String.valueOf(id), "Restored incident #" + id);
        return 1;
    }

    /**
     * Linear scan over both record lists. Archived incidents count as existing.
     */
    static boolean incidentExists(BlockMemoryData data, long id) {
        // Returns on the first match. For an id that appears in neither list, both loops run to
        // the end before false is returned.
        for (BlockMemoryData.TntDeathRecord r : data.tntDeaths) {
            if (r.incidentId == id) return true;
        }
        for (BlockMemoryData.SuffocationDeathRecord r : data.suffocationDeaths) {
            if (r.incidentId == id) return true;
        }
        return false;
    }

    /**
     * The existence check runs before the player lookup, so a non-player source with an unknown id
     * gets the "not found" message and no exception.
     */
    static int runIncidentClaim(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3218 level = ctx.getSource().method_9225();
        long id = LongArgumentType.getLong(ctx, "id");
        BlockMemoryData data = BlockMemoryData.get(level);
        if (!incidentExists(data, id)) {
            ctx.getSource().method_9213(class_2561.method_43470("[BlockMemory] Incident #" + id + " not found.").method_27692(class_124.field_1061));
            return 0;
        }
        // The incident must belong to a player source. CommandSyntaxException from this lookup
        // propagates to the command dispatcher.
        class_1657 player = ctx.getSource().method_9207();
        BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(id);
        // The current claimant may claim again. That only refreshes claimedAtMillis.
        if (meta.claimedBy != null && !player.method_5667().equals(meta.claimedBy)) {
            // The current claimant's UUID is turned into a display name through CommandSupport so
            // the message names the holder and does not show a raw id.
            ctx.getSource().method_9213(class_2561.method_43470("[BlockMemory] Incident #" + id + " is already claimed by ").method_27692(class_124.field_1061).method_10852(class_2561.method_43470(CommandSupport.resolveDisplayNameForUuid(ctx.getSource(), meta.claimedBy)).method_27692(class_124.field_1054)));
            return 0;
        }
        meta.claimedBy = player.method_5667();
        // Wall-clock milliseconds record when this claim was made. Unclaim sets this value back to
        // 0.
        meta.claimedAtMillis = System.currentTimeMillis();
        data.method_80();
        // The confirmation names the claimant by the player's profile name.
        ctx.getSource().method_45068(class_2561.method_43470("[BlockMemory] Incident #" + id + " claimed by ").method_27692(class_124.field_1060).method_10852(class_2561.method_43470(player.method_7334().getName()).method_27692(class_124.field_1054)));
        AuditService.record(ctx.getSource(), BlockMemoryData.StaffAuditAction.INCIDENT_CLAIM, BlockMemoryData.StaffAuditTargetType.INCIDENT, String.valueOf(id), "Claimed incident #" + id);
        return 1;
    }

    /**
     * Any caller can release a claim, not only the claimant. claimedAtMillis returns to 0 together
     * with claimedBy.
     */
    static int runIncidentUnclaim(CommandContext<class_2168> ctx) {
        class_3218 level = ctx.getSource().method_9225();
        long id = LongArgumentType.getLong(ctx, "id");
        BlockMemoryData data = BlockMemoryData.get(level);
        if (!incidentExists(data, id)) {
            ctx.getSource().method_9213(class_2561.method_43470("[BlockMemory] Incident #" + id + " not found.").method_27692(class_124.field_1061));
            return 0;
        }
        BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(id);
        // Unclaiming an incident that has no claim changes nothing and writes no audit entry.
        if (meta.claimedBy == null) {
            ctx.getSource().method_9213(class_2561.method_43470("[BlockMemory] Incident #" + id + " is not currently claimed.").method_27692(class_124.field_1061));
            return 0;
        }
        meta.claimedBy = null;
        meta.claimedAtMillis = 0;
        data.method_80();
        ctx.getSource().method_45068(class_2561.method_43470("[BlockMemory] Incident #" + id + " unclaimed.").method_27692(class_124.field_1054));
        AuditService.record(ctx.getSource(), BlockMemoryData.StaffAuditAction.INCIDENT_UNCLAIM, BlockMemoryData.StaffAuditTargetType.INCIDENT, String.valueOf(id), "Unclaimed incident #" + id);
        return 1;
    }

    /**
     * The state is parsed before the incident is looked up, so a bad state is reported even when
     * the id is also unknown.
     */
    static int runIncidentReview(CommandContext<class_2168> ctx) {
        class_3218 level = ctx.getSource().method_9225();
        long id = LongArgumentType.getLong(ctx, "id");
        // Uppercasing makes the state argument case-insensitive against the enum constant names.
        String stateArg = StringArgumentType.getString(ctx, "State").toUpperCase();
        BlockMemoryData data = BlockMemoryData.get(level);
        BlockMemoryData.ReviewState state;
        try {
            // valueOf matches exact constant names after uppercasing. For example, "reviewed"
            // becomes "REVIEWED" and parses, but "false-positive" becomes "FALSE-POSITIVE" and
            // fails because the constant uses an underscore.
            state = BlockMemoryData.ReviewState.valueOf(stateArg);
        } catch (IllegalArgumentException ex) {
            ctx.getSource().method_9213(class_2561.method_43470("[BlockMemory] Invalid state. Use: UNREVIEWED, REVIEWED, FALSE_POSITIVE, ACTION_TAKEN").method_27692(class_124.field_1061));
            return 0;
        }
        if (!incidentExists(data, id)) {
            ctx.getSource().method_9213(class_2561.method_43470("[BlockMemory] Incident #" + id + " not found.").method_27692(class_124.field_1061));
            return 0;
        }
        BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(id);
        // The state is written even when it already has that value, so repeating a review still
        // refreshes reviewedAtMillis and adds another audit entry.
        meta.state = state;
        // Only player sources overwrite reviewedBy. A non-player review keeps the previous
        // reviewer but still updates reviewedAtMillis.
        if (ctx.getSource().method_9228() instanceof class_1657 player) {
            meta.reviewedBy = player.method_5667();
        }
        meta.reviewedAtMillis = System.currentTimeMillis();
        data.method_80();
        // The feedback prints the state by string concatenation, while the audit text uses name(),
        // the exact constant name.
        ctx.getSource().method_45068(class_2561.method_43470("[BlockMemory] Incident #" + id + " marked as " + state).method_27692(class_124.field_1060));
        AuditService.record(ctx.getSource(), BlockMemoryData.StaffAuditAction.INCIDENT_REVIEW, BlockMemoryData.StaffAuditTargetType.INCIDENT, String.valueOf(id), "Marked incident #" + id + " as " + state.name());
        return 1;
    }

    /**
     * First step of two-step deletion. Only an existing, archived incident can get a pending
     * request, and nothing is removed until Confirm.
     */
    static int runIncidentDelete(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        BlockMemoryData data = BlockMemoryData.get(source.method_9225());
        long id = LongArgumentType.getLong(ctx, "id");
        if (!incidentExists(data, id)) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Incident #" + id + " not found.").method_27692(class_124.field_1061));
            return 0;
        }
        // An incident that exists but is still active is rejected here. It has to go through
        // Archive first.
        if (!data.isIncidentArchived(id)) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Incident #" + id + " must be archived before permanent deletion.").method_27692(class_124.field_1061));
            return 0;
        }
        // No audit entry is written for the request. Only a successful confirmation is audited.
        DestructiveActionService.request(source, "INCIDENT", id);
        // The 60-second window appears here only as message text. This method does not enforce any
        // time limit.
        source.method_45068(class_2561.method_43470("[BlockMemory] Permanent deletion requested for incident #" + id + ". Run /Blockmemory Incidents Delete " + id + " Confirm within 60 seconds.").method_27692(class_124.field_1054));
        return 1;
    }

    static int runIncidentDeleteConfirm(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        BlockMemoryData data = BlockMemoryData.get(source.method_9225());
        // No incidentExists call is made here. The archive check below is the only gate before the
        // confirmation is consumed.
        long id = LongArgumentType.getLong(ctx, "id");
        // Archive state is checked again because the incident may have been restored after the
        // request.
        if (!data.isIncidentArchived(id)) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Incident #" + id + " is not archived.").method_27692(class_124.field_1061));
            return 0;
        }
        // The confirmation is consumed before deletion is tried, so it is used up even if the
        // delete below fails.
        if (!DestructiveActionService.consume(source, "INCIDENT", id)) {
            // A false result from consume produces this message. The message says a confirmation
            // is tied to the requester, the incident and the dimension.
            source.method_9213(class_2561.method_43470("[BlockMemory] No valid delete confirmation exists for you, this incident, and this dimension. Run Delete first.").method_27692(class_124.field_1061));
            return 0;
        }
        // This step runs only after the archive check and the consume call have both passed. If
        // deletion fails here, the confirmation has already been used and Delete must be requested
        // again.
        if (!data.deleteIncidentById(id)) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Incident #" + id + " could not be deleted.").method_27692(class_124.field_1061));
            return 0;
        }
        source.method_45068(class_2561.method_43470("[BlockMemory] Permanently deleted incident #" + id + ".").method_27692(class_124.field_1061));
        // Non-player sources are logged as "CONSOLE".
        IncidentCommands.LOGGER.warn("blockmemory.incidents.delete id={} by={}",
                id,
                source.method_9228() instanceof class_1657 player ? player.method_7334().getName() : "CONSOLE");
        // The audit entry follows the log line and is written only when deleteIncidentById
        // returned true.
        AuditService.record(source, BlockMemoryData.StaffAuditAction.INCIDENT_DELETE, BlockMemoryData.StaffAuditTargetType.INCIDENT, String.valueOf(id), "Permanently deleted incident #" + id);
        return 1;
    }
}
