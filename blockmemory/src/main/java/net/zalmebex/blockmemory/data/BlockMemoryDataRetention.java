/*
 * Finds and removes aged records from a BlockMemoryData store by comparing their millisecond
 * timestamps with a cutoff supplied by the caller. Each record kind has a count method and a prune
 * method that apply the same eligibility test. Run with the same cutoff on the same state, the
 * count matches what the prune removes when the limit does not cut it short. Block entries and
 * archived incidents go through the two is...Eligible helpers, which keep anything carrying a
 * staff note. Every prune method walks the store's collections through iterators, stops at
 * maxToRemove, and calls store.method_80() once if it removed anything.
 */
package net.zalmebex.blockmemory.data;

import java.util.Iterator;
import java.util.Map;

final class BlockMemoryDataRetention {
    private BlockMemoryDataRetention() {}

    static int countEligibleCompletedBlockRecords(BlockMemoryData store, long cutoffMillis) {
        // A cutoff of zero or less returns 0 without scanning; every method here starts with this
        // guard.
        if (cutoffMillis <= 0L) return 0;
        int total = 0;
        for (BlockMemoryData.Entry entry : store.data.values()) {
            if (isCompletedBlockRecordEligible(store, entry, cutoffMillis)) total++;
        }
        return total;
    }

    static int countEligiblePresenceRecords(BlockMemoryData store, long cutoffMillis) {
        if (cutoffMillis <= 0L) return 0;
        int total = 0;
        for (Map<String, BlockMemoryData.PresenceChunkData> perPlayer : store.presenceByPlayer.values()) {
            if (perPlayer == null) continue;
            for (BlockMemoryData.PresenceChunkData presence : perPlayer.values()) {
                // The comparison is strict: with cutoff 1000, a record last seen at 999 counts and
                // one seen at exactly 1000 does not. A lastSeenMillis of zero or less never
                // counts.
                if (presence != null && presence.lastSeenMillis > 0L && presence.lastSeenMillis < cutoffMillis) total++;
            }
        }
        return total;
    }

    static int countEligibleArchivedAlerts(BlockMemoryData store, long cutoffMillis) {
        if (cutoffMillis <= 0L) return 0;
        int total = 0;
        for (BlockMemoryData.AlertRecord record : store.alertHistory) {
            // Only alerts whose id is in archivedAlertIds qualify, so alerts that are not archived
            // are skipped however old they are.
            if (record == null || !store.archivedAlertIds.contains(record.alertId)) continue;
            if (record.timeMillis > 0L && record.timeMillis < cutoffMillis) total++;
        }
        return total;
    }

    static int countEligibleArchivedIncidents(BlockMemoryData store, long cutoffMillis) {
        if (cutoffMillis <= 0L) return 0;
        int total = 0;
        // Both death lists add to one total, matching pruneArchivedIncidents, which spends a
        // single maxToRemove budget across both lists.
        for (BlockMemoryData.TntDeathRecord record : store.tntDeaths) {
            if (isArchivedIncidentEligible(store, record.incidentId, record.timeMillis, cutoffMillis)) total++;
        }
        for (BlockMemoryData.SuffocationDeathRecord record : store.suffocationDeaths) {
            if (isArchivedIncidentEligible(store, record.incidentId, record.timeMillis, cutoffMillis)) total++;
        }
        return total;
    }

    static int countEligibleTntExplosionContext(BlockMemoryData store, long cutoffMillis) {
        if (cutoffMillis <= 0L) return 0;
        int total = 0;
        for (BlockMemoryData.TntExplosionRecord record : store.tntExplosions) {
            if (record != null && record.timeMillis > 0L && record.timeMillis < cutoffMillis) total++;
        }
        return total;
    }

    static int countEligibleAuditEntries(BlockMemoryData store, long cutoffMillis) {
        if (cutoffMillis <= 0L) return 0;
        int total = 0;
        for (BlockMemoryData.StaffAuditEntry entry : store.staffAuditHistory) {
            if (entry != null && entry.timeMillis > 0L && entry.timeMillis < cutoffMillis) total++;
        }
        return total;
    }

