/*
 * Keeps a per-level log of HistoryEntry records keyed by increasing id, together with an index of
 * ids per position and a map of monitored positions to block ids. append builds an entry, checks
 * it against HistoryCapacity and the configured limits, then indexes it; prune removes old entries
 * from the same structures and from the running size estimate, which must all stay in step. load
 * rebuilds everything from a tag and turns read-only when the version, the lists or any record is
 * off. In that mode every mutator returns early and method_75 hands back a copy of the loaded tag.
 * Callers take a batch id from newBatch and pass it to append.
 */
package net.zalmebex.blockmemory.history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3218;
import net.zalmebex.blockmemory.config.BlockMemoryConfig;

public final class HistoryData extends class_18 {
	public static final int VERSION = 1;
	/**
	 * Ordered by id, so latest walks it newest first and pruneCandidates and method_75 walk it
	 * oldest first.
	 */
	private final TreeMap<Long, HistoryEntry> entries = new TreeMap<>();
	/**
	 * Each set is sorted so descendingSet gives newest first; prune drops a set once it empties,
	 * so no empty sets are kept.
	 */
	private final Map<class_2338, NavigableSet<Long>> positions = new HashMap<>();
	/**
	 * Insertion order is kept, which is the order monitors are written out and the order
	 * HistoryMonitors.tick checks them up to the monitor limit.
	 */
	private final Map<class_2338, String> monitors = new LinkedHashMap<>();
	/**
	 * Both counters start at 1, so 0 is never a real id and newBatch can return 0 to mean no
	 * batch, which append then rejects.
	 */
	private long nextId = 1;
	private long nextBatchId = 1;
	private long skippedRecords;
	/**
	 * Sum of sizeOf over indexed entries: index adds to it and prune subtracts from it.
	 */
	private long estimatedCharacters;
	private long lastSkippedMillis;
	private int invalidRecords;
	private boolean readOnly;
	/**
	 * Set only when load leaves the instance read-only.
	 */
	private class_2487 retainedTag;

	/**
	 * Looks the instance up under the name "blockmemory_history", giving load and the no-argument
	 * constructor as the two factories.
	 */
	public static HistoryData get(class_3218 level) {
		return level.method_17983().method_17924(HistoryData::load, HistoryData::new, "blockmemory_history");
	}

	/**
	 * Returns 0 when read-only or the counter is exhausted; append then turns that 0 into a
	 * counted skip.
	 */
	public long newBatch() {
		if (readOnly || nextBatchId == Long.MAX_VALUE) {
			return 0;
		}
		method_80();
		return nextBatchId++;
	}

	/**
	 * Returns null without counting anything when both change lists are empty or the data is
	 * read-only; a bad batch, an exhausted id counter or a capacity refusal goes through skip
	 * instead.
	 */
	public HistoryEntry append(long batchId, long time, class_2338 position, String blockId,
			HistoryEntry.Cause cause, UUID playerId, String playerName, class_2338 related,
			List<HistoryEntry.ItemChange> items, List<HistoryEntry.SettingChange> settings) {
		if (items.isEmpty() && settings.isEmpty()) return null;
		if (readOnly) return null;
		// The entry is built before the capacity check because sizeOf needs it, but nextId only
		// advances on success, so a rejected entry uses no id.
		HistoryEntry entry = new HistoryEntry(nextId, batchId, time, position, blockId, cause, playerId,
				playerName, related, items, settings);
		// HistoryCapacity.allows gets the current count, the current estimate and this entry's
		// size, together with the record, storage and per-record limits.
		if (batchId <= 0 || nextId == Long.MAX_VALUE || !HistoryCapacity.allows(entries.size(),
				estimatedCharacters, sizeOf(entry), BlockMemoryConfig.HISTORY_RECORD_LIMIT.get(),
				BlockMemoryConfig.HISTORY_STORAGE_CHARACTER_LIMIT.get(),
				BlockMemoryConfig.HISTORY_RECORD_CHARACTER_LIMIT.get())) {
			skip();
			return null;
		}
		nextId++;
		index(entry);
		method_80();
		return entry;
	}

