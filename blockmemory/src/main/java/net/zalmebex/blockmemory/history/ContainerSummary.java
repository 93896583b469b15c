/*
 * Groups history entries for one position and time window into rows of deposits and withdrawals,
 * one row per player or cause and per item. create drops entries outside the window, then sends
 * each non-zero item change to a Totals accumulator keyed by Group, kept in first-seen order. Each
 * Totals then becomes a sorted Row. The records count is the number of entries that contributed at
 * least one change, not the number of item changes.
 */
package net.zalmebex.blockmemory.history;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2338;

public record ContainerSummary(class_2338 position, long since, long until, int records, List<Row> rows) {
    public ContainerSummary {
        position = position.method_10062();
        // List.copyOf rejects null elements and decouples the summary from later changes to the
        // caller's list.
        rows = List.copyOf(rows);
    }

    public record Row(
            UUID playerId,
            String playerName,
            HistoryEntry.Cause unknownCause,
            ItemKey item,
            long deposited,
            long withdrawn,
            Set<HistoryEntry.Cause> sources,
            List<HistoryEntry> records
    ) {
        public Row {
            sources = Set.copyOf(sources);
            records = List.copyOf(records);
        }

        /**
         * subtractExact throws ArithmeticException on overflow rather than wrapping; deposited 5
         * and withdrawn 8 give -3.
         */
        public long net() {
            return Math.subtractExact(deposited, withdrawn);
        }
    }

    /**
     * The playerId is set only for direct player causes with a known player; otherwise the cause
     * is stored, so indirect changes to an item merge into one row per cause.
     */
    private record Group(UUID playerId, HistoryEntry.Cause unknownCause, ItemKey item) {
    }

    public static ContainerSummary create(Iterable<HistoryEntry> entries, class_2338 position, long since, long until) {
        // Both ends of the window are inclusive, and since == until is a valid one-instant range.
        if (since < 0 || until < since) {
            throw new IllegalArgumentException("Invalid summary time range.");
        }

        Map<Group, Totals> totals = new LinkedHashMap<>();
        int records = 0;
        for (HistoryEntry entry : entries) {
            if (!entry.position().equals(position) || entry.timeMillis() < since || entry.timeMillis() > until) {
                continue;
            }

            boolean recorded = false;
            for (HistoryEntry.ItemChange change : entry.items()) {
                if (change.amount() == 0) {
                    continue;
                }
                // Only these two causes keep the player id, so an automated transfer groups by its
                // cause even if the entry carries a player.
                boolean direct = entry.cause() == HistoryEntry.Cause.PLAYER_MENU
                        || entry.cause() == HistoryEntry.Cause.PLAYER_BLOCK_USE;
                UUID player = direct ? entry.playerId() : null;
                Group group = new Group(player, player == null ? entry.cause() : null, change.item());
                totals.computeIfAbsent(group, Totals::new).add(entry, change.amount());
                recorded = true;
            }
            // An entry counts once however many items it changed, so three changed items still add
            // 1.
            if (recorded) {
                records++;
            }
        }

        List<Row> rows = new ArrayList<>();
        for (Totals total : totals.values()) {
            rows.add(total.row());
        }
        // Rows with a player come first, then rows are ordered by case-insensitive name (cause
        // rows all have an empty name). Ties break on player id or cause name, then on item id.
        rows.sort(Comparator
                .<Row>comparingInt(row -> row.playerId() == null ? 1 : 0)
                .thenComparing(Row::playerName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(row -> row.playerId() == null
                        ? row.unknownCause().name() : row.playerId().toString())
                .thenComparing(row -> row.item().itemId()));
        return new ContainerSummary(position, since, until, records, rows);
    }

    private static final class Totals {
        private final Group group;
        /**
         * Collects every cause that contributed to this group; the EnumSet keeps them in enum
         * order without duplicates.
         */
        private final Set<HistoryEntry.Cause> sources = EnumSet.noneOf(HistoryEntry.Cause.class);
        private final List<HistoryEntry> records = new ArrayList<>();
        private String name = "";
        /**
         * Starting at Long.MIN_VALUE lets the first non-blank name always win.
         */
        private long namedAt = Long.MIN_VALUE;
        private long namedRecord;
        private long deposited;
        private long withdrawn;

        private Totals(Group group) {
            this.group = group;
        }

        /**
         * Positive amounts add to deposited and negative ones add their magnitude to withdrawn, so
         * -4 adds 4. Both sums throw on overflow.
         */
        private void add(HistoryEntry entry, long amount) {
            if (amount > 0) {
                deposited = Math.addExact(deposited, amount);
            } else {
                withdrawn = Math.addExact(withdrawn, Math.negateExact(amount));
            }
            // The shown name is the one from the newest entry, with ties on time going to the
            // higher id. Blank names are ignored, and cause-keyed groups keep the empty name.
            if (group.playerId() != null && !entry.playerName().isBlank()
                    && (entry.timeMillis() > namedAt
                    || entry.timeMillis() == namedAt && entry.id() > namedRecord)) {
                name = entry.playerName();
                namedAt = entry.timeMillis();
                namedRecord = entry.id();
            }
            sources.add(entry.cause());
            // One entry can hit this group several times in a row when it lists the same item more
            // than once, so only a repeat of the last-added entry is dropped.
            if (records.isEmpty() || records.get(records.size() - 1).id() != entry.id()) {
                records.add(entry);
            }
        }

        private Row row() {
            // The reversed time-then-id order puts the newest entry first, and the higher id first
            // when times are equal.
            records.sort(Comparator.comparingLong(HistoryEntry::timeMillis)
                    .thenComparingLong(HistoryEntry::id).reversed());
            return new Row(group.playerId(), name, group.unknownCause(), group.item(),
                    deposited, withdrawn, sources, records);
        }
    }
}
