/*
 * Builds the BlockMemory staff queue summary and sends it as chat lines. collectStaffQueueStats
 * goes through every level the server returns and tallies that level's TNT and suffocation death
 * incidents (archived ones are skipped) and its alert history into one StaffQueueStats. While
 * counting, StaffQueueStats tracks the oldest unreviewed incident and the newest unclaimed alert.
 * showQueue prints the full breakdown with clickable shortcut commands, and sendQueueJoinNotice
 * sends a shorter notice to one player only when work is pending. Both recompute the stats on
 * every call; nothing is kept between calls.
 */
package net.zalmebex.blockmemory.command;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import net.zalmebex.blockmemory.data.BlockMemoryData;

public final class QueueCommands {
    private QueueCommands() {
    }

    /**
     * Mutable tally that one collectStaffQueueStats call fills and later code only reads.
     * Unreviewed incidents are split by claim, so unclaimedUnreviewedIncidents plus
     * claimedUnreviewedIncidents always equals unreviewedIncidents, and unclaimedAlerts plus
     * claimedAlerts always equals totalAlerts.
     */
    private static class StaffQueueStats {
        int totalIncidents;
        int unreviewedIncidents;
        int unclaimedUnreviewedIncidents;
        int claimedUnreviewedIncidents;
        int totalAlerts;
        int unclaimedAlerts;
        int claimedAlerts;

        /**
         * The id -1 means no incident has been picked yet. The time starts at Long.MAX_VALUE so
         * that any real timestamp compares earlier. The label strings start empty and are never
         * set to null.
         */
        long oldestUnreviewedIncidentId = -1;
        long oldestUnreviewedIncidentTimeMillis = Long.MAX_VALUE;
        String oldestUnreviewedIncidentType = "";
        String oldestUnreviewedIncidentWorld = "";

        /**
         * Uses the same -1 sentinel. The time starts at 0, but the id check in
         * considerNewestUnclaimedAlert lets the first record win whatever its time.
         */
        long newestUnclaimedAlertId = -1;
        long newestUnclaimedAlertTimeMillis = 0L;
        String newestUnclaimedAlertType = "";
        String newestUnclaimedAlertWorld = "";

        /**
         * Claimed unreviewed incidents still count as pending, because unreviewedIncidents
         * includes them. Claimed alerts do not count.
         */
        boolean hasPendingWork() {
            return unreviewedIncidents > 0 || unclaimedAlerts > 0;
        }

        void considerOldestUnreviewedIncident(long incidentId, long timeMillis, String typeLabel, String worldLabel) {
            // A record with no positive timestamp is still counted by the caller, but it can never
            // become the oldest.
            if (timeMillis <= 0L) {
                return;
            }

            // Strict less-than keeps the first record seen on a tie. Example: times 5000, 3000 and
            // 3000 arriving in that order leave the first 3000 record selected.
            if (oldestUnreviewedIncidentId < 0 || timeMillis < oldestUnreviewedIncidentTimeMillis) {
                oldestUnreviewedIncidentId = incidentId;
                oldestUnreviewedIncidentTimeMillis = timeMillis;
                oldestUnreviewedIncidentType = typeLabel == null ? "" : typeLabel;
                oldestUnreviewedIncidentWorld = worldLabel == null ? "" : worldLabel;
            }
        }

        void considerNewestUnclaimedAlert(BlockMemoryData.AlertRecord record) {
            if (record == null) {
                return;
            }

            // Unlike the incident case there is no timestamp filter here. Strict greater-than
            // keeps the earlier-seen alert on equal times. Example: times 100, 400 and 400 select
            // the first 400 record.
            if (newestUnclaimedAlertId < 0 || record.timeMillis > newestUnclaimedAlertTimeMillis) {
                newestUnclaimedAlertId = record.alertId;
                newestUnclaimedAlertTimeMillis = record.timeMillis;
                // The enum constant's name becomes the label. Null fields become empty strings, so
                // later string concatenation prints nothing instead of "null".
                newestUnclaimedAlertType = record.type == null ? "" : record.type.name();
                newestUnclaimedAlertWorld = record.dimensionId == null ? "" : record.dimensionId;
            }
        }
    }

