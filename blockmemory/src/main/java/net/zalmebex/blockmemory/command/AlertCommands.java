/*
 * Builds the Alerts subcommand tree and handles the actions that change alert state: claim,
 * unclaim, archive, restore and a two-step permanent delete. Each handler reads the id argument
 * and loads BlockMemoryData for the source's level. It rejects unknown or wrong-state alerts with
 * a message and result 0. On success it changes the data, replies, writes an audit record and
 * returns 1. Delete only records a request through DestructiveActionService, and the Confirm child
 * must follow, re-checking the archive state before it consumes that request and removes the
 * alert.
 */
package net.zalmebex.blockmemory.command;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.zalmebex.blockmemory.config.BlockMemoryPermissions;
import net.zalmebex.blockmemory.data.BlockMemoryData;
import net.zalmebex.blockmemory.service.AuditService;
import net.zalmebex.blockmemory.service.DestructiveActionService;

/**
 * Brigadier tree and action handlers for the Alerts command. The views are in AlertViews.
 */
public final class AlertCommands {
    private AlertCommands() {}

    /**
     * The Alerts node requires blockmemory.alerts.view, and Brigadier hides children whose parent
     * check fails, so Claim, Archive, Restore and Delete need that permission plus their own. Each
     * id uses longArg(1), so 0 and negative ids are rejected before a handler runs, and alert ids
     * also start at 1. Delete followed by an id runs the request step, and the literal Confirm
     * after that same id runs the confirming step.
     */
    public static LiteralArgumentBuilder<class_2168> build() {
        return class_2170.method_9247("Alerts")
                .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.alerts.view"))
                .executes(ctx -> AlertViews.showAlerts(ctx.getSource()))
                .then(class_2170.method_9247("Inspect")
                        .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.alerts.view"))
                        .then(class_2170.method_9244("id", LongArgumentType.longArg(1))
                                .executes(AlertViews::runAlertInspect)))
                .then(class_2170.method_9247("Claim")
                        .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.alerts.claim"))
                        .then(class_2170.method_9244("id", LongArgumentType.longArg(1))
                                .executes(AlertCommands::runAlertClaim)))
                .then(class_2170.method_9247("Unclaim")
                        .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.alerts.claim"))
                        .then(class_2170.method_9244("id", LongArgumentType.longArg(1))
                                .executes(AlertCommands::runAlertUnclaim)))
                .then(class_2170.method_9247("Archived")
                        .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.alerts.view"))
                        .executes(ctx -> AlertViews.showArchivedAlerts(ctx.getSource())))
                .then(class_2170.method_9247("Archive")
                        .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.alerts.delete"))
                        .then(class_2170.method_9244("id", LongArgumentType.longArg(1))
                                .executes(AlertCommands::runAlertArchive)))
                .then(class_2170.method_9247("Restore")
                        .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.alerts.delete"))
                        .then(class_2170.method_9244("id", LongArgumentType.longArg(1))
                                .executes(AlertCommands::runAlertRestore)))
                .then(class_2170.method_9247("Delete")
                        .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.alerts.delete"))
                        .then(class_2170.method_9244("id", LongArgumentType.longArg(1))
                                .executes(AlertCommands::runAlertDelete)
                                .then(class_2170.method_9247("Confirm")
                                        .executes(AlertCommands::runAlertDeleteConfirm))));
    }

