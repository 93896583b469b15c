/*
 * Applies retention periods, given in days, to stored data: collectStats counts how many records
 * are old enough to remove, and prune removes them. Both methods read the policy from
 * BlockMemoryConfig at call time and turn each period into an absolute cutoff timestamp. They then
 * visit the BlockMemoryData of each level returned by method_3738 for per-dimension record types,
 * and the data of the method_30002 level for the audit log. Pruning shares one budget of
 * MAX_RECORDS_PER_PRUNE_RUN across all levels and categories, so a large backlog is cleared over
 * several runs.
 */
package net.zalmebex.blockmemory.service;

import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;
import net.zalmebex.blockmemory.config.BlockMemoryConfig;
import net.zalmebex.blockmemory.data.BlockMemoryData;

public final class DataRetentionService {
    /**
     * Each prune call receives the remaining budget, and the amount it removed is subtracted
     * before the next call.
     */
    public static final int MAX_RECORDS_PER_PRUNE_RUN = 5000;
    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final long DAY_MILLIS = 86_400_000L;

    private DataRetentionService() {
    }

    /**
     * Six day counts read together by fromConfig, so a single stats or prune call works from one
     * consistent set of values.
     */
    public record RetentionPolicy(
            int completedBlockDays,
            int presenceDays,
            int tntContextDays,
            int archivedAlertDays,
            int archivedIncidentDays,
            int auditDays
    ) {
        public static RetentionPolicy fromConfig() {
            return new RetentionPolicy(
                    BlockMemoryConfig.RETENTION_COMPLETED_BLOCK_DAYS.get(),
                    BlockMemoryConfig.RETENTION_PRESENCE_DAYS.get(),
                    BlockMemoryConfig.RETENTION_TNT_CONTEXT_DAYS.get(),
                    BlockMemoryConfig.RETENTION_ARCHIVED_ALERT_DAYS.get(),
                    BlockMemoryConfig.RETENTION_ARCHIVED_INCIDENT_DAYS.get(),
                    BlockMemoryConfig.RETENTION_AUDIT_DAYS.get()
            );
        }
    }

    /**
     * Per-dimension fields are sums over all visited levels, while the two audit fields are
     * assigned once from a single level.
     */
    public static final class Stats {
        public int dimensions;
        public int blockRecords;
        public int eligibleBlockRecords;
        public int presenceRecords;
        public int eligiblePresenceRecords;
        public int alertRecords;
        public int archivedAlerts;
        public int eligibleArchivedAlerts;
        public int incidentRecords;
        public int archivedIncidents;
        public int eligibleArchivedIncidents;
        public int tntContextRecords;
        public int eligibleTntContextRecords;
        public int auditRecords;
        public int eligibleAuditRecords;

        /**
         * Adds only the eligible counters, not the totals, giving the number of records a full
         * prune would remove.
         */
        public int totalEligible() {
            return eligibleBlockRecords
                    + eligiblePresenceRecords
                    + eligibleArchivedAlerts
                    + eligibleArchivedIncidents
                    + eligibleTntContextRecords
                    + eligibleAuditRecords;
        }
    }

    public static final class PruneResult {
        public int blockRecords;
        public int presenceRecords;
        public int archivedAlerts;
        public int archivedIncidents;
        public int tntContextRecords;
        public int auditRecords;

        public int totalRemoved() {
            return blockRecords
                    + presenceRecords
                    + archivedAlerts
                    + archivedIncidents
                    + tntContextRecords
                    + auditRecords;
        }
    }

    public static Stats collectStats(MinecraftServer server) {
        Stats stats = new Stats();
        // A null server yields all-zero stats.
        if (server == null) {
            return stats;
        }
        RetentionPolicy policy = RetentionPolicy.fromConfig();
        long now = System.currentTimeMillis();
        long blockCutoff = cutoff(now, policy.completedBlockDays());
        long presenceCutoff = cutoff(now, policy.presenceDays());
        long tntContextCutoff = cutoff(now, policy.tntContextDays());
        long alertCutoff = cutoff(now, policy.archivedAlertDays());
        long incidentCutoff = cutoff(now, policy.archivedIncidentDays());
        long auditCutoff = cutoff(now, policy.auditDays());
        for (class_3218 level : server.method_3738()) {
            // Counts each level visited.
            stats.dimensions++;
            BlockMemoryData data = BlockMemoryData.get(level);
            stats.blockRecords += data.getBlockRecordCount();
            stats.eligibleBlockRecords += data.countEligibleCompletedBlockRecords(blockCutoff);
            stats.presenceRecords += data.getPresenceChunkRecordCount();
            stats.eligiblePresenceRecords += data.countEligiblePresenceRecords(presenceCutoff);
            stats.alertRecords += data.getAlertRecordCount();
            stats.archivedAlerts += data.getArchivedAlertCount();
            stats.eligibleArchivedAlerts += data.countEligibleArchivedAlerts(alertCutoff);
            stats.incidentRecords += data.getIncidentRecordCount();
            stats.archivedIncidents += data.getArchivedIncidentCount();
            stats.eligibleArchivedIncidents += data.countEligibleArchivedIncidents(incidentCutoff);
            stats.tntContextRecords += data.getTntExplosionContextCount();
            stats.eligibleTntContextRecords += data.countEligibleTntExplosionContext(tntContextCutoff);
        }
        // Audit data is read from one level only, so its counts are assigned rather than
        // accumulated.
        BlockMemoryData auditData = BlockMemoryData.get(server.method_30002());
        stats.auditRecords = auditData.getStaffAuditCount();
        stats.eligibleAuditRecords = auditData.countEligibleAuditEntries(auditCutoff);
        return stats;
    }

