/*
 * Builds the staff list of recent incidents. It gathers the unarchived TNT and suffocation death
 * records from the level's stored data, sorts them newest first, and filters them by kind or
 * review state. It then renders up to a configured number of entries. Each entry is a header line
 * with hover summary and action buttons, followed by an actor line and an optional note preview.
 * Both record kinds are unpacked into the same locals so one rendering path serves them.
 */
package net.zalmebex.blockmemory.command;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3218;
import net.minecraft.class_5250;
import net.zalmebex.blockmemory.config.BlockMemoryConfig;
import net.zalmebex.blockmemory.data.BlockMemoryData;

final class IncidentListing {
    private IncidentListing() {}

    /**
     * Immutable tuple of an incident id, its time, and labels for the incident type and a player's
     * role in it.
     */
    static class PlayerIncidentLink {
        final long incidentId;
        final long timeMillis;
        final String typeLabel;
        final String roleLabel;

        PlayerIncidentLink(long incidentId, long timeMillis, String typeLabel, String roleLabel) {
            this.incidentId = incidentId;
            this.timeMillis = timeMillis;
            this.typeLabel = typeLabel;
            this.roleLabel = roleLabel;
        }
    }

    /**
     * Unfiltered variant; passing a null filter makes passesFilter accept every incident.
     */
    static int showIncidents(class_2168 source) {
        return showIncidents(source, null);
    }

    static int showIncidents(class_2168 source, String filter) {
        class_3218 level = source.method_9225();
        BlockMemoryData data = BlockMemoryData.get(level);

        // Wraps either record kind; isTnt decides which type record is cast back to below, so the
        // flag and the stored object must always match.
        record IncidentView(long incidentId, long timeMillis, boolean isTnt, Object record) {}
        List<IncidentView> incidents = new ArrayList<>();
        for (var d : data.tntDeaths) {
            // Archived incidents are dropped before sorting, so they never count toward the page
            // limit.
            if (data.isIncidentArchived(d.incidentId)) continue;
            incidents.add(new IncidentView(d.incidentId, d.timeMillis, true, d));
        }
        for (var d : data.suffocationDeaths) {
            if (data.isIncidentArchived(d.incidentId)) continue;
            incidents.add(new IncidentView(d.incidentId, d.timeMillis, false, d));
        }
        // Sorts by descending timeMillis; List.sort is stable, so equal timestamps keep TNT
        // entries ahead of suffocation ones.
        incidents.sort((a, b) -> Long.compare(b.timeMillis, a.timeMillis));

        source.method_45068(class_2561.method_43470("[BlockMemory] Recent Incidents:").method_27695(class_124.field_1067, class_124.field_1065));
        int shown = 0;
        int limit = BlockMemoryConfig.INCIDENTS_PER_PAGE.get();
        for (IncidentView iv : incidents) {
            // The limit is checked before filtering and shown grows only for rendered entries, so
            // skipped entries don't use up the page; with limit 5 and the first three filtered
            // out, five still appear if enough remain.
            if (shown >= limit) break;
            BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(iv.incidentId);
            if (!passesFilter(iv.isTnt, meta, filter)) continue;
            // Picks a colour per review state; any state not listed, such as UNREVIEWED, takes the
            // default.
            class_124 stateColor = switch (meta.state) {
                case REVIEWED -> class_124.field_1060;
                case FALSE_POSITIVE -> class_124.field_1063;
                case ACTION_TAKEN -> class_124.field_1065;
                default -> class_124.field_1061;
            };
            class_5250 stateTag = class_2561.method_43470("[" + meta.state.name() + "] ").method_27695(stateColor, class_124.field_1067);
            long id;
            long time;
            class_2338 position;
            String victim;
            UUID actor;
            String type;
            String actorLabel;
            // Unpacks the record into shared locals; TNT incidents attribute the owner,
            // suffocation incidents the recorded placer.
            if (iv.isTnt) {
                BlockMemoryData.TntDeathRecord record = (BlockMemoryData.TntDeathRecord) iv.record;
                id = record.incidentId; time = record.timeMillis; position = record.deathPos;
                victim = record.victimName; actor = record.owner; type = "TNT"; actorLabel = "TNT owner";
            } else {
                BlockMemoryData.SuffocationDeathRecord record = (BlockMemoryData.SuffocationDeathRecord) iv.record;
                id = record.incidentId; time = record.timeMillis; position = record.deathPos;
                victim = record.victimName; actor = record.placer; type = "SUFFOCATION"; actorLabel = "Recorded placer";
            }
            // A null actor means no attribution was stored, so a fixed label replaces the name
            // lookup.
            String actorName = actor == null ? "unknown (no attribution recorded)" : CommandSupport.resolveDisplayNameForUuid(source, actor);
            // Plain-text summary reused as the header's hover text and as the copy payload; the
            // note line is added only for a non-blank note.
            String summary = "Incident #" + id + " [" + type + "] | Victim=" + victim + " | " + actorLabel + "=" + actorName +
                    " | State=" + meta.state.name() + " | Position=" + position.method_23854() + " | World=" + level.method_27983().method_29177() + " | " + CommandSupport.timeAgo(time) +
                    (meta.staffNote != null && !meta.staffNote.isBlank() ? "\nNote: " + meta.staffNote : "");
            class_5250 header = class_2561.method_43470("#" + id + " ").method_27692(class_124.field_1075)
                    .method_10852(stateTag)
                    .method_10852(class_2561.method_43470("[" + type + "] ").method_27692(iv.isTnt ? class_124.field_1061 : class_124.field_1065))
                    .method_10852(class_2561.method_43470(victim).method_27692(class_124.field_1068))
                    .method_10852(class_2561.method_43470(" | " + CommandSupport.timeAgo(time)).method_27692(class_124.field_1080));
            CommandSupport.appendClaimTag(source, header, meta.claimedBy);
            header.method_27694(style -> style.method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(summary))));
            // DETAILS runs the inspect subcommand for this id, followed by the teleport and copy
            // controls, separated by spaces.
            header.method_10852(class_2561.method_43470(" "))
                  .method_10852(CommandText.button("DETAILS", "/Blockmemory Incidents Inspect " + id))
                  .method_10852(class_2561.method_43470(" "))
                  .method_10852(IncidentDetails.tpComponent(position))
                  .method_10852(class_2561.method_43470(" "))
                  .method_10852(CommandSupport.copySummaryComponent(summary));
            source.method_45068(header);
            source.method_45068(CommandText.field(actorLabel, actorName));
            if (meta.staffNote != null && !meta.staffNote.isBlank()) {
                // Notes longer than 72 characters keep their first 69 plus "...", so a
                // 100-character note previews as exactly 72 characters; the full note stays in the
                // hover.
                String preview = meta.staffNote.length() > 72 ? meta.staffNote.substring(0, 69) + "..." : meta.staffNote;
                source.method_45068(CommandText.field("Note", preview).method_27694(style -> style.method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(meta.staffNote)))));
            }
            shown++;
        }
        // Returns 0 when nothing was rendered, including when every incident was filtered out;
        // otherwise 1.
        if (shown == 0) {
            source.method_45068(class_2561.method_43470("[BlockMemory] No incidents recorded.").method_27692(class_124.field_1080));
            return 0;
        }
        return 1;
    }

    /**
     * Matches case-insensitively; null or unrecognised filters accept everything, type filters
     * test isTnt, and state filters compare meta.state.
     */
    static boolean passesFilter(boolean isTnt, BlockMemoryData.IncidentMeta meta, String filter) {
        if (filter == null) return true;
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
}