    /**
     * Claims the alert for the source's player and stamps the claim time. An unknown id is
     * rejected. An alert held by someone else is also rejected, and the holder is named through
     * CommandSupport.resolveDisplayNameForUuid.
     */
    private static int runAlertClaim(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 source = ctx.getSource();
        BlockMemoryData data = BlockMemoryData.get(source.method_9225());
        long id = LongArgumentType.getLong(ctx, "id");
        BlockMemoryData.AlertRecord record = data.getAlertRecord(id);
        if (record == null) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Alert #" + id + " not found.").method_27692(class_124.field_1061));
            return 0;
        }
        class_1657 player = source.method_9207();
        // The current claimant may claim again. That only refreshes claimedAtMillis.
        if (record.claimedBy != null && !player.method_5667().equals(record.claimedBy)) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Alert #" + id + " is already claimed by ").method_27692(class_124.field_1061).method_10852(class_2561.method_43470(CommandSupport.resolveDisplayNameForUuid(source, record.claimedBy)).method_27692(class_124.field_1054)));
            return 0;
        }
        // This is reached only when the alert is unclaimed or already held by this player.
        // Example: alert #4 held by player A and claimed by A again keeps A and gets a new
        // claimedAtMillis. If B claims it, the check above stops B.
        record.claimedBy = player.method_5667();
        record.claimedAtMillis = System.currentTimeMillis();
        // The record is changed in place through the reference from getAlertRecord, so
        // BlockMemoryData is not told of the change any other way. method_80 is called here, as
        // BlockMemoryData's own mutators do after each change.
        data.method_80();
        source.method_45068(class_2561.method_43470("[BlockMemory] Alert #" + id + " claimed by ").method_27692(class_124.field_1060).method_10852(class_2561.method_43470(player.method_7334().getName()).method_27692(class_124.field_1054)));
        // The audit entry comes only after a successful change, so a rejected claim writes none.
        AuditService.record(source, BlockMemoryData.StaffAuditAction.ALERT_CLAIM, BlockMemoryData.StaffAuditTargetType.ALERT, String.valueOf(id), "Claimed alert #" + id);
        return 1;
    }

    /**
     * Clears any existing claim, whoever holds it. The only state check is that a claim exists, so
     * an unclaimed alert returns 0 and writes no audit entry.
     */
    private static int runAlertUnclaim(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        BlockMemoryData data = BlockMemoryData.get(source.method_9225());
        long id = LongArgumentType.getLong(ctx, "id");
        BlockMemoryData.AlertRecord record = data.getAlertRecord(id);
        if (record == null) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Alert #" + id + " not found.").method_27692(class_124.field_1061));
            return 0;
        }
        if (record.claimedBy == null) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Alert #" + id + " is not currently claimed.").method_27692(class_124.field_1061));
            return 0;
        }
        record.claimedBy = null;
        // 0 is the same value a never-claimed AlertRecord starts with.
        record.claimedAtMillis = 0L;
        // Same in-place change as in runAlertClaim, so method_80 must be called here too.
        data.method_80();
        source.method_45068(class_2561.method_43470("[BlockMemory] Alert #" + id + " unclaimed.").method_27692(class_124.field_1054));
        AuditService.record(source, BlockMemoryData.StaffAuditAction.ALERT_UNCLAIM, BlockMemoryData.StaffAuditTargetType.ALERT, String.valueOf(id), "Unclaimed alert #" + id);
        return 1;
    }

    /**
     * archiveAlert returns false both for an unknown id and for an alert already archived, so one
     * message covers both cases.
     */
    private static int runAlertArchive(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        long id = LongArgumentType.getLong(ctx, "id");
        if (!BlockMemoryData.get(source.method_9225()).archiveAlert(id)) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Alert #" + id + " was not found or is already archived.").method_27692(class_124.field_1061));
            return 0;
        }
        // cancelTarget runs only after the archive actually changed state. It uses the same
        // "ALERT" kind and id that request and consume use in the delete steps.
        DestructiveActionService.cancelTarget(source, "ALERT", id);
        source.method_45068(class_2561.method_43470("[BlockMemory] Archived alert #" + id + ".").method_27692(class_124.field_1054));
        AuditService.record(source, BlockMemoryData.StaffAuditAction.ALERT_ARCHIVE, BlockMemoryData.StaffAuditTargetType.ALERT, String.valueOf(id), "Archived alert #" + id);
        return 1;
    }

    /**
     * restoreAlert fails for an unknown id and for an alert that is not archived, which is why the
     * message says "Archived alert".
     */
    private static int runAlertRestore(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        long id = LongArgumentType.getLong(ctx, "id");
        if (!BlockMemoryData.get(source.method_9225()).restoreAlert(id)) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Archived alert #" + id + " not found.").method_27692(class_124.field_1061));
            return 0;
        }
        // The alert has left the archived set that Delete and Confirm both require, and the target
        // is cancelled in DestructiveActionService.
        DestructiveActionService.cancelTarget(source, "ALERT", id);
        source.method_45068(class_2561.method_43470("[BlockMemory] Restored alert #" + id + ".").method_27692(class_124.field_1060));
        AuditService.record(source, BlockMemoryData.StaffAuditAction.ALERT_RESTORE, BlockMemoryData.StaffAuditTargetType.ALERT, String.valueOf(id), "Restored alert #" + id);
        return 1;
    }

    /**
     * First step of deletion. It changes no alert data and writes no audit entry. The checks run
     * in order, so an unknown id reports not found rather than the archive rule. Example: a
     * missing id 9 gives not found, id 9 present but active gives must be archived, and id 9
     * archived records a request.
     */
    private static int runAlertDelete(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        BlockMemoryData data = BlockMemoryData.get(source.method_9225());
        long id = LongArgumentType.getLong(ctx, "id");
        if (data.getAlertRecord(id) == null) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Alert #" + id + " not found.").method_27692(class_124.field_1061));
            return 0;
        }
        if (!data.isAlertArchived(id)) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Alert #" + id + " must be archived before permanent deletion.").method_27692(class_124.field_1061));
            return 0;
        }
        DestructiveActionService.request(source, "ALERT", id);
        // The 60 seconds are only message text, because this method applies no time check itself.
        source.method_45068(class_2561.method_43470("[BlockMemory] Permanent deletion requested for alert #" + id + ". Run /Blockmemory Alerts Delete " + id + " Confirm within 60 seconds.").method_27692(class_124.field_1054));
        return 1;
    }

    private static int runAlertDeleteConfirm(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        BlockMemoryData data = BlockMemoryData.get(source.method_9225());
        long id = LongArgumentType.getLong(ctx, "id");
        // Checked again: the alert may have been restored or deleted since the request.
        if (!data.isAlertArchived(id)) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Alert #" + id + " is not archived.").method_27692(class_124.field_1061));
            return 0;
        }
        // consume is reached only after the archive check passes. A confirm on an alert restored
        // in the meantime stops earlier and never reaches consume.
        if (!DestructiveActionService.consume(source, "ALERT", id)) {
            source.method_9213(class_2561.method_43470("[BlockMemory] No valid delete confirmation exists for you, this alert, and this dimension. Run Delete first.").method_27692(class_124.field_1061));
            return 0;
        }
        // deleteAlertById removes the record and its archive mark together. False here means no
        // record with this id was left in alertHistory.
        if (!data.deleteAlertById(id)) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Alert #" + id + " could not be deleted.").method_27692(class_124.field_1061));
            return 0;
        }
        source.method_45068(class_2561.method_43470("[BlockMemory] Permanently deleted alert #" + id + ".").method_27692(class_124.field_1061));
        // Only the confirmed deletion is audited, not the request.
        AuditService.record(source, BlockMemoryData.StaffAuditAction.ALERT_DELETE, BlockMemoryData.StaffAuditTargetType.ALERT, String.valueOf(id), "Permanently deleted alert #" + id);
        return 1;
    }
}
