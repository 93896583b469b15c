/*
 * Builds chat reports from the block records kept by BlockMemoryData: a per-player summary over a
 * time window, and a newest-first history of entries in the caller's level. runPlayerSummary
 * resolves the target name and converts the window with parseTimeWindowMillis. It then scans the
 * block entries and the TNT and suffocation death records of each level the server source yields.
 * From these it collects counts, per-chunk tallies through addPlayerChunkActivity, and lists held
 * in the small private holder classes. After the scan it sorts those lists and prints capped
 * sections, with timeAgo turning stored millisecond times into relative ages.
 */
package net.zalmebex.blockmemory;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Holds only static helpers; the nested classes are private holders that carry per-run collections
 * inside runPlayerSummary.
 */
public class BlockMemoryCommand {

    /**
     * Outcome of a player lookup: a non-null uuid means success; otherwise error carries the text
     * shown to the caller and displayName is not read.
     */
    private static class PlayerLookupResult {
        final UUID uuid;
        final String displayName;
        final String error;

        PlayerLookupResult(UUID uuid, String displayName, String error) {
            this.uuid = uuid;
            this.displayName = displayName;
            this.error = error;
        }

        boolean ok() {
            return uuid != null;
        }
    }

    /**
     * Per-chunk tally, stored in runPlayerSummary's map under a key built from dimension, chunk X
     * and chunk Z; actions starts at zero and grows by one for each in-window placement or removal
     * in that chunk.
     */
    private static class PlayerChunkActivity {
        final String dimensionId;
        final int chunkX;
        final int chunkZ;
        int actions;

        PlayerChunkActivity(String dimensionId, int chunkX, int chunkZ) {
            this.dimensionId = dimensionId;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.actions = 0;
        }
    }

    /**
     * One placement or removal for the recent-actions list; removed selects the REMOVED label and
     * red colour, and timeMillis is the sort key, newest first.
     */
    private static class PlayerRecentAction {
        final String dimensionId;
        final BlockPos pos;
        final boolean removed;
        final long timeMillis;

        PlayerRecentAction(String dimensionId, BlockPos pos, boolean removed, long timeMillis) {
            this.dimensionId = dimensionId;
            this.pos = pos;
            this.removed = removed;
            this.timeMillis = timeMillis;
        }
    }

    /**
     * A TNT or suffocation death record in which the player had a role; typeLabel picks the colour
     * ("TNT" red, anything else dark red) and timeMillis orders the list.
     */
    private static class PlayerIncidentLink {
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
     * A note left by someone other than the player on a block the player placed; notedBy is turned
     * into a display name only for the notes that are actually printed.
     */
    private static class PlayerStaffNoteLink {
        final String dimensionId;
        final BlockPos pos;
        final long notedAtMillis;
        final UUID notedBy;
        final String noteText;

        PlayerStaffNoteLink(String dimensionId, BlockPos pos, long notedAtMillis, UUID notedBy, String noteText) {
            this.dimensionId = dimensionId;
            this.pos = pos;
            this.notedAtMillis = notedAtMillis;
            this.notedBy = notedBy;
            this.noteText = noteText;
        }
    }

