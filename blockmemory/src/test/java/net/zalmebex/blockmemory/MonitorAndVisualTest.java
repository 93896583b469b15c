/*
 * Drives a ServerSession with scripted player actions and commands, then searches its text output
 * to check the BlockMemory monitor and visual-investigation commands. Each test opens a session on
 * the JUnit temporary folder and closes it through try-with-resources. Lines passed to one run
 * call execute in order, and later run calls continue the same world. Chat lines carry the
 * player's name in brackets, and particle lines carry "[Alice, particles]". The first test reopens
 * a second session on the same folder to show that monitors added earlier are still listed.
 */
package net.zalmebex.blockmemory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MonitorAndVisualTest {
    /**
     * A fresh directory for each test method, so journals and monitors never carry between tests;
     * reopening a session on it within one test reads back what the previous session saved.
     */
    @TempDir
    Path folder;

    /** Right-clicks on the comparator at 2 64 0; beyond the 200 captures a tick allows, a click goes unrecorded. */
    private static String[] uses(int count) {
        // All count lines go into a single run call with no "tick" line among them, which is what
        // lets uses(201) exceed the per-tick capture allowance.
        return Collections.nCopies(count, "use Alice 2 64 0").toArray(String[]::new);
    }

    /**
     * Adds one monitor by looking at a block and one by coordinates. Once captures are used up,
     * the monitors alone record the comparator switch and the chest deposit, on a 20-tick
     * interval. Records 1 to 200 are the captured switches, so the monitored changes are expected
     * as records 201 and 202.
     */
    @Test
    void monitorRecordsChangesNoCaptureSawAtItsIntervalAndIsListedKeptAndRemoved() {
        try (ServerSession session = new ServerSession(folder)) {
            // Dirt is held and the chest opened here so that the later "click Alice 0" deposits
            // into it. The look line gives the coordinate-less Monitor Add its target.
            String out = session.run("join Alice op", "move Alice 0 64 0", "place Alice 2 64 0 minecraft:comparator",
                    "place Alice 0 64 3 minecraft:chest", "look Alice 2 64 0", "as Alice /Blockmemory Monitor Add",
                    "as Alice /Blockmemory Monitor Add 0 64 3", "as Alice /Blockmemory Monitor",
                    "hold Alice minecraft:dirt", "open Alice 0 64 3", "click Alice 54", "tick");
            assertTrue(out.contains("[Alice] [BlockMemory] Monitor added at 2 64 0."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Monitor added at 0 64 3."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Monitored blocks | 2"), out);
            assertTrue(out.contains("[Alice] 2 64 0 | minecraft:comparator | chunk loaded"), out);

            // 200 captured switches use up the tick's captures; the 201st switch and the deposit into the chest
            // go unseen by any capture, so only the monitors can record them.
            session.run(uses(201));
            // One tick after the deposit, the 20-tick monitor interval has not yet elapsed, so
            // record 201 must still be absent.
            out = session.run("click Alice 0", "tick", "as Alice /Blockmemory Journal Inspect 201");
            assertTrue(out.contains("That record is not present"), "observed before the interval: " + out);
            // 1 + 19 = 20 ticks after the changes, the monitors take their snapshot, so both
            // records now exist.
            out = session.run("tick 19", "as Alice /Blockmemory Journal Inspect 201", "as Alice /Blockmemory Journal Inspect 202");
            assertTrue(out.contains("Observed change"), out);
            assertTrue(out.contains("Block state: mode") && out.contains("compare -> subtract"), out);
            assertTrue(out.contains("[DEPOSIT] +64 "), out);

            // A new block entity of the same block only becomes the new baseline.
            out = session.run("break Alice 2 64 0", "place Alice 2 64 0 minecraft:comparator", "tick 20",
                    "as Alice /Blockmemory Journal Inspect 203");
            // Replacing the comparator and waiting a full interval yields no record 203, because
            // the new block entity only resets the baseline.
            assertTrue(out.contains("That record is not present"), out);
        }
        // A second session on the same folder must still list the comparator monitor. Removing it
        // leaves 1, the chest's monitor at 0 64 3.
        try (ServerSession session = new ServerSession(folder)) {
            String out = session.run("join Alice op", "as Alice /Blockmemory Monitor",
                    "as Alice /Blockmemory Monitor Remove 2 64 0", "as Alice /Blockmemory Monitor");
            assertTrue(out.contains("[Alice] 2 64 0 | minecraft:comparator | chunk loaded"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Monitor removed at 2 64 0."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Monitored blocks | 1"), out);
            // Only the listing printed after the removal is searched; the listing before it still
            // names the comparator.
            assertFalse(out.substring(out.indexOf("Monitor removed")).contains("2 64 0 | minecraft:comparator"), out);
        }
    }

    /**
     * Each refusal message is matched once: a missing target, a block without a block entity,
     * removing an unmonitored block, a duplicate add and the monitor limit.
     */
    @Test
    void monitorAddAndRemoveRefuseWhatTheyCannotDo() {
        try (ServerSession session = new ServerSession(folder)) {
            // The player looks at no block, and 5 63 5 is plain ground, so both Add forms are
            // refused, and Remove finds nothing to remove.
            String out = session.run("join Alice op", "move Alice 0 64 0",
                    "as Alice /Blockmemory Monitor Add",
                    "as Alice /Blockmemory Monitor Add 5 63 5",
                    "as Alice /Blockmemory Monitor Remove 5 63 5");
            assertTrue(out.contains("[Alice] Look at a block within eight blocks, or provide coordinates."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] This block has no block entity to monitor."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Monitor not present, or journal read-only."), out);

            // The second identical Add is refused. This comparator also counts as the first of the
            // 32 monitors below.
            out = session.run("place Alice 0 64 10 minecraft:comparator", "as Alice /Blockmemory Monitor Add 0 64 10",
                    "as Alice /Blockmemory Monitor Add 0 64 10");
            assertTrue(out.contains("[Alice] [BlockMemory] Already monitored, monitor limit reached, or journal read-only."), out);

            // 32 monitors at most (historyMonitorLimit).
            String[] lines = new String[64];
            // Index 2x-2 holds the placement and 2x-1 the Add, so x = 1 fills slots 0 and 1 and x
            // = 32 fills slots 62 and 63. With 0 64 10 already monitored, x = 31 makes 32
            // monitors, and x = 32 would be the 33rd, so it is refused.
            for (int x = 1; x <= 32; x++) {
                lines[2 * x - 2] = "place Alice " + x + " 64 10 minecraft:comparator";
                lines[2 * x - 1] = "as Alice /Blockmemory Monitor Add " + x + " 64 10";
            }
            out = session.run(lines);
            assertTrue(out.contains("Monitor added at 31 64 10."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Already monitored, monitor limit reached, or journal read-only."), out);
            assertFalse(out.contains("Monitor added at 32 64 10."), out);
        }
    }

    /**
     * Fields prints each saved field name of the looked-at block entity with its NBT type. It
     * refuses a path that is not a compound, such as the chest's Items, and it refuses a block
     * with nothing saved.
     */
    @Test
    void fieldsListsTheLookedAtBlocksSavedFieldsAndRefusesOtherwise() {
        try (ServerSession session = new ServerSession(folder)) {
            String out = session.run("join Alice op", "move Alice 0 64 0", "place Alice 0 64 3 minecraft:chest",
                    "look Alice 0 64 3", "as Alice /Blockmemory Monitor Fields", "as Alice /Blockmemory Monitor Fields Items",
                    "look Alice 0 63 2", "as Alice /Blockmemory Monitor Fields");
            assertTrue(out.contains("[Alice] [BlockMemory] Saved field names | minecraft:chest"), out);
            assertTrue(out.contains("[Alice] Items | NBT type 9"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] That path is not a compound field."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] This block has no saved block-entity fields."), out);
        }
    }

    /**
     * Start gathers the recent events, and Next, Previous, Play, Pause and Stop move through them.
     * Each event prints one line and draws a dust marker at its block, in a colour that differs by
     * event kind.
     */
    @Test
    void visualStepsPlaysPausesAndStopsThroughRecordedEventsWithParticles() {
        try (ServerSession session = new ServerSession(folder)) {
            // Five events: two placements, a removal, a deposit of dirt into the chest and the comparator's mode switch.
            session.run("join Alice op", "move Alice 0 64 0", "place Alice 0 64 3 minecraft:chest",
                    "place Alice 2 64 0 minecraft:comparator", "break Alice 1 63 1", "hold Alice minecraft:dirt",
                    "open Alice 0 64 3", "click Alice 54", "click Alice 0", "use Alice 2 64 0");
            // Start shows event 1, and four Next calls reach event 5. Together the five steps
            // visit every event once.
            String out = session.run("as Alice /Blockmemory Visual Start", "as Alice /Blockmemory Visual Next",
                    "as Alice /Blockmemory Visual Next", "as Alice /Blockmemory Visual Next", "as Alice /Blockmemory Visual Next");
            assertTrue(out.contains("[Alice] [BlockMemory] Visual investigation: 5 recent events."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Event 1/5 | "), out);
            assertTrue(out.contains("| 0 64 3 | Journal #1 | Alice | direct inventory interaction | deposited 64 "), out);
            assertTrue(out.contains("| 2 64 0 | Journal #2 | Alice | direct block interaction | 1 setting change"), out);
            assertTrue(out.contains("| 0 64 3 | Recorded placement | method: PLAYER"), out);
            assertTrue(out.contains("| 1 63 1 | Recorded removal | method: PLAYER"), out);
            assertTrue(out.contains("[Alice, particles] minecraft:dust 0.2 0.8 1.0 1.0 x1 at 0.0, 64.0, 3.0"), out);
            assertTrue(out.contains("[Alice, particles] minecraft:dust 0.7 0.3 1.0 1.0 x1 at 2.0, 64.0, 0.0"), out);
            assertTrue(out.contains("[Alice, particles] minecraft:dust 0.3 1.0 0.3 1.0 x1 at 0.0, 64.0, 3.0"), out);
            assertTrue(out.contains("[Alice, particles] minecraft:dust 1.0 0.3 0.2 1.0 x1 at 1.0, 63.0, 1.0"), out);
            // Previous from event 5 returns to event 4.
            out = session.run("as Alice /Blockmemory Visual Previous");
            assertTrue(out.contains("[Alice] [BlockMemory] Event 4/5 | "), out);

            // Paused, the marker is only redrawn every tenth tick.
            out = session.run("tick 20");
            assertTrue(out.contains("[Alice, particles] "), out);
            assertFalse(out.contains("[BlockMemory] Event"), out);

            // Playing, the next event every 20th tick until the last one.
            out = session.run("as Alice /Blockmemory Visual Previous", "as Alice /Blockmemory Visual Play", "tick 60");
            assertTrue(out.contains("[Alice] [BlockMemory] Event 4/5 | "), out);
            assertEquals(1, out.split("Event 5/5 ", -1).length - 1, "playback stops at the last event: " + out);

            // From event 5, Previous returns to 4. Play followed at once by Pause means the 20
            // ticks must not reach 5.
            out = session.run("as Alice /Blockmemory Visual Previous", "as Alice /Blockmemory Visual Play",
                    "as Alice /Blockmemory Visual Pause", "tick 20");
            assertFalse(out.substring(out.indexOf("Event 4/5")).contains("Event 5/5"), out);

            // After Stop, no markers are drawn during the 20 ticks, and Next reports that no
            // session exists.
            out = session.run("as Alice /Blockmemory Visual Stop", "tick 20", "as Alice /Blockmemory Visual Next");
            assertTrue(out.contains("[Alice] [BlockMemory] Visual investigation stopped."), out);
            assertFalse(out.contains("[Alice, particles]"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Start a visual investigation first."), out);
        }
    }

    /**
     * A session is refused when none is running, when no events lie in range, and when no player
     * issues the command, as with the console line lacking "as". A change of level ends a running
     * session.
     */
    @Test
    void visualRefusesWithoutEventsOrSessionAndEndsOnALevelChange() {
        try (ServerSession session = new ServerSession(folder)) {
            String out = session.run("join Alice op", "move Alice 0 64 0", "as Alice /Blockmemory Visual Next",
                    "as Alice /Blockmemory Visual Start", "/Blockmemory Visual Start");
            assertTrue(out.contains("[Alice] [BlockMemory] Start a visual investigation first."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] No recorded events in this time and radius."), out);
            assertTrue(out.contains("A player is required"), out);

            // A Start that finds nothing keeps the running session; markers over 64 blocks away are not drawn.
            session.run("place Alice 2 64 0 minecraft:comparator", "use Alice 2 64 0", "as Alice /Blockmemory Visual Start");
            // 100 blocks away, Start finds no events yet leaves the old session in place, so Next
            // still reaches 2/2. Its marker lies beyond 64 blocks and is not drawn.
            out = session.run("move Alice 100 64 0", "as Alice /Blockmemory Visual Start", "as Alice /Blockmemory Visual Next");
            assertTrue(out.contains("[Alice] [BlockMemory] No recorded events in this time and radius."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Event 2/2 | "), out);
            assertFalse(out.contains("[Alice, particles]"), out);

            // Going to the nether and back, with a tick between, ends the session, so Next is
            // refused.
            out = session.run("move Alice 0 64 0 minecraft:the_nether", "tick",
                    "move Alice 0 64 0 minecraft:overworld", "as Alice /Blockmemory Visual Next");
            assertTrue(out.contains("[Alice] [BlockMemory] Start a visual investigation first."), out);
        }
    }
}
