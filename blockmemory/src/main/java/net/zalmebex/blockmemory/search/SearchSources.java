/*
 * Runs a parsed SearchQuery against stored data for the given source. find resolves the area and
 * player filters into a Scope, with sourcePos as the radius center. It turns saved block entries
 * into placement and removal rows and, when the journal is requested, history entries into item
 * and setting rows, adding each row that passes query.matches to a SearchResults capped at 500.
 * The result holds the kept rows, the full match count, the number of block rows excluded only for
 * an unrecorded block type, and a flag for journal gaps. Failed resolution surfaces as
 * IllegalArgumentException messages.
 */
package net.zalmebex.blockmemory.search;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.zalmebex.blockmemory.config.BlockMemoryPermissions;
import net.zalmebex.blockmemory.data.BlockMemoryData;
import net.zalmebex.blockmemory.history.HistoryData;
import net.zalmebex.blockmemory.history.HistoryEntry;
import net.zalmebex.blockmemory.history.HistoryText;

/** Collects matching rows from saved block state and the history journal. */
final class SearchSources {

    private SearchSources() {}

    /**
     * missingBlockTypes counts rows excluded by block: alone because they have no block ID;
     * coverageGaps is true when the journal was read and reported skipped records or is read-only.
     */
    record Found(List<SearchRow> rows, long matches, long missingBlockTypes,
                 boolean coverageGaps, SearchQuery.Scope scope, String areaLabel) {}

    static Found find(class_2168 source, SearchQuery query, boolean includeRollbackData,
                      boolean includeInventoryJournal) {
        BlockMemoryData data = BlockMemoryData.get(source.method_9225());
        // With the journal excluded, journal is null: no item or setting rows are built and
        // journal names are not used to resolve player:.
        HistoryData journal = includeInventoryJournal ? HistoryData.get(source.method_9225()) : null;

        // Both resolvers throw for unknown or ambiguous values, so a bad area or player stops the
        // search before any row is scanned.
        BlockMemoryData.StaffArea area = area(source, data, query.area());
        UUID player = player(source, data, journal, query.player());
        class_2338 sourcePos = class_2338.method_49638(source.method_9222());
        SearchQuery.Scope scope = new SearchQuery.Scope(player,
                area == null ? null : new SearchQuery.Bounds(area.minChunkX, area.maxChunkX,
                        area.minChunkZ, area.maxChunkZ, area.minY, area.maxY),
                sourcePos.method_10263(), sourcePos.method_10264(), sourcePos.method_10260());
        SearchResults results = new SearchResults(500);
        // A copy, so current names of online players can override stored ones without changing
        // data.
        Map<UUID, String> names = new HashMap<>(data.knownPlayerNames);
        for (class_3222 online : source.method_9211().method_3760().method_14571()) {
            names.put(online.method_5667(), online.method_7334().getName());
        }

        long skippedBlockTypes = 0L;
        // Saved entries carry no item, so with an item: filter none could match and the scan is
        // skipped.
        if (includeRollbackData && query.item() == null) {
            // Each saved position can yield up to two rows, a placement and a removal, both with
            // journal ID 0.
            for (Map.Entry<class_2338, BlockMemoryData.Entry> saved : data.entries().entrySet()) {
                class_2338 pos = saved.getKey();
                BlockMemoryData.Entry entry = saved.getValue();
                // inTime runs before the row is built and also drops timestamps of 0 or less, the
                // same rows matches would reject.
                if (query.actions().contains(SearchRow.Action.PLACE) && inTime(entry.realMillis, query)) {
                    SearchRow placement = new SearchRow(entry.realMillis, pos.method_10263(), pos.method_10264(),
                            pos.method_10260(), entry.uuid, names.get(entry.uuid), entry.placedBlockId,
                            SearchRow.Action.PLACE, "", 0L, "Placement method: " + entry.method, 0L);
                    // collectBlock adds the row if it matches and returns 1 when block: alone
                    // excluded it for having no block ID.
                    skippedBlockTypes += collectBlock(placement, query, scope, results);
                }
                if (query.actions().contains(SearchRow.Action.REMOVE) && inTime(entry.removedRealMillis, query)) {
                    SearchRow removal = new SearchRow(entry.removedRealMillis, pos.method_10263(),
                            pos.method_10264(), pos.method_10260(),
                            entry.removerUuid, names.get(entry.removerUuid), entry.removedBlockId,
                            SearchRow.Action.REMOVE, "", 0L,
                            "Removal method: " + entry.removalMethod, 0L);
                    skippedBlockTypes += collectBlock(removal, query, scope, results);
                }
            }
        }

        // The journal is read only when DEPOSIT, WITHDRAW or SETTING is selected; the predicate
        // keeps entries inside the inclusive window.
        if (journal != null && query.actions().stream().anyMatch(action ->
                action != SearchRow.Action.PLACE && action != SearchRow.Action.REMOVE)) {
            for (HistoryEntry entry : journal.latest(null, row ->
                    row.timeMillis() >= query.since() && row.timeMillis() <= query.until(),
                    0, Integer.MAX_VALUE)) {
                // Only player-caused entries are attributed; others get a null UUID and an empty
                // name, so a player: filter never matches them.
                UUID actor = playerCause(entry) ? entry.playerId() : null;
                String name = actor == null ? "" : entry.playerName();
                class_2338 pos = entry.position();
                String cause = HistoryText.cause(entry);

                for (HistoryEntry.ItemChange change : entry.items()) {
                    if (change.amount() == 0L) continue;
                    // The sign decides the action: +3 becomes DEPOSIT and -3 WITHDRAW; zero
                    // changes were skipped above.
                    SearchRow.Action action = change.amount() > 0
                            ? SearchRow.Action.DEPOSIT : SearchRow.Action.WITHDRAW;
                    // These checks repeat parts of query.matches only so rows that can't pass are
                    // never built.
                    if (!query.actions().contains(action)) continue;
                    if (query.item() != null && !query.item().equals(change.item().itemId())) continue;
                    SearchRow row = new SearchRow(entry.timeMillis(), pos.method_10263(), pos.method_10264(),
                            pos.method_10260(), actor, name, entry.blockId(), action, change.item().itemId(),
                            change.amount(), cause, entry.id());
                    if (query.matches(row, scope)) results.add(row);
                }

                // Setting rows have no item, so any item: filter excludes them all.
                if (query.actions().contains(SearchRow.Action.SETTING) && query.item() == null) {
                    for (HistoryEntry.SettingChange change : entry.settings()) {
                        SearchRow row = new SearchRow(entry.timeMillis(), pos.method_10263(), pos.method_10264(),
                                pos.method_10260(), actor, name, entry.blockId(), SearchRow.Action.SETTING, "", 0L,
                                cause + " | " + change.name() + ": " + change.before() + " -> "
                                        + change.after(), entry.id());
                        if (query.matches(row, scope)) results.add(row);
                    }
                }
            }
        }

        // Empty without an area: filter; otherwise, for example, #7 Base (archived) for an
        // archived area.
        String areaLabel = area == null ? "" : "#" + area.areaId + " " + area.name
                + (data.isStaffAreaArchived(area.areaId) ? " (archived)" : "");
        return new Found(results.rows(), results.matches(), skippedBlockTypes,
                journal != null && (journal.skippedRecords() > 0L || journal.readOnly()),
                scope, areaLabel);
    }

