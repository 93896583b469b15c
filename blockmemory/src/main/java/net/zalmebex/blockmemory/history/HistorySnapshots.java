/*
 * Captures a block entity's state for history comparison: item totals per ItemKey, block state
 * properties and configured fields read by path from its tag. capture builds a Snapshot, returning
 * null and counting a skip when reading fails partway; HistoryMonitors keeps these snapshots and
 * diffs successive ones through settingChanges and InventoryDelta. sources flattens a class_1258
 * into the distinct block entities behind it.
 */
package net.zalmebex.blockmemory.history;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1258;
import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2520;
import net.minecraft.class_2586;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import net.zalmebex.blockmemory.config.BlockMemoryConfig;
import net.zalmebex.blockmemory.mixin.CompoundContainerAccessor;

public final class HistorySnapshots {
	private HistorySnapshots() {}

	public record Snapshot(class_3218 level, class_2338 position, class_2586 source, String blockId,
			Map<ItemKey, Long> items, boolean inventoryComplete, Map<String, String> settings,
			java.util.List<String> fieldProfiles, boolean settingsCaptured) {}

	/**
	 * Recursively unpacks class_1258 through its two halves and keeps each class_2586 whose
	 * method_10997 is the given level and for which method_11015 is false, adding each only once.
	 */
	public static java.util.List<class_2586> sources(class_1263 container, class_3218 level) {
		var result = new java.util.ArrayList<class_2586>();
		collectSources(container, level, result);
		return result;
	}

	private static void collectSources(class_1263 container, class_3218 level,
			java.util.List<class_2586> result) {
		if (container instanceof class_1258 compound) {
			var access = (CompoundContainerAccessor) compound;
			collectSources(access.blockmemory$first(), level, result);
			collectSources(access.blockmemory$second(), level, result);
		} else if (container instanceof class_2586 block && block.method_10997() == level
				&& !block.method_11015() && !result.contains(block)) {
			result.add(block);
		}
	}

	public static Snapshot capture(class_2586 block, boolean includeInventory, boolean includeSettings) {
		// These early returns give null without counting a skip; only a failure while reading
		// counts one.
		if (!(block.method_10997() instanceof class_3218 level) || block.method_11015()
				|| !level.method_22340(block.method_11016())) return null;
		try {
			String blockId = class_7923.field_41175.method_10221(block.method_11010().method_26204()).toString();
			Map<ItemKey, Long> items = new LinkedHashMap<>();
			// Stays false when the inventory is not requested or the block is not a class_1263, so
			// observe then ignores item changes.
			boolean complete = false;
			if (includeInventory && block instanceof class_1263 container) {
				complete = readItems(container, items);
				// A partly read inventory is stored as empty with complete false, and the failure
				// is counted as a skip.
				if (!complete) { items.clear(); HistoryData.get(level).skip(); }
			}
			// The configured fields are copied into the snapshot so observe can tell whether both
			// snapshots used the same list.
			var profiles = includeSettings ? java.util.List.<String>copyOf(BlockMemoryConfig.HISTORY_MACHINE_FIELDS.get()) : java.util.List.<String>of();
			var settings = includeSettings ? readSettings(block, blockId, profiles) : java.util.Map.<String, String>of();
			return new Snapshot(level, block.method_11016().method_10062(), block, blockId, Map.copyOf(items),
					complete, settings, profiles, includeSettings);
		} catch (RuntimeException exception) {
			HistoryData.get(level).skip();
			return null;
		}
	}

	/**
	 * Returns false when the slot count is negative or above the limit, or when any stack's tag
	 * string is longer than the limit. Counts for the same ItemKey are summed, so 64 and 10 in two
	 * slots give 74; addExact throws on overflow, and capture catches that.
	 */
	private static boolean readItems(class_1263 container, Map<ItemKey, Long> totals) {
		int size = container.method_5439();
		if (size < 0 || size > BlockMemoryConfig.HISTORY_SLOT_LIMIT.get()) return false;
		for (int slot = 0; slot < size; slot++) {
			class_1799 stack = container.method_5438(slot);
			if (stack.method_7960()) continue;
			if (stack.method_7969() != null && stack.method_7969().toString().length()
					> BlockMemoryConfig.HISTORY_ITEM_TAG_LIMIT.get()) return false;
			totals.merge(ItemKey.of(stack), (long) stack.method_7947(), Math::addExact);
		}
		return true;
	}

	private static Map<String, String> readSettings(class_2586 block, String blockId,
			java.util.List<String> configured) {
		Map<String, String> values = new LinkedHashMap<>();
		block.method_11010().method_11656().forEach((property, value) ->
				values.put("Block state: " + property.method_11899(), value.toString()));
		java.util.List<SettingProfile> profiles = new java.util.ArrayList<>();
		for (String entry : configured) {
			SettingProfile.parse(entry).filter(profile -> profile.matches(blockId)).ifPresent(profiles::add);
			// At most 64 matching profiles are read per block.
			if (profiles.size() == 64) break;
		}
		if (!profiles.isEmpty()) {
			class_2487 tag = block.method_38244();
			for (SettingProfile profile : profiles) {
				// Walks the slash-separated path through nested compounds.
				class_2520 value = tag;
				// A path such as "a/b" looks up a, then b inside it; a missing key or a value that
				// is not a compound partway gives null, stored as "<absent>".
				for (String part : profile.path().split("/")) {
					value = value instanceof class_2487 compound ? compound.method_10580(part) : null;
					if (value == null) break;
				}
				String serialized = value == null ? "<absent>" : value.toString();
				// This exception is caught in capture, which counts a skip and returns null for
				// the whole snapshot.
				if (serialized.length() > 2048) throw new IllegalArgumentException("Configured setting exceeds the value limit");
				values.put(profile.label() + " [" + profile.path() + "]", serialized);
			}
		}
		return Map.copyOf(values);
	}

	/**
	 * Compares the union of keys, those in before first and then keys only in after, treating a
	 * missing side as "<absent>". With before {x=1} and after {x=2, y=3} the result is (x, 1, 2)
	 * then (y, <absent>, 3).
	 */
	public static java.util.List<HistoryEntry.SettingChange> settingChanges(Map<String, String> before,
			Map<String, String> after) {
		Map<String, String> keys = new LinkedHashMap<>(before);
		after.forEach(keys::putIfAbsent);
		java.util.List<HistoryEntry.SettingChange> changes = new java.util.ArrayList<>();
		for (String name : keys.keySet()) {
			String oldValue = before.getOrDefault(name, "<absent>");
			String newValue = after.getOrDefault(name, "<absent>");
			if (!oldValue.equals(newValue)) changes.add(new HistoryEntry.SettingChange(name, oldValue, newValue));
		}
		return changes;
	}
}
