/*
 * Checks how placements, removals, /fill and /setblock edits and player presence are recorded.
 * Each test runs scripted sessions and reads the reports printed when a player uses the memory
 * stick or presence wand. One test also reads BlockMemoryData entries directly to check batch ids
 * and sizes. Every test opens a session on a per-test temporary folder and closes it through
 * try-with-resources. The last test looks up the mod's creative tab in a registry and checks which
 * items it lists.
 */
package net.zalmebex.blockmemory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.zalmebex.blockmemory.data.BlockMemoryData;

class RecordingTest {
    @TempDir
    Path folder;

    /**
     * All 26 placements share one tick because the run call holds no "tick" line. The 24th (x =
     * 23) is still PLAYER, while the 25th (x = 24) becomes MASS_PLACE with batch size 25, and the
     * 26th reports 26.
     */
    @Test
    void placementsArePlayerUntilTheTwentyFifthInOneTickThenMassPlace() {
        try (ServerSession session = new ServerSession(folder)) {
            // Two setup lines plus 26 placements give 28 entries.
            String[] lines = new String[28];
            lines[0] = "join Alice op";
            lines[1] = "move Alice 12 64 12";
            for (int i = 0; i < 26; i++) {
                lines[2 + i] = "place Alice " + i + " 64 10 minecraft:stone";
            }
            session.run(lines);
            // The dirt is placed after a tick, so its PLAYER result shows that the per-tick count
            // starts over.
            session.run("tick", "place Alice 0 65 10 minecraft:dirt", "hold Alice blockmemory:memory_stick");

            String out = session.run("use Alice 23 64 10");
            assertTrue(out.contains("[Alice]   Method: PLAYER (hand placed)"), out);
            assertTrue(out.contains("[Alice]   Placed by: Alice"), out);
            assertFalse(out.contains("Batch size:"), out);
            out = session.run("use Alice 24 64 10");
            assertTrue(out.contains("[Alice]   Method: MASS_PLACE"), out);
            assertTrue(out.contains("[Alice]   Batch size: 25"), out);
            out = session.run("use Alice 25 64 10");
            assertTrue(out.contains("[Alice]   Batch size: 26"), out);
            out = session.run("use Alice 0 65 10");
            assertTrue(out.contains("[Alice]   Method: PLAYER (hand placed)"), out);
        }
    }

    /**
     * Bob places and Alice breaks, so the report names both. Ground without a placement record
     * stores only the removal. Breaking air is reported by the session and records nothing.
     */
    @Test
    void removalsKeepThePlacerAndNameTheRemover() {
        try (ServerSession session = new ServerSession(folder)) {
            String out = session.run("join Alice op", "join Bob op", "move Alice 5 64 5",
                    "place Bob 3 64 3 minecraft:stone", "break Alice 3 64 3", "break Alice 6 63 6", "break Alice 7 64 7",
                    "hold Alice blockmemory:memory_stick", "use Alice 3 64 3");
            assertTrue(out.contains("There is no block to break at 7, 64, 7"), out);
            assertTrue(out.contains("[Alice]   Method: PLAYER (hand placed)"), out);
            assertTrue(out.contains("[Alice]   Placed by: Bob"), out);
            assertTrue(out.contains("[Alice]   Removed by: Alice"), out);

            // A block with no placement record: the removal alone is stored, with no time.
            out = session.run("use Alice 6 63 6");
            assertTrue(out.contains("[Alice]   Method: UNKNOWN"), out);
            assertTrue(out.contains("[Alice]   Placed by: UNKNOWN"), out);
            assertTrue(out.contains("[Alice]   Removed by: Alice"), out);
            assertFalse(out.contains("MC Time:"), out);

            // Breaking air records nothing: two removals, no placement.
            out = session.run("as Alice /Blockmemory Player Alice");
            assertTrue(out.contains("[Alice] Tracked removals: 2"), out);
            assertTrue(out.contains("[Alice] Tracked placements: 0"), out);

            // Placed again, the block is live: the earlier removal is not shown.
            out = session.run("place Bob 3 64 3 minecraft:stone", "use Alice 3 64 3");
            assertTrue(out.contains("[Alice]   Placed by: Bob"), out);
            assertFalse(out.contains("Removed by:"), out);
        }
    }

