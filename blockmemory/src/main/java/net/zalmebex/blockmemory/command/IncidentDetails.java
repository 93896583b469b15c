/*
 * Shows one incident in detail. runIncidentInspect searches the level's BlockMemoryData, first the
 * TNT death records and then the suffocation records, for a matching incidentId, and passes the
 * first hit to a renderer for that type. Each renderer resolves a name for the responsible player
 * and reads the incident's IncidentMeta. It then sends labelled lines to the source and ends with
 * a Location line that holds a teleport part and two copy parts. The one-line summary is built
 * inside each renderer, and the multi-line report comes from the matching build*Report method.
 * Both are built from the same record and meta, so any field added to one should be considered for
 * the other.
 */
package net.zalmebex.blockmemory.command;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3218;
import net.zalmebex.blockmemory.data.BlockMemoryData;

/**
 * Package-private and static-only, used from IncidentCommands as the inspect handler.
 */
final class IncidentDetails {
    private IncidentDetails() {}

    /**
     * Returns 1 after sending the first matching record and 0 after the not-found message. TNT
     * records are scanned before suffocation records, so if an id appeared in both lists only the
     * TNT record would be shown. Both scans are linear over the whole list.
     */
    static int runIncidentInspect(CommandContext<class_2168> ctx) {
        class_3218 level = ctx.getSource().method_9225();
        long id = LongArgumentType.getLong(ctx, "id");
        BlockMemoryData data = BlockMemoryData.get(level);

        for (BlockMemoryData.TntDeathRecord r : data.tntDeaths) {
            if (r.incidentId == id) {
                sendTntIncident(ctx.getSource(), r);
                return 1;
            }
        }
        for (BlockMemoryData.SuffocationDeathRecord r : data.suffocationDeaths) {
            if (r.incidentId == id) {
                sendSuffocationIncident(ctx.getSource(), r);
                return 1;
            }
        }

        // Only reached when neither list holds the id, for example "Inspect 42" when no record has
        // incidentId 42.
        ctx.getSource().method_9213(
                class_2561.method_43470("[BlockMemory] Incident #" + id + " not found.")
                        .method_27692(class_124.field_1061));
        return 0;
    }

