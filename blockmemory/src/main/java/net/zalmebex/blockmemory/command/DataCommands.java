/*
 * Builds the Data command subtree, which is open only to sources holding the
 * blockmemory.data.manage permission. It offers Stats, and a Prune flow with Preview and Confirm
 * steps. All counts come from DataRetentionService.collectStats, run against the server each time.
 * Pruning takes two calls: a bare Prune records a pending confirmation with
 * DestructiveActionService, and Confirm must consume that same confirmation before
 * DataRetentionService.prune runs. A prune that removes records is then written to the staff audit
 * log.
 */
package net.zalmebex.blockmemory.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.zalmebex.blockmemory.config.BlockMemoryPermissions;
import net.zalmebex.blockmemory.data.BlockMemoryData;
import net.zalmebex.blockmemory.service.AuditService;
import net.zalmebex.blockmemory.service.DataRetentionService;
import net.zalmebex.blockmemory.service.DestructiveActionService;

public final class DataCommands {
    /**
     * request and consume must be given this exact target and id pair for a confirmation to match.
     * The fixed id means all prune confirmations share one key.
     */
    private static final String PRUNE_CONFIRMATION_TARGET = "DATA_PRUNE";
    private static final long PRUNE_CONFIRMATION_ID = 0L;

    private DataCommands() {
    }

    /**
     * The requires check sits on the Data literal, so Stats, Prune, Preview and Confirm all
     * inherit it. A bare "Prune" runs requestPrune, while Preview and Confirm are child literals
     * that run their own handlers.
     */
    public static LiteralArgumentBuilder<class_2168> build() {
        return class_2170.method_9247("Data")
                .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.data.manage"))
                .then(class_2170.method_9247("Stats")
                        .executes(ctx -> showStats(ctx.getSource())))
                .then(class_2170.method_9247("Prune")
                        .executes(ctx -> requestPrune(ctx.getSource()))
                        .then(class_2170.method_9247("Preview")
                                .executes(ctx -> showPrunePreview(ctx.getSource())))
                        .then(class_2170.method_9247("Confirm")
                                .executes(ctx -> confirmPrune(ctx.getSource()))));
    }

    /**
     * One stats snapshot feeds every line. Each category shows its total next to the part
     * currently eligible for pruning, and alerts and incidents also show their archived counts.
     */
    private static int showStats(class_2168 source) {
        DataRetentionService.Stats stats = DataRetentionService.collectStats(source.method_9211());
        source.method_45068(CommandText.title("Data statistics"));
        source.method_45068(CommandText.field("Dimensions", stats.dimensions));
        source.method_45068(CommandText.field("Block records", stats.blockRecords
                + " | eligible " + stats.eligibleBlockRecords));
        source.method_45068(CommandText.field("Presence chunks", stats.presenceRecords
                + " | eligible " + stats.eligiblePresenceRecords));
        source.method_45068(CommandText.field("Alerts", stats.alertRecords
                + " | archived " + stats.archivedAlerts
                + " | eligible " + stats.eligibleArchivedAlerts));
        source.method_45068(CommandText.field("Incidents", stats.incidentRecords
                + " | archived " + stats.archivedIncidents
                + " | eligible " + stats.eligibleArchivedIncidents));
        source.method_45068(CommandText.field("TNT context", stats.tntContextRecords
                + " | eligible " + stats.eligibleTntContextRecords));
        source.method_45068(CommandText.field("Audit entries", stats.auditRecords
                + " | eligible " + stats.eligibleAuditRecords));
        source.method_45068(CommandText.field("Retention", DataRetentionService.policySummary()));
        return 1;
    }

