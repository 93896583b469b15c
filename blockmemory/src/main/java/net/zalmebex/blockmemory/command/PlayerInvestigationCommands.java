/*
 * Summarizes one player's tracked activity across every loaded level. A typed name is first
 * resolved to a single UUID, preferring online players and otherwise requiring exactly one stored
 * match. One pass over each level's BlockMemoryData then collects placements, removals, notes left
 * by others on the player's blocks, and TNT and suffocation death records, keeping only events at
 * or after the window start. The collected lists are sorted and truncated, then sent to the source
 * as chat lines. The helper classes are plain holders filled during that pass.
 */
package net.zalmebex.blockmemory.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.zalmebex.blockmemory.data.BlockMemoryData;

final class PlayerInvestigationCommands {
    private PlayerInvestigationCommands() {
    }

    /**
     * Holds either a resolved player (uuid and displayName set, error null) or a failure (uuid
     * null, error set); ok() checks only the uuid, and error is read only when ok() is false.
     */
    static class PlayerLookupResult {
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
     * Per-chunk counter; actions starts at zero and addPlayerChunkActivity increments it once for
     * each placement or removal that lands in the chunk.
     */
    static class PlayerChunkActivity {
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
     * One placement (removed false) or removal (removed true). The same position can yield both if
     * the player placed and later removed the block.
     */
    static class PlayerRecentAction {
        final String dimensionId;
        final class_2338 pos;
        final boolean removed;
        final long timeMillis;

        PlayerRecentAction(String dimensionId, class_2338 pos, boolean removed, long timeMillis) {
            this.dimensionId = dimensionId;
            this.pos = pos;
            this.removed = removed;
            this.timeMillis = timeMillis;
        }
    }

    /**
     * typeLabel is "TNT" or "Suffocation", and the summary uses it to pick the line colour.
     * roleLabel describes how the player was linked to the record.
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

    static class PlayerStaffNoteLink {
        final String dimensionId;
        final class_2338 pos;
        final long notedAtMillis;
        final UUID notedBy;
        final String noteText;

        PlayerStaffNoteLink(String dimensionId, class_2338 pos, long notedAtMillis, UUID notedBy, String noteText) {
            this.dimensionId = dimensionId;
            this.pos = pos;
            this.notedAtMillis = notedAtMillis;
            this.notedBy = notedBy;
            this.noteText = noteText;
        }
    }

    /**
     * Walks the server's levels in iteration order and returns the first non-blank stored name for
     * the UUID, so when levels disagree the earliest level's name wins. Returns null when no level
     * has one.
     */
    static String findKnownPlayerNameAcrossLevels(class_2168 source, UUID uuid) {
        for (class_3218 level : source.method_9211().method_3738()) {
            BlockMemoryData data = BlockMemoryData.get(level);
            String name = data.getKnownPlayerName(uuid);
            if (name != null && !name.isBlank()) {
                return name;
            }
        }
        return null;
    }

    static PlayerLookupResult resolvePlayerTarget(class_2168 source, String rawName) {
        // A null name is treated like an empty one, and surrounding spaces are removed before any
        // comparison.
        String targetName = rawName == null ? "" : rawName.trim();
        if (targetName.isEmpty()) {
            return new PlayerLookupResult(null, null, "Player name cannot be empty.");
        }

        // Online players win over stored names.
        for (class_3222 online : source.method_9211().method_3760().method_14571()) {
            // Online names are compared case-insensitively, and the first online match returns
            // immediately without consulting stored data.
            String onlineName = online.method_7334().getName();
            if (onlineName != null && onlineName.equalsIgnoreCase(targetName)) {
                return new PlayerLookupResult(online.method_5667(), onlineName, null);
            }
        }

        // The same UUID stored in several levels counts once. The insertion-ordered set keeps the
        // first level's order for the matches list.
        LinkedHashSet<UUID> matchSet = new LinkedHashSet<>();
        for (class_3218 level : source.method_9211().method_3738()) {
            BlockMemoryData data = BlockMemoryData.get(level);
            matchSet.addAll(data.findKnownPlayerUuidsByNameExact(targetName));
        }

        List<UUID> matches = new ArrayList<>(matchSet);
        if (matches.isEmpty()) {
            return new PlayerLookupResult(null, null, "No tracked player found for '" + targetName + "'.");
        }
        // Two distinct stored UUIDs with this name give an error instead of picking one, so a
        // summary is never built for the wrong player.
        if (matches.size() > 1) {
            return new PlayerLookupResult(null, null, "Multiple stored players matched '" + targetName + "'. BlockMemory will not guess.");
        }

        UUID uuid = matches.get(0);
        // The display name comes from stored data. If none is stored, the name as typed (trimmed)
        // is shown.
        String displayName = findKnownPlayerNameAcrossLevels(source, uuid);
        if (displayName == null || displayName.isBlank()) {
            displayName = targetName;
        }
        return new PlayerLookupResult(uuid, displayName, null);
    }

