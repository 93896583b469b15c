/*
 * Sums BlockMemory's saved-data counts over every level returned by server.method_3738() into one
 * mutable DoctorStats. For each level it loads BlockMemoryData and adds record counts, tracks the
 * lowest and highest loaded schema version, counts alerts with no claimant and unarchived
 * incidents still unreviewed, and counts overlapping pairs of active staff areas using
 * areasOverlap. The audit count is read once, from the data of server.method_30002(). The builders
 * in DoctorReports call collectStats and read the fields directly.
 */
package net.zalmebex.blockmemory.diagnostics;

import java.util.List;
import java.util.Map;

import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;
import net.zalmebex.blockmemory.data.BlockMemoryData;

final class DoctorStatistics {
    private DoctorStatistics() {
    }

    /**
     * Fields are package-private and written only by collectStats; counters are long so that sums
     * across levels have room to grow.
     */
    static final class DoctorStats {
        int worlds;
        long trackedBlockRecords;
        long knownPlayerNames;
        long savedAlerts;
        long savedWatchedAreas;
        long savedSuppressedAreas;
        long tntIncidents;
        long suffocationIncidents;
        long incidentMetaEntries;
        long presencePlayers;
        long presenceChunkRecords;
        long archivedAlerts;
        long archivedIncidents;
        long archivedAreas;
        long auditEntries;
        long queueUnclaimedAlerts;
        long queueUnreviewedIncidents;
        /**
         * Starting at the extremes lets the first Math.min and Math.max take that level's version;
         * a single level at version 3 sets both to 3.
         */
        int minSchema = Integer.MAX_VALUE;
        int maxSchema = Integer.MIN_VALUE;
        int areaOverlapCount;
    }

    static DoctorStats collectStats(MinecraftServer server) {
        DoctorStats stats = new DoctorStats();
        // With no server, worlds stays 0, so the builders print "n/a" for the schema range;
        // minSchema and maxSchema keep their starting values because the -1 step below is not
        // reached.
        if (server == null) {
            return stats;
        }

        for (class_3218 level : server.method_3738()) {
            stats.worlds++;
            BlockMemoryData data = BlockMemoryData.get(level);
            stats.minSchema = Math.min(stats.minSchema, data.getLoadedDataVersion());
            stats.maxSchema = Math.max(stats.maxSchema, data.getLoadedDataVersion());
            stats.trackedBlockRecords += data.entries().size();
            stats.knownPlayerNames += data.knownPlayerNames.size();
            stats.savedAlerts += data.getAlertHistory().size();
            stats.archivedAlerts += data.getArchivedAlertCount();
            // Each alert in the history whose claimedBy is null counts as unclaimed.
            for (BlockMemoryData.AlertRecord alert : data.getAlertHistory()) {
                if (alert.claimedBy == null) stats.queueUnclaimedAlerts++;
            }
            stats.archivedAreas += data.getArchivedStaffAreas(null).size();

            List<BlockMemoryData.StaffArea> activeAreas = data.getStaffAreas(null);
            // Starting j at i + 1 compares each unordered pair once and never an area with itself;
            // 4 areas give 6 checks.
            for (int i = 0; i < activeAreas.size(); i++) {
                for (int j = i + 1; j < activeAreas.size(); j++) {
                    if (areasOverlap(activeAreas.get(i), activeAreas.get(j))) {
                        stats.areaOverlapCount++;
                    }
                }
            }

            for (BlockMemoryData.StaffArea area : activeAreas) {
                if (area.type == BlockMemoryData.StaffAreaType.WATCHED) stats.savedWatchedAreas++;
                else if (area.type == BlockMemoryData.StaffAreaType.SUPPRESSED) stats.savedSuppressedAreas++;
            }
            stats.tntIncidents += data.tntDeaths.size();
            stats.suffocationIncidents += data.suffocationDeaths.size();
            stats.archivedIncidents += data.getArchivedIncidentCount();
            stats.incidentMetaEntries += data.incidentMeta.size();
            for (BlockMemoryData.TntDeathRecord record : data.tntDeaths) {
                // Archived incidents are skipped; an incident with no meta entry counts as
                // unreviewed, just like one whose state is UNREVIEWED.
                if (data.isIncidentArchived(record.incidentId)) continue;
                BlockMemoryData.IncidentMeta meta = data.incidentMeta.get(record.incidentId);
                if (meta == null || meta.state == BlockMemoryData.ReviewState.UNREVIEWED) stats.queueUnreviewedIncidents++;
            }
            for (BlockMemoryData.SuffocationDeathRecord record : data.suffocationDeaths) {
                if (data.isIncidentArchived(record.incidentId)) continue;
                BlockMemoryData.IncidentMeta meta = data.incidentMeta.get(record.incidentId);
                if (meta == null || meta.state == BlockMemoryData.ReviewState.UNREVIEWED) stats.queueUnreviewedIncidents++;
            }
            stats.presencePlayers += data.presenceByPlayer.size();
            for (Map<String, BlockMemoryData.PresenceChunkData> perPlayer : data.presenceByPlayer.values()) {
                // Null per-player maps add nothing to the chunk total.
                if (perPlayer != null) {
                    stats.presenceChunkRecords += perPlayer.size();
                }
            }
        }

        // Assigned rather than added, so the audit count comes from this one level's data, however
        // many levels were scanned.
        if (server.method_30002() != null) {
            stats.auditEntries = BlockMemoryData.get(server.method_30002()).getStaffAuditCount();
        }
        // With no levels, -1 replaces the starting extremes, and the builders check worlds == 0
        // before using them.
        if (stats.worlds == 0) {
            stats.minSchema = -1;
            stats.maxSchema = -1;
        }
        return stats;
    }

    /**
     * Areas overlap only when they are non-null, share a dimensionId, and their inclusive chunk X,
     * chunk Z and Y ranges all intersect. Touching edges count: chunk X ranges 0..2 and 2..5
     * intersect at 2.
     */
    static boolean areasOverlap(BlockMemoryData.StaffArea a, BlockMemoryData.StaffArea b) {
        if (a == null || b == null) return false;
        if (!a.dimensionId.equals(b.dimensionId)) return false;
        boolean chunksOverlap = a.minChunkX <= b.maxChunkX && a.maxChunkX >= b.minChunkX && a.minChunkZ <= b.maxChunkZ && a.maxChunkZ >= b.minChunkZ;
        boolean yOverlap = a.minY <= b.maxY && a.maxY >= b.minY;
        return chunksOverlap && yOverlap;
    }
}
