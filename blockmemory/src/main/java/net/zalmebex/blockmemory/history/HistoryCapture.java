/*
 * Records container and block-entity changes by snapshotting sources before an action and
 * comparing them with fresh snapshots in finish. menu, blockUse and transfer each reserve a
 * per-tick slot, gather source block entities by position, reconcile their monitors and snapshot
 * them; include widens an existing capture. finish diffs items and settings and appends entries
 * that share one batch id. A thread-local holds the open menu capture, so automated transfers
 * during it are tallied and later left out of the player's own entry. beginTick resets both the
 * counter and that thread-local.
 */
package net.zalmebex.blockmemory.history;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1258;
import net.minecraft.class_1263;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.zalmebex.blockmemory.config.BlockMemoryConfig;
import net.zalmebex.blockmemory.data.BlockMemoryData;
import net.zalmebex.blockmemory.mixin.CompoundContainerAccessor;

public final class HistoryCapture {
    /**
     * A plain static counter shared by all callers, unlike ACTIVE_MENU; it is reset only by
     * beginTick.
     */
    private static int capturesThisTick;
    private static final ThreadLocal<Capture> ACTIVE_MENU = new ThreadLocal<>();

    private HistoryCapture() {
    }

    public record Capture(
            List<HistorySnapshots.Snapshot> before,
            HistoryEntry.Cause cause,
            UUID playerId,
            String playerName,
            boolean inventory,
            boolean settings,
            Map<class_2338, Map<ItemKey, Long>> automatedChanges
    ) {
    }

    public static void beginTick() {
        capturesThisTick = 0;
        ACTIVE_MENU.remove();
    }

    /**
     * A read-only store refuses without counting anything. Hitting the record limit or the
     * per-tick cap calls skip and refuses; otherwise one slot is used.
     */
    private static boolean reserve(class_3218 level) {
        HistoryData data = HistoryData.get(level);
        if (data.readOnly()) {
            return false;
        }
        if (data.size() >= BlockMemoryConfig.HISTORY_RECORD_LIMIT.get()
                || capturesThisTick >= BlockMemoryConfig.HISTORY_CAPTURES_PER_TICK.get()) {
            data.skip();
            return false;
        }
        capturesThisTick++;
        return true;
    }

    public static Capture menu(class_1703 menu, class_3222 player) {
        // Cleared first so a stale menu capture never survives a call that returns null.
        ACTIVE_MENU.remove();
        if (!BlockMemoryConfig.HISTORY_CONTAINERS.get()) {
            return null;
        }
        Map<class_2338, class_2586> sources = new LinkedHashMap<>();
        // The player's own inventory slots are skipped. Keying by position means a source reached
        // through several slots is snapshotted once, in first-seen order.
        for (class_1735 slot : menu.field_7761) {
            if (slot.field_7871 == player.method_31548()) {
                continue;
            }
            for (class_2586 source : HistorySnapshots.sources(slot.field_7871, player.method_51469())) {
                sources.put(source.method_11016(), source);
            }
        }
        // A slot is reserved only after some external source is found, so menus without one use no
        // capacity.
        if (sources.isEmpty() || !reserve(player.method_51469())) {
            return null;
        }
        Capture capture = capture(new ArrayList<>(sources.values()),
                HistoryEntry.Cause.PLAYER_MENU, player, true, false);
        if (capture != null) {
            ACTIVE_MENU.set(capture);
        }
        return capture;
    }

    /**
     * Snapshots settings only, never inventory, for the single block entity at the used position.
     */
    public static Capture blockUse(class_3222 player, class_2338 position) {
        if (!BlockMemoryConfig.HISTORY_SETTINGS.get()
                || !player.method_51469().method_22340(position)) {
            return null;
        }
        class_2586 entity = player.method_51469().method_8321(position);
        if (entity == null || !reserve(player.method_51469())) {
            return null;
        }
        return capture(List.of(entity), HistoryEntry.Cause.PLAYER_BLOCK_USE, player, false, true);
    }

