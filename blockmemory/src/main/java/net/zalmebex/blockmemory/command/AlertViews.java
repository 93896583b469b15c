/*
 * Turns stored alert records from BlockMemoryData into chat output for a command source. It offers
 * three views: a numbered list of recent alerts capped at 15, an uncapped list of archived alerts,
 * and a detailed view of one alert looked up by id. Recent and inspected alerts carry a teleport
 * button from alertTpComponent and a one-line copy summary from buildAlertHistoryCopySummary. The
 * inspect view also adds the multi-line text from buildAlertReport, and CommandSupport wraps both
 * texts in copy components. No state is kept between calls: each command method reads the current
 * level's data again and returns 1, except inspect, which returns 0 when the id is unknown.
 */
package net.zalmebex.blockmemory.command;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3218;
import net.minecraft.class_5250;
import net.zalmebex.blockmemory.data.BlockMemoryData;

final class AlertViews {
    /**
     * Only static helpers live here, so the private constructor stops instances from being made.
     */
    private AlertViews() {
    }

    /**
     * Joins the alert's fields into one line split by " | ", in a fixed order. For example, id 7
     * with center chunk (3, -2), radius 2, window 60, 40 removals, no area and no top actors gives
     * "Alert #7 [TYPE] Time=... | World=... | Chunks=(3, -2) | Radius=2 | Window=60s | Removals=40
     * | Top=None".
     */
    static String buildAlertHistoryCopySummary(BlockMemoryData.AlertRecord record) {
        StringBuilder sb = new StringBuilder();
        sb.append("Alert #").append(record.alertId)
            .append(" [").append(record.type.name()).append("] ")
            .append("Time=").append(CommandSupport.timeAgo(record.timeMillis)).append(" | ");

        // The Area segment, with its separator, is left out entirely when the name is null or
        // blank, so the number of segments depends on the record.
        if (record.watchedAreaName != null && !record.watchedAreaName.isBlank()) {
            sb.append("Area=").append(record.watchedAreaName).append(" | ");
        }

        sb.append("World=").append(record.dimensionId).append(" | ")
            .append("Chunks=(").append(record.centerChunkX).append(", ").append(record.centerChunkZ).append(")")
            .append(" | ")
            .append("Radius=").append(record.radiusChunks).append(" | ")
            .append("Window=").append(record.windowSeconds).append("s").append(" | ")
            .append("Removals=").append(record.totalRemovals).append(" | ")
            .append("Top=").append(record.topActorsSummary == null || record.topActorsSummary.isBlank() ? "None" : record.topActorsSummary);

        return sb.toString();
    }

    /**
     * Builds a "[TP]" component with hover text and a click action that holds a /tp command built
     * from the integer block coordinates of pos. For pos (10, 64, -5) the command is "/tp 10 64
     * -5". pos is dereferenced directly, so it must not be null.
     */
    static class_2561 alertTpComponent(class_2338 pos) {
        return class_2561.method_43470("[TP]")
            .method_27694(s -> s.method_10977(class_124.field_1060).method_10982(true)
                .method_10949(new class_2568(class_2568.class_5247.field_24342,
                    class_2561.method_43470("Teleport to alert location")))
                .method_10958(new class_2558(class_2558.class_2559.field_11750,
                    "/tp " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260())));
    }