    static int pruneCompletedBlockRecords(BlockMemoryData store, long cutoffMillis, int maxToRemove) {
        // A limit of zero or less also returns 0 before any iteration.
        if (cutoffMillis <= 0L || maxToRemove <= 0) return 0;
        int removed = 0;
        var iterator = store.data.entrySet().iterator();
        // The limit is checked before each step, so one call removes at most maxToRemove entries
        // and later eligible entries wait for the next call.
        while (iterator.hasNext() && removed < maxToRemove) {
            BlockMemoryData.Entry entry = iterator.next().getValue();
            if (!isCompletedBlockRecordEligible(store, entry, cutoffMillis)) continue;
            // Removing through the iterator keeps the ongoing walk over store.data valid.
            iterator.remove();
            removed++;
        }
        // method_80 runs once per batch rather than once per removal, and only when something was
        // removed.
        if (removed > 0) store.method_80();
        return removed;
    }

    static int prunePresenceRecords(BlockMemoryData store, long cutoffMillis, int maxToRemove) {
        if (cutoffMillis <= 0L || maxToRemove <= 0) return 0;
        int removed = 0;
        var playerIterator = store.presenceByPlayer.entrySet().iterator();
        while (playerIterator.hasNext() && removed < maxToRemove) {
            Map<String, BlockMemoryData.PresenceChunkData> perPlayer = playerIterator.next().getValue();
            // Null per-player maps are dropped but not added to removed, so they do not use up the
            // limit.
            if (perPlayer == null) {
                playerIterator.remove();
                continue;
            }
            var chunkIterator = perPlayer.entrySet().iterator();
            while (chunkIterator.hasNext() && removed < maxToRemove) {
                BlockMemoryData.PresenceChunkData presence = chunkIterator.next().getValue();
                if (presence == null || presence.lastSeenMillis <= 0L || presence.lastSeenMillis >= cutoffMillis) continue;
                chunkIterator.remove();
                removed++;
            }
            // A player whose chunk map is now empty is removed as well. This also happens when the
            // inner loop emptied the map and then stopped at the limit.
            if (perPlayer.isEmpty()) playerIterator.remove();
        }
        if (removed > 0) store.method_80();
        return removed;
    }

    static int pruneArchivedAlerts(BlockMemoryData store, long cutoffMillis, int maxToRemove) {
        if (cutoffMillis <= 0L || maxToRemove <= 0) return 0;
        int removed = 0;
        Iterator<BlockMemoryData.AlertRecord> iterator = store.alertHistory.iterator();
        while (iterator.hasNext() && removed < maxToRemove) {
            BlockMemoryData.AlertRecord record = iterator.next();
            if (record == null || !store.archivedAlertIds.contains(record.alertId)) continue;
            if (record.timeMillis <= 0L || record.timeMillis >= cutoffMillis) continue;
            iterator.remove();
            // The id also leaves archivedAlertIds, so the archive set does not keep the id of a
            // deleted alert.
            store.archivedAlertIds.remove(record.alertId);
            removed++;
        }
        if (removed > 0) store.method_80();
        return removed;
    }

    static int pruneArchivedIncidents(BlockMemoryData store, long cutoffMillis, int maxToRemove) {
        if (cutoffMillis <= 0L || maxToRemove <= 0) return 0;
        int removed = 0;
        Iterator<BlockMemoryData.TntDeathRecord> tntIterator = store.tntDeaths.iterator();
        while (tntIterator.hasNext() && removed < maxToRemove) {
            BlockMemoryData.TntDeathRecord record = tntIterator.next();
            if (!isArchivedIncidentEligible(store, record.incidentId, record.timeMillis, cutoffMillis)) continue;
            tntIterator.remove();
            // The incident's metadata and its archive membership are removed together with its
            // death record.
            store.incidentMeta.remove(Long.valueOf(record.incidentId));
            store.archivedIncidentIds.remove(record.incidentId);
            removed++;
        }
        Iterator<BlockMemoryData.SuffocationDeathRecord> suffocationIterator = store.suffocationDeaths.iterator();
        // This pass starts from the count the TNT pass left behind: with a limit of 5 and 3 TNT
        // deaths removed, at most 2 suffocation deaths go.
        while (suffocationIterator.hasNext() && removed < maxToRemove) {
            BlockMemoryData.SuffocationDeathRecord record = suffocationIterator.next();
            if (!isArchivedIncidentEligible(store, record.incidentId, record.timeMillis, cutoffMillis)) continue;
            suffocationIterator.remove();
            store.incidentMeta.remove(Long.valueOf(record.incidentId));
            store.archivedIncidentIds.remove(record.incidentId);
            removed++;
        }
        if (removed > 0) store.method_80();
        return removed;
    }