    /**
     * Returns 1 after printing the summary, or 0 after printing a red error when the name cannot
     * be resolved or the window cannot be parsed. Resolution runs first, so an unknown player is
     * reported even if the window is also invalid.
     */
    static int runPlayerSummary(class_2168 source, String rawName, String timeWindow) {
        PlayerLookupResult resolved = resolvePlayerTarget(source, rawName);
        if (!resolved.ok()) {
            source.method_9213(class_2561.method_43470("[BlockMemory] " + resolved.error).method_27692(class_124.field_1061));
            return 0;
        }

        // Any parse failure comes back as -1, so this single check covers bad suffixes,
        // non-numbers and non-positive amounts.
        long windowMillis = parseTimeWindowMillis(timeWindow);
        if (windowMillis <= 0L) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Invalid time window. Use formats like 30m, 24h, or 7d.").method_27692(class_124.field_1061));
            return 0;
        }

        long now = System.currentTimeMillis();
        // For "24h" the window is 86,400,000 ms, and events stamped at or after now minus that
        // count. The comparisons below are inclusive of windowStart.
        long windowStart = now - windowMillis;

        int placements = 0;
        int removals = 0;
        Map<String, PlayerChunkActivity> chunkActivity = new HashMap<>();
        List<PlayerRecentAction> recentActions = new ArrayList<>();
        List<PlayerIncidentLink> incidentLinks = new ArrayList<>();
        List<PlayerStaffNoteLink> staffNotes = new ArrayList<>();

        for (class_3218 level : source.method_9211().method_3738()) {
            BlockMemoryData data = BlockMemoryData.get(level);
            // The dimension id string is used as a label in the output lines and again inside
            // addPlayerChunkActivity for the chunk key.
            String dimensionId = level.method_27983().method_29177().toString();

            for (Map.Entry<class_2338, BlockMemoryData.Entry> mapEntry : data.entries().entrySet()) {
                class_2338 pos = mapEntry.getKey();
                BlockMemoryData.Entry e = mapEntry.getValue();

                // An entry with a zero or negative time is never counted, however large the
                // window. Placement and removal are tested independently, so one entry can add to
                // both counters.
                if (resolved.uuid.equals(e.uuid) && e.realMillis > 0L && e.realMillis >= windowStart) {
                    placements++;
                    addPlayerChunkActivity(chunkActivity, level, pos);
                    recentActions.add(new PlayerRecentAction(dimensionId, pos.method_10062(), false, e.realMillis));
                }

                // When the player both placed and removed the same block, the chunk gets two
                // actions. Chunk totals therefore equal placements plus removals.
                if (resolved.uuid.equals(e.removerUuid) && e.removedRealMillis > 0L && e.removedRealMillis >= windowStart) {
                    removals++;
                    addPlayerChunkActivity(chunkActivity, level, pos);
                    recentActions.add(new PlayerRecentAction(dimensionId, pos.method_10062(), true, e.removedRealMillis));
                }

                // Notes on this player's blocks written by someone else.
                if (resolved.uuid.equals(e.uuid)
                        && e.note != null
                        && !e.note.isBlank()
                        && e.notedBy != null
                        && !resolved.uuid.equals(e.notedBy)
                        && e.notedAt > 0L
                        && e.notedAt >= windowStart) {
                    // Blank notes, notes without an author, notes by the block's own placer, and
                    // notes with a zero or out-of-window time are all skipped.
                    staffNotes.add(new PlayerStaffNoteLink(dimensionId, pos.method_10062(), e.notedAt, e.notedBy, e.note));
                }
            }

            // Every record is checked regardless of who was involved. The owner test comes first,
            // so a player recorded as both owner and assist gets one "Primary" link, never two.
            for (BlockMemoryData.TntDeathRecord r : data.tntDeaths) {
                if (r.timeMillis < windowStart) {
                    continue;
                }
                String role = null;
                if (resolved.uuid.equals(r.owner)) {
                    role = "Primary";
                } else if (resolved.uuid.equals(r.assist1) || resolved.uuid.equals(r.assist2)) {
                    role = "Assist";
                }
                if (role != null) {
                    incidentLinks.add(new PlayerIncidentLink(r.incidentId, r.timeMillis, "TNT", role));
                }
            }

            // This follows the same rules as the TNT loop, with the placer taking the "Trapped By"
            // role ahead of any assist slot.
            for (BlockMemoryData.SuffocationDeathRecord r : data.suffocationDeaths) {
                if (r.timeMillis < windowStart) {
                    continue;
                }
                String role = null;
                if (resolved.uuid.equals(r.placer)) {
                    role = "Trapped By";
                } else if (resolved.uuid.equals(r.assist1) || resolved.uuid.equals(r.assist2)) {
                    role = "Assist";
                }
                if (role != null) {
                    incidentLinks.add(new PlayerIncidentLink(r.incidentId, r.timeMillis, "Suffocation", role));
                }
            }
        }

