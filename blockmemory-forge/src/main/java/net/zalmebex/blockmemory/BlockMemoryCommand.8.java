/*
 * Builds the chat output of staff commands that list recorded TNT and suffocation death incidents
 * and inspect a single one, all read from the BlockMemoryData of the command source's level.
 * showIncidents merges both record lists into one newest-first view, filters each entry through
 * passesFilter using its review metadata, and prints at most the configured page size.
 * runIncidentInspect finds one incident by id and hands it to sendTntIncident or
 * sendSuffocationIncident for a longer report. Every view colours the review state the same way
 * and attaches a clickable [TP] button from tpComponent plus copyable summary and report
 * components from sibling helpers.
 */
package net.zalmebex.blockmemory;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.context.CommandContext;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Holds only static helpers; every method shown here is private, so they are reached through other
 * members of the same class rather than from outside.
 */
public class BlockMemoryCommand {

    // ── Incident list ────────────────────────────────────────────────────

    private static int showIncidents(CommandSourceStack source, String filter) {
        // Returns 1 when at least one incident was printed and 0 otherwise. The level is read once
        // here, and the same level is used both to load the stored data and to resolve player
        // UUIDs into names.
        ServerLevel level = source.m_81372_();
        BlockMemoryData data = BlockMemoryData.get(level);

        // Local wrapper that lets TNT and suffocation records share one list and one sort. The
        // record is kept as a plain Object and cast back later according to isTnt, so the flag and
        // the record type must always be set together.
        class IncidentView {
            final long incidentId;
            final long timeMillis;
            final boolean isTnt;
            final Object record;
            IncidentView(long id, long time, boolean isTnt, Object rec) {
                this.incidentId = id;
                this.timeMillis = time;
                this.isTnt = isTnt;
                this.record = rec;
            }
        }

        // TNT records are added first and suffocation records after them; the order only matters
        // for equal timestamps, which the sort below leaves in this insertion order because
        // List.sort is stable.
        List<IncidentView> incidents = new ArrayList<>();
        for (BlockMemoryData.TntDeathRecord d : data.tntDeaths) {
            incidents.add(new IncidentView(d.incidentId, d.timeMillis, true, d));
        }
        for (BlockMemoryData.SuffocationDeathRecord d : data.suffocationDeaths) {
            incidents.add(new IncidentView(d.incidentId, d.timeMillis, false, d));
        }
        // Sorts newest first by comparing b against a. For times 1000 and 5000 the 5000 incident
        // comes out ahead. Long.compare is used so that large millisecond values cannot overflow
        // the way a subtraction could.
        incidents.sort((a, b) -> Long.compare(b.timeMillis, a.timeMillis));

        source.m_243053_(
                net.minecraft.network.chat.Component.m_237113_("[BlockMemory] Recent Incidents:")
                        .m_130944_(
                                net.minecraft.ChatFormatting.BOLD,
                                net.minecraft.ChatFormatting.GOLD));

        // shown counts incidents actually printed, not incidents scanned, so filtered-out entries
        // do not use up the page. With a limit of 5 and a filter that matches every other
        // incident, up to ten entries are examined to print five.
        int shown = 0;
        int limit = BlockMemoryConfig.INCIDENTS_PER_PAGE.get();
        for (IncidentView iv : incidents) {
            // The limit is checked before filtering, so once enough incidents have been printed
            // the loop stops without looking up metadata for the rest.
            if (shown >= limit) break;
            // Metadata has to be fetched before the filter check because passesFilter decides on
            // the incident type together with this metadata.
            BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(iv.incidentId);
            if (!passesFilter(iv.isTnt, meta, filter)) continue;

            net.minecraft.ChatFormatting stateColor;
            // Maps the review state to a colour; any state not listed here, including the one a
            // fresh incident starts in, falls to red. The same mapping is repeated in both
            // detailed views so colours match across commands.
            switch (meta.state) {
                case REVIEWED: stateColor = net.minecraft.ChatFormatting.GREEN; break;
                case ACTION_TAKEN: stateColor = net.minecraft.ChatFormatting.GOLD; break;
                case FALSE_POSITIVE: stateColor = net.minecraft.ChatFormatting.DARK_GRAY; break;
                default: stateColor = net.minecraft.ChatFormatting.RED; break;
            }

            // Built once per incident and reused in the header, so the bracketed state name and
            // the later Review status line share one colour.
            net.minecraft.network.chat.Component stateTag =
                    net.minecraft.network.chat.Component.m_237113_("[" + meta.state.name() + "] ")
                            .m_130944_(stateColor, net.minecraft.ChatFormatting.BOLD);

            // The cast below matches the flag chosen when the view was built: TNT views always
            // wrap a TntDeathRecord.
            if (iv.isTnt) {
                BlockMemoryData.TntDeathRecord d = (BlockMemoryData.TntDeathRecord) iv.record;
                // Name resolution has three outcomes: UNKNOWN when no owner UUID was stored, the
                // player's name when that UUID belongs to a player currently in this level, and
                // otherwise the raw UUID string, so offline owners are still identifiable.
                String killerName = "UNKNOWN";
                if (d.owner != null) {
                    Player p = level.m_46003_(d.owner);
                    killerName = p != null ? p.m_7755_().getString() : d.owner.toString();
                }
                // Only the literal UNKNOWN gets the explanatory suffix; a resolved name or UUID
                // string is shown as is.
                String killerDisplay = killerName.equals("UNKNOWN")
                        ? "UNKNOWN (no owner data was recorded by BlockMemory)"
                        : killerName;

                net.minecraft.network.chat.MutableComponent header =
                        net.minecraft.network.chat.Component.m_237113_("#" + d.incidentId + " ")
                                .m_130940_(net.minecraft.ChatFormatting.DARK_GRAY)
                                .m_7220_(stateTag)
                                .m_7220_(net.minecraft.network.chat.Component.m_237113_("[TNT]")
                                        .m_130940_(net.minecraft.ChatFormatting.RED));
                // The claim marker must be appended before the header is sent, because the header
                // component is finished once it has been sent.
                appendClaimTag(source, header, meta.claimedBy);
                source.m_243053_(header);
                source.m_243053_(net.minecraft.network.chat.Component.m_237113_("  Review status: ")
                        .m_130940_(net.minecraft.ChatFormatting.GRAY).m_7220_(
                                net.minecraft.network.chat.Component.m_237113_(meta.state.name())
                                        .m_130940_(stateColor)));
                source.m_243053_(net.minecraft.network.chat.Component.m_237113_("  Victim: ")
                        .m_130940_(net.minecraft.ChatFormatting.GRAY).m_7220_(
                                net.minecraft.network.chat.Component.m_237113_(d.victimName)
                                        .m_130940_(net.minecraft.ChatFormatting.WHITE)));
                source.m_243053_(net.minecraft.network.chat.Component.m_237113_("  Killer: ")
                        .m_130940_(net.minecraft.ChatFormatting.GRAY).m_7220_(
                                net.minecraft.network.chat.Component.m_237113_(killerDisplay)
                                        .m_130940_(net.minecraft.ChatFormatting.YELLOW)));
                // The extra Reason line appears only when no owner was stored, matching the suffix
                // added to the killer display.
                if (killerName.equals("UNKNOWN")) {
                    source.m_243053_(net.minecraft.network.chat.Component.m_237113_("  Reason: ")
                            .m_130940_(net.minecraft.ChatFormatting.DARK_GRAY).m_7220_(
                                    net.minecraft.network.chat.Component
                                            .m_237113_("TNT had no associated owner entity")
                                            .m_130940_(net.minecraft.ChatFormatting.GRAY)));
                }
                // Plain-text one-line summary for the copy button. For incident 12 at position
                // (10, 64, -5) in state REVIEWED it starts with Incident #12 [TNT] and ends with
                // Pos=10 64 -5 State=REVIEWED, with victim, killer and relative time in between.
                String summary = "Incident #" + d.incidentId + " [TNT]" +
                        " Victim=" + d.victimName +
                        " Killer=" + killerDisplay +
                        " Time=" + timeAgo(d.timeMillis) +
                        " Pos=" + d.deathPos.m_123341_() + " "
                        + d.deathPos.m_123342_() + " "
                        + d.deathPos.m_123343_() +
                        " State=" + meta.state.name();
                // One line combines the relative time with the [TP] and copy buttons, each
                // preceded by its own space component so the buttons stay separated in chat.
                source.m_243053_(net.minecraft.network.chat.Component.m_237113_("  Time: ")
                        .m_130940_(net.minecraft.ChatFormatting.GRAY).m_7220_(
                                net.minecraft.network.chat.Component.m_237113_(timeAgo(d.timeMillis))
                                        .m_130940_(net.minecraft.ChatFormatting.AQUA))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(" ")
                                .m_7220_(tpComponent(d.deathPos)))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(" ")
                                .m_7220_(copySummaryComponent(summary))));
                // A note is printed only when it is non-null and has some non-whitespace text, so
                // a note of only spaces is hidden.
                if (meta.staffNote != null && !meta.staffNote.isBlank()) {
                    source.m_243053_(net.minecraft.network.chat.Component.m_237113_("  Note: ")
                            .m_130940_(net.minecraft.ChatFormatting.DARK_GRAY).m_7220_(
                                    net.minecraft.network.chat.Component.m_237113_(meta.staffNote)
                                            .m_130944_(net.minecraft.ChatFormatting.GRAY,
                                                    net.minecraft.ChatFormatting.ITALIC)));
                }
            } else {
                // Suffocation branch: it mirrors the TNT layout but names the block placer as
                // Trapped by and, unlike the TNT branch, prints no Reason line when the placer is
                // unknown.
                BlockMemoryData.SuffocationDeathRecord d =
                        (BlockMemoryData.SuffocationDeathRecord) iv.record;
                // Same three-way resolution as for TNT owners: UNKNOWN, a name from a player
                // present in this level, or the UUID as text.
                String placerName = "UNKNOWN";
                if (d.placer != null) {
                    Player p = level.m_46003_(d.placer);
                    placerName = p != null ? p.m_7755_().getString() : d.placer.toString();
                }
                String placerDisplay = placerName.equals("UNKNOWN")
                        ? "UNKNOWN (no placer data was recorded by BlockMemory)"
                        : placerName;
                net.minecraft.network.chat.MutableComponent header =
                        net.minecraft.network.chat.Component.m_237113_("#" + d.incidentId + " ")
                                .m_130940_(net.minecraft.ChatFormatting.DARK_GRAY)
                                .m_7220_(stateTag)
                                .m_7220_(net.minecraft.network.chat.Component.m_237113_("[SUFFOCATION]")
                                        .m_130940_(net.minecraft.ChatFormatting.DARK_RED));
                // Claim marker goes on before sending, for the same reason as in the TNT branch.
                appendClaimTag(source, header, meta.claimedBy);
                source.m_243053_(header);
                source.m_243053_(net.minecraft.network.chat.Component.m_237113_("  Review status: ")
                        .m_130940_(net.minecraft.ChatFormatting.GRAY).m_7220_(
                                net.minecraft.network.chat.Component.m_237113_(meta.state.name())
                                        .m_130940_(stateColor)));
                source.m_243053_(net.minecraft.network.chat.Component.m_237113_("  Victim: ")
                        .m_130940_(net.minecraft.ChatFormatting.GRAY).m_7220_(
                                net.minecraft.network.chat.Component.m_237113_(d.victimName)
                                        .m_130940_(net.minecraft.ChatFormatting.WHITE)));
                source.m_243053_(net.minecraft.network.chat.Component.m_237113_("  Trapped by: ")
                        .m_130940_(net.minecraft.ChatFormatting.GRAY).m_7220_(
                                net.minecraft.network.chat.Component.m_237113_(placerDisplay)
                                        .m_130940_(net.minecraft.ChatFormatting.YELLOW)));
                // Uses TrappedBy instead of Killer, so the two summary formats can be told apart
                // once copied.
                String summary = "Incident #" + d.incidentId + " [SUFFOCATION]" +
                        " Victim=" + d.victimName +
                        " TrappedBy=" + placerDisplay +
                        " Time=" + timeAgo(d.timeMillis) +
                        " Pos=" + d.deathPos.m_123341_() + " "
                        + d.deathPos.m_123342_() + " "
                        + d.deathPos.m_123343_() +
                        " State=" + meta.state.name();
                source.m_243053_(net.minecraft.network.chat.Component.m_237113_("  Time: ")
                        .m_130940_(net.minecraft.ChatFormatting.GRAY).m_7220_(
                                net.minecraft.network.chat.Component.m_237113_(timeAgo(d.timeMillis))
                                        .m_130940_(net.minecraft.ChatFormatting.AQUA))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(" ")
                                .m_7220_(tpComponent(d.deathPos)))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(" ")
                                .m_7220_(copySummaryComponent(summary))));
                // Same non-blank rule for notes as the TNT branch.
                if (meta.staffNote != null && !meta.staffNote.isBlank()) {
                    source.m_243053_(net.minecraft.network.chat.Component.m_237113_("  Note: ")
                            .m_130940_(net.minecraft.ChatFormatting.DARK_GRAY).m_7220_(
                                    net.minecraft.network.chat.Component.m_237113_(meta.staffNote)
                                            .m_130944_(net.minecraft.ChatFormatting.GRAY,
                                                    net.minecraft.ChatFormatting.ITALIC)));
                }
            }
            // A blank line separates consecutive incidents; it is sent only for printed incidents,
            // never for filtered ones.
            source.m_243053_(net.minecraft.network.chat.Component.m_237113_(""));
            shown++;
        }

        // Zero shown covers both an empty store and a filter that matched nothing; either way the
        // same message is printed and the command returns 0.
        if (shown == 0) {
            source.m_243053_(
                    net.minecraft.network.chat.Component.m_237113_("[BlockMemory] No incidents recorded.")
                            .m_130940_(net.minecraft.ChatFormatting.GRAY));
            return 0;
        }
        return 1;
    }

    // ── Single incident inspection ───────────────────────────────────────

    private static int runIncidentInspect(CommandContext<CommandSourceStack> ctx) {
        // Reads the required long argument named id from the parsed command; the level also
        // decides which BlockMemoryData is searched.
        ServerLevel level = ctx.getSource().m_81372_();
        long id = LongArgumentType.getLong(ctx, "id");
        BlockMemoryData data = BlockMemoryData.get(level);

        class IncidentView {
            final long incidentId;
            final long timeMillis;
            final boolean isTnt;
            final Object record;
            IncidentView(long id, long time, boolean isTnt, Object rec) {
                this.incidentId = id;
                this.timeMillis = time;
                this.isTnt = isTnt;
                this.record = rec;
            }
        }
        List<IncidentView> incidents = new ArrayList<>();
        for (BlockMemoryData.TntDeathRecord d : data.tntDeaths) {
            incidents.add(new IncidentView(d.incidentId, d.timeMillis, true, d));
        }
        for (BlockMemoryData.SuffocationDeathRecord d : data.suffocationDeaths) {
            incidents.add(new IncidentView(d.incidentId, d.timeMillis, false, d));
        }

        // Searches TNT records first with a linear scan and returns on the first match, so if the
        // same id appeared in both lists the TNT record would be the one shown.
        for (BlockMemoryData.TntDeathRecord r : data.tntDeaths) {
            if (r.incidentId == id) {
                sendTntIncident(ctx.getSource(), r);
                return 1;
            }
        }
        // Only reached when no TNT record carried the id.
        for (BlockMemoryData.SuffocationDeathRecord r : data.suffocationDeaths) {
            if (r.incidentId == id) {
                sendSuffocationIncident(ctx.getSource(), r);
                return 1;
            }
        }
        // The not-found message is sent as a command failure, and 0 is returned so the command
        // counts as unsuccessful.
        ctx.getSource().m_81352_(
                net.minecraft.network.chat.Component.m_237113_("[BlockMemory] Incident #" + id + " not found.")
                        .m_130940_(net.minecraft.ChatFormatting.RED));
        return 0;
    }

    private static void sendTntIncident(CommandSourceStack source,
                                        BlockMemoryData.TntDeathRecord r) {
        // Owner resolution follows the same three outcomes used in the incident list, so the same
        // incident shows the same owner text in both views.
        String ownerName = "UNKNOWN";
        if (r.owner != null) {
            Player p = source.m_81372_().m_46003_(r.owner);
            ownerName = p != null ? p.m_7755_().getString() : r.owner.toString();
        }
        String ownerDisplay = ownerName.equals("UNKNOWN")
                ? "UNKNOWN (no owner data was recorded by BlockMemory)"
                : ownerName;

        // The title is sent before the metadata lookup, so it appears even before any review
        // details are known.
        source.m_243053_(net.minecraft.network.chat.Component.m_237113_("[BlockMemory] TNT Incident #" + r.incidentId)
                .m_130944_(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));

        // Loads the data again from the source's level rather than taking it as a parameter, which
        // keeps this method callable with just a source and a record.
        BlockMemoryData data = BlockMemoryData.get(source.m_81372_());
        BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(r.incidentId);

        net.minecraft.ChatFormatting stateColor;
        // Same state-to-colour mapping as the list view, with red for any unlisted state.
        switch (meta.state) {
            case REVIEWED: stateColor = net.minecraft.ChatFormatting.GREEN; break;
            case ACTION_TAKEN: stateColor = net.minecraft.ChatFormatting.GOLD; break;
            case FALSE_POSITIVE: stateColor = net.minecraft.ChatFormatting.DARK_GRAY; break;
            default: stateColor = net.minecraft.ChatFormatting.RED; break;
        }

        source.m_243053_(net.minecraft.network.chat.Component.m_237113_(" Review status: ")
                .m_130940_(net.minecraft.ChatFormatting.GRAY).m_7220_(
                        net.minecraft.network.chat.Component.m_237113_(meta.state.name())
                                .m_130940_(stateColor)));

        // Reviewer and review time are checked separately, so a stored reviewer without a
        // timestamp still prints, and the reverse also holds.
        if (meta.reviewedBy != null) {
            source.m_243053_(net.minecraft.network.chat.Component.m_237113_(" Reviewed by: ")
                    .m_130940_(net.minecraft.ChatFormatting.GRAY).m_7220_(
                            net.minecraft.network.chat.Component.m_237113_(resolveDisplayNameForUuid(source, meta.reviewedBy))
                                    .m_130940_(net.minecraft.ChatFormatting.YELLOW)));
        }

        // A review time of 0 or less is treated as not set and the line is skipped.
        if (meta.reviewedAtMillis > 0) {
            source.m_243053_(net.minecraft.network.chat.Component.m_237113_(" Reviewed: ")
                    .m_130940_(net.minecraft.ChatFormatting.GRAY).m_7220_(
                            net.minecraft.network.chat.Component.m_237113_(timeAgo(meta.reviewedAtMillis))
                                    .m_130940_(net.minecraft.ChatFormatting.AQUA)));
        }

        // Claim details follow the same pattern: the claimer's name is resolved through
        // resolveDisplayNameForUuid, and the claim time prints only when greater than zero.
        if (meta.claimedBy != null) {
            source.m_243053_(net.minecraft.network.chat.Component.m_237113_(" Claimed by: ")
                    .m_130940_(net.minecraft.ChatFormatting.GRAY).m_7220_(
                            net.minecraft.network.chat.Component.m_237113_(resolveDisplayNameForUuid(source, meta.claimedBy))
                                    .m_130940_(net.minecraft.ChatFormatting.YELLOW)));
        }

        if (meta.claimedAtMillis > 0) {
            source.m_243053_(net.minecraft.network.chat.Component.m_237113_(" Claimed: ")
                    .m_130940_(net.minecraft.ChatFormatting.GRAY).m_7220_(
                            net.minecraft.network.chat.Component.m_237113_(timeAgo(meta.claimedAtMillis))
                                    .m_130940_(net.minecraft.ChatFormatting.AQUA)));
        }

        // The victim is red here, whereas the incident list shows it in white.
        source.m_243053_(net.minecraft.network.chat.Component.m_237113_(" Victim: ")
                .m_130940_(net.minecraft.ChatFormatting.GRAY).m_7220_(
                        net.minecraft.network.chat.Component.m_237113_(r.victimName)
                                .m_130940_(net.minecraft.ChatFormatting.RED)));
        // This view labels the TNT owner as Owner, while the summary built below still uses the
        // Killer key.
        source.m_243053_(net.minecraft.network.chat.Component.m_237113_(" Owner: ")
                .m_130940_(net.minecraft.ChatFormatting.GRAY).m_7220_(
                        net.minecraft.network.chat.Component.m_237113_(ownerDisplay)
                                .m_130940_(net.minecraft.ChatFormatting.YELLOW)));
        source.m_243053_(net.minecraft.network.chat.Component.m_237113_(" Time: ")
                .m_130940_(net.minecraft.ChatFormatting.GRAY).m_7220_(
                        net.minecraft.network.chat.Component.m_237113_(timeAgo(r.timeMillis))
                                .m_130940_(net.minecraft.ChatFormatting.AQUA)));
        // Built with the same format as the list view, so copying from either command yields the
        // same text for one incident.
        String summary = "Incident #" + r.incidentId + " [TNT]" +
                " Victim=" + r.victimName +
                " Killer=" + ownerDisplay +
                " Time=" + timeAgo(r.timeMillis) +
                " Pos=" + r.deathPos.m_123341_() + " "
                + r.deathPos.m_123342_() + " "
                + r.deathPos.m_123343_() +
                " State=" + meta.state.name();
        // The longer report comes from buildTntIncidentReport, which receives the already resolved
        // owner text and the metadata, so names are not resolved a second time there.
        String report = buildTntIncidentReport(source, r, ownerDisplay, meta);
        // The location line carries the position text followed by three buttons: teleport, copy
        // summary and copy full report.
        source.m_243053_(net.minecraft.network.chat.Component.m_237113_(" Location: ")
                .m_130940_(net.minecraft.ChatFormatting.GRAY).m_7220_(
                        net.minecraft.network.chat.Component.m_237113_(r.deathPos.m_123344_())
                                .m_130940_(net.minecraft.ChatFormatting.GREEN))
                .m_7220_(net.minecraft.network.chat.Component.m_237113_(" ")
                        .m_7220_(tpComponent(r.deathPos)))
                .m_7220_(net.minecraft.network.chat.Component.m_237113_(" ")
                        .m_7220_(copySummaryComponent(summary)))
                .m_7220_(net.minecraft.network.chat.Component.m_237113_(" ")
                        .m_7220_(reportCopyComponent(report))));
    }

    private static void sendSuffocationIncident(CommandSourceStack source,
                                                BlockMemoryData.SuffocationDeathRecord r) {
        // Placer resolution matches the list view: UNKNOWN, a name from a player present in this
        // level, or the UUID as text.
        String placerName = "UNKNOWN";
        if (r.placer != null) {
            Player p = source.m_81372_().m_46003_(r.placer);
            placerName = p != null ? p.m_7755_().getString() : r.placer.toString();
        }
        String placerDisplay = placerName.equals("UNKNOWN")
                ? "UNKNOWN (no placer data was recorded by BlockMemory)"
                : placerName;

        // Suffocation titles use dark red where TNT titles use gold, so the two kinds can be told
        // apart at a glance.
        source.m_243053_(net.minecraft.network.chat.Component.m_237113_("[BlockMemory] Suffocation Incident #" + r.incidentId)
                .m_130944_(net.minecraft.ChatFormatting.DARK_RED, net.minecraft.ChatFormatting.BOLD));

        // Metadata is loaded the same way as in the TNT report; unlike that report, no reviewer or
        // claim lines are printed here.
        BlockMemoryData data = BlockMemoryData.get(source.m_81372_());
        BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(r.incidentId);

        net.minecraft.ChatFormatting stateColor;
        // Same colour mapping as elsewhere; unlisted states show red.
        switch (meta.state) {
            case REVIEWED: stateColor = net.minecraft.ChatFormatting.GREEN; break;
            case ACTION_TAKEN: stateColor = net.minecraft.ChatFormatting.GOLD; break;
            case FALSE_POSITIVE: stateColor = net.minecraft.ChatFormatting.DARK_GRAY; break;
            default: stateColor = net.minecraft.ChatFormatting.RED; break;
        }
        source.m_243053_(net.minecraft.network.chat.Component.m_237113_(" Review status: ")
                .m_130940_(net.minecraft.ChatFormatting.GRAY).m_7220_(
                        net.minecraft.network.chat.Component.m_237113_(meta.state.name())
                                .m_130940_(stateColor)));

        source.m_243053_(net.minecraft.network.chat.Component.m_237113_(" Victim: ")
                .m_130940_(net.minecraft.ChatFormatting.GRAY).m_7220_(
                        net.minecraft.network.chat.Component.m_237113_(r.victimName)
                                .m_130940_(net.minecraft.ChatFormatting.RED)));
        source.m_243053_(net.minecraft.network.chat.Component.m_237113_(" Placed by: ")
                .m_130940_(net.minecraft.ChatFormatting.GRAY).m_7220_(
                        net.minecraft.network.chat.Component.m_237113_(placerDisplay)
                                .m_130940_(net.minecraft.ChatFormatting.YELLOW)));
        // The Reason line is printed only when no placer UUID was stored, the same condition that
        // adds the suffix to the placer text.
        if (placerName.equals("UNKNOWN")) {
            source.m_243053_(net.minecraft.network.chat.Component.m_237113_("  Reason: ")
                    .m_130940_(net.minecraft.ChatFormatting.DARK_GRAY).m_7220_(
                            net.minecraft.network.chat.Component
                                    .m_237113_("Block placement UUID missing at time of record")
                                    .m_130940_(net.minecraft.ChatFormatting.GRAY)));
        }
        source.m_243053_(net.minecraft.network.chat.Component.m_237113_(" Time: ")
                .m_130940_(net.minecraft.ChatFormatting.GRAY).m_7220_(
                        net.minecraft.network.chat.Component.m_237113_(timeAgo(r.timeMillis))
                                .m_130940_(net.minecraft.ChatFormatting.AQUA)));
        // Same summary format as the suffocation entries in the incident list, with the TrappedBy
        // key.
        String summary = "Incident #" + r.incidentId + " [SUFFOCATION]" +
                " Victim=" + r.victimName +
                " TrappedBy=" + placerDisplay +
                " Time=" + timeAgo(r.timeMillis) +
                " Pos=" + r.deathPos.m_123341_() + " "
                + r.deathPos.m_123342_() + " "
                + r.deathPos.m_123343_() +
                " State=" + meta.state.name();
        // The report builder receives the resolved placer text, so it matches the Placed by line
        // above.
        String report = buildSuffocationIncidentReport(source, r, placerDisplay, meta);
        // Same layout as the TNT location line: position text, then teleport, summary copy and
        // report copy buttons.
        source.m_243053_(net.minecraft.network.chat.Component.m_237113_(" Location: ")
                .m_130940_(net.minecraft.ChatFormatting.GRAY).m_7220_(
                        net.minecraft.network.chat.Component.m_237113_(r.deathPos.m_123344_())
                                .m_130940_(net.minecraft.ChatFormatting.GREEN))
                .m_7220_(net.minecraft.network.chat.Component.m_237113_(" ")
                        .m_7220_(tpComponent(r.deathPos)))
                .m_7220_(net.minecraft.network.chat.Component.m_237113_(" ")
                        .m_7220_(copySummaryComponent(summary)))
                .m_7220_(net.minecraft.network.chat.Component.m_237113_(" ")
                        .m_7220_(reportCopyComponent(report))));
    }

    // ── TP helper ────────────────────────────────────────────────────────

    private static net.minecraft.network.chat.Component tpComponent(BlockPos pos) {
        // Clicking runs a /tp built from the block's integer coordinates, so a position of (10,
        // 64, -5) produces /tp 10 64 -5; the command runs as the clicking player, who therefore
        // needs permission to use /tp. The hover text explains the button before it is clicked.
        return net.minecraft.network.chat.Component.m_237113_("[TP]")
                .m_130938_(style -> style
                        .m_131140_(net.minecraft.ChatFormatting.GREEN)
                        .m_131136_(true)
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                net.minecraft.network.chat.Component.m_237113_("Teleport to incident location")))
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/tp " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_())));
    }

}
