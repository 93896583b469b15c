/*
 * Records block changes made while a command runs, separately for each thread. startCommandBatch
 * pushes a batch and endCommandBatch pops it. Between them, each beforeChange must be followed by
 * its own afterChange, which pops the state that beforeChange saved. afterChange then writes
 * either a removal or a COMMAND placement into the level's BlockMemoryData. Only the innermost
 * batch counts, so an untracked batch nested in a tracked one stops recording until it ends.
 */
package net.zalmebex.blockmemory.event;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.zalmebex.blockmemory.data.BlockMemoryData;

public final class BlockMemoryCommandTracker {
    // Per-thread stack of nested command batches; only the innermost one is considered.
    private static final ThreadLocal<Deque<Batch>> BATCHES = new ThreadLocal<>();

    private BlockMemoryCommandTracker() {
    }

    /**
     * An untracked batch is still pushed so that it hides any tracked batch below it.
     */
    public static void startCommandBatch(boolean tracked) {
        Deque<Batch> stack = BATCHES.get();
        if (stack == null) {
            stack = new ArrayDeque<>();
            BATCHES.set(stack);
        }
        stack.push(new Batch(tracked));
    }

    public static void endCommandBatch() {
        Deque<Batch> stack = BATCHES.get();
        if (stack == null) {
            return;
        }
        // The thread-local is removed once the stack is empty, so a non-null stack always holds at
        // least one batch here.
        stack.pop();
        if (stack.isEmpty()) {
            BATCHES.remove();
        }
    }

    static void clear() {
        BATCHES.remove();
    }

    private static Batch active() {
        Deque<Batch> stack = BATCHES.get();
        Batch batch = stack == null ? null : stack.peek();
        return batch != null && batch.tracked ? batch : null;
    }

    public static void beforeChange(class_3218 level, class_2338 pos) {
        Batch batch = active();
        if (batch != null) {
            batch.previous.push(level.method_8320(pos));
        }
    }

    public static void afterChange(class_3218 level, class_2338 pos, class_2680 state, boolean changed) {
        Batch batch = active();
        if (batch == null || batch.previous.isEmpty()) {
            return;
        }

        // Matches the state pushed by the corresponding beforeChange call.
        class_2680 previous = batch.previous.pop();
        // The saved state has already been popped even when nothing is recorded, which keeps later
        // before/after pairs aligned.
        if (!changed || previous == state) {
            return;
        }

        class_2338 immutable = pos.method_10062();
        BlockMemoryData data = BlockMemoryData.get(level);
        if (state.method_26215()) {
            if (!previous.method_26215()) {
                BlockTracking.storeRemoval(data, immutable, null, "COMMAND", BlockTracking.blockId(previous));
                // A removal raises the batch size but gets no index of its own.
                batch.size++;
            }
            return;
        }

        // Split into day and tick-in-day: a time of 50,000 gives day 2, tick 2,000. The
        // pre-incremented size gives the first recorded placement index 1.
        long time = level.method_8532();
        data.put(immutable, null, time / 24000L, time % 24000L, "COMMAND",
                ++batch.size, batch.id, System.currentTimeMillis(), null,
                BlockTracking.blockId(state));
    }

    private static final class Batch {
        final boolean tracked;
        final long id = System.currentTimeMillis();
        final Deque<class_2680> previous = new ArrayDeque<>();
        int size;

        Batch(boolean tracked) {
            this.tracked = tracked;
        }
    }
}
