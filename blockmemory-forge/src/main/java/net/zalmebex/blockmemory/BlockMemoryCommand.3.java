/*
 * Builds the chat output for staff-facing BlockMemory views: a doctor summary, a staff queue
 * tally, a notice sent to a single player, and small clickable text pieces. collectStaffQueueStats
 * walks every server level's BlockMemoryData once. It feeds TNT and suffocation incident records
 * through addIncidentToQueueStats and each alert through StaffQueueStats, so the result is one
 * shared tally. showQueue and sendQueueJoinNotice both read only from that tally and never touch
 * the data directly. runDoctor must write the report before it reads the JSON path and the summary
 * counts, and a failed write ends it early.
 */
package net.zalmebex.blockmemory;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class BlockMemoryCommand {
    /**
     * Sends one help line to the player: the command in gray, then " - " and the description in
     * dark gray. The leading space indents the entry under whatever heading the caller sent first.
     */
    private static void sendHelp(Player player, String command, String desc) {
        player.m_213846_(
                Component.m_237113_(" " + command)
                        .m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(" - " + desc)
                                .m_130940_(ChatFormatting.DARK_GRAY))
        );
    }

    /**
     * Returns 0 when the report could not be written and 1 after the full summary has been sent,
     * so the command result tells success from failure.
     */
    private static int runDoctor(CommandSourceStack src) {
        Path reportPath = BlockMemoryDiagnostics.writeDoctorReport(src.m_81377_());
        // A null path means the text report was not written. Only the error is sent, and the JSON
        // path and counts are never read.
        if (reportPath == null) {
            src.m_81352_(
                    Component.m_237113_("[BlockMemory] Failed to write doctor report.")
                            .m_130940_(ChatFormatting.RED)
            );
            return 0;
        }

        Path jsonReportPath = BlockMemoryDiagnostics.getLatestDoctorJsonPath(src.m_81377_());
        BlockMemoryDiagnostics.DoctorCommandSummary diagnostics = BlockMemoryDiagnostics.buildCommandSummary(src.m_81377_());

        // Warning counts switch colour at zero. For example, 2 config warnings show yellow and 0
        // show green; data warnings follow the same rule on their own count.
        ChatFormatting configWarningColor = diagnostics.configWarnings > 0
                ? ChatFormatting.YELLOW
                : ChatFormatting.GREEN;
        ChatFormatting dataWarningColor = diagnostics.dataWarnings > 0
                ? ChatFormatting.YELLOW
                : ChatFormatting.GREEN;

        src.m_243053_(Component.m_237113_("[BlockMemory] Doctor Report")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        src.m_243053_(Component.m_237113_("  Tracked blocks: ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(String.valueOf(diagnostics.trackedBlockRecords))
                        .m_130940_(ChatFormatting.WHITE)));
        src.m_243053_(Component.m_237113_("  Saved alerts: ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(String.valueOf(diagnostics.savedAlerts))
                        .m_130940_(ChatFormatting.WHITE)));
        src.m_243053_(Component.m_237113_("  Incidents: ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(String.valueOf(diagnostics.incidents))
                        .m_130940_(ChatFormatting.WHITE)));
        src.m_243053_(Component.m_237113_("  Saved areas: ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(String.valueOf(diagnostics.savedAreas))
                        .m_130940_(ChatFormatting.WHITE)));
        src.m_243053_(Component.m_237113_("  Config warnings: ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(String.valueOf(diagnostics.configWarnings))
                        .m_130940_(configWarningColor)));
        src.m_243053_(Component.m_237113_("  Data warnings: ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(String.valueOf(diagnostics.dataWarnings))
                        .m_130940_(dataWarningColor)));
        // An empty text component prints a blank line that separates the counts from the file
        // paths.
        src.m_243053_(Component.m_237113_(""));
        // The visible path is fixed relative text. The copy component next to it is built from the
        // actual path returned by writeDoctorReport, so the copied value can differ from what is
        // shown.
        src.m_243053_(Component.m_237113_("  Report: ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_("logs/blockmemory/blockmemory-doctor-latest.txt")
                        .m_130940_(ChatFormatting.AQUA))
                .m_7220_(Component.m_237113_(" ")
                        .m_7220_(copyPathComponent(reportPath.toString()))));
        src.m_243053_(Component.m_237113_("  JSON: ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_("logs/blockmemory/blockmemory-doctor-latest.json")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE))
                .m_7220_(Component.m_237113_(" ")
                        .m_7220_(copyPathComponent(jsonReportPath.toString()))));
        src.m_243053_(Component.m_237113_("Use these files when asking for support or checking server setup.")
                .m_130940_(ChatFormatting.DARK_GRAY));
        return 1;
    }

    /**
     * Produces one plain-text line, e.g. "Alert #12 [GRIEF] Time=... | Area=Spawn |
     * World=minecraft:overworld | Chunks=(3, -4) | Radius=2 | Window=60s | Removals=40 |
     * Top=None". The alert and its type must be non-null because name() is called without a check.
     */
    private static String buildAlertHistoryCopySummary(BlockMemoryData.AlertRecord alert) {
        StringBuilder builder = new StringBuilder();

        builder.append("Alert #").append(alert.alertId)
                .append(" [").append(alert.type.name()).append("] ")
                .append("Time=").append(timeAgo(alert.timeMillis))
                .append(" | ");

        // The Area segment is left out entirely when the name is null or blank, so the text has no
        // empty "Area=" field.
        if (alert.watchedAreaName != null && !alert.watchedAreaName.isBlank()) {
            builder.append("Area=").append(alert.watchedAreaName).append(" | ");
        }

        builder.append("World=").append(alert.dimensionId)
                .append(" | Chunks=(").append(alert.centerChunkX).append(", ").append(alert.centerChunkZ).append(")")
                .append(" | Radius=").append(alert.radiusChunks)
                .append(" | Window=").append(alert.windowSeconds).append("s")
                .append(" | Removals=").append(alert.totalRemovals)
                .append(" | Top=").append(alert.topActorsSummary == null || alert.topActorsSummary.isBlank() ? "None" : alert.topActorsSummary);

        return builder.toString();
    }

    /**
     * Makes a green bold "[TP]" button with hover text. Clicking it runs a /tp to the block
     * coordinates of center; for example, center (10, 64, -5) gives "/tp 10 64 -5".
     */
    private static Component alertTpComponent(BlockPos center) {
        return Component.m_237113_("[TP]")
                .m_130938_(style -> style
                        .m_131140_(ChatFormatting.GREEN)
                        .m_131136_(true)
                        .m_131144_(new HoverEvent(
                                HoverEvent.Action.f_130831_,
                                Component.m_237113_("Teleport to alert location")
                        ))
                        .m_131142_(new ClickEvent(
                                ClickEvent.Action.RUN_COMMAND,
                                "/tp " + center.m_123341_() + " " + center.m_123342_() + " " + center.m_123343_()
                        ))
                );
    }

    /**
     * Mutable tally filled by one collectStaffQueueStats pass, with every counter starting at
     * zero. The unclaimed and claimed unreviewed counts always add up to unreviewedIncidents, and
     * the unclaimed and claimed alert counts add up to totalAlerts.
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
         * An id of -1 marks that no incident has been picked yet. The time starts at
         * Long.MAX_VALUE so any real timestamp compares lower.
         */
        long oldestUnreviewedIncidentId = -1L;
        long oldestUnreviewedIncidentTimeMillis = Long.MAX_VALUE;
        String oldestUnreviewedIncidentType = "";
        String oldestUnreviewedIncidentWorld = "";

        /**
         * An id of -1 marks that no alert has been picked yet. The time starts at 0 because the
         * search keeps the largest value.
         */
        long newestUnclaimedAlertId = -1L;
        long newestUnclaimedAlertTimeMillis = 0L;
        String newestUnclaimedAlertType = "";
        String newestUnclaimedAlertWorld = "";

        /**
         * Claimed incidents that are still unreviewed count as pending through
         * unreviewedIncidents. Claimed alerts do not count as pending.
         */
        boolean hasPendingWork() {
            return unreviewedIncidents > 0 || unclaimedAlerts > 0;
        }

        /**
         * Keeps the earliest timestamp. Because the comparison is strict, ties keep the record
         * seen first; times 500, 300 and 300 pick the first 300. Null type or world is stored as
         * "".
         */
        void considerOldestUnreviewedIncident(long incidentId, long timeMillis, String type, String world) {
            // Incidents without a timestamp cannot be ordered
            if (timeMillis <= 0L) return;
            // The id check makes the first dated incident win regardless of its time, so the
            // MAX_VALUE start is not the only guard.
            if (oldestUnreviewedIncidentId < 0L || timeMillis < oldestUnreviewedIncidentTimeMillis) {
                oldestUnreviewedIncidentId = incidentId;
                oldestUnreviewedIncidentTimeMillis = timeMillis;
                oldestUnreviewedIncidentType = type == null ? "" : type;
                oldestUnreviewedIncidentWorld = world == null ? "" : world;
            }
        }

        /**
         * Keeps the alert with the largest timeMillis, and ties keep the earlier one. Unlike
         * incidents, an alert with a zero or negative time is still accepted when nothing has been
         * picked yet, and any later alert with a greater time then replaces it.
         */
        void considerNewestUnclaimedAlert(BlockMemoryData.AlertRecord alert) {
            if (alert == null) return;
            if (newestUnclaimedAlertId < 0L || alert.timeMillis > newestUnclaimedAlertTimeMillis) {
                newestUnclaimedAlertId = alert.alertId;
                newestUnclaimedAlertTimeMillis = alert.timeMillis;
                newestUnclaimedAlertType = alert.type == null ? "" : alert.type.name();
                newestUnclaimedAlertWorld = alert.dimensionId == null ? "" : alert.dimensionId;
            }
        }
    }

    /**
     * Aggregates across every level the server returns, so counts are server-wide. A null server
     * yields the all-zero tally, which callers treat as "nothing pending".
     */
    private static StaffQueueStats collectStaffQueueStats(MinecraftServer server) {
        StaffQueueStats stats = new StaffQueueStats();
        if (server == null) return stats;

        for (ServerLevel level : server.m_129785_()) {
            BlockMemoryData data = BlockMemoryData.get(level);
            // The dimension id is the level key's location as a string. It is stored per incident
            // and shown as the "in <world>" text.
            String dimensionId = level.m_46472_().m_135782_().toString();

            // Both death kinds go through the same helper. Only the type label differs, and that
            // label appears in brackets in the queue output.
            for (BlockMemoryData.TntDeathRecord r : data.tntDeaths) {
                addIncidentToQueueStats(data, r.incidentId, r.timeMillis, "TNT", dimensionId, stats);
            }

            for (BlockMemoryData.SuffocationDeathRecord r : data.suffocationDeaths) {
                addIncidentToQueueStats(data, r.incidentId, r.timeMillis, "SUFFOCATION", dimensionId, stats);
            }

            for (BlockMemoryData.AlertRecord alert : data.getAlertHistory()) {
                stats.totalAlerts++;

                // An alert's claim is read from the alert record itself, while an incident's claim
                // comes from its IncidentMeta looked up by id.
                if (alert.claimedBy == null) {
                    stats.unclaimedAlerts++;
                    stats.considerNewestUnclaimedAlert(alert);
                } else {
                    stats.claimedAlerts++;
                }
            }
        }

        return stats;
    }

    /**
     * Every record counts toward totalIncidents, but only those whose meta state is UNREVIEWED
     * reach the claim split and the oldest-incident search. getIncidentMeta must return a non-null
     * meta for every id, because its state is read without a check.
     */
    private static void addIncidentToQueueStats(BlockMemoryData data,
                                                long incidentId,
                                                long timeMillis,
                                                String type,
                                                String dimensionId,
                                                StaffQueueStats stats) {
        stats.totalIncidents++;

        BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(incidentId);
        if (meta.state != BlockMemoryData.ReviewState.UNREVIEWED) return;

        stats.unreviewedIncidents++;
        // The oldest incident is chosen among all unreviewed incidents, claimed or not, before the
        // claim split below.
        stats.considerOldestUnreviewedIncident(incidentId, timeMillis, type, dimensionId);

        if (meta.claimedBy == null) {
            stats.unclaimedUnreviewedIncidents++;
        } else {
            stats.claimedUnreviewedIncidents++;
        }
    }

    /**
     * Makes an aqua bold "[LABEL]" button whose hover text repeats the command. Clicking runs the
     * command exactly as given, so the string must include the leading slash.
     */
    private static Component queueShortcutComponent(String label, String command) {
        return Component.m_237113_("[" + label + "]")
                .m_130938_(style -> style
                        .m_131140_(ChatFormatting.AQUA)
                        .m_131136_(true)
                        .m_131144_(new HoverEvent(
                                HoverEvent.Action.f_130831_,
                                Component.m_237113_("Run " + command)
                        ))
                        .m_131142_(new ClickEvent(
                                ClickEvent.Action.RUN_COMMAND,
                                command
                        ))
                );
    }

    /**
     * The two total lines are always sent. With no pending work it sends an all-clear message and
     * two shortcuts, then returns. Otherwise it sends the breakdown, the optional oldest and
     * newest lines, and three shortcuts. Every path returns 1.
     */
    private static int showQueue(CommandSourceStack src) {
        StaffQueueStats stats = collectStaffQueueStats(src.m_81377_());

        src.m_243053_(Component.m_237113_("[BlockMemory] Staff Queue")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));

        src.m_243053_(Component.m_237113_("  Incidents: ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(String.valueOf(stats.totalIncidents))
                        .m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(" total, ")
                        .m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(String.valueOf(stats.unreviewedIncidents))
                        .m_130940_(stats.unreviewedIncidents > 0 ? ChatFormatting.YELLOW : ChatFormatting.GREEN))
                .m_7220_(Component.m_237113_(" unreviewed")
                        .m_130940_(ChatFormatting.GRAY)));

        src.m_243053_(Component.m_237113_("  Alerts: ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(String.valueOf(stats.totalAlerts))
                        .m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(" total, ")
                        .m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(String.valueOf(stats.unclaimedAlerts))
                        .m_130940_(stats.unclaimedAlerts > 0 ? ChatFormatting.YELLOW : ChatFormatting.GREEN))
                .m_7220_(Component.m_237113_(" unclaimed, ")
                        .m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(String.valueOf(stats.claimedAlerts))
                        .m_130940_(stats.claimedAlerts > 0 ? ChatFormatting.GOLD : ChatFormatting.GREEN))
                .m_7220_(Component.m_237113_(" claimed")
                        .m_130940_(ChatFormatting.GRAY)));

        if (!stats.hasPendingWork()) {
            src.m_243053_(Component.m_237113_("  No pending staff queue items.")
                    .m_130940_(ChatFormatting.GREEN));
            src.m_243053_(Component.m_237113_("  Shortcuts: ")
                    .m_130940_(ChatFormatting.DARK_GRAY)
                    .m_7220_(queueShortcutComponent("ALERTS", "/Blockmemory Alerts"))
                    .m_7220_(Component.m_237113_(" "))
                    .m_7220_(queueShortcutComponent("INCIDENTS", "/Blockmemory Incidents")));
            return 1;
        }

        src.m_243053_(Component.m_237113_(""));
        src.m_243053_(Component.m_237113_("Pending work:")
                .m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD));

        src.m_243053_(Component.m_237113_("  Unclaimed unreviewed incidents: ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(String.valueOf(stats.unclaimedUnreviewedIncidents))
                        .m_130940_(stats.unclaimedUnreviewedIncidents > 0 ? ChatFormatting.RED : ChatFormatting.GREEN)));

        src.m_243053_(Component.m_237113_("  Claimed but unreviewed incidents: ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(String.valueOf(stats.claimedUnreviewedIncidents))
                        .m_130940_(stats.claimedUnreviewedIncidents > 0 ? ChatFormatting.GOLD : ChatFormatting.GREEN)));

        src.m_243053_(Component.m_237113_("  Unclaimed alerts: ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(String.valueOf(stats.unclaimedAlerts))
                        .m_130940_(stats.unclaimedAlerts > 0 ? ChatFormatting.YELLOW : ChatFormatting.GREEN)));

        // Checking for a value above zero hides the -1 sentinel and also any incident id of 0. The
        // line is also missing when every unreviewed incident lacks a positive timestamp, because
        // none was ever picked.
        if (stats.oldestUnreviewedIncidentId > 0L) {
            src.m_243053_(Component.m_237113_("  Oldest unreviewed incident: ")
                    .m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_("#" + stats.oldestUnreviewedIncidentId)
                            .m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(" [" + stats.oldestUnreviewedIncidentType + "] ")
                            .m_130940_(ChatFormatting.RED))
                    .m_7220_(Component.m_237113_(timeAgo(stats.oldestUnreviewedIncidentTimeMillis))
                            .m_130940_(ChatFormatting.AQUA))
                    .m_7220_(Component.m_237113_(" in " + stats.oldestUnreviewedIncidentWorld)
                            .m_130940_(ChatFormatting.DARK_GRAY)));
        }

        // Shown only when an unclaimed alert with an id above zero was picked. This line uses the
        // same -1 sentinel as the incident line above.
        if (stats.newestUnclaimedAlertId > 0L) {
            src.m_243053_(Component.m_237113_("  Newest unclaimed alert: ")
                    .m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_("#" + stats.newestUnclaimedAlertId)
                            .m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(" [" + stats.newestUnclaimedAlertType + "] ")
                            .m_130940_(ChatFormatting.RED))
                    .m_7220_(Component.m_237113_(timeAgo(stats.newestUnclaimedAlertTimeMillis))
                            .m_130940_(ChatFormatting.AQUA))
                    .m_7220_(Component.m_237113_(" in " + stats.newestUnclaimedAlertWorld)
                            .m_130940_(ChatFormatting.DARK_GRAY)));
        }

        src.m_243053_(Component.m_237113_(""));
        src.m_243053_(Component.m_237113_("Shortcuts: ")
                .m_130940_(ChatFormatting.DARK_GRAY)
                .m_7220_(queueShortcutComponent("UNREVIEWED", "/Blockmemory Incidents Unreviewed"))
                .m_7220_(Component.m_237113_(" "))
                .m_7220_(queueShortcutComponent("ALERTS", "/Blockmemory Alerts"))
                .m_7220_(Component.m_237113_(" "))
                .m_7220_(queueShortcutComponent("INCIDENTS", "/Blockmemory Incidents")));

        return 1;
    }

    /**
     * Sends nothing when the player or its server is null or when no work is pending. Otherwise
     * both counts appear even if one is zero, e.g. "[BlockMemory] Staff queue: 2 unreviewed
     * incident(s), 0 unclaimed alert(s)."
     */
    public static void sendQueueJoinNotice(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return;

        StaffQueueStats stats = collectStaffQueueStats(player.m_20194_());
        if (!stats.hasPendingWork()) return;

        player.m_213846_(Component.m_237113_("[BlockMemory] Staff queue: ")
                .m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(stats.unreviewedIncidents + " unreviewed incident(s), ")
                        .m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(stats.unclaimedAlerts + " unclaimed alert(s).")
                        .m_130940_(ChatFormatting.YELLOW)));

        // Follows the same rule as the queue view: the line appears only when a dated unreviewed
        // incident was found.
        if (stats.oldestUnreviewedIncidentId > 0L) {
            player.m_213846_(Component.m_237113_("Oldest incident: ")
                    .m_130940_(ChatFormatting.DARK_GRAY)
                    .m_7220_(Component.m_237113_("#" + stats.oldestUnreviewedIncidentId)
                            .m_130940_(ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_(" (" + timeAgo(stats.oldestUnreviewedIncidentTimeMillis) + ")")
                            .m_130940_(ChatFormatting.DARK_GRAY)));
        }

        // Points to the full queue view instead of repeating the breakdown, so this notice stays
        // to two or three lines.
        player.m_213846_(Component.m_237113_("Run /Blockmemory Queue for details.")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * Appends " [CLAIMED: name]" to the given line in place, so the caller keeps sending the same
     * component. An unclaimed (null) UUID leaves the line unchanged. The name shown comes from
     * resolveDisplayNameForUuid rather than the raw UUID.
     */
    private static void appendClaimTag(CommandSourceStack src, MutableComponent line, UUID claimedBy) {
        if (claimedBy == null) return;

        line.m_7220_(Component.m_237113_(" [CLAIMED: ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(resolveDisplayNameForUuid(src, claimedBy)).m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("]").m_130940_(ChatFormatting.GRAY));
    }

}
