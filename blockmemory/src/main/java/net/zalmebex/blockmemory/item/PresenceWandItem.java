/*
 * Reports the player presence stored for the chunk that the wand is used on. The use handler
 * checks the blockmemory.scan permission and builds a key from the dimension id and chunk
 * coordinates. It then walks each player's presence map in BlockMemoryData and sums the entries
 * for that key into one totals line. A sneaking user also gets per-player rows sorted by last-seen
 * time and capped at MAX_LINES_SNEAK, while formatDuration and formatAgo turn the millisecond
 * fields into short text.
 */
package net.zalmebex.blockmemory.item;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1838;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.zalmebex.blockmemory.config.BlockMemoryPermissions;
import net.zalmebex.blockmemory.data.BlockMemoryData;

import org.jetbrains.annotations.Nullable;

/**
 * Presence Wand -> player presence per chunk.
 *
 * Normal right-click:
 * - totals for the chunk (visits + time)
 * - if no presence: "No recorded presence"
 *
 * Sneak right-click:
 * - adds up to 5 player lines, newest first (by lastSeen)
 */
public class PresenceWandItem extends class_1792 {

    /**
     * Cap on per-player rows in the sneak breakdown; any further rows are only counted in a
     * trailing "(+N more)" line.
     */
    private static final int MAX_LINES_SNEAK = 5;

    public PresenceWandItem(class_1792.class_1793 properties) {
        super(properties);
    }

    /**
     * Adds the description line ahead of the superclass's own tooltip lines.
     */
    @Override
    public void method_7851(
            class_1799 stack,
            @Nullable class_1937 level,
            List<class_2561> tooltip,
            class_1836 flag
    ) {
        tooltip.add(class_2561.method_43470("Shows contextual player presence in chunks")
                .method_27692(class_124.field_1080));
        super.method_7851(stack, level, tooltip, flag);
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        // Returns early when the level's field_9236 flag is set; the cast of the same level to
        // class_3218 further down depends on this check having passed.
        if (context.method_8045().field_9236) return class_1269.field_5812;

        class_1657 player = context.method_8036();
        if (player == null) return class_1269.field_5812;

        // Players that are not class_3222 reach the permission check as null; a refusal sends
        // "Staff only." and returns field_5814 rather than field_5812.
        if (!BlockMemoryPermissions.has(
                player instanceof class_3222 sp ? sp : null,
                "blockmemory.scan"
        )) {
            player.method_43496(class_2561.method_43470("Staff only.").method_27692(class_124.field_1079));
            return class_1269.field_5814;
        }

        class_3218 level = (class_3218) context.method_8045();
        class_2338 pos = context.method_8037();

        class_1923 chunk = new class_1923(pos);
        String dim = level.method_27983().method_29177().toString();
        // The lookup below only finds entries stored under exactly this string; for a dimension id
        // D and chunk fields 3 and -2 the key is "D|3|-2".
        String key = dim + "|" + chunk.field_9181 + "|" + chunk.field_9180;

        BlockMemoryData data = BlockMemoryData.get(level);

        boolean sneaking = player.method_5715();
        // One timestamp is taken for the whole report, so every "ago" value is measured from the
        // same moment.
        long nowMs = System.currentTimeMillis();

        player.method_43496(
                class_2561.method_43470("========== Presence ==========")
                        .method_27692(class_124.field_1065)
        );

        // Collect players that have presence for this chunk
        long totalVisits = 0;
        long totalMs = 0;
        // Stays 0 when no entry has a positive lastSeenMillis, and formatAgo then shows UNKNOWN.
        long newestSeen = 0;

        List<Row> rows = new ArrayList<>();

        // Players whose map is null or lacks this key are skipped, so rows holds one entry per
        // player with data for this chunk.
        for (var e : data.presenceByPlayer.entrySet()) {
            UUID pid = e.getKey();
            var chunks = e.getValue();
            if (chunks == null) continue;

            BlockMemoryData.PresenceChunkData d = chunks.get(key);
            if (d == null) continue;

            // Negative counts are clamped to zero before summing, so they cannot lower the totals.
            totalVisits += Math.max(0, d.visits);
            totalMs += Math.max(0, d.timeMillis);
            newestSeen = Math.max(newestSeen, d.lastSeenMillis);

            // Only players present in this level resolve to a name
            String name = Optional.ofNullable(level.method_18470(pid))
                    .map(p -> p.method_5477().getString())
                    .orElse("UNKNOWN");

            // The row keeps a reference to the stored entry, and the sneak breakdown reads its
            // values from it.
            rows.add(new Row(pid, name, d));
        }

        // With no matching rows every total would be zero, so a single "No recorded presence" line
        // replaces the totals.
        if (rows.isEmpty()) {
            player.method_43496(
                    class_2561.method_43470("Chunk " + chunk.field_9181 + ", " + chunk.field_9180 + " | No recorded presence")
                            .method_27692(class_124.field_1063)
            );

            player.method_43496(
                    class_2561.method_43470("Presence ≠ intent. AFK counts. Context only.")
                            .method_27692(class_124.field_1063)
            );

            return class_1269.field_21466;
        }

        // Totals line
        player.method_43496(
                class_2561.method_43470("Chunk " + chunk.field_9181 + ", " + chunk.field_9180)
                        .method_27692(class_124.field_1080)
                        .method_10852(class_2561.method_43470(" | Visits: ").method_27692(class_124.field_1080))
                        .method_10852(class_2561.method_43470(String.valueOf(totalVisits)).method_27692(class_124.field_1075))
                        .method_10852(class_2561.method_43470(" | Time: ").method_27692(class_124.field_1080))
                        .method_10852(class_2561.method_43470(formatDuration(totalMs)).method_27692(class_124.field_1060))
                        .method_10852(class_2561.method_43470(" | Last seen: ").method_27692(class_124.field_1080))
                        .method_10852(class_2561.method_43470(formatAgo(nowMs, newestSeen)).method_27692(class_124.field_1076))
        );

        // Without sneaking, the report ends after the totals line and a hint.
        if (!sneaking) {
            player.method_43496(
                    class_2561.method_43470("(Sneak for player breakdown)")
                            .method_27692(class_124.field_1063)
            );

            player.method_43496(
                    class_2561.method_43470("Presence ≠ intent. AFK counts. Context only.")
                            .method_27692(class_124.field_1063)
            );

            return class_1269.field_21466;
        }

        // Sneak: newest first, top 5
        rows.sort(Comparator.comparingLong((Row r) -> r.d.lastSeenMillis).reversed());

        player.method_43496(
                class_2561.method_43470("Top visitors:")
                        .method_27692(class_124.field_1063)
        );

        int shown = 0;
        for (Row r : rows) {
            if (shown >= MAX_LINES_SNEAK) break;

            // Shorten UUID nicely: first 8 chars + ellipsis
            String fullUuid = r.id.toString();
            // UUID.toString() always yields 36 characters, so this keeps the first eight, e.g.
            // "123e4567-e89b-..." becomes "123e4567…".
            String short8 = (fullUuid.length() >= 8 ? fullUuid.substring(0, 8) : fullUuid) + "…";

            class_5250 name = class_2561.method_43470(r.name)
                    .method_27692(class_124.field_1054);

            // The tag's click event carries the full UUID and its hover text shows it, so the
            // short form hides nothing.
            class_5250 uuidTag = class_2561.method_43470(" [" + short8 + "]")
                    .method_27694(style -> style
                            .method_10977(class_124.field_1063)
                            .method_10958(new class_2558(class_2558.class_2559.field_21462, fullUuid))
                            .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                    class_2561.method_43470("UUID: " + fullUuid + "\nClick to copy")))
                    );

