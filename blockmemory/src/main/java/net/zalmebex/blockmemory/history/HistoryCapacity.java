/*
 * Decides whether one more entry of entrySize fits under the record limit, the per-entry size
 * limit and the remaining storage space.
 */
package net.zalmebex.blockmemory.history;

public final class HistoryCapacity {
    private HistoryCapacity() {
    }

    public static boolean allows(int records, long storedSize, long entrySize, int recordLimit,
            long storageLimit, long entryLimit) {
        // Comparing against storageLimit - storedSize, after checking storedSize <= storageLimit,
        // avoids the overflow that storedSize + entrySize could hit.
        return records >= 0 && records < recordLimit
                && storedSize >= 0 && entrySize > 0
                && entrySize <= entryLimit
                && storedSize <= storageLimit && entrySize <= storageLimit - storedSize;
    }
}