    /**
     * Within each level, removal runs in a fixed order: completed blocks, presence, archived
     * alerts, archived incidents, then TNT context. For example, if one level removes 4800 block
     * records, presence pruning gets a budget of only 200; if it uses all of it, the loop breaks
     * and later categories, later levels and the audit log are left for the next run.
     */
    public static PruneResult prune(MinecraftServer server) {
        PruneResult result = new PruneResult();
        if (server == null) {
            return result;
        }
        RetentionPolicy policy = RetentionPolicy.fromConfig();
        long now = System.currentTimeMillis();
        long blockCutoff = cutoff(now, policy.completedBlockDays());
        long presenceCutoff = cutoff(now, policy.presenceDays());
        long tntContextCutoff = cutoff(now, policy.tntContextDays());
        long alertCutoff = cutoff(now, policy.archivedAlertDays());
        long incidentCutoff = cutoff(now, policy.archivedIncidentDays());
        long auditCutoff = cutoff(now, policy.auditDays());
        int remaining = MAX_RECORDS_PER_PRUNE_RUN;

        for (class_3218 level : server.method_3738()) {
            // This check at the top catches a budget used up by the TNT step of the previous
            // level, which has no break of its own.
            if (remaining <= 0) {
                break;
            }
            BlockMemoryData data = BlockMemoryData.get(level);
            int removed = data.pruneCompletedBlockRecords(blockCutoff, remaining);
            result.blockRecords += removed;
            remaining -= removed;
            if (remaining <= 0) {
                break;
            }

            removed = data.prunePresenceRecords(presenceCutoff, remaining);
            result.presenceRecords += removed;
            remaining -= removed;
            if (remaining <= 0) {
                break;
            }

            removed = data.pruneArchivedAlerts(alertCutoff, remaining);
            result.archivedAlerts += removed;
            remaining -= removed;
            if (remaining <= 0) {
                break;
            }

            removed = data.pruneArchivedIncidents(incidentCutoff, remaining);
            result.archivedIncidents += removed;
            remaining -= removed;
            if (remaining <= 0) {
                break;
            }

            removed = data.pruneTntExplosionContext(tntContextCutoff, remaining);
            result.tntContextRecords += removed;
            remaining -= removed;
        }

        // Audit entries are pruned only from leftover budget, so a large per-dimension backlog
        // delays audit pruning until that backlog is cleared.
        if (remaining > 0) {
            BlockMemoryData auditData = BlockMemoryData.get(server.method_30002());
            int removed = auditData.pruneAuditEntries(auditCutoff, remaining);
            result.auditRecords += removed;
        }
        return result;
    }

    /**
     * Produces one line such as "blocks=30d, presence=7d, …, audit=never", where a period of zero
     * or less is shown as "never".
     */
    public static String policySummary() {
        RetentionPolicy policy = RetentionPolicy.fromConfig();
        return "blocks=" + daysLabel(policy.completedBlockDays())
                + ", presence=" + daysLabel(policy.presenceDays())
                + ", TNT context=" + daysLabel(policy.tntContextDays())
                + ", archived alerts=" + daysLabel(policy.archivedAlertDays())
                + ", archived incidents=" + daysLabel(policy.archivedIncidentDays())
                + ", audit=" + daysLabel(policy.auditDays());
    }

    /**
     * A period of zero or less returns 0L. Otherwise, because DAY_MILLIS is a long, the
     * multiplication is done in long arithmetic; for example, 30 days gives now − 2,592,000,000
     * ms.
     */
    private static long cutoff(long now, int days) {
        if (days <= 0) {
            return 0L;
        }
        return now - days * DAY_MILLIS;
    }

    private static String daysLabel(int days) {
        return days <= 0 ? "never" : days + "d";
    }
}