    private static boolean inTime(long timestamp, SearchQuery query) {
        return timestamp > 0 && timestamp >= query.since() && timestamp <= query.until();
    }

    private static long collectBlock(SearchRow row, SearchQuery query, SearchQuery.Scope scope,
                                     SearchResults results) {
        // True only when block: is set, the row has no block ID and every other filter still
        // passes, so the caller can report how many hits an unrecorded type hid.
        boolean missingType = query.block() != null && row.blockId().isEmpty()
                && query.matchesIgnoringBlock(row, scope);
        if (query.matches(row, scope)) results.add(row);
        return missingType ? 1L : 0L;
    }

    private static boolean playerCause(HistoryEntry entry) {
        // These two causes are the only ones treated as player actions, both for attributing
        // journal rows and for resolving names from the journal.
        return entry.cause() == HistoryEntry.Cause.PLAYER_MENU
                || entry.cause() == HistoryEntry.Cause.PLAYER_BLOCK_USE;
    }

    private static UUID player(class_2168 source, BlockMemoryData data, HistoryData journal,
                               String query) {
        if (query == null) return null;
        try {
            // A UUID is used as given, without checking that it was ever recorded; otherwise the
            // text is treated as a name.
            return UUID.fromString(query);
        } catch (IllegalArgumentException notUuid) {
            // Candidates come from stored known names, online players and player-caused journal
            // entries, the last two compared ignoring case; the LinkedHashSet merges a UUID found
            // in several places, so only distinct UUIDs count as ambiguous.
            Set<UUID> matches = new LinkedHashSet<>(data.findKnownPlayerUuidsByNameExact(query));
            for (class_3222 online : source.method_9211().method_3760().method_14571()) {
                if (query.equalsIgnoreCase(online.method_7334().getName())) {
                    matches.add(online.method_5667());
                }
            }
            if (journal != null) {
                for (HistoryEntry entry : journal.latest(null, row ->
                        playerCause(row) && row.playerId() != null
                                && query.equalsIgnoreCase(row.playerName()), 0, Integer.MAX_VALUE)) {
                    matches.add(entry.playerId());
                }
            }
            if (matches.isEmpty()) {
                throw new IllegalArgumentException("No recorded player named '" + query
                        + "' in this dimension. Try their UUID.");
            }
            if (matches.size() > 1) {
                throw new IllegalArgumentException("That name matches multiple recorded UUIDs. Use player:<UUID>.");
            }
            return matches.iterator().next();
        }
    }

    private static BlockMemoryData.StaffArea area(class_2168 source, BlockMemoryData data,
                                                  String query) {
        if (query == null) return null;
        // The permission check comes before any lookup, so the refusal is the same whether or not
        // the area exists.
        if (!BlockMemoryPermissions.has(source, "blockmemory.area.view")) {
            throw new IllegalArgumentException("Saved-area searches require blockmemory.area.view.");
        }
        String dimension = source.method_9225().method_27983().method_29177().toString();
        try {
            // A number is tried as an ID first; an unknown ID, or one from another dimension,
            // falls through to the name match, so an area named 42 can still be found by name.
            long id = Long.parseLong(query);
            BlockMemoryData.StaffArea area = data.getStaffArea(id);
            if (area != null && dimension.equals(area.dimensionId)) return area;
        } catch (NumberFormatException ignored) {}
        // Names match ignoring case within the source's dimension and must be unique; duplicates
        // require the ID.
        List<BlockMemoryData.StaffArea> matches = data.staffAreas.values().stream()
                .filter(area -> dimension.equals(area.dimensionId) && query.equalsIgnoreCase(area.name))
                .toList();
        if (matches.isEmpty()) {
            throw new IllegalArgumentException("No saved area matched '" + query + "' in this dimension.");
        }
        if (matches.size() > 1) {
            throw new IllegalArgumentException("Several saved areas have that name. Use area:<ID>.");
        }
        return matches.get(0);
    }
}
