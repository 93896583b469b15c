/*
 * Steps through a fixed number of events, starting at index 0 and paused.
 */
package net.zalmebex.blockmemory.history;

public final class HistoryCursor {
    private final int size;
    private int index;
    private boolean playing;

    public HistoryCursor(int size) {
        if (size < 1) {
            throw new IllegalArgumentException("A visual session requires at least one event");
        }
        this.size = size;
    }

    public int index() {
        return index;
    }

    public boolean playing() {
        return playing;
    }

    public void play() {
        // Playing starts only if a later event exists, so at the last index the cursor stays
        // paused.
        playing = index + 1 < size;
    }

    public void pause() {
        playing = false;
    }

    public boolean next() {
        if (index + 1 >= size) {
            playing = false;
            return false;
        }
        index++;
        // Reaching the last index stops playback: with size 3, next from index 1 moves to 2 and
        // pauses.
        if (index + 1 == size) {
            playing = false;
        }
        return true;
    }

    public boolean previous() {
        // Stepping back always pauses, even when already at index 0.
        playing = false;
        if (index == 0) {
            return false;
        }
        index--;
        return true;
    }
}