            class_5250 line = name.method_10852(uuidTag)
                    .method_10852(class_2561.method_43470(" | Visits: ").method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(String.valueOf(r.d.visits)).method_27692(class_124.field_1075))
                    .method_10852(class_2561.method_43470(" | Time: ").method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(formatDuration(r.d.timeMillis)).method_27692(class_124.field_1060))
                    .method_10852(class_2561.method_43470(" | Last seen: ").method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(formatAgo(nowMs, r.d.lastSeenMillis)).method_27692(class_124.field_1076));

            player.method_43496(line);

            shown++;
        }

        // Example: 8 matching players give 5 rows followed by "(+3 more)".
        if (rows.size() > MAX_LINES_SNEAK) {
            player.method_43496(
                    class_2561.method_43470("(+" + (rows.size() - MAX_LINES_SNEAK) + " more)")
                            .method_27692(class_124.field_1063)
            );
        }

        player.method_43496(
                class_2561.method_43470("Presence ≠ intent. AFK counts. Context only.")
                        .method_27692(class_124.field_1063)
        );

        return class_1269.field_21466;
    }

    /**
     * Truncates to whole minutes and shows at most the two largest units: 90,061,000 ms is 90,061
     * s, 1,501 min, 25 h and 1 day, giving "1d 1h". Anything under a minute, and any value at or
     * below zero, gives "0m".
     */
    private static String formatDuration(long ms) {
        if (ms <= 0) return "0m";
        long totalSeconds = ms / 1000;
        long minutes = totalSeconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        minutes = minutes % 60;
        hours = hours % 24;

        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + minutes + "m";
        return minutes + "m";
    }

    /**
     * Picks the largest whole unit below the next threshold and rounds down: a 7,500,000 ms gap is
     * 7,500 s, 125 m and 2 h, so "2h ago". A lastSeen of zero or less gives UNKNOWN, and a
     * lastSeen after nowMs is clamped to "0s ago".
     */
    private static String formatAgo(long nowMs, long lastSeenMs) {
        if (lastSeenMs <= 0) return "UNKNOWN";
        long diff = Math.max(0, nowMs - lastSeenMs);
        long s = diff / 1000;
        if (s < 60) return s + "s ago";
        long m = s / 60;
        if (m < 60) return m + "m ago";
        long h = m / 60;
        if (h < 24) return h + "h ago";
        long d = h / 24;
        return d + "d ago";
    }

    /**
     * Pairs a player's UUID and resolved name with that player's presence entry for this chunk, so
     * rows can be sorted and printed together.
     */
    private static class Row {
        final UUID id;
        final String name;
        final BlockMemoryData.PresenceChunkData d;
        Row(UUID id, String name, BlockMemoryData.PresenceChunkData d) {
            this.id = id;
            this.name = name;
            this.d = d;
        }
    }
}