        int net = placements - removals;
        // For 12 placements and 15 removals this gives "-3" in red. A net of zero shows as "+0" in
        // green.
        String netText = (net >= 0 ? "+" : "") + net;
        class_124 netColor = net >= 0 ? class_124.field_1060 : class_124.field_1061;

        List<PlayerChunkActivity> topChunks = new ArrayList<>(chunkActivity.values());
        // Most actions come first. Ties fall back to dimension id, then chunkX, then chunkZ, so
        // the output is the same regardless of HashMap iteration order.
        topChunks.sort((a, b) -> {
            int cmp = Integer.compare(b.actions, a.actions);
            if (cmp != 0) {
                return cmp;
            }
            cmp = a.dimensionId.compareTo(b.dimensionId);
            if (cmp != 0) {
                return cmp;
            }
            cmp = Integer.compare(a.chunkX, b.chunkX);
            if (cmp != 0) {
                return cmp;
            }
            return Integer.compare(a.chunkZ, b.chunkZ);
        });

        // Newest first for all three lists, so the later Math.min cut-offs keep the most recent
        // entries.
        recentActions.sort((a, b) -> Long.compare(b.timeMillis, a.timeMillis));
        incidentLinks.sort((a, b) -> Long.compare(b.timeMillis, a.timeMillis));
        staffNotes.sort((a, b) -> Long.compare(b.notedAtMillis, a.notedAtMillis));

        // The header echoes the window exactly as typed, so " 7D " is shown that way even though
        // it parsed as seven days.
        source.method_45068(class_2561.method_43470("[BlockMemory] Player Summary: ").method_27692(class_124.field_1065)
            .method_10852(class_2561.method_43470(resolved.displayName).method_27692(class_124.field_1054))
            .method_10852(class_2561.method_43470(" | Last " + timeWindow).method_27692(class_124.field_1080)));

        source.method_45068(class_2561.method_43470("Tracked placements: ").method_27692(class_124.field_1075)
            .method_10852(class_2561.method_43470(String.valueOf(placements)).method_27692(class_124.field_1060)));
        source.method_45068(class_2561.method_43470("Tracked removals: ").method_27692(class_124.field_1075)
            .method_10852(class_2561.method_43470(String.valueOf(removals)).method_27692(class_124.field_1061)));
        source.method_45068(class_2561.method_43470("Net: ").method_27692(class_124.field_1075)
            .method_10852(class_2561.method_43470(netText).method_27692(netColor)));

        source.method_45068(class_2561.method_43470(""));
        source.method_45068(class_2561.method_43470("Top activity chunks:").method_27692(class_124.field_1075));
        if (topChunks.isEmpty()) {
            source.method_45068(class_2561.method_43470("- None in selected window").method_27692(class_124.field_1080));
        } else {
            // At most three chunks are listed; the rest still counted toward placements and
            // removals above.
            int maxChunks = Math.min(3, topChunks.size());
            for (int i = 0; i < maxChunks; i++) {
                PlayerChunkActivity activity = topChunks.get(i);
                source.method_45068(class_2561.method_43470((i + 1) + ". ")
                    .method_27692(class_124.field_1080)
                    .method_10852(class_2561.method_43470(activity.dimensionId + " (" + activity.chunkX + ", " + activity.chunkZ + ")").method_27692(class_124.field_1068))
                    .method_10852(class_2561.method_43470(" — " + activity.actions + " actions").method_27692(class_124.field_1080)));
            }
        }

        source.method_45068(class_2561.method_43470(""));
        source.method_45068(class_2561.method_43470("Recent tracked actions:").method_27692(class_124.field_1075));
        if (recentActions.isEmpty()) {
            source.method_45068(class_2561.method_43470("- None in selected window").method_27692(class_124.field_1080));
        } else {
            // Only the five newest actions are shown, each with a relative time from
            // CommandSupport.timeAgo.
            int maxActions = Math.min(5, recentActions.size());
            for (int i = 0; i < maxActions; i++) {
                PlayerRecentAction action = recentActions.get(i);
                String type = action.removed ? "REMOVED" : "PLACED";
                class_124 typeColor = action.removed ? class_124.field_1061 : class_124.field_1060;
                source.method_45068(class_2561.method_43470("- ")
                    .method_27692(class_124.field_1080)
                    .method_10852(class_2561.method_43470(CommandSupport.timeAgo(action.timeMillis)).method_27692(class_124.field_1075))
                    .method_10852(class_2561.method_43470(": ").method_27692(class_124.field_1075))
                    .method_10852(class_2561.method_43470(type).method_27692(typeColor))
                    .method_10852(class_2561.method_43470(" at ").method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(action.pos.method_23854()).method_27692(class_124.field_1068))
                    .method_10852(class_2561.method_43470(" in " + action.dimensionId).method_27692(class_124.field_1080)));
            }
        }