    /**
     * Returns 1 after printing a report, or 0 when the player lookup fails or the window is
     * unusable; the lookup is checked first, so a bad name is reported even if the window is also
     * bad.
     */
    private static int runPlayerSummary(CommandSourceStack source, String rawName, String timeWindow) {
        PlayerLookupResult resolved = resolvePlayerTarget(source, rawName);
        if (!resolved.ok()) {
            source.m_81352_(Component.m_237113_("[BlockMemory] " + resolved.error).m_130940_(ChatFormatting.RED));
            return 0;
        }

        // Every parse failure comes back as -1, so this one check covers a missing unit, bad
        // digits and zero or negative amounts.
        long windowMillis = parseTimeWindowMillis(timeWindow);
        if (windowMillis <= 0L) {
            source.m_81352_(Component.m_237113_("[BlockMemory] Invalid time window. Use formats like 30m, 24h, or 7d.")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }

        long now = System.currentTimeMillis();
        // Times at or after windowStart are in range; with "24h" this is now minus 86,400,000 ms.
        long windowStart = now - windowMillis;

        int placements = 0;
        int removals = 0;

        Map<String, PlayerChunkActivity> chunkActivity = new HashMap<>();
        List<PlayerRecentAction> recentActions = new ArrayList<>();
        List<PlayerIncidentLink> incidentLinks = new ArrayList<>();
        List<PlayerStaffNoteLink> staffNotes = new ArrayList<>();

        // Counts and lists accumulate across every level the loop visits, so chunk keys and list
        // items carry the dimension id to keep levels apart.
        for (ServerLevel level : source.m_81377_().m_129785_()) {
            BlockMemoryData data = BlockMemoryData.get(level);
            final String dimensionId = level.m_46472_().m_135782_().toString();
            for (Map.Entry<BlockPos, BlockMemoryData.Entry> mapEntry : data.data.entrySet()) {
                BlockPos pos = mapEntry.getKey();
                BlockMemoryData.Entry e = mapEntry.getValue();

                // The realMillis > 0 test keeps entries with no recorded real time out of the
                // counts, however wide the window.
                if (resolved.uuid.equals(e.uuid) && e.realMillis > 0L && e.realMillis >= windowStart) {
                    placements++;
                    addPlayerChunkActivity(chunkActivity, level, pos);
                    recentActions.add(new PlayerRecentAction(dimensionId, pos.m_7949_(), false, e.realMillis));
                }

                // Checked independently of the placement test, so a block the player both placed
                // and removed in range counts once as a placement and once as a removal, adding
                // two actions to its chunk.
                if (resolved.uuid.equals(e.removerUuid) && e.removedRealMillis > 0L && e.removedRealMillis >= windowStart) {
                    removals++;
                    addPlayerChunkActivity(chunkActivity, level, pos);
                    recentActions.add(new PlayerRecentAction(dimensionId, pos.m_7949_(), true, e.removedRealMillis));
                }

                // Staff notes are matched on the placer, not the remover, and a note the player
                // wrote on their own block is excluded; the note time, not the placement time,
                // decides the window.
                if (resolved.uuid.equals(e.uuid)
                        && e.note != null
                        && !e.note.isBlank()
                        && e.notedBy != null
                        && !resolved.uuid.equals(e.notedBy)
                        && e.notedAt > 0L
                        && e.notedAt >= windowStart) {
                    staffNotes.add(new PlayerStaffNoteLink(
                            dimensionId,
                            pos.m_7949_(),
                            e.notedAt,
                            e.notedBy,
                            e.note
                    ));
                }
            }


// Incident episodes (TNT + suffocation)

for (BlockMemoryData.TntDeathRecord r : data.tntDeaths) {
    // These incident loops run inside the level loop, so each level's records are scanned with
    // that level's data; records older than the window are skipped before any role test.
    if (r.timeMillis < windowStart)
        continue;

    // The owner check comes first: a player stored as both owner and assist1 is listed once as
    // Primary, so each record yields at most one link.
    String role = null;

    if (resolved.uuid.equals(r.owner)) {
        role = "Primary";
    } else if (resolved.uuid.equals(r.assist1) || resolved.uuid.equals(r.assist2)) {
        role = "Assist";
    }

    if (role != null) {
        incidentLinks.add(new PlayerIncidentLink(
                r.incidentId,
                r.timeMillis,
                "TNT",
                role
        ));
    }
}

for (BlockMemoryData.SuffocationDeathRecord r : data.suffocationDeaths) {

    if (r.timeMillis < windowStart)
        continue;

    String role = null;

    // Same precedence as the TNT loop, with the placer of the trapping block labelled Trapped By.
    if (resolved.uuid.equals(r.placer)) {
        role = "Trapped By";
    } else if (resolved.uuid.equals(r.assist1) || resolved.uuid.equals(r.assist2)) {
        role = "Assist";
    }

    if (role != null) {
        incidentLinks.add(new PlayerIncidentLink(
                r.incidentId,
                r.timeMillis,
                "Suffocation",
                role
        ));
    }
}

        }

        // Net is placements minus removals; zero prints as "+0" in green, while -3 prints as "-3"
        // in red because the minus sign comes from the number itself.
        int net = placements - removals;
        String netText = (net >= 0 ? "+" : "") + net;
        ChatFormatting netColor = net >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED;

        List<PlayerChunkActivity> topChunks = new ArrayList<>(chunkActivity.values());
        // Most actions first; ties fall back to dimension id, then chunk X, then chunk Z, so equal
        // tallies print in a fixed order instead of HashMap order.
        topChunks.sort((a, b) -> {
            int cmp = Integer.compare(b.actions, a.actions);
            if (cmp != 0)
                return cmp;
            cmp = a.dimensionId.compareTo(b.dimensionId);
            if (cmp != 0)
                return cmp;
            cmp = Integer.compare(a.chunkX, b.chunkX);
            if (cmp != 0)
                return cmp;
            return Integer.compare(a.chunkZ, b.chunkZ);
        });

        // All three lists are sorted newest first so the capped loops below print the latest
        // items.
        recentActions.sort((a, b) -> Long.compare(b.timeMillis, a.timeMillis));
        incidentLinks.sort((a, b) -> Long.compare(b.timeMillis, a.timeMillis));
        staffNotes.sort((a, b) -> Long.compare(b.notedAtMillis, a.notedAtMillis));

        source.m_243053_(Component.m_237113_("[BlockMemory] Player Summary: ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(resolved.displayName).m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(" | Last " + timeWindow).m_130940_(ChatFormatting.GRAY)));

        source.m_243053_(Component.m_237113_("Tracked placements: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(String.valueOf(placements)).m_130940_(ChatFormatting.GREEN)));

        source.m_243053_(Component.m_237113_("Tracked removals: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(String.valueOf(removals)).m_130940_(ChatFormatting.RED)));

        source.m_243053_(Component.m_237113_("Net: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(netText).m_130940_(netColor)));

        source.m_243053_(Component.m_237113_(""));
        source.m_243053_(Component.m_237113_("Top activity chunks:").m_130940_(ChatFormatting.GRAY));

        if (topChunks.isEmpty()) {
            source.m_243053_(Component.m_237113_("- None in selected window").m_130940_(ChatFormatting.DARK_GRAY));
        } else {
            // At most three chunks are shown; with only two tallied chunks, two lines appear.
            int maxChunks = Math.min(3, topChunks.size());
            for (int i = 0; i < maxChunks; i++) {
                PlayerChunkActivity activity = topChunks.get(i);
                source.m_243053_(Component.m_237113_((i + 1) + ". ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(activity.dimensionId + " (" + activity.chunkX + ", " + activity.chunkZ
                                + ")")
                                .m_130940_(ChatFormatting.WHITE))
                        .m_7220_(Component.m_237113_(" — " + activity.actions + " actions").m_130940_(ChatFormatting.GRAY)));
            }
        }

        source.m_243053_(Component.m_237113_(""));
        source.m_243053_(Component.m_237113_("Recent tracked actions:").m_130940_(ChatFormatting.GRAY));

        if (recentActions.isEmpty()) {
            source.m_243053_(Component.m_237113_("- None in selected window").m_130940_(ChatFormatting.DARK_GRAY));
        } else {
            // Prints up to the five newest actions, each with its relative age, type, position and
            // dimension.
            int maxActions = Math.min(5, recentActions.size());
            for (int i = 0; i < maxActions; i++) {
                PlayerRecentAction action = recentActions.get(i);
                String type = action.removed ? "REMOVED" : "PLACED";
                ChatFormatting typeColor = action.removed ? ChatFormatting.RED : ChatFormatting.GREEN;

                source.m_243053_(Component.m_237113_("- ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(timeAgo(action.timeMillis)).m_130940_(ChatFormatting.AQUA))
                        .m_7220_(Component.m_237113_(": ").m_130940_(ChatFormatting.GRAY))
                        .m_7220_(Component.m_237113_(type).m_130940_(typeColor))
                        .m_7220_(Component.m_237113_(" at ").m_130940_(ChatFormatting.GRAY))
                        .m_7220_(Component.m_237113_(action.pos.m_123344_()).m_130940_(ChatFormatting.WHITE))
                        .m_7220_(Component.m_237113_(" in " + action.dimensionId).m_130940_(ChatFormatting.DARK_GRAY)));
            }
        }

        source.m_243053_(Component.m_237113_(""));
        source.m_243053_(Component.m_237113_("Recent incident links:").m_130940_(ChatFormatting.GRAY));

        if (incidentLinks.isEmpty()) {
            source.m_243053_(Component.m_237113_("- None in selected window").m_130940_(ChatFormatting.DARK_GRAY));
        } else {
            int maxIncidents = Math.min(5, incidentLinks.size());
            for (int i = 0; i < maxIncidents; i++) {
                PlayerIncidentLink link = incidentLinks.get(i);

                ChatFormatting typeColor =
                        "TNT".equals(link.typeLabel)
                                ? ChatFormatting.RED
                                : ChatFormatting.DARK_RED;

                source.m_243053_(Component.m_237113_("- ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(link.typeLabel + " incident #" + link.incidentId)
                                .m_130940_(typeColor))
                        .m_7220_(Component.m_237113_(" — ").m_130940_(ChatFormatting.GRAY))
                        .m_7220_(Component.m_237113_(link.roleLabel).m_130940_(ChatFormatting.YELLOW)));
            }
        }

        // Unlike the other sections, the notes section is left out entirely when empty rather than
        // printing a None line.
        if (!staffNotes.isEmpty()) {
            source.m_243053_(Component.m_237113_(""));
            source.m_243053_(
                    Component.m_237113_("Recent staff notes on placed blocks:").m_130940_(ChatFormatting.GRAY));

            int maxNotes = Math.min(3, staffNotes.size());
            for (int i = 0; i < maxNotes; i++) {
                PlayerStaffNoteLink note = staffNotes.get(i);
                // Author names are resolved per printed note, so at most three lookups happen
                // however many notes matched.
                final String authorName = resolveDisplayNameForUuid(source, note.notedBy);

                source.m_243053_(Component.m_237113_("- ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(note.pos.m_123344_()).m_130940_(ChatFormatting.WHITE))
                        .m_7220_(Component.m_237113_(" in " + note.dimensionId).m_130940_(ChatFormatting.DARK_GRAY))
                        .m_7220_(Component.m_237113_(" — note by ").m_130940_(ChatFormatting.GRAY))
                        .m_7220_(Component.m_237113_(authorName).m_130940_(ChatFormatting.YELLOW))
                        .m_7220_(Component.m_237113_(" — " + timeAgo(note.notedAtMillis)).m_130940_(ChatFormatting.AQUA)));

                source.m_243053_(
                        Component.m_237113_("  " + note.noteText).m_130944_(ChatFormatting.DARK_GRAY,
                                ChatFormatting.ITALIC));
            }
        }

        source.m_243053_(Component.m_237113_(""));
        source.m_243053_(Component.m_237113_("Facts only. No intent inference.")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));

        return 1;
    }

    /**
     * Each step uses truncating integer division: 5,400 seconds is 90 minutes, which prints as "1h
     * ago", and 200,000 seconds is 55 hours, which prints as "2d ago".
     */
    private static String timeAgo(long millis) {
        long seconds = (System.currentTimeMillis() - millis) / 1000L;
        if (seconds < 60L) {
            return seconds + "s ago";
        }
        long minutes = seconds / 60L;
        if (minutes < 60L) {
            return minutes + "m ago";
        }
        long hours = minutes / 60L;
        if (hours < 24L) {
            return hours + "h ago";
        }
        return hours / 24L + "d ago";
    }

    /**
     * Accepts a positive whole number followed by m, h or d, ignoring surrounding spaces and case;
     * "30m" gives 1,800,000 ms and " 7D " gives 604,800,000, while "m" alone, "0h", "-5h" or "10s"
     * all give -1.
     */
    private static long parseTimeWindowMillis(String raw) {
        if (raw == null) {
            return -1L;
        }

        String s = raw.trim().toLowerCase();
        if (s.isEmpty()) {
            return -1L;
        }

        long multiplier;
        // Only the last character is taken as the unit, so everything before it must parse as a
        // whole number; "1.5h" fails in parseLong and returns -1.
        if (s.endsWith("m")) {
            multiplier = 60_000L;
            s = s.substring(0, s.length() - 1);
        } else if (s.endsWith("h")) {
            multiplier = 3_600_000L;
            s = s.substring(0, s.length() - 1);
        } else if (s.endsWith("d")) {
            multiplier = 86_400_000L;
            s = s.substring(0, s.length() - 1);
        } else {
            return -1L;
        }

        long amount;
        try {
            amount = Long.parseLong(s);
        } catch (NumberFormatException ignored) {
            return -1L;
        }

        if (amount <= 0L) {
            return -1L;
        }

        return amount * multiplier;
    }
    /**
     * The key joins dimension and both chunk coordinates with "|", so the same chunk numbers in
     * two dimensions are tallied apart.
     */
    private static void addPlayerChunkActivity(Map<String, PlayerChunkActivity> chunkActivity, ServerLevel level, BlockPos pos) {
        String dimensionId = level.m_46472_().m_135782_().toString();
        // An arithmetic shift by 4 floors toward negative infinity: x = 17 gives chunk 1 and x =
        // -1 gives chunk -1, not 0.
        int chunkX = pos.m_123341_() >> 4;
        int chunkZ = pos.m_123343_() >> 4;
        String key = dimensionId + "|" + chunkX + "|" + chunkZ;

        PlayerChunkActivity activity = chunkActivity.get(key);
        if (activity == null) {
            activity = new PlayerChunkActivity(dimensionId, chunkX, chunkZ);
            chunkActivity.put(key, activity);
        }

        activity.actions++;
    }
    /**
     * Prints block entries from the caller's level, newest event first, up to limit lines; a
     * radius of zero or less disables the distance filter.
     */
    private static int history(CommandSourceStack source, int radius, int limit) throws CommandSyntaxException {
        Player player = source.m_81375_();
        ServerLevel level = source.m_81372_();
        BlockPos center = player.m_20183_();
        BlockMemoryData data = BlockMemoryData.get(level);
        player.m_5661_(Component.m_237113_("Blockmemory History").m_130940_(ChatFormatting.BOLD), false);
        int shown = 0;
        List<Map.Entry<BlockPos, BlockMemoryData.Entry>> entries = new ArrayList<>(data.data.entrySet());
        // Each entry sorts by its removal time when one is set, else by its placement time, so a
        // block placed long ago but just broken appears near the top.
        entries.sort((a, b) -> {
            long ta = a.getValue().removedRealMillis > 0 ? a.getValue().removedRealMillis : a.getValue().realMillis;
            long tb = b.getValue().removedRealMillis > 0 ? b.getValue().removedRealMillis : b.getValue().realMillis;
            return Long.compare(tb, ta);
        });
        for (Map.Entry<BlockPos, BlockMemoryData.Entry> mapEntry : entries) {
            // The limit counts only printed lines; entries skipped by the radius test do not use
            // it up, and a limit of 0 prints only the header.
            if (shown >= limit) {
                break;
            }
            BlockPos pos = mapEntry.getKey();
            BlockMemoryData.Entry e = mapEntry.getValue();
            // The distance is compared against radius times 16, so radius 2 allows a distance of
            // up to 32.
            if (radius > 0 && pos.m_123333_(center) > radius * 16) {
                continue;
            }
            // The actor follows the same rule as the sort key: the remover for removed blocks, the
            // placer otherwise.
            UUID actorUuid = e.removedRealMillis > 0 ? e.removerUuid : e.uuid;
            String actorName = "Unknown";
            if (actorUuid != null) {
                // The name stays Unknown when there is no uuid or when the level lookup returns
                // nothing for it.
                Player actor = level.m_46003_(actorUuid);
                if (actor != null && actor.m_7755_() != null) {
                    actorName = actor.m_7755_().getString();
                }
            }
            String type = e.removedRealMillis > 0 ? "REMOVED" : "PLACED";
            ChatFormatting color = e.removedRealMillis > 0 ? ChatFormatting.RED : ChatFormatting.GREEN;
            long time = e.removedRealMillis > 0 ? e.removedRealMillis : e.realMillis;
            player.m_5661_(
                    Component.m_237113_("  [" + type + "] ").m_130940_(color).m_7220_(
                            Component.m_237113_(timeAgo(time)).m_130940_(ChatFormatting.AQUA)).m_7220_(
                                    Component.m_237113_(" by ").m_130940_(ChatFormatting.GRAY)).m_7220_(
                                            Component.m_237113_(actorName).m_130940_(ChatFormatting.YELLOW)).m_7220_(
                                                    Component.m_237113_(" at " + pos.m_123344_()).m_130940_(ChatFormatting.DARK_GRAY)),
                    false);
            shown++;
        }
        return 1;
    }
    /**
     * Delegates to the two-argument overload with null as the second argument.
     */
    private static int showIncidents(CommandSourceStack source) {
        return showIncidents(source, null);
    }

}