    static int pruneTntExplosionContext(BlockMemoryData store, long cutoffMillis, int maxToRemove) {
        if (cutoffMillis <= 0L || maxToRemove <= 0) return 0;
        int removed = 0;
        Iterator<BlockMemoryData.TntExplosionRecord> iterator = store.tntExplosions.iterator();
        while (iterator.hasNext() && removed < maxToRemove) {
            BlockMemoryData.TntExplosionRecord record = iterator.next();
            // Null records and records with a timestamp of zero or less stay, as in
            // countEligibleTntExplosionContext.
            if (record == null || record.timeMillis <= 0L || record.timeMillis >= cutoffMillis) continue;
            iterator.remove();
            removed++;
        }
        if (removed > 0) store.method_80();
        return removed;
    }

    static int pruneAuditEntries(BlockMemoryData store, long cutoffMillis, int maxToRemove) {
        if (cutoffMillis <= 0L || maxToRemove <= 0) return 0;
        int removed = 0;
        Iterator<BlockMemoryData.StaffAuditEntry> iterator = store.staffAuditHistory.iterator();
        while (iterator.hasNext() && removed < maxToRemove) {
            BlockMemoryData.StaffAuditEntry entry = iterator.next();
            // Audit entries use the same strict before-cutoff test, and an entry with a timestamp
            // of zero or less is kept.
            if (entry == null || entry.timeMillis <= 0L || entry.timeMillis >= cutoffMillis) continue;
            iterator.remove();
            removed++;
        }
        if (removed > 0) store.method_80();
        return removed;
    }

    /**
     * An entry qualifies only if it has a positive removedRealMillis, carries no staff annotation,
     * and its newer timestamp falls before the cutoff.
     */
    static boolean isCompletedBlockRecordEligible(BlockMemoryData store, BlockMemoryData.Entry entry, long cutoffMillis) {
        if (entry == null) return false;
        if (entry.removedRealMillis <= 0L) return false;
        if (entry.note != null && !entry.note.isBlank()) return false;
        // A set notedBy or a positive notedAt keeps the entry even when the note text is null or
        // blank.
        if (entry.notedBy != null || entry.notedAt > 0L) return false;
        // Example: realMillis 400 and removedRealMillis 900 give 900, which qualifies for a cutoff
        // of 1000 but not for a cutoff of 900.
        long newestKnownTime = Math.max(entry.realMillis, entry.removedRealMillis);
        return newestKnownTime > 0L && newestKnownTime < cutoffMillis;
    }

    /**
     * Shared by the count and prune methods for both TNT and suffocation deaths; incidents that
     * are not archived never qualify.
     */
    static boolean isArchivedIncidentEligible(BlockMemoryData store, long incidentId, long timeMillis, long cutoffMillis) {
        if (!store.archivedIncidentIds.contains(incidentId)) return false;
        if (timeMillis <= 0L || timeMillis >= cutoffMillis) return false;
        BlockMemoryData.IncidentMeta meta = store.incidentMeta.get(incidentId);
        // Missing metadata, or a staffNote that is null or blank, allows removal; any non-blank
        // staff note keeps the incident.
        return meta == null || meta.staffNote == null || meta.staffNote.isBlank();
    }
}