        source.method_45068(class_2561.method_43470(""));
        source.method_45068(class_2561.method_43470("Recent incident links:").method_27692(class_124.field_1075));
        if (incidentLinks.isEmpty()) {
            source.method_45068(class_2561.method_43470("- None in selected window").method_27692(class_124.field_1080));
        } else {
            int maxIncidents = Math.min(5, incidentLinks.size());
            for (int i = 0; i < maxIncidents; i++) {
                PlayerIncidentLink link = incidentLinks.get(i);
                // TNT links use one colour and every other type another.
                class_124 typeColor = "TNT".equals(link.typeLabel) ? class_124.field_1061 : class_124.field_1079;
                source.method_45068(class_2561.method_43470("- ")
                    .method_27692(class_124.field_1080)
                    .method_10852(class_2561.method_43470(link.typeLabel + " incident #" + link.incidentId).method_27692(typeColor))
                    .method_10852(class_2561.method_43470(" — ").method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(link.roleLabel).method_27692(class_124.field_1054)));
            }
        }

        // Unlike the other sections, this one is left out entirely when empty instead of printing
        // a "None" line.
        if (!staffNotes.isEmpty()) {
            source.method_45068(class_2561.method_43470(""));
            source.method_45068(class_2561.method_43470("Recent staff notes on placed blocks:").method_27692(class_124.field_1075));
            int maxNotes = Math.min(3, staffNotes.size());
            for (int i = 0; i < maxNotes; i++) {
                PlayerStaffNoteLink note = staffNotes.get(i);
                // The author's UUID is turned into a name for each printed note, so at most three
                // lookups happen.
                final String authorName = CommandSupport.resolveDisplayNameForUuid(source, note.notedBy);
                source.method_45068(class_2561.method_43470("- ")
                    .method_27692(class_124.field_1080)
                    .method_10852(class_2561.method_43470(note.pos.method_23854()).method_27692(class_124.field_1068))
                    .method_10852(class_2561.method_43470(" in " + note.dimensionId).method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(" — note by ").method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(authorName).method_27692(class_124.field_1054))
                    .method_10852(class_2561.method_43470(" — " + CommandSupport.timeAgo(note.notedAtMillis)).method_27692(class_124.field_1075)));
                // The note text goes on its own indented line so a long note does not push the
                // position and author off the first line.
                source.method_45068(class_2561.method_43470("  " + note.noteText).method_27695(class_124.field_1063, class_124.field_1056));
            }
        }

        source.method_45068(class_2561.method_43470(""));
        source.method_45068(class_2561.method_43470("Facts only. No intent inference.").method_27695(class_124.field_1063, class_124.field_1056));
        // Success is reported as 1 even when every section was empty.
        return 1;
    }

    // Accepts "<n>m", "<n>h" or "<n>d"; returns -1 for anything else.
    static long parseTimeWindowMillis(String raw) {
        if (raw == null) {
            return -1L;
        }
        String s = raw.trim().toLowerCase();
        if (s.isEmpty()) {
            return -1L;
        }
        long multiplier;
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
     * Finds or creates the counter for the chunk holding pos and adds one action. Positions in the
     * same chunk but different levels land in separate counters because the key includes the
     * dimension id.
     */
    static void addPlayerChunkActivity(Map<String, PlayerChunkActivity> chunkActivity, class_3218 level, class_2338 pos) {
        String dimensionId = level.method_27983().method_29177().toString();
        // The arithmetic shift floors toward negative infinity, so x = 17 is chunk 1, and x = -1
        // is chunk -1 rather than 0.
        int chunkX = pos.method_10263() >> 4;
        int chunkZ = pos.method_10260() >> 4;
        String key = dimensionId + "|" + chunkX + "|" + chunkZ;
        PlayerChunkActivity activity = chunkActivity.get(key);
        if (activity == null) {
            activity = new PlayerChunkActivity(dimensionId, chunkX, chunkZ);
            chunkActivity.put(key, activity);
        }
        activity.actions++;
    }
}