    /**
     * Lists only the eligible counts from a fresh stats snapshot and never changes any data. The
     * total is styled one way when anything is eligible and another when it is zero.
     */
    private static int showPrunePreview(class_2168 source) {
        DataRetentionService.Stats stats = DataRetentionService.collectStats(source.method_9211());
        source.method_45068(class_2561.method_43470("[BlockMemory] Data Prune Preview")
                .method_27695(new class_124[]{class_124.field_1065, class_124.field_1067}));
        source.method_45068(CommandText.field("Completed block records", stats.eligibleBlockRecords));
        source.method_45068(CommandText.field("Presence chunks", stats.eligiblePresenceRecords));
        source.method_45068(CommandText.field("Archived alerts", stats.eligibleArchivedAlerts));
        source.method_45068(CommandText.field("Archived incidents", stats.eligibleArchivedIncidents));
        source.method_45068(CommandText.field("TNT context records", stats.eligibleTntContextRecords));
        source.method_45068(CommandText.field("Audit entries", stats.eligibleAuditRecords));
        source.method_45068(class_2561.method_43470("  Total eligible: " + stats.totalEligible())
                .method_27692(stats.totalEligible() > 0 ? class_124.field_1054 : class_124.field_1060));
        source.method_45068(class_2561.method_43470("  Protected: active blocks, noted block records, active alerts/incidents, and noted archived incidents.")
                .method_27692(class_124.field_1080));
        // This limit is literal text. confirmPrune's batch-limit check uses
        // DataRetentionService.MAX_RECORDS_PER_PRUNE_RUN instead, so changing one does not change
        // the other.
        source.method_45068(class_2561.method_43470("  One confirmed prune removes at most 5000 records.")
                .method_27692(class_124.field_1080));
        return 1;
    }

    /**
     * When nothing is eligible it returns 1 without creating a confirmation, so a following
     * Confirm finds none and fails. The count in the message is a snapshot. The prune itself
     * removes whatever is eligible when Confirm runs.
     */
    private static int requestPrune(class_2168 source) {
        DataRetentionService.Stats stats = DataRetentionService.collectStats(source.method_9211());
        if (stats.totalEligible() <= 0) {
            source.method_45068(class_2561.method_43470("[BlockMemory] No data is currently eligible for pruning.")
                    .method_27692(class_124.field_1060));
            return 1;
        }
        DestructiveActionService.request(source, PRUNE_CONFIRMATION_TARGET, PRUNE_CONFIRMATION_ID);
        source.method_45068(class_2561.method_43470("[BlockMemory] Prune request created for "
                + stats.totalEligible()
                + " currently eligible records."
                + " Run /Blockmemory Data Prune Confirm within 60 seconds.").method_27692(class_124.field_1054));
        source.method_45068(class_2561.method_43470("  Use /Blockmemory Data Prune Preview to review the categories first.")
                .method_27692(class_124.field_1080));
        return 1;
    }

    /**
     * If no matching confirmation can be consumed, it reports an error and returns 0 without
     * pruning.
     */
    private static int confirmPrune(class_2168 source) {
        if (!DestructiveActionService.consume(
                source,
                PRUNE_CONFIRMATION_TARGET,
                PRUNE_CONFIRMATION_ID
        )) {
            source.method_9213(class_2561.method_43470("[BlockMemory] No valid prune confirmation exists for you in this dimension."
                    + " Run /Blockmemory Data Prune first.").method_27692(class_124.field_1061));
            return 0;
        }
        DataRetentionService.PruneResult result = DataRetentionService.prune(source.method_9211());
        // A run that removes nothing returns 1 but writes no audit entry.
        if (result.totalRemoved() <= 0) {
            source.method_45068(class_2561.method_43470("[BlockMemory] Nothing was pruned.")
                    .method_27692(class_124.field_1054));
            return 1;
        }
        // One summary string serves both the chat message and the audit record, so both show the
        // same per-category counts.
        String summary = "Pruned " + result.totalRemoved()
                + " records: blocks=" + result.blockRecords
                + ", presence=" + result.presenceRecords
                + ", alerts=" + result.archivedAlerts
                + ", incidents=" + result.archivedIncidents
                + ", TNT context=" + result.tntContextRecords
                + ", audit=" + result.auditRecords;
        source.method_45068(class_2561.method_43470("[BlockMemory] " + summary).method_27692(class_124.field_1060));
        // Removing at least the per-run maximum means the batch may have stopped early. For
        // example, with a limit of 5000 and 7000 eligible records, a second request and confirm is
        // needed.
        if (result.totalRemoved() >= DataRetentionService.MAX_RECORDS_PER_PRUNE_RUN) {
            source.method_45068(
                    class_2561.method_43470(
                                    "  Batch limit reached."
                                            + " Run Preview again if more eligible records remain."
                            )
                            .method_27692(class_124.field_1054)
            );
        }
        // Auditing happens only after a prune has actually removed records, with the summary
        // string as its detail text.
        AuditService.record(source, BlockMemoryData.StaffAuditAction.DATA_PRUNE,
                BlockMemoryData.StaffAuditTargetType.DATA, "retention", summary);
        return 1;
    }
}