    public static Capture transfer(class_1263 source, class_1263 destination) {
        // The level comes from the destination, falling back to the source when the destination
        // has none.
        class_3218 level = levelOf(destination);
        if (level == null) {
            level = levelOf(source);
        }
        if (level == null || !BlockMemoryConfig.HISTORY_HOPPERS.get() || !reserve(level)) {
            return null;
        }
        Map<class_2338, class_2586> sources = new LinkedHashMap<>();
        for (class_2586 origin : HistorySnapshots.sources(source, level)) {
            sources.put(origin.method_11016(), origin);
        }
        // A destination at a position the source already listed replaces the map value but keeps
        // its original order.
        for (class_2586 target : HistorySnapshots.sources(destination, level)) {
            sources.put(target.method_11016(), target);
        }
        return capture(new ArrayList<>(sources.values()),
                HistoryEntry.Cause.AUTOMATED_TRANSFER, null, true, false);
    }

    /**
     * Reserves no slot and adds snapshots only for new positions; positions already captured keep
     * their original before-state. The returned Capture shares the same automatedChanges map, so
     * tallies reach it even though ACTIVE_MENU still holds the earlier instance.
     */
    public static Capture include(Capture capture, class_1263 source, class_1263 destination) {
        if (capture == null || capture.before().isEmpty()) {
            return capture;
        }
        class_3218 level = capture.before().get(0).level();
        Map<class_2338, HistorySnapshots.Snapshot> snapshots = new LinkedHashMap<>();
        capture.before().forEach(snapshot -> snapshots.put(snapshot.position(), snapshot));
        List<class_2586> sources = new ArrayList<>(HistorySnapshots.sources(source, level));
        sources.addAll(HistorySnapshots.sources(destination, level));
        for (class_2586 candidate : sources) {
            if (snapshots.containsKey(candidate.method_11016())) {
                continue;
            }
            HistoryMonitors.reconcile(level, candidate.method_11016());
            HistorySnapshots.Snapshot snapshot = HistorySnapshots.capture(
                    candidate, true, false);
            if (snapshot != null) {
                snapshots.put(snapshot.position(), snapshot);
            }
        }
        return new Capture(List.copyOf(snapshots.values()), capture.cause(), capture.playerId(),
                capture.playerName(), capture.inventory(), capture.settings(),
                capture.automatedChanges());
    }

    /**
     * For a compound container, the first half is tried before the second, and the first level
     * found wins.
     */
    private static class_3218 levelOf(class_1263 container) {
        if (container instanceof class_2586 source && source.method_10997() instanceof class_3218 level) {
            return level;
        }
        if (container instanceof class_1258 compound) {
            CompoundContainerAccessor access = (CompoundContainerAccessor) compound;
            class_3218 first = levelOf(access.blockmemory$first());
            return first == null ? levelOf(access.blockmemory$second()) : first;
        }
        return null;
    }

    /**
     * Each source's monitor is reconciled before its snapshot is taken. Null snapshots are
     * dropped, and the result is null when none remain. Without a player, the id is null and the
     * name empty.
     */
    private static Capture capture(List<class_2586> sources, HistoryEntry.Cause cause,
            class_3222 player, boolean inventory, boolean settings) {
        List<HistorySnapshots.Snapshot> snapshots = new ArrayList<>();
        for (class_2586 source : sources) {
            if (source.method_10997() instanceof class_3218 level) {
                HistoryMonitors.reconcile(level, source.method_11016());
            }
            HistorySnapshots.Snapshot snapshot = HistorySnapshots.capture(source, inventory, settings);
            if (snapshot != null) {
                snapshots.add(snapshot);
            }
        }
        return snapshots.isEmpty() ? null : new Capture(List.copyOf(snapshots), cause,
                player == null ? null : player.method_5667(),
                player == null ? "" : player.method_7334().getName(),
                inventory, settings, new HashMap<>());
    }