    /**
     * A 3 by 3 /fill at y 70 changes 9 blocks, including the stone it replaces at 0 70 1, and
     * every one joins a single command batch. The comparator use between the two commands must
     * stay outside that batch.
     */
    @Test
    void fillAndSetblockRecordCommandBatchesAndOtherChangesStayOutOfThem() {
        try (ServerSession session = new ServerSession(folder)) {
            String out = session.run("join Alice op", "move Alice 5 64 5",
                    "place Alice 0 70 1 minecraft:stone", "place Alice 8 64 8 minecraft:comparator",
                    "as Alice /fill 0 70 0 2 70 2 minecraft:dirt", "use Alice 8 64 8",
                    "as Alice /setblock 5 70 5 minecraft:sand");
            assertTrue(out.contains("[Alice] Successfully changed 9 block(s)"), out);
            // The stored entries are read directly here, bypassing the chat reports, to compare
            // batch ids and sizes.
            BlockMemoryData data = BlockMemoryData.get(session.server.method_30002());
            BlockMemoryData.Entry first = data.get(new class_2338(0, 70, 0));
            BlockMemoryData.Entry last = data.get(new class_2338(2, 70, 2));
            BlockMemoryData.Entry replaced = data.get(new class_2338(0, 70, 1));
            assertEquals("COMMAND", first.method);
            assertEquals("COMMAND", replaced.method);
            assertEquals(first.batchId, last.batchId);
            assertEquals(first.batchId, replaced.batchId);
            // A batch id of 0 would fail this check, so a real id must be assigned.
            assertNotEquals(0L, first.batchId);
            // Batch size numbers blocks in the order the fill changes them: the 0 70 0 corner gets
            // 1 and the 2 70 2 corner gets 9.
            assertEquals(1, first.batchSize);
            assertEquals(9, last.batchSize);
            assertEquals("COMMAND", data.get(new class_2338(5, 70, 5)).method);

            out = session.run("hold Alice blockmemory:memory_stick", "use Alice 2 70 2");
            assertTrue(out.contains("[Alice]   Method: COMMAND"), out);
            assertTrue(out.contains("[Alice]   Placed by: UNKNOWN"), out);
            assertTrue(out.contains("[Alice]   Batch size: 9"), out);
            assertTrue(out.contains("[Alice]   Confidence: Low"), out);

            // The comparator switched its mode between two commands, outside any batch (sneaking, the
            // scanner is used instead of the comparator).
            out = session.run("sneak Alice on", "use Alice 8 64 8");
            assertTrue(out.contains("[Alice]   Method: PLAYER (hand placed)"), out);
            assertTrue(out.contains("[Alice]   Placed by: Alice"), out);

            // Filling air over two blocks records COMMAND as their removal method.
            out = session.run("as Alice /fill 0 70 0 0 70 1 minecraft:air", "use Alice 0 70 1");
            assertTrue(out.contains("[Alice] Successfully changed 2 block(s)"), out);
            assertTrue(out.contains("[Alice]   Removed by: COMMAND"), out);
            assertEquals("COMMAND", data.get(new class_2338(0, 70, 0)).removalMethod);
        }
    }