    /**
     * Returns all-zero stats for a null server, so callers show zero counts and treat the queue as
     * empty. Otherwise each level gets its own BlockMemoryData and the totals are summed across
     * dimensions. Each record is counted separately, with no de-duplication of incident ids across
     * lists or levels.
     */
    private static StaffQueueStats collectStaffQueueStats(MinecraftServer server) {
        StaffQueueStats stats = new StaffQueueStats();

        if (server == null) {
            return stats;
        }

        // Levels are visited in the order the server returns them, with TNT records before
        // suffocation records. That order decides which record wins a timestamp tie.
        for (class_3218 level : server.method_3738()) {
            BlockMemoryData data = BlockMemoryData.get(level);
            // The level's dimension id labels its incidents, while alerts carry their own
            // dimensionId.
            String dimensionId = level.method_27983().method_29177().toString();

            for (BlockMemoryData.TntDeathRecord r : data.tntDeaths) {
                // Archived incidents are left out of every count, including totalIncidents.
                if (data.isIncidentArchived(r.incidentId)) {
                    continue;
                }

                addIncidentToQueueStats(data, r.incidentId, r.timeMillis, "TNT", dimensionId, stats);
            }

            for (BlockMemoryData.SuffocationDeathRecord r : data.suffocationDeaths) {
                if (data.isIncidentArchived(r.incidentId)) {
                    continue;
                }

                addIncidentToQueueStats(data, r.incidentId, r.timeMillis, "SUFFOCATION", dimensionId, stats);
            }

            // Alert history has no archive filter: every returned record counts toward
            // totalAlerts, and any record with no claimer counts as unclaimed.
            for (BlockMemoryData.AlertRecord record : data.getAlertHistory()) {
                stats.totalAlerts++;

                if (record.claimedBy == null) {
                    stats.unclaimedAlerts++;
                    // Only unclaimed alerts compete for newest, so a newer claimed alert never
                    // appears in that line.
                    stats.considerNewestUnclaimedAlert(record);
                } else {
                    stats.claimedAlerts++;
                }
            }
        }

        return stats;
    }

    private static void addIncidentToQueueStats(
            BlockMemoryData data,
            long incidentId,
            long timeMillis,
            String typeLabel,
            String worldLabel,
            StaffQueueStats stats
    ) {
        // Every non-archived incident counts toward the total whatever its review state. Only
        // UNREVIEWED incidents feed the pending counts, the claim split and the search for the
        // oldest incident.
        stats.totalIncidents++;

        BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(incidentId);

        if (meta.state == BlockMemoryData.ReviewState.UNREVIEWED) {
            stats.unreviewedIncidents++;
            stats.considerOldestUnreviewedIncident(incidentId, timeMillis, typeLabel, worldLabel);

            // The claim split applies only to unreviewed incidents. A claimed incident in any
            // other state counts only in totalIncidents.
            if (meta.claimedBy == null) {
                stats.unclaimedUnreviewedIncidents++;
            } else {
                stats.claimedUnreviewedIncidents++;
            }
        }
    }

    /**
     * Produces a bracketed label such as "[ALERTS]". Its hover text reads "Run " followed by the
     * command, and its click action carries the same command string, which is what makes the
     * shortcut lines clickable.
     */
    private static class_2561 queueShortcutComponent(String label, String command) {
        return class_2561.method_43470("[" + label + "]")
                .method_27694(style -> style
                        .method_10977(class_124.field_1075)
                        .method_10982(true)
                        .method_10949(new class_2568(
                                class_2568.class_5247.field_24342,
                                class_2561.method_43470("Run " + command)
                        ))
                        .method_10958(new class_2558(
                                class_2558.class_2559.field_11750,
                                command
                        ))
                );
    }