	private void index(HistoryEntry entry) {
		entries.put(entry.id(), entry);
		positions.computeIfAbsent(entry.position(), ignored -> new TreeSet<>()).add(entry.id());
		estimatedCharacters += sizeOf(entry);
	}

	/**
	 * Estimates stored size: 256 per entry plus the block id and player name lengths, 64 plus the
	 * id and serialized length per item, and 64 plus the three strings per setting. For a
	 * 15-character block id, no player and one setting with a 6-character name and 1-character
	 * values, that is 256+15+64+6+1+1 = 343. prune subtracts a recomputed value, so this has to
	 * give the same number for the same entry each time.
	 */
	private static long sizeOf(HistoryEntry entry) {
		long size = 256L + entry.blockId().length() + entry.playerName().length();
		for (HistoryEntry.ItemChange change : entry.items()) {
			size += 64L + change.item().itemId().length() + change.item().serializedLength();
		}
		for (HistoryEntry.SettingChange change : entry.settings()) {
			size += 64L + change.name().length() + change.before().length() + change.after().length();
		}
		return size;
	}

	/**
	 * Walks ids newest first, over every entry when position is null or only over that position's
	 * ids; an unknown position yields an empty list. The predicate runs before offset is applied,
	 * so offset counts matching entries only: offset 2 and limit 3 skip two matches and return the
	 * next three.
	 */
	public List<HistoryEntry> latest(class_2338 position, Predicate<HistoryEntry> predicate,
			int offset, int limit) {
		List<HistoryEntry> result = new ArrayList<>();
		Iterable<Long> ids = position == null ? entries.descendingKeySet()
				: positions.getOrDefault(position, Collections.emptyNavigableSet()).descendingSet();
		int index = 0;
		for (long id : ids) {
			HistoryEntry entry = entries.get(id);
			if (!predicate.test(entry)) continue;
			if (index++ < offset) continue;
			result.add(entry);
			if (result.size() == limit) break;
		}
		return result;
	}

	public HistoryEntry entry(long id) { return entries.get(id); }
	public int size() { return entries.size(); }
	public long skippedRecords() { return skippedRecords; }
	public long estimatedCharacters() { return estimatedCharacters; }
	public long lastSkippedMillis() { return lastSkippedMillis; }
	public int invalidRecords() { return invalidRecords; }
	public boolean readOnly() { return readOnly; }

	/**
	 * The counter stops at Long.MAX_VALUE rather than wrapping, and each counted skip also records
	 * the wall-clock time.
	 */
	public void skip() {
		if (readOnly || skippedRecords == Long.MAX_VALUE) return;
		skippedRecords++;
		lastSkippedMillis = System.currentTimeMillis();
		method_80();
	}

	public Map<class_2338, String> monitors() { return Collections.unmodifiableMap(monitors); }

	/**
	 * Refuses a position that is already monitored or any addition once the configured monitor
	 * limit is reached; the stored key is position.method_10062().
	 */
	public boolean addMonitor(class_2338 position, String blockId) {
		if (readOnly || monitors.containsKey(position)
				|| monitors.size() >= BlockMemoryConfig.HISTORY_MONITOR_LIMIT.get()) return false;
		monitors.put(position.method_10062(), blockId);
		method_80();
		return true;
	}

	public boolean removeMonitor(class_2338 position) {
		if (readOnly || monitors.remove(position) == null) return false;
		method_80();
		return true;
	}

	/**
	 * Reads only, so it also works while read-only. Rows at or after the cutoff are passed over
	 * rather than ending the scan, because append accepts any time, so id order need not follow
	 * time order.
	 */
	public List<Long> pruneCandidates(long cutoff, int limit) {
		List<Long> result = new ArrayList<>();
		for (HistoryEntry entry : entries.values()) {
			if (entry.timeMillis() >= cutoff) continue;
			result.add(entry.id());
			if (result.size() == limit) break;
		}
		return result;
	}

