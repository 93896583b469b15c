/*
 * Records block placements and removals into the world's BlockMemoryData, and tracks which chunks
 * each player visits and how long they stay. A use-block interaction while holding a class_1747
 * item schedules a deferred check that stores the placer, time and same-tick burst size. A
 * finished break writes removal fields onto the existing entry, or onto a new removal-only entry.
 * An end-of-tick loop credits presence at most once per second for each player. Per-player maps
 * are shared across these callbacks and cleared on disconnect.
 */
package net.zalmebex.blockmemory;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1269;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class BlockMemoryFabricEvents {

    private BlockMemoryFabricEvents() {}

    // Mass-place detection: track last place tick + placements within that tick
    private static final Map<UUID, Long> LAST_PLACE_TICK = new HashMap<>();
    private static final Map<UUID, Integer> PLACE_TICK_COUNT = new HashMap<>();
    /**
     * Counts within one game tick: the 25th placement and every later one in that tick are tagged
     * MASS_PLACE, while the first 24 stay PLAYER with batch size 1.
     */
    private static final int MASS_THRESHOLD = 25;

    /**
     * Presence throttle state keyed by player UUID, created lazily in updatePresence and dropped
     * on disconnect.
     */
    private static final Map<UUID, PresenceRuntimeState> PRESENCE_RUNTIME = new ConcurrentHashMap<>();

    private static class PresenceRuntimeState {
        long lastUpdateMillis = 0L;
        String lastChunkKey = null;
    }

    /**
     * Each call registers another copy of every listener, so repeated calls would record each
     * event more than once.
     */
    public static void register() {
        registerJoinNotice();
        registerLogoutCleanup();
        registerPresenceTracking();
        registerBlockBreakTracking();
        registerBlockPlaceTracking();
    }

    // ================================
    // JOIN
    // ================================
    private static void registerJoinNotice() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 player = handler.method_32311();
            // Players without the blockmemory.queue permission get no notice.
            if (!BlockMemoryPermissions.has(player, "blockmemory.queue")) {
                return;
            }
            BlockMemoryCommand.sendQueueJoinNotice(player);
        });
    }

    // ================================
    // LOGOUT CLEANUP
    // ================================
    private static void registerLogoutCleanup() {
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            class_3222 player = handler.method_32311();
            // All three maps are keyed by the same UUID, so clearing them here stops them from
            // growing across sessions, and placement counting starts fresh on rejoin.
            if (player != null) {
                PRESENCE_RUNTIME.remove(player.method_5667());
                LAST_PLACE_TICK.remove(player.method_5667());
                PLACE_TICK_COUNT.remove(player.method_5667());
            }
        });
    }

    // ================================
    // PRESENCE TRACKING
    // ================================
    private static void registerPresenceTracking() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs every server tick for every online player in a class_3218 world; the throttle
            // in updatePresence turns most of these calls into a map lookup.
            for (class_3222 player : server.method_3760().method_14571()) {
                class_1937 world = player.method_37908();
                if (world instanceof class_3218 serverWorld) {
                    updatePresence(player, serverWorld);
                }
            }
        });
    }

    private static void updatePresence(class_3222 player, class_3218 world) {
        long now = System.currentTimeMillis();
        UUID id = player.method_5667();
        PresenceRuntimeState state = PRESENCE_RUNTIME.computeIfAbsent(id, ignored -> new PresenceRuntimeState());

        // A fresh state has lastUpdateMillis 0, so the first call always passes. After that, calls
        // within 1000 ms of the last credited one return early: credited at 5000, calls at 5400
        // and 5999 skip, and one at 6000 proceeds.
        if (now - state.lastUpdateMillis < 1000L) return;

        class_2338 pos = player.method_24515();
        class_1923 chunk = new class_1923(pos);
        String dimensionId = world.method_27983().method_29177().toString();
        // The dimension id and the two class_1923 fields are joined with "|"; this one string is
        // compared below and passed to both presence methods.
        String key = dimensionId + "|" + chunk.field_9181 + "|" + chunk.field_9180;

        BlockMemoryData data = BlockMemoryData.get(world);
        data.rememberPlayerName(id, player.method_5477().getString());

        // A visit is counted only when the key changes, so standing in one chunk is a single visit
        // while time keeps accruing there; leaving and returning counts again.
        if (state.lastChunkKey == null || !state.lastChunkKey.equals(key)) {
            data.presenceVisit(id, key, now);
            state.lastChunkKey = key;
        }

        // Each credited call adds a flat 1000 ms whatever the real gap was, so time accrues in
        // whole-second steps even when ticks lag.
        data.presenceAddTime(id, key, 1000L, now);
        state.lastUpdateMillis = now;
    }

    // ================================
    // BREAK TRACKING
    // ================================