    /**
     * Always returns 1, so the command reports success even when the queue is empty or the server
     * is null. The header and the incident and alert count lines are always sent; after them the
     * output branches on hasPendingWork.
     */
    public static int showQueue(class_2168 source) {
        StaffQueueStats stats = collectStaffQueueStats(source.method_9211());

        source.method_45068(
                class_2561.method_43470("[BlockMemory] Staff Queue")
                        .method_27695(class_124.field_1065, class_124.field_1067)
        );

        // The unreviewed count takes one color when it is above zero and another at zero, so
        // pending items stand out.
        source.method_45068(
                class_2561.method_43470("  Incidents: ")
                        .method_27692(class_124.field_1075)
                        .method_10852(class_2561.method_43470(String.valueOf(stats.totalIncidents))
                                .method_27692(class_124.field_1068))
                        .method_10852(class_2561.method_43470(" total, ")
                                .method_27692(class_124.field_1080))
                        .method_10852(class_2561.method_43470(String.valueOf(stats.unreviewedIncidents))
                                .method_27692(stats.unreviewedIncidents > 0 ? class_124.field_1054 : class_124.field_1060))
                        .method_10852(class_2561.method_43470(" unreviewed")
                                .method_27692(class_124.field_1080))
        );

        // Unclaimed and claimed alert counts each switch color at zero in the same way, with
        // different colors for the nonzero case.
        source.method_45068(
                class_2561.method_43470("  Alerts: ")
                        .method_27692(class_124.field_1075)
                        .method_10852(class_2561.method_43470(String.valueOf(stats.totalAlerts))
                                .method_27692(class_124.field_1068))
                        .method_10852(class_2561.method_43470(" total, ")
                                .method_27692(class_124.field_1080))
                        .method_10852(class_2561.method_43470(String.valueOf(stats.unclaimedAlerts))
                                .method_27692(stats.unclaimedAlerts > 0 ? class_124.field_1054 : class_124.field_1060))
                        .method_10852(class_2561.method_43470(" unclaimed, ")
                                .method_27692(class_124.field_1080))
                        .method_10852(class_2561.method_43470(String.valueOf(stats.claimedAlerts))
                                .method_27692(stats.claimedAlerts > 0 ? class_124.field_1065 : class_124.field_1060))
                        .method_10852(class_2561.method_43470(" claimed")
                                .method_27692(class_124.field_1080))
        );

        // When nothing is pending, the pending-work block is skipped and only the ALERTS and
        // INCIDENTS shortcuts are offered. The UNREVIEWED shortcut appears only in the pending
        // branch.
        if (!stats.hasPendingWork()) {
            source.method_45068(
                    class_2561.method_43470("  No pending staff queue items.")
                            .method_27692(class_124.field_1060)
            );

            source.method_45068(
                    class_2561.method_43470("  Shortcuts: ")
                            .method_27692(class_124.field_1075)
                            .method_10852(queueShortcutComponent("ALERTS", "/Blockmemory Alerts"))
                            .method_10852(class_2561.method_43470(" "))
                            .method_10852(queueShortcutComponent("INCIDENTS", "/Blockmemory Incidents"))
            );

            return 1;
        }

        // Blank lines set the pending-work section apart from the count lines above and the
        // shortcut line below.
        source.method_45068(class_2561.method_43470(""));

        source.method_45068(
                class_2561.method_43470("Pending work:")
                        .method_27695(class_124.field_1054, class_124.field_1067)
        );

        source.method_45068(
                class_2561.method_43470("  Unclaimed unreviewed incidents: ")
                        .method_27692(class_124.field_1075)
                        .method_10852(class_2561.method_43470(String.valueOf(stats.unclaimedUnreviewedIncidents))
                                .method_27692(stats.unclaimedUnreviewedIncidents > 0 ? class_124.field_1061 : class_124.field_1060))
        );

        source.method_45068(
                class_2561.method_43470("  Claimed but unreviewed incidents: ")
                        .method_27692(class_124.field_1075)
                        .method_10852(class_2561.method_43470(String.valueOf(stats.claimedUnreviewedIncidents))
                                .method_27692(stats.claimedUnreviewedIncidents > 0 ? class_124.field_1065 : class_124.field_1060))
        );

        source.method_45068(
                class_2561.method_43470("  Unclaimed alerts: ")
                        .method_27692(class_124.field_1075)
                        .method_10852(class_2561.method_43470(String.valueOf(stats.unclaimedAlerts))
                                .method_27692(stats.unclaimedAlerts > 0 ? class_124.field_1054 : class_124.field_1060))
        );

        // The test is greater than zero rather than a check against -1. The line is therefore
        // omitted both when no incident had a positive timestamp and when the selected id is 0.
        if (stats.oldestUnreviewedIncidentId > 0) {
            source.method_45068(
                    class_2561.method_43470("  Oldest unreviewed incident: ")
                            .method_27692(class_124.field_1075)
                            .method_10852(class_2561.method_43470("#" + stats.oldestUnreviewedIncidentId)
                                    .method_27692(class_124.field_1068))
                            .method_10852(class_2561.method_43470(" [" + stats.oldestUnreviewedIncidentType + "] ")
                                    .method_27692(class_124.field_1061))
                            .method_10852(class_2561.method_43470(CommandSupport.timeAgo(stats.oldestUnreviewedIncidentTimeMillis))
                                    .method_27692(class_124.field_1075))
                            .method_10852(class_2561.method_43470(" in " + stats.oldestUnreviewedIncidentWorld)
                                    .method_27692(class_124.field_1080))
            );
        }

        // The same greater-than-zero guard applies here, so an unclaimed alert with id 0 is
        // counted but never shown as newest.
        if (stats.newestUnclaimedAlertId > 0) {
            source.method_45068(
                    class_2561.method_43470("  Newest unclaimed alert: ")
                            .method_27692(class_124.field_1075)
                            .method_10852(class_2561.method_43470("#" + stats.newestUnclaimedAlertId)
                                    .method_27692(class_124.field_1068))
                            .method_10852(class_2561.method_43470(" [" + stats.newestUnclaimedAlertType + "] ")
                                    .method_27692(class_124.field_1061))
                            .method_10852(class_2561.method_43470(CommandSupport.timeAgo(stats.newestUnclaimedAlertTimeMillis))
                                    .method_27692(class_124.field_1075))
                            .method_10852(class_2561.method_43470(" in " + stats.newestUnclaimedAlertWorld)
                                    .method_27692(class_124.field_1080))
            );
        }

        source.method_45068(class_2561.method_43470(""));

        source.method_45068(
                class_2561.method_43470("Shortcuts: ")
                        .method_27692(class_124.field_1075)
                        .method_10852(queueShortcutComponent("UNREVIEWED", "/Blockmemory Incidents Unreviewed"))
                        .method_10852(class_2561.method_43470(" "))
                        .method_10852(queueShortcutComponent("ALERTS", "/Blockmemory Alerts"))
                        .method_10852(class_2561.method_43470(" "))
                        .method_10852(queueShortcutComponent("INCIDENTS", "/Blockmemory Incidents"))
        );

        return 1;
    }