	/**
	 * Each id is checked again for existence and cutoff, so a stale or repeated id from
	 * pruneCandidates is passed over instead of being removed twice.
	 */
	public int prune(List<Long> ids, long cutoff) {
		if (readOnly) return 0;
		int removed = 0;
		for (long id : ids) {
			HistoryEntry entry = entries.get(id);
			if (entry == null || entry.timeMillis() >= cutoff) continue;
			entries.remove(id);
			estimatedCharacters -= sizeOf(entry);
			NavigableSet<Long> atPosition = positions.get(entry.position());
			// The set is present because index adds every entry's id under its position.
			atPosition.remove(id);
			if (atPosition.isEmpty()) positions.remove(entry.position());
			removed++;
		}
		if (removed > 0) method_80();
		return removed;
	}

	@Override
	public class_2487 method_75(class_2487 tag) {
		// Data that could not be read completely is written back unchanged.
		if (readOnly && retainedTag != null) return retainedTag.method_10553();
		// Only counters, records and monitors are written; the per-position index, the size
		// estimate and invalidRecords are rebuilt by load.
		tag.method_10569("Version", VERSION);
		tag.method_10544("NextId", nextId);
		tag.method_10544("NextBatchId", nextBatchId);
		tag.method_10544("Skipped", skippedRecords);
		tag.method_10544("LastSkippedMillis", lastSkippedMillis);
		class_2499 list = new class_2499();
		entries.values().forEach(entry -> list.add(saveEntry(entry)));
		tag.method_10566("Records", list);
		class_2499 monitorList = new class_2499();
		monitors.forEach((position, blockId) -> {
			class_2487 monitor = new class_2487();
			monitor.method_10544("Position", position.method_10063());
			monitor.method_10582("Block", blockId);
			monitorList.add(monitor);
		});
		tag.method_10566("Monitors", monitorList);
		return tag;
	}

	private static class_2487 saveEntry(HistoryEntry entry) {
		class_2487 tag = new class_2487();
		tag.method_10544("Id", entry.id());
		tag.method_10544("Batch", entry.batchId());
		tag.method_10544("Time", entry.timeMillis());
		tag.method_10544("Position", entry.position().method_10063());
		tag.method_10582("Block", entry.blockId());
		tag.method_10582("Cause", entry.cause().name());
		// Player and PlayerName are written only when a player id exists; Related only when a
		// related position exists.
		if (entry.playerId() != null) {
			tag.method_25927("Player", entry.playerId());
			tag.method_10582("PlayerName", entry.playerName());
		}
		if (entry.relatedPosition() != null) tag.method_10544("Related", entry.relatedPosition().method_10063());
		class_2499 items = new class_2499();
		for (HistoryEntry.ItemChange change : entry.items()) {
			// Each item row is the tag from ItemKey.save with Amount added to it.
			class_2487 item = change.item().save();
			item.method_10544("Amount", change.amount());
			items.add(item);
		}
		tag.method_10566("Items", items);
		class_2499 settings = new class_2499();
		for (HistoryEntry.SettingChange change : entry.settings()) {
			class_2487 setting = new class_2487();
			setting.method_10582("Name", change.name());
			setting.method_10582("Before", change.before());
			setting.method_10582("After", change.after());
			settings.add(setting);
		}
		tag.method_10566("Settings", settings);
		return tag;
	}