private static void registerBlockBreakTracking() {
    PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {

        if (!(world instanceof class_3218 serverWorld)) return;
        BlockMemoryData data = BlockMemoryData.get(serverWorld);

        data.rememberPlayerName(player.method_5667(), player.method_5477().getString());

        // Whatever is stored at the broken position decides which branch runs.
        BlockMemoryData.Entry existing = data.get(pos);

        // ================================
        // NO ORIGIN: STILL TRACK REMOVAL
        // ================================
        if (existing == null) {

            // With no stored entry, a removal-only record is still written: null placer, zeroed
            // placement times and method "UNKNOWN", plus this breaker and the current time.
            BlockMemoryData.Entry removalOnly =
                    new BlockMemoryData.Entry(
                            null,         // no placer
                            0L,
                            0L,
                            "UNKNOWN",

                            0,
                            0L,
                            0L,
                            null,
                            "",
                            null,
                            0L,

                            player.method_5667(),
                            System.currentTimeMillis(),
                            "PLAYER"
                    );

            // Both branches store under pos.method_10062(), call method_80 on the data, then pass
            // the break and the breaker's UUID to burst alerts.
            data.setEntry(pos.method_10062(), removalOnly);
            data.method_80();
            BlockMemoryBurstAlerts.recordRemovalForBurstAlerts(
                    serverWorld,
                    pos.method_10062(),
                    player.method_5667()
            );
            return;
        }

        // ================================
        // KNOWN ORIGIN: KEEP PLACEMENT DATA, ADD REMOVAL
        // ================================
BlockMemoryData.Entry updated =
        new BlockMemoryData.Entry(
                existing.uuid,
                existing.day,
                existing.mcTicks,
                existing.method,

                existing.batchSize,
                existing.batchId,
                existing.realMillis,
                existing.placerZoneId,
                existing.note,
                existing.notedBy,
                existing.notedAt,

                player.method_5667(),
                System.currentTimeMillis(),
                "PLAYER"
        );

        // Placement fields are copied unchanged and only the three removal fields are replaced, so
        // a later break at the same spot overwrites the earlier remover.
        data.setEntry(pos.method_10062(), updated);
        data.method_80();
        BlockMemoryBurstAlerts.recordRemovalForBurstAlerts(
                serverWorld,
                pos.method_10062(),
                player.method_5667()
        );
    });
}

    // ================================
    // PLACE TRACKING (DAY / ZONE / MASS PLACE)
    // ================================
    private static void registerBlockPlaceTracking() {
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {

            // Every path in this callback returns class_1269.field_5811, so recording never
            // changes the interaction's result.
            if (!(world instanceof class_3218 serverWorld)) return class_1269.field_5811;
            if (!(player instanceof class_3222 serverPlayer)) return class_1269.field_5811;

            class_1799 stack = player.method_5998(hand);

            // Interactions whose held stack is not a class_1747 item are ignored.
            if (!(stack.method_7909() instanceof class_1747)) {
                return class_1269.field_5811;
            }

            // The recorded position is the clicked block stepped once toward the side that was
            // hit.
            class_2338 placePos = hitResult.method_17777().method_10093(hitResult.method_17780()).method_10062();

            // Defer to the server queue so the placement has happened before it is recorded
            serverWorld.method_8503().execute(() -> recordPlacedBlock(serverWorld, serverPlayer, placePos));

            return class_1269.field_5811;
        });
    }

    // ================================
    // CORE RECORD LOGIC
    // ================================
    private static void recordPlacedBlock(class_3218 serverWorld,
                                          class_3222 serverPlayer,
                                          class_2338 placePos) {

        // Nothing was placed
        if (serverWorld.method_22347(placePos)) return;

        BlockMemoryData data = BlockMemoryData.get(serverWorld);
        data.rememberPlayerName(serverPlayer.method_5667(), serverPlayer.method_5477().getString());

        BlockMemoryData.Entry existing = data.get(placePos);

        // Allow re-placement if the previous entry was a removal
        if (existing != null && existing.removedRealMillis <= 0L) {
            // A stored placement with no removal time keeps its original placer, and this
            // interaction is not recorded.
            return;
        }

        // Splits method_8532 into day and time of day. For example, 50000 gives day 2 and mcTicks
        // 2000. The burst tick comes from method_8510 instead.
        long day = serverWorld.method_8532() / 24000L;
        long mcTicks = serverWorld.method_8532() % 24000L;
        long tick = serverWorld.method_8510();
        long realMillis = System.currentTimeMillis();

        UUID uuid = serverPlayer.method_5667();

        // Mass-place detection
        long lastTick = LAST_PLACE_TICK.getOrDefault(uuid, -1L);
        int count;
        // Counting restarts whenever the tick changes: placements at ticks 100, 100, 101 get
        // counts 1, 2, 1.
        if (lastTick == tick) {
            count = PLACE_TICK_COUNT.getOrDefault(uuid, 0) + 1;
        } else {
            count = 1;
            LAST_PLACE_TICK.put(uuid, tick);
        }
        PLACE_TICK_COUNT.put(uuid, count);

        boolean mass = count >= MASS_THRESHOLD;
        String method = mass ? "MASS_PLACE" : "PLAYER";
        // Within a burst, each entry stores the running count at that moment (25, 26, …), and
        // batchId holds the shared tick value.
        int batchSize = mass ? count : 1;

        BlockMemoryData.Entry entry =
                new BlockMemoryData.Entry(
                        uuid,              // uuid
                        day,               // day
                        mcTicks,           // mcTicks
                        method,            // method

                        batchSize,         // batchSize
                        tick,              // batchId
                        realMillis,        // realMillis
                        BlockMemoryTimezones.getZone(uuid), // placerZoneId
                        "",                // note
                        null,              // notedBy
                        0L,                // notedAt

                        null,              // removedByUuid
                        0L,                // removedRealMillis
                        null               // removedMethod
                );

        data.setEntry(placePos.method_10062(), entry);
        data.method_80();
        // Also passed to the incident tracker, where recent placements can be credited as
        // suffocation assists.
        BlockMemoryIncidentTracker.recordRecentPlacement(serverWorld, placePos.method_10062(), uuid);
    }
}
