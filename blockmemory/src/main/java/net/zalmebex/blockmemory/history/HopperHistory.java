/*
 * Tracks nested inventory transfers on a per-thread stack so that each before-and-after capture
 * from HistoryCapture is finished once. Every begin must pair with finish, and every include must
 * pair with finishHelper. finishHelper closes only a capture that include itself opened, and only
 * once that capture's nesting count returns to zero. When the stack empties, the thread-local
 * value is removed.
 */
package net.zalmebex.blockmemory.history;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.class_1263;

public final class HopperHistory {

    private static final ThreadLocal<Deque<Transfer>> TRANSFERS = ThreadLocal.withInitial(ArrayDeque::new);

    private HopperHistory() {}

    /**
     * standalone marks a capture opened by include; helperDepth counts include calls not yet
     * matched by finishHelper.
     */
    private static final class Transfer {

        private HistoryCapture.Capture capture;
        private int helperDepth;
        private final boolean standalone;

        private Transfer(HistoryCapture.Capture capture, boolean standalone) {
            this.capture = capture;
            this.standalone = standalone;
        }
    }

    public static void begin(class_1263 source, class_1263 destination) {
        TRANSFERS.get().push(new Transfer(HistoryCapture.transfer(source, destination), false));
    }

    public static void include(class_1263 source, class_1263 destination) {
        Deque<Transfer> transfers = TRANSFERS.get();

        // Without an enclosing transfer, the helper opens its own standalone capture

        if (transfers.isEmpty()) {
            transfers.push(new Transfer(HistoryCapture.transfer(source, destination), true));
        } else {
            Transfer transfer = transfers.peek();

            // A nested helper widens the enclosing capture rather than stacking a new one, so only
            // the outer finish records it.
            transfer.capture = HistoryCapture.include(transfer.capture, source, destination);
        }

        transfers.peek().helperDepth++;
    }

    public static void finishHelper() {
        Deque<Transfer> transfers = TRANSFERS.get();

        if (transfers.isEmpty()) {
            return;
        }

        Transfer transfer = transfers.peek();
        transfer.helperDepth--;

        // A transfer opened by begin is left for finish to close, whatever its helper depth.
        if (transfer.standalone && transfer.helperDepth == 0) {
            finish();
        }
    }

    public static void finish() {
        Deque<Transfer> transfers = TRANSFERS.get();

        if (!transfers.isEmpty()) {
            HistoryCapture.finish(transfers.pop().capture);
        }

        if (transfers.isEmpty()) {
            TRANSFERS.remove();
        }
    }

    public static void reset() {
        // Discards pending transfers without passing them to HistoryCapture.finish.
        TRANSFERS.remove();
    }
}