    /**
     * Alerts are shown in the order getAlertHistory returns them, and only the first 15 are shown.
     * The header is always sent, even when the list is empty.
     */
    static int showAlerts(class_2168 source) {
        class_3218 level = source.method_9225();
        BlockMemoryData data = BlockMemoryData.get(level);
        List<BlockMemoryData.AlertRecord> alerts = data.getAlertHistory();

        source.method_45068(class_2561.method_43470("[BlockMemory] Recent Alerts:")
            .method_27695(class_124.field_1065, class_124.field_1067));

        // An empty history is still a successful run: it returns 1 after the header and a
        // placeholder line.
        if (alerts.isEmpty()) {
            source.method_45068(class_2561.method_43470("  No alerts recorded in this dimension.")
                .method_27692(class_124.field_1080));
            return 1;
        }

        int shown = 0;
        int max = 15;
        for (BlockMemoryData.AlertRecord record : alerts) {
            // The loop stops once 15 lines have been sent. Later alerts are skipped, and nothing
            // tells the viewer how many were left out.
            if (shown >= max) {
                break;
            }

            // Alerts with no area name are labelled by dimension id followed by the center chunk
            // in parentheses, so every line still shows where the alert happened.
            String areaLabel = record.watchedAreaName != null && !record.watchedAreaName.isBlank()
                ? record.watchedAreaName
                : record.dimensionId + " (" + record.centerChunkX + ", " + record.centerChunkZ + ")";
            String copySummary = buildAlertHistoryCopySummary(record);

            // Java evaluates shown + 1 before joining it to the string, so the first line reads
            // "1. " and not "01. ".
            class_5250 line = class_2561.method_43470(shown + 1 + ". ")
                .method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470("[" + record.type.name() + "] ").method_27692(class_124.field_1061))
                .method_10852(class_2561.method_43470(areaLabel).method_27692(class_124.field_1054))
                .method_10852(class_2561.method_43470(" - ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(record.totalRemovals + " removals").method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(" - ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(CommandSupport.timeAgo(record.timeMillis)).method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470(" [ID: ").method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470(String.valueOf(record.alertId)).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470("]").method_27692(class_124.field_1080));
            // The claim tag goes through CommandSupport with the line still being built. This puts
            // it after the id bracket and before the TP and copy buttons that follow.
            CommandSupport.appendClaimTag(source, line, record.claimedBy);
            line
                .method_10852(class_2561.method_43470(" ").method_10852(alertTpComponent(record.triggerPos)))
                .method_10852(class_2561.method_43470(" ").method_10852(CommandSupport.copySummaryComponent(copySummary)));

            source.method_45068(line);
            shown++;
        }

        return 1;
    }