    /**
     * Sends nothing when there is no player, no server, or no pending work. A player whose queue
     * is empty therefore gets no message at all.
     */
    public static void sendQueueJoinNotice(class_3222 player) {
        if (player == null || player.method_5682() == null) {
            return;
        }

        StaffQueueStats stats = collectStaffQueueStats(player.method_5682());

        if (!stats.hasPendingWork()) {
            return;
        }

        player.method_43496(
                class_2561.method_43470("[BlockMemory] Staff queue: ")
                        .method_27692(class_124.field_1065)
                        .method_10852(class_2561.method_43470(stats.unreviewedIncidents + " unreviewed incident(s), ")
                                .method_27692(class_124.field_1054))
                        .method_10852(class_2561.method_43470(stats.unclaimedAlerts + " unclaimed alert(s).")
                                .method_27692(class_124.field_1054))
        );

        // Uses the same id greater-than-zero guard as showQueue. The alert detail line is not
        // repeated here, and this message points the player to the full command instead.
        if (stats.oldestUnreviewedIncidentId > 0) {
            player.method_43496(
                    class_2561.method_43470("Oldest incident: ")
                            .method_27692(class_124.field_1075)
                            .method_10852(class_2561.method_43470("#" + stats.oldestUnreviewedIncidentId)
                                    .method_27692(class_124.field_1080))
                            .method_10852(class_2561.method_43470(" (" + CommandSupport.timeAgo(stats.oldestUnreviewedIncidentTimeMillis) + ")")
                                    .method_27692(class_124.field_1080))
            );
        }

        player.method_43496(
                class_2561.method_43470("Run /Blockmemory Queue for details.")
                        .method_27692(class_124.field_1080)
        );
    }
}