    /**
     * Works out the owner text first. A null owner leaves "UNKNOWN". A non-null owner is looked up
     * in the source's level with method_18470, which gives the player's name when found and
     * otherwise the raw UUID string. So an owner with a UUID who is not found prints the UUID,
     * never "UNKNOWN".
     */
    static void sendTntIncident(class_2168 source, BlockMemoryData.TntDeathRecord r) {
        String ownerName = "UNKNOWN";
        if (r.owner != null) {
            class_1657 p = source.method_9225().method_18470(r.owner);
            ownerName = (p != null) ? p.method_5477().getString() : r.owner.toString();
        }
        // The long explanatory label replaces the plain "UNKNOWN" sentinel. This same ownerDisplay
        // goes into the chat line, the summary ("Killer=") and the report.
        String ownerDisplay = ownerName.equals("UNKNOWN") ? "UNKNOWN (no owner data was recorded by BlockMemory)" : ownerName;

        source.method_45068(class_2561.method_43470("[BlockMemory] TNT Incident #" + r.incidentId)
                .method_27695(class_124.field_1065, class_124.field_1067));
        // meta is used without a null check (meta.state), so getIncidentMeta must return an object
        // for every id that reaches this method.
        BlockMemoryData data = BlockMemoryData.get(source.method_9225());
        BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(r.incidentId);
        // Only REVIEWED, FALSE_POSITIVE and ACTION_TAKEN get their own formatting. Every other
        // state, including any state added later, falls to the default.
        class_124 stateColor = switch (meta.state) {
            case REVIEWED -> class_124.field_1060;
            case FALSE_POSITIVE -> class_124.field_1063;
            case ACTION_TAKEN -> class_124.field_1065;
            default -> class_124.field_1061;
        };
        source.method_45068(class_2561.method_43470(" Review status: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(meta.state.name()).method_27692(stateColor)));
        // Reviewer and claimer lines are optional. A null UUID skips the name line, and a
        // timestamp of 0 or below counts as never set and skips the time line.
        if (meta.reviewedBy != null) {
            source.method_45068(class_2561.method_43470(" Reviewed by: ").method_27692(class_124.field_1075)
                    .method_10852(class_2561.method_43470(CommandSupport.resolveDisplayNameForUuid(source, meta.reviewedBy)).method_27692(class_124.field_1054)));
        }
        if (meta.reviewedAtMillis > 0) {
            source.method_45068(class_2561.method_43470(" Reviewed: ").method_27692(class_124.field_1075)
                    .method_10852(class_2561.method_43470(CommandSupport.timeAgo(meta.reviewedAtMillis)).method_27692(class_124.field_1075)));
        }
        if (meta.claimedBy != null) {
            source.method_45068(class_2561.method_43470(" Claimed by: ").method_27692(class_124.field_1075)
                    .method_10852(class_2561.method_43470(CommandSupport.resolveDisplayNameForUuid(source, meta.claimedBy)).method_27692(class_124.field_1054)));
        }
        if (meta.claimedAtMillis > 0) {
            source.method_45068(class_2561.method_43470(" Claimed: ").method_27692(class_124.field_1075)
                    .method_10852(class_2561.method_43470(CommandSupport.timeAgo(meta.claimedAtMillis)).method_27692(class_124.field_1075)));
        }
        source.method_45068(class_2561.method_43470(" Victim: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(r.victimName).method_27692(class_124.field_1061)));
        source.method_45068(class_2561.method_43470(" Owner: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(ownerDisplay).method_27692(class_124.field_1054)));
        source.method_45068(class_2561.method_43470(" Time: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(CommandSupport.timeAgo(r.timeMillis)).method_27692(class_124.field_1075)));

        // Single-line text for the copy-summary part. A TNT record with incidentId 7 at position
        // 10 64 -3 in state REVIEWED gives "Incident #7 [TNT] Victim=<name> Killer=<ownerDisplay>
        // Time=<timeAgo> Pos=10 64 -3 State=REVIEWED".
        String summary = "Incident #" + r.incidentId + " [TNT] Victim=" + r.victimName + " Killer=" + ownerDisplay
                + " Time=" + CommandSupport.timeAgo(r.timeMillis) + " Pos=" + r.deathPos.method_10263() + " " + r.deathPos.method_10264() + " " + r.deathPos.method_10260()
                + " State=" + meta.state.name();
        String report = buildTntIncidentReport(source, r, ownerDisplay, meta);
        // Sends the position, then [TP], then the summary copy part, then the report copy part,
        // each joined with a single space.
        source.method_45068(class_2561.method_43470(" Location: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(r.deathPos.method_23854()).method_27692(class_124.field_1060))
                .method_10852(class_2561.method_43470(" ").method_10852(tpComponent(r.deathPos)))
                .method_10852(class_2561.method_43470(" ").method_10852(CommandSupport.copySummaryComponent(summary)))
                .method_10852(class_2561.method_43470(" ").method_10852(CommandSupport.reportCopyComponent(report)))
        );
    }

    /**
     * Resolves the placer the same way the TNT renderer resolves the owner. It reads the same
     * meta, but prints only the review state here, with no reviewer or claim lines; the report
     * still includes those fields.
     */
    static void sendSuffocationIncident(class_2168 source, BlockMemoryData.SuffocationDeathRecord r) {
        String placerName = "UNKNOWN";
        if (r.placer != null) {
            class_1657 p = source.method_9225().method_18470(r.placer);
            placerName = (p != null) ? p.method_5477().getString() : r.placer.toString();
        }
        String placerDisplay = placerName.equals("UNKNOWN") ? "UNKNOWN (no placer data was recorded by BlockMemory)" : placerName;

        source.method_45068(class_2561.method_43470("[BlockMemory] Suffocation Incident #" + r.incidentId)
                .method_27695(class_124.field_1079, class_124.field_1067));
        BlockMemoryData data = BlockMemoryData.get(source.method_9225());
        BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(r.incidentId);
        class_124 stateColor = switch (meta.state) {
            case REVIEWED -> class_124.field_1060;
            case FALSE_POSITIVE -> class_124.field_1063;
            case ACTION_TAKEN -> class_124.field_1065;
            default -> class_124.field_1061;
        };
        source.method_45068(class_2561.method_43470(" Review status: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(meta.state.name()).method_27692(stateColor)));

        source.method_45068(class_2561.method_43470(" Victim: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(r.victimName).method_27692(class_124.field_1061)));
        source.method_45068(class_2561.method_43470(" Placed by: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(placerDisplay).method_27692(class_124.field_1054)));
        // The extra Reason line appears when placerName is still "UNKNOWN", which is the case when
        // the record has no placer UUID.
        if (placerName.equals("UNKNOWN")) {
            source.method_45068(class_2561.method_43470("  Reason: ").method_27692(class_124.field_1075)
                    .method_10852(class_2561.method_43470("Block placement UUID missing at time of record").method_27692(class_124.field_1080)));
        }
        source.method_45068(class_2561.method_43470(" Time: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(CommandSupport.timeAgo(r.timeMillis)).method_27692(class_124.field_1075)));

        // Same shape as the TNT summary, but tagged [SUFFOCATION] and with "TrappedBy=" in place
        // of "Killer=".
        String summary = "Incident #" + r.incidentId + " [SUFFOCATION] Victim=" + r.victimName + " TrappedBy=" + placerDisplay
                + " Time=" + CommandSupport.timeAgo(r.timeMillis) + " Pos=" + r.deathPos.method_10263() + " " + r.deathPos.method_10264() + " " + r.deathPos.method_10260()
                + " State=" + meta.state.name();
        String report = buildSuffocationIncidentReport(source, r, placerDisplay, meta);
        source.method_45068(class_2561.method_43470(" Location: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(r.deathPos.method_23854()).method_27692(class_124.field_1060))
                .method_10852(class_2561.method_43470(" ").method_10852(tpComponent(r.deathPos)))
                .method_10852(class_2561.method_43470(" ").method_10852(CommandSupport.copySummaryComponent(summary)))
                .method_10852(class_2561.method_43470(" ").method_10852(CommandSupport.reportCopyComponent(report)))
        );
    }

    /**
     * The click runs "/tp x y z" from the block's integer coordinates; position (10, 64, -3)
     * becomes "/tp 10 64 -3". The command holds only coordinates and no world.
     */
    static class_2561 tpComponent(class_2338 pos) {
        return class_2561.method_43470("[TP]")
                .method_27694(style -> style
                        .method_10977(class_124.field_1060)
                        .method_10982(true)
                        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Teleport to incident location")))
                        .method_10958(new class_2558(class_2558.class_2559.field_11750,
                                "/tp " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260())));
    }

    /**
     * Blank or null notes, a null reviewer or claimer, and timestamps of 0 or below all print
     * "none". The World line names the source's level, the same level whose BlockMemoryData was
     * searched, and not a value stored on the record.
     */
    static String buildTntIncidentReport(class_2168 source, BlockMemoryData.TntDeathRecord r, String ownerDisplay, BlockMemoryData.IncidentMeta meta) {
        String note = (meta.staffNote == null || meta.staffNote.isBlank()) ? "none" : meta.staffNote;
        String reviewedBy = (meta.reviewedBy != null) ? CommandSupport.resolveDisplayNameForUuid(source, meta.reviewedBy) : "none";
        String reviewedAt = (meta.reviewedAtMillis > 0) ? CommandSupport.timeAgo(meta.reviewedAtMillis) : "none";
        String claimedBy = (meta.claimedBy != null) ? CommandSupport.resolveDisplayNameForUuid(source, meta.claimedBy) : "none";
        String claimedAt = (meta.claimedAtMillis > 0) ? CommandSupport.timeAgo(meta.claimedAtMillis) : "none";
        return "[BlockMemory Incident Report]\n"
                + "ID: " + r.incidentId + "\n"
                + "Type: TNT\n"
                + "State: " + meta.state.name() + "\n"
                + "Reviewed by: " + reviewedBy + "\n"
                + "Reviewed at: " + reviewedAt + "\n"
                + "Claimed by: " + claimedBy + "\n"
                + "Claimed at: " + claimedAt + "\n"
                + "Time: " + CommandSupport.timeAgo(r.timeMillis) + "\n"
                + "World: " + source.method_9225().method_27983().method_29177() + "\n"
                + "Position: " + r.deathPos.method_10263() + " " + r.deathPos.method_10264() + " " + r.deathPos.method_10260() + "\n"
                + "Victim: " + r.victimName + "\n"
                + "Owner: " + ownerDisplay + "\n"
                + "Staff note: " + note;
    }

    /**
     * Keeps the TNT report's line order, with "Type: SUFFOCATION" and "Placed by:" instead of
     * "Owner:". Keep the two in step so that copied reports stay comparable.
     */
    static String buildSuffocationIncidentReport(class_2168 source, BlockMemoryData.SuffocationDeathRecord r, String placerDisplay, BlockMemoryData.IncidentMeta meta) {
        String note = (meta.staffNote == null || meta.staffNote.isBlank()) ? "none" : meta.staffNote;
        String reviewedBy = (meta.reviewedBy != null) ? CommandSupport.resolveDisplayNameForUuid(source, meta.reviewedBy) : "none";
        String reviewedAt = (meta.reviewedAtMillis > 0) ? CommandSupport.timeAgo(meta.reviewedAtMillis) : "none";
        String claimedBy = (meta.claimedBy != null) ? CommandSupport.resolveDisplayNameForUuid(source, meta.claimedBy) : "none";
        String claimedAt = (meta.claimedAtMillis > 0) ? CommandSupport.timeAgo(meta.claimedAtMillis) : "none";
        return "[BlockMemory Incident Report]\n"
                + "ID: " + r.incidentId + "\n"
                + "Type: SUFFOCATION\n"
                + "State: " + meta.state.name() + "\n"
                + "Reviewed by: " + reviewedBy + "\n"
                + "Reviewed at: " + reviewedAt + "\n"
                + "Claimed by: " + claimedBy + "\n"
                + "Claimed at: " + claimedAt + "\n"
                + "Time: " + CommandSupport.timeAgo(r.timeMillis) + "\n"
                + "World: " + source.method_9225().method_27983().method_29177() + "\n"
                + "Position: " + r.deathPos.method_10263() + " " + r.deathPos.method_10264() + " " + r.deathPos.method_10260() + "\n"
                + "Victim: " + r.victimName + "\n"
                + "Placed by: " + placerDisplay + "\n"
                + "Staff note: " + note;
    }
}