    /**
     * A visit is counted when a player enters a chunk, at most once per second. Bob at 40 64 40 is
     * in chunk 2, 2 (40 / 16 = 2), and 100 63 100 lies in chunk 6, 6, which no one visited.
     */
    @Test
    void presenceCountsVisitsPerChunkAtMostOncePerSecond() throws Exception {
        try (ServerSession session = new ServerSession(folder)) {
            session.run("join Alice op", "join Bob", "move Bob 40 64 40", "tick", "hold Alice blockmemory:presence_wand");
            String out = session.run("use Alice 40 63 40");
            assertTrue(out.contains("[Alice] Chunk 2, 2 | Visits: 1 | Time: 0m | Last seen: 0s ago"), out);
            assertTrue(out.contains("[Alice] (Sneak for player breakdown)"), out);

            // Within the same second Bob's move to chunk 0, 0 is not taken.
            out = session.run("move Bob 0 64 0", "tick", "use Alice 5 63 5", "use Alice 100 63 100");
            assertTrue(out.contains("[Alice] Chunk 0, 0 | Visits: 1 |"), out);
            assertTrue(out.contains("[Alice] Chunk 6, 6 | No recorded presence"), out);

            // A wall-clock pause just past one second, so Bob's next chunk change is counted.
            Thread.sleep(1_050);
            // Bob's change of chunk is a visit; Alice staying in hers is not.
            out = session.run("tick", "sneak Alice on", "use Alice 5 63 5");
            // Chunk 0, 0 now has 2 visits. The breakdown credits one to Bob and one to Alice, who
            // stayed there.
            assertTrue(out.contains("[Alice] Chunk 0, 0 | Visits: 2 |"), out);
            assertTrue(out.contains("[Alice] Top visitors:"), out);
            assertTrue(out.contains("[Alice] Bob [faa5dca3…] | Visits: 1 |"), out);
            assertTrue(out.contains("[Alice] Alice [10920508…] | Visits: 1 |"), out);
        }
    }

    /**
     * The scanner reports the nearest tracked block within one block of its target, and sneaking
     * widens this to reach 1 64 1 from 1 62 1. Sneaking also shows the UUID and context. Bob, who
     * is not an operator, is refused by both items.
     */
    @Test
    void scannerSnapsToNearbyRecordsSneakWidensAndShowsContextStaffOnly() {
        try (ServerSession session = new ServerSession(folder)) {
            session.run("join Alice op", "join Bob", "move Alice 5 64 5", "place Alice 1 64 1 minecraft:stone",
                    "hold Alice blockmemory:memory_stick");
            String out = session.run("use Alice 1 63 1");
            assertTrue(out.contains("[Alice]   Target: 1 64 1 (nearby tracked block)"), out);
            assertTrue(out.contains("[Alice] (Sneak for detailed context / UUID copy)"), out);

            // Two blocks below the stone, the unsneaking scanner finds no record and reports Low
            // confidence.
            out = session.run("use Alice 1 62 1");
            assertTrue(out.contains("[Alice]   No direct placement record"), out);
            assertTrue(out.contains("[Alice]   Confidence: Low"), out);

            out = session.run("sneak Alice on", "use Alice 1 62 1");
            assertTrue(out.contains("[Alice]   Target: 1 64 1 (nearby tracked block)"), out);
            assertTrue(out.contains("[Alice]   UUID: 10920508-d5d8-3eed-93d2-92f193afe7d7"), out);
            assertTrue(out.contains("[Alice] ✔ Block placement recorded by server-side placement tracking"), out);

            out = session.run("hold Bob blockmemory:memory_stick", "use Bob 1 64 1",
                    "hold Bob blockmemory:presence_wand", "use Bob 1 64 1");
            // Two "Staff only." replies, one per item, and neither report's content reaches Bob.
            assertEquals(2, out.split("\\[Bob\\] Staff only\\.", -1).length - 1, out);
            assertFalse(out.contains("Placed by"), out);
            assertFalse(out.contains("Presence =="), out);
        }
    }

    /**
     * The tab's string form must start with its title and end with exactly the scanner and the
     * wand, one of each.
     */
    @Test
    void creativeTabHoldsTheScannerAndTheWand() {
        try (ServerSession session = new ServerSession(folder)) {
            String tab = String.valueOf(class_7923.field_44687.method_10223(new class_2960("blockmemory", "blockmemory")));
            assertTrue(tab.startsWith("BlockMemory "), tab);
            assertTrue(tab.endsWith("[1 blockmemory:memory_stick, 1 blockmemory:presence_wand]"), tab);
        }
    }
}
