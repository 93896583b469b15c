package net.zalmebex.blockmemory;

import com.mojang.logging.LogUtils;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.zalmebex.blockmemory.command.BlockMemoryCommand;
import net.zalmebex.blockmemory.config.BlockMemoryConfig;
import net.zalmebex.blockmemory.diagnostics.BlockMemoryDiagnostics;
import net.zalmebex.blockmemory.event.BlockMemoryFabricEvents;
import net.zalmebex.blockmemory.event.BlockMemoryIncidentTracker;
import net.zalmebex.blockmemory.history.HistoryEvents;
import net.zalmebex.blockmemory.item.BlockMemoryItems;

import org.slf4j.Logger;

/**
 * Fabric entry point. The config is loaded first, since every other part reads its settings.
 */
public class BlockMemoryFabric implements ModInitializer {
    public static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public void onInitialize() {
        BlockMemoryConfig.load();
        BlockMemoryItems.register();
        BlockMemoryFabricEvents.register();
        BlockMemoryIncidentTracker.register();
        HistoryEvents.register();
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                BlockMemoryCommand.register(dispatcher));
        // The doctor report is written once the worlds exist; the startup summary goes beside it.
        ServerLifecycleEvents.SERVER_STARTED.register(server ->
                BlockMemoryDiagnostics.writeStartupSummary(server, BlockMemoryDiagnostics.writeDoctorReport(server)));
    }
}
