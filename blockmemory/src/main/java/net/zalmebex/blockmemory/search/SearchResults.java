/*
 * Keeps at most limit rows, the newest by NEWEST_FIRST, in a bounded heap, while matches counts
 * every row passed to add. rows() returns the kept rows sorted newest first, and truncated()
 * reports whether any hit was dropped.
 */
package net.zalmebex.blockmemory.search;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/** Keeps only the newest matching rows while still counting every match. */
public final class SearchResults {

    /**
     * Newest first, with further fields as tie-breakers so rows sharing a timestamp still come out
     * in a fixed order; a null playerId sorts first.
     */
    private static final Comparator<SearchRow> NEWEST_FIRST = Comparator
            .comparingLong(SearchRow::timeMillis).reversed()
            .thenComparingInt(SearchRow::x).thenComparingInt(SearchRow::y).thenComparingInt(SearchRow::z)
            .thenComparing(SearchRow::action)
            .thenComparingLong(SearchRow::journalId).thenComparing(SearchRow::itemId)
            .thenComparingLong(SearchRow::amount).thenComparing(SearchRow::blockId)
            .thenComparing(SearchRow::playerId, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(SearchRow::detail);

    private final int limit;
    private final PriorityQueue<SearchRow> rows;
    private long matches;

    public SearchResults(int limit) {
        if (limit < 1 || limit > 5_000) throw new IllegalArgumentException("Invalid result limit.");
        this.limit = limit;
        // Ordered by the reverse of NEWEST_FIRST, so peek returns the oldest kept row, the one to
        // evict.
        this.rows = new PriorityQueue<>(limit, NEWEST_FIRST.reversed());
    }

    public void add(SearchRow row) {
        matches++;
        if (rows.size() < limit) {
            rows.add(row);
        } else if (NEWEST_FIRST.compare(row, rows.peek()) < 0) {
            rows.poll();
            rows.add(row);
        }
    }

    public List<SearchRow> rows() {
        List<SearchRow> result = new ArrayList<>(rows);
        result.sort(NEWEST_FIRST);
        return List.copyOf(result);
    }

    public long matches() { return matches; }

    /** True when one or more matching rows were dropped beyond the limit. */
    public boolean truncated() { return matches > rows.size(); }
}