    /**
     * Unlike showAlerts, this list has no cap, and each entry shows only id, type and age, with no
     * buttons.
     */
    static int showArchivedAlerts(class_2168 source) {
        List<BlockMemoryData.AlertRecord> alerts = BlockMemoryData.get(source.method_9225()).getArchivedAlertHistory();
        source.method_45068(class_2561.method_43470("[BlockMemory] Archived Alerts:")
            .method_27695(class_124.field_1065, class_124.field_1067));
        if (alerts.isEmpty()) {
            source.method_45068(class_2561.method_43470("  None in this dimension.")
                .method_27692(class_124.field_1080));
            return 1;
        }

        for (BlockMemoryData.AlertRecord record : alerts) {
            source.method_45068(class_2561.method_43470("  #" + record.alertId + " [" + record.type.name() + "] ")
                .method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(CommandSupport.timeAgo(record.timeMillis)).method_27692(class_124.field_1075)));
        }
        return 1;
    }

    /**
     * Reads the long argument named "id" and looks it up in the current level's data. An unknown
     * id sends a not-found message and returns 0, which Brigadier counts as no success.
     */
    static int runAlertInspect(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        class_3218 level = source.method_9225();
        BlockMemoryData data = BlockMemoryData.get(level);
        long id = LongArgumentType.getLong(ctx, "id");
        BlockMemoryData.AlertRecord record = data.getAlertRecord(id);

        if (record == null) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Alert #" + id + " not found.")
                .method_27692(class_124.field_1061));
            return 0;
        }

        // Both texts are built in full before any line is sent, because they are baked into the
        // copy buttons on the Trigger line.
        String copySummary = buildAlertHistoryCopySummary(record);
        String report = buildAlertReport(source, record);

        source.method_45068(class_2561.method_43470("[BlockMemory] Alert #" + record.alertId)
            .method_27695(class_124.field_1065, class_124.field_1067));
        source.method_45068(class_2561.method_43470(" Type: ").method_27692(class_124.field_1075)
            .method_10852(class_2561.method_43470(record.type.name()).method_27692(class_124.field_1061)));
        source.method_45068(class_2561.method_43470(" Time: ").method_27692(class_124.field_1075)
            .method_10852(class_2561.method_43470(CommandSupport.timeAgo(record.timeMillis)).method_27692(class_124.field_1075)));
        if (record.watchedAreaName != null && !record.watchedAreaName.isBlank()) {
            source.method_45068(class_2561.method_43470(" Area: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(record.watchedAreaName).method_27692(class_124.field_1054)));
        } else {
            source.method_45068(class_2561.method_43470(" Area: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470("none").method_27692(class_124.field_1080)));
        }
        // The claimer and the claim time are checked separately. A claimedAtMillis of 0 or less
        // means no claim time line is shown, whatever claimedBy holds.
        if (record.claimedBy != null) {
            source.method_45068(class_2561.method_43470(" Claimed by: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(CommandSupport.resolveDisplayNameForUuid(source, record.claimedBy))
                    .method_27692(class_124.field_1054)));
        }
        if (record.claimedAtMillis > 0) {
            source.method_45068(class_2561.method_43470(" Claimed: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(CommandSupport.timeAgo(record.claimedAtMillis)).method_27692(class_124.field_1075)));
        }
        source.method_45068(class_2561.method_43470(" World: ").method_27692(class_124.field_1075)
            .method_10852(class_2561.method_43470(record.dimensionId).method_27692(class_124.field_1068)));
        // All three buttons sit on this one line: teleport to the trigger position, copy the
        // one-line summary, and copy the full report.
        source.method_45068(class_2561.method_43470(" Trigger: ").method_27692(class_124.field_1075)
            .method_10852(class_2561.method_43470(record.triggerPos.method_23854()).method_27692(class_124.field_1068))
            .method_10852(class_2561.method_43470(" ").method_10852(alertTpComponent(record.triggerPos)))
            .method_10852(class_2561.method_43470(" ").method_10852(CommandSupport.copySummaryComponent(copySummary)))
            .method_10852(class_2561.method_43470(" ").method_10852(CommandSupport.reportCopyComponent(report))));
        source.method_45068(class_2561.method_43470(" Center chunk: ").method_27692(class_124.field_1075)
            .method_10852(class_2561.method_43470("(" + record.centerChunkX + ", " + record.centerChunkZ + ")")
                .method_27692(class_124.field_1068)));
        // The unit is singular only for exactly 1. A radius of 0 or 2 reads "chunks".
        source.method_45068(class_2561.method_43470(" Radius: ").method_27692(class_124.field_1075)
            .method_10852(class_2561.method_43470(record.radiusChunks + " chunk" + (record.radiusChunks == 1 ? "" : "s"))
                .method_27692(class_124.field_1068)));
        source.method_45068(class_2561.method_43470(" Window: ").method_27692(class_124.field_1075)
            .method_10852(class_2561.method_43470(record.windowSeconds + "s").method_27692(class_124.field_1068)));
        source.method_45068(class_2561.method_43470(" Tracked removals: ").method_27692(class_124.field_1075)
            .method_10852(class_2561.method_43470(String.valueOf(record.totalRemovals)).method_27692(class_124.field_1068)));
        source.method_45068(class_2561.method_43470(" Top actors: ").method_27692(class_124.field_1075)
            .method_10852(class_2561.method_43470(record.topActorsSummary == null || record.topActorsSummary.isBlank()
                    ? "None" : record.topActorsSummary)
                .method_27692(class_124.field_1054)));

        return 1;
    }

    /**
     * Produces a newline-separated report with the fields in a fixed order and no trailing
     * newline. A missing area, claimer or claim time prints "none", and missing top actors print
     * "None". The claimer's UUID is turned into a display name through the given source, so the
     * text can differ depending on who runs the command.
     */
    static String buildAlertReport(class_2168 source, BlockMemoryData.AlertRecord record) {
        String area = record.watchedAreaName != null && !record.watchedAreaName.isBlank() ? record.watchedAreaName : "none";
        String topActors = record.topActorsSummary == null || record.topActorsSummary.isBlank() ? "None" : record.topActorsSummary;
        String claimedBy = record.claimedBy != null ? CommandSupport.resolveDisplayNameForUuid(source, record.claimedBy) : "none";
        String claimedAt = record.claimedAtMillis > 0 ? CommandSupport.timeAgo(record.claimedAtMillis) : "none";
        return "[BlockMemory Alert Report]\n"
            + "ID: " + record.alertId + "\n"
            + "Type: " + record.type.name() + "\n"
            + "Time: " + CommandSupport.timeAgo(record.timeMillis) + "\n"
            + "Area: " + area + "\n"
            + "Claimed by: " + claimedBy + "\n"
            + "Claimed at: " + claimedAt + "\n"
            + "World: " + record.dimensionId + "\n"
            + "Trigger position: " + record.triggerPos.method_10263() + " " + record.triggerPos.method_10264() + " " + record.triggerPos.method_10260() + "\n"
            + "Center chunk: " + record.centerChunkX + " " + record.centerChunkZ + "\n"
            + "Radius: " + record.radiusChunks + " chunk" + (record.radiusChunks == 1 ? "" : "s") + "\n"
            + "Window: " + record.windowSeconds + "s\n"
            + "Tracked removals: " + record.totalRemovals + "\n"
            + "Top actors: " + topActors;
    }
}
