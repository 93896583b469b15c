/*
 * Watches monitored positions and logs OBSERVED_CHANGE entries by comparing each position's
 * current snapshot with the previous one kept in BASELINES, a static map per level key. tick polls
 * every level at the configured interval, reconcile observes one position on demand, and refresh
 * replaces a baseline without logging. forget drops a baseline whenever a position fails
 * method_22340, its block id no longer matches or no snapshot can be taken. The first observation
 * of a position only stores a baseline, so changes are logged from the second observation on.
 */
package net.zalmebex.blockmemory.history;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;
import net.zalmebex.blockmemory.config.BlockMemoryConfig;

public final class HistoryMonitors {
	/**
	 * Held only in memory and cleared at server stop, so after a restart the first pass only
	 * rebuilds baselines.
	 */
	private static final Map<class_5321<class_1937>, Map<class_2338, HistorySnapshots.Snapshot>> BASELINES = new HashMap<>();

	private HistoryMonitors() {}

	public static void tick(MinecraftServer server) {
		// Runs only when method_3780 is a multiple of the interval; with an interval of 20 it runs
		// at 0, 20, 40 and so on.
		if (server.method_3780() % BlockMemoryConfig.HISTORY_MONITOR_INTERVAL.get() != 0) return;
		for (class_3218 level : server.method_3738()) {
			HistoryData data = HistoryData.get(level);
			if (data.readOnly()) continue;
			// At the record limit no monitor is observed; one skip per level per pass is counted
			// instead, and only if monitors exist.
			if (data.size() >= BlockMemoryConfig.HISTORY_RECORD_LIMIT.get()) {
				if (!data.monitors().isEmpty()) data.skip();
				continue;
			}
			int checked = 0;
			for (var monitor : data.monitors().entrySet()) {
				// Caps work per pass at the monitor limit, which matters when load brought in more
				// monitors than the current limit allows.
				if (checked++ >= BlockMemoryConfig.HISTORY_MONITOR_LIMIT.get()) break;
				observe(level, monitor.getKey(), monitor.getValue());
			}
		}
	}

	/**
	 * Unlike tick, a read-only or full store returns here without counting a skip.
	 */
	public static void reconcile(class_3218 level, class_2338 position) {
		HistoryData data = HistoryData.get(level);
		String blockId = data.monitors().get(position);
		if (blockId == null || data.readOnly() || data.size() >= BlockMemoryConfig.HISTORY_RECORD_LIMIT.get()) return;
		observe(level, position, blockId);
	}

	private static void observe(class_3218 level, class_2338 position, String blockId) {
		if (!level.method_22340(position)) {
			forget(level, position);
			return;
		}
		class_2586 block = level.method_8321(position);
		if (block == null || !blockId.equals(class_7923.field_41175.method_10221(
				block.method_11010().method_26204()).toString())) {
			forget(level, position);
			return;
		}
		var after = HistorySnapshots.capture(block,
				BlockMemoryConfig.HISTORY_CONTAINERS.get(), BlockMemoryConfig.HISTORY_SETTINGS.get());
		if (after == null) {
			forget(level, position);
			return;
		}
		Map<class_2338, HistorySnapshots.Snapshot> baselines = BASELINES.computeIfAbsent(level.method_27983(), ignored -> new HashMap<>());
		// The new snapshot is stored before comparing, so the baseline always moves forward even
		// when nothing is logged.
		var before = baselines.put(position, after);
		// A replaced block entity only becomes the new baseline.
		if (before == null || before.source() != after.source()) return;
		java.util.List<HistoryEntry.ItemChange> items = new java.util.ArrayList<>();
		// An incomplete capture holds an empty item map, so diffing it would look like every item
		// vanished or appeared; both sides must be complete.
		if (before.inventoryComplete() && after.inventoryComplete()) {
			InventoryDelta.between(before.items(), after.items())
					.forEach((item, amount) -> items.add(new HistoryEntry.ItemChange(item, amount)));
		}
		// Settings are compared only when both snapshots used the same field profiles, so a change
		// to the configured fields is not logged as setting changes.
		var settings = before.settingsCaptured() && after.settingsCaptured()
				&& before.fieldProfiles().equals(after.fieldProfiles())
				? HistorySnapshots.settingChanges(before.settings(), after.settings()) : java.util.List.<HistoryEntry.SettingChange>of();
		if (!items.isEmpty() || !settings.isEmpty()) {
			HistoryData data = HistoryData.get(level);
			// Each observed change gets its own batch; a refused batch of 0 becomes a counted skip
			// inside append.
			data.append(data.newBatch(), System.currentTimeMillis(), position, after.blockId(),
					HistoryEntry.Cause.OBSERVED_CHANGE, null, "", null, items, settings);
		}
	}

	/**
	 * Takes the current snapshot as the baseline without logging, so the next observe compares
	 * against this state.
	 */
	public static void refresh(class_3218 level, class_2338 position) {
		if (!HistoryData.get(level).monitors().containsKey(position) || !level.method_22340(position)) return;
		class_2586 block = level.method_8321(position);
		var snapshot = block == null ? null : HistorySnapshots.capture(block,
				BlockMemoryConfig.HISTORY_CONTAINERS.get(), BlockMemoryConfig.HISTORY_SETTINGS.get());
		if (snapshot == null) forget(level, position);
		else BASELINES.computeIfAbsent(level.method_27983(), ignored -> new HashMap<>()).put(position, snapshot);
	}

	public static void forget(class_3218 level, class_2338 position) {
		Map<class_2338, HistorySnapshots.Snapshot> baselines = BASELINES.get(level.method_27983());
		if (baselines != null) baselines.remove(position);
	}

	public static void clear() { BASELINES.clear(); }
}
