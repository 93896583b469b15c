/*
 * Connects the mod's trackers to Fabric server events. Joins, disconnects, server ticks, block
 * breaks and server shutdown each forward to a tracker. Per-player state is dropped on disconnect,
 * and presence is updated for every listed player at the end of each tick. All static tracker
 * state is cleared once the server stops.
 */
package net.zalmebex.blockmemory.event;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.zalmebex.blockmemory.command.BlockMemoryCommand;
import net.zalmebex.blockmemory.config.BlockMemoryPermissions;

public final class BlockMemoryFabricEvents {
    private BlockMemoryFabricEvents() {
    }

    public static void register() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 player = handler.method_32311();
            if (BlockMemoryPermissions.has(player, "blockmemory.queue")) {
                BlockMemoryCommand.sendQueueJoinNotice(player);
            }
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            PresenceTracking.remove(handler.method_32311().method_5667());
            BlockTracking.remove(handler.method_32311().method_5667());
        });

        // Clearing at the start of each tick drops any command batch stack left open on the thread
        // running the tick, so it cannot carry into later changes.
        ServerTickEvents.START_SERVER_TICK.register(server -> BlockMemoryCommandTracker.clear());

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (class_3222 player : server.method_3760().method_14571()) {
                PresenceTracking.update(player);
            }
        });

        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            // Only breaks in a class_3218 level by a class_3222 player are recorded; other break
            // events are ignored.
            if (world instanceof class_3218 level && player instanceof class_3222 serverPlayer) {
                BlockTracking.recordRemoval(level, serverPlayer, pos, state);
            }
        });

        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            PresenceTracking.clear();
            BlockTracking.clear();
            BlockMemoryIncidentTracker.clear();
            RemovalBurstAlerts.clear();
        });
    }
}
