/*
 * Immutable result row for both saved-block and journal sources; null text fields become empty
 * strings, so matching, sorting and display need no null checks.
 */
package net.zalmebex.blockmemory.search;

import java.util.Objects;
import java.util.UUID;

/** One search result line from saved block state or the history journal. */
public record SearchRow(
        long timeMillis, int x, int y, int z, UUID playerId, String playerName, String blockId,
        SearchRow.Action action, String itemId, long amount, String detail, long journalId) {

    public enum Action { PLACE, REMOVE, DEPOSIT, WITHDRAW, SETTING }

    public SearchRow {
        Objects.requireNonNull(action);
        // playerId is the only field left nullable, and action must be set.
        playerName = playerName == null ? "" : playerName;
        blockId = blockId == null ? "" : blockId;
        itemId = itemId == null ? "" : itemId;
        detail = detail == null ? "" : detail;
    }

    public boolean blockChange() { return action == Action.PLACE || action == Action.REMOVE; }

    public String subject() {
        // Item rows show a signed amount, so 3 of minecraft:stone gives +3 minecraft:stone and -2
        // gives -2 minecraft:stone; block rows use a placeholder when no block ID was recorded.
        if (!itemId.isEmpty()) return (amount > 0 ? "+" : "") + amount + " " + itemId;
        return blockId.isEmpty() ? "block type not recorded" : blockId;
    }
}
