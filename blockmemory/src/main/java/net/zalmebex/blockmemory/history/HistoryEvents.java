/*
 * Wires the history code to server events: each tick starts with HistoryCapture.beginTick and
 * HopperHistory.reset and ends by running the monitor and visual history passes, while server stop
 * clears monitor baselines, visual history, hopper state, pending history commands and search
 * results so static state does not outlive the server.
 */
package net.zalmebex.blockmemory.history;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.zalmebex.blockmemory.command.HistoryCommands;
import net.zalmebex.blockmemory.search.SearchCommands;

public final class HistoryEvents {
	private HistoryEvents() {}

	public static void register() {
		ServerTickEvents.START_SERVER_TICK.register(server -> {
			HistoryCapture.beginTick();
			HopperHistory.reset();
		});
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			HistoryMonitors.tick(server);
			VisualHistory.tick(server);
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			HistoryMonitors.clear();
			VisualHistory.clear();
			HopperHistory.reset();
			HistoryCommands.clearPending();
			SearchCommands.clearResults(server);
		});
	}
}
