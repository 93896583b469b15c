package net.zalmebex.blockmemory;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Tracks command execution batches so blocks changed while a command runs
 * are recorded as command cascade entries.
 */
public class BlockMemoryCommandTracker {

    /**
     * Only one batch exists at a time, in static state shared by every level. A second start
     * before end replaces the current batch id and restarts the order count.
     */
    private static boolean commandActive = false;
    private static long currentBatchId = 0;
    private static int batchSize = 0;
    private static long batchStartMillis = 0;

    /**
     * Starts a new command batch
     */
    public static void startCommandBatch() {
        commandActive = true;
        // The nanoTime value links all entries of one batch. 0 means "no batch", which
        // endCommandBatch restores.
        currentBatchId = System.nanoTime();
        batchSize = 0;
        batchStartMillis = System.currentTimeMillis();
    }

    /**
     * Ends the current command batch
     */
    public static void endCommandBatch() {
        // Resetting everything means later recordCommandBlock calls do nothing until the next
        // start.
        commandActive = false;
        currentBatchId = 0;
        batchSize = 0;
        batchStartMillis = 0;
    }

    /**
     * Check if a command batch is currently active
     */
    public static boolean isCommandActive() {
        return commandActive;
    }

    /**
     * Record a block that was modified during a command batch
     */
    public static void recordCommandBlock(ServerLevel level, BlockPos pos) {
        // Block changes outside a command batch are not recorded here.
        if (!commandActive)
            return;

        // The count goes up before the entry is built, so the first block in a batch gets order 1,
        // the second 2, and so on.
        batchSize++;

        BlockMemoryData data = BlockMemoryData.get(level);

        // Create entry for the block
        // "COMMAND" as source to indicate command cascade
        BlockMemoryData.Entry entry = new BlockMemoryData.Entry(
                null, // UUID null for commands
                level.m_46468_() / 24000,
                level.m_46467_(),
                "COMMAND", // Source
                batchSize, // Order in batch
                currentBatchId, // Link to batch
                batchStartMillis, // Batch Start
                null,
                "",
                null,
                0,
                null,
                0,
                "COMMAND");

        data.setEntry(pos, entry);
    }
}
