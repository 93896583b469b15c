/*
 * Holds one recorded change at a position: ids, time, block id, cause, optional player and related
 * position, and the item and setting changes. The compact constructor passes positions through
 * method_10062 and copies both lists with List.copyOf, so an entry holds its own lists.
 */
package net.zalmebex.blockmemory.history;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_2338;

public record HistoryEntry(long id, long batchId, long timeMillis, class_2338 position,
		String blockId, Cause cause, UUID playerId, String playerName, class_2338 relatedPosition,
		List<ItemChange> items, List<SettingChange> settings) {
	public HistoryEntry {
		position = position.method_10062();
		relatedPosition = relatedPosition == null ? null : relatedPosition.method_10062();
		// A null name becomes empty, so sizeOf and saveEntry can read its length without a null
		// check.
		playerName = playerName == null ? "" : playerName;
		items = List.copyOf(items);
		settings = List.copyOf(settings);
	}

	public enum Cause { PLAYER_MENU, PLAYER_BLOCK_USE, AUTOMATED_TRANSFER, OBSERVED_CHANGE }
	public record ItemChange(ItemKey item, long amount) {}
	public record SettingChange(String name, String before, String after) {}
}