	/**
	 * Builds an instance from a tag; a bad row is counted in invalidRecords rather than stopping
	 * the load.
	 */
	public static HistoryData load(class_2487 tag) {
		HistoryData data = new HistoryData();
		// A wrong version or a missing Records or Monitors list under the expected type makes the
		// data read-only straight away.
		data.readOnly = tag.method_10550("Version") != VERSION
				|| !tag.method_10573("Records", 9) || !tag.method_10573("Monitors", 9);
		// Stored counters are raised to at least 1, or 0 for the skip fields, before the rows are
		// scanned.
		data.nextId = Math.max(1, tag.method_10537("NextId"));
		data.nextBatchId = Math.max(1, tag.method_10537("NextBatchId"));
		data.skippedRecords = Math.max(0, tag.method_10537("Skipped"));
		data.lastSkippedMillis = Math.max(0, tag.method_10537("LastSkippedMillis"));
		class_2499 list = tag.method_10554("Records", 10);
		for (int i = 0; i < list.size(); i++) {
			class_2487 row = list.method_10602(i);
			long persistedId = row.method_10537("Id");
			long persistedBatch = row.method_10537("Batch");
			// Every row pushes the counters past its id and batch, even a row rejected below, so
			// new ids never repeat one in the tag; NextId 5 with rows 3 and 9 gives 10. At
			// Long.MAX_VALUE the value is kept, and newBatch and append then refuse.
			data.nextId = Math.max(data.nextId, persistedId == Long.MAX_VALUE ? persistedId : persistedId + 1);
			data.nextBatchId = Math.max(data.nextBatchId,
					persistedBatch == Long.MAX_VALUE ? persistedBatch : persistedBatch + 1);
			try {
				// Rejects ids or batches below 1, repeated ids and rows without Position; an
				// unknown Cause name also throws IllegalArgumentException from valueOf and lands
				// in the same catch.
				if (persistedId < 1 || persistedBatch < 1
						|| data.entries.containsKey(persistedId) || !row.method_10573("Position", 4)) {
					throw new IllegalArgumentException("Invalid history record");
				}
				List<HistoryEntry.ItemChange> items = new ArrayList<>();
				class_2499 itemTags = row.method_10554("Items", 10);
				for (int j = 0; j < itemTags.size(); j++) {
					class_2487 item = itemTags.method_10602(j);
					long amount = item.method_10537("Amount");
					// Zero amounts are dropped rather than stored as changes.
					if (amount != 0) items.add(new HistoryEntry.ItemChange(ItemKey.load(item), amount));
				}
				List<HistoryEntry.SettingChange> settings = new ArrayList<>();
				class_2499 settingTags = row.method_10554("Settings", 10);
				for (int j = 0; j < settingTags.size(); j++) {
					class_2487 setting = settingTags.method_10602(j);
					settings.add(new HistoryEntry.SettingChange(setting.method_10558("Name"),
							setting.method_10558("Before"), setting.method_10558("After")));
				}
				data.index(new HistoryEntry(persistedId, persistedBatch, row.method_10537("Time"),
						class_2338.method_10092(row.method_10537("Position")), row.method_10558("Block"),
						HistoryEntry.Cause.valueOf(row.method_10558("Cause")),
						row.method_25928("Player") ? row.method_25926("Player") : null,
						row.method_10558("PlayerName"),
						row.method_10573("Related", 4)
								? class_2338.method_10092(row.method_10537("Related")) : null,
						items, settings));
			} catch (IllegalArgumentException exception) {
				data.invalidRecords++;
			}
		}
		class_2499 monitorList = tag.method_10554("Monitors", 10);
		for (int i = 0; i < monitorList.size(); i++) {
			class_2487 monitor = monitorList.method_10602(i);
			// Monitors without a Position or with a blank Block are skipped without being counted
			// as invalid.
			if (!monitor.method_10573("Position", 4) || monitor.method_10558("Block").isBlank()) continue;
			data.monitors.put(class_2338.method_10092(monitor.method_10537("Position")),
					monitor.method_10558("Block"));
		}
		// Any bad row makes the whole instance read-only, so method_75 returns the original tag
		// and the rejected rows are written back.
		data.readOnly |= data.invalidRecords > 0;
		if (data.readOnly) data.retainedTag = tag.method_10553();
		return data;
	}
}