    public static void finish(Capture capture) {
        if (capture == null) {
            return;
        }
        // Zero means no batch yet: one is allocated only when the first snapshot with real changes
        // is found, so empty captures use no batch id.
        long batch = 0;
        long time = System.currentTimeMillis();
        for (HistorySnapshots.Snapshot before : capture.before()) {
            // If the object at the position is no longer the captured source, its monitor is
            // forgotten and no entry is written.
            if (!before.level().method_22340(before.position())
                    || before.level().method_8321(before.position()) != before.source()) {
                HistoryMonitors.forget(before.level(), before.position());
                continue;
            }
            HistorySnapshots.Snapshot after = HistorySnapshots.capture(before.source(),
                    capture.inventory(), capture.settings());
            // A changed block id means the snapshots cannot be compared, so nothing is recorded
            // for that position.
            if (after == null || !before.blockId().equals(after.blockId())) {
                continue;
            }
            List<HistoryEntry.ItemChange> items = new ArrayList<>();
            // Item deltas are taken only when both snapshots read the whole inventory.
            if (before.inventoryComplete() && after.inventoryComplete()) {
                Map<ItemKey, Long> changes = InventoryDelta.between(
                        before.items(), after.items());
                Capture activeMenu = ACTIVE_MENU.get();
                // A transfer during an open menu is still recorded as its own entry. Its deltas
                // are also added, per position, to the menu's tally, and addExact throws on
                // overflow.
                if (capture.cause() == HistoryEntry.Cause.AUTOMATED_TRANSFER
                        && activeMenu != null) {
                    Map<ItemKey, Long> automated = activeMenu.automatedChanges()
                            .computeIfAbsent(before.position(), position -> new HashMap<>());
                    changes.forEach((item, amount) -> automated.merge(item, amount, Math::addExact));
                } else if (capture.cause() == HistoryEntry.Cause.PLAYER_MENU) {
                    changes = InventoryDelta.excluding(changes,
                            capture.automatedChanges().getOrDefault(before.position(), Map.of()));
                }
                changes.forEach((item, amount) -> items.add(
                        new HistoryEntry.ItemChange(item, amount)));
            }
            // Settings are diffed only when they were requested, captured on both sides, and have
            // matching field profiles.
            List<HistoryEntry.SettingChange> settings = capture.settings()
                    && before.settingsCaptured() && after.settingsCaptured()
                    && before.fieldProfiles().equals(after.fieldProfiles())
                    ? HistorySnapshots.settingChanges(before.settings(), after.settings())
                    : List.of();
            if (items.isEmpty() && settings.isEmpty()) {
                continue;
            }
            HistoryData data = HistoryData.get(before.level());
            if (batch == 0) {
                batch = data.newBatch();
            }
            // With exactly two snapshots, such as a transfer's source and destination, each entry
            // points at the other's position; any other count gives null.
            class_2338 related = capture.before().size() == 2
                    ? capture.before().get(before == capture.before().get(0) ? 1 : 0).position()
                    : null;
            HistoryEntry saved = data.append(batch, time, before.position(), before.blockId(),
                    capture.cause(), capture.playerId(), capture.playerName(),
                    related, items, settings);
            // Player names are remembered only for direct player causes and only when append
            // returned an entry.
            if (saved != null && saved.playerId() != null
                    && (saved.cause() == HistoryEntry.Cause.PLAYER_MENU
                    || saved.cause() == HistoryEntry.Cause.PLAYER_BLOCK_USE)) {
                BlockMemoryData.get(before.level()).rememberPlayerName(
                        saved.playerId(), saved.playerName());
            }
            HistoryMonitors.refresh(before.level(), before.position());
        }
        // Only a finishing menu capture clears the active menu; transfer captures leave it in
        // place for later tallies.
        if (capture.cause() == HistoryEntry.Cause.PLAYER_MENU) {
            ACTIVE_MENU.remove();
        }
    }
}
