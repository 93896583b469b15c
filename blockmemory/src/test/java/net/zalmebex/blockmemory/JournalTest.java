/*
 * Checks the item/settings journal through scripted server sessions. Chest clicks, double-chest
 * halves, comparator mode changes and hopper transfers each become numbered records in their
 * dimension's journal. The Journal, Containers, Machine, Export, Prune and Audit commands then
 * list, page, export, summarise and remove those records. Two tests lower the captures-per-tick
 * config after the session starts and restore it in finally, since the setting outlives the test.
 * Others write aged records straight into HistoryData through append to exercise time windows.
 * summaryId reads the id a container summary hands out, so later steps can page it and open its
 * records.
 */
package net.zalmebex.blockmemory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_2338;
import net.zalmebex.blockmemory.config.BlockMemoryConfig;
import net.zalmebex.blockmemory.history.HistoryData;
import net.zalmebex.blockmemory.history.HistoryEntry;
import net.zalmebex.blockmemory.history.ItemKey;

class JournalTest {
    /**
     * One day in milliseconds. Records appended at now minus 3 * DAY fall outside the 2-day prune
     * and the default 24h summary, but inside a 7d window.
     */
    private static final long DAY = 86_400_000L;

    @TempDir
    Path folder;

    @Test
    void containerClicksAreJournaledPerDimensionAndKeptAcrossRestart() {
        // Click 54 takes up the held dirt and click 0 puts it in the chest, making #1. After a
        // tick, click 0 takes it back out, making #2. Inspect 3 asks for a record that does not
        // exist.
        try (ServerSession session = new ServerSession(folder)) {
            // Slot 54 is the held stack (27 chest slots, then 27 inventory slots, then the hotbar).
            String out = session.run("join Alice op", "place Alice 1 64 1 minecraft:chest", "hold Alice minecraft:dirt",
                    "open Alice 1 64 1", "click Alice 54", "click Alice 0", "tick", "click Alice 0", "tick",
                    "as Alice /Blockmemory Journal", "as Alice /Blockmemory Journal Inspect 1",
                    "as Alice /Blockmemory Containers 1 64 1", "as Alice /Blockmemory Journal Inspect 3",
                    "as Alice /Blockmemory Journal Details 1 minecraft:the_nether");
            // The click that only picked up the held stack changed no container, so it made no record.
            assertTrue(out.contains("[Alice] #2 Alice | withdrew 64 Dirt | 1 64 1 [DETAILS]"), out);
            assertTrue(out.contains("[Alice] #1 Alice | deposited 64 Dirt | 1 64 1 [DETAILS]"), out);
            assertTrue(out.contains("[Alice] Source: Direct inventory interaction"), out);
            assertTrue(out.contains("[Alice] [DEPOSIT] +64 Dirt [minecraft:dirt]"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Container history | page 1"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] That record is not present in this dimension."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] This record belongs to minecraft:the_nether."), out);
        }
        // A second session on the same folder. Record #2 is still readable, so the journal
        // survived the restart.
        try (ServerSession session = new ServerSession(folder)) {
            String out = session.run("join Alice op", "as Alice /Blockmemory Journal Details 2 minecraft:overworld",
                    "move Alice 0 64 0 minecraft:the_nether", "as Alice /Blockmemory Journal Inspect 2");
            assertTrue(out.contains("[Alice] [WITHDRAW] -64 Dirt [minecraft:dirt]"), out);
            // Record ids belong to one dimension's journal: the nether's has no #2.
            assertTrue(out.contains("[Alice] [BlockMemory] That record is not present in this dimension."), out);
        }
    }

    @Test
    void doubleChestClickRecordsTheChangedHalfWithItsPartner() {
        try (ServerSession session = new ServerSession(folder)) {
            // The double chest's container spans slots 0-53, so the held stack sits at 81, which
            // is 54 plus 27 inventory slots. Clicking 81 and then 30 deposits into the second
            // half.
            String out = session.run("join Alice op", "place Alice 3 64 1 minecraft:chest", "place Alice 4 64 1 minecraft:chest",
                    "hold Alice minecraft:dirt", "open Alice 3 64 1", "click Alice 81", "click Alice 30", "tick",
                    "as Alice /Blockmemory Journal Inspect 1");
            assertTrue(out.contains("slots 0-53 are the container's"), out);
            // Slot 30 is slot 3 of the second half, the chest at 4 64 1.
            assertTrue(out.contains("[Alice] Location: minecraft:overworld | 4 64 1"), out);
            assertTrue(out.contains("[Alice] Related inventory: 3 64 1"), out);
            assertTrue(out.contains("[Alice] [DEPOSIT] +64 Dirt [minecraft:dirt]"), out);
        }
    }

    @Test
    void comparatorUseRecordsItsModeChangeInTheMachineView() {
        try (ServerSession session = new ServerSession(folder)) {
            // The two uses flip the comparator mode twice, making records #1 and #2. Inspect 2
            // shows the second flip, from subtract back to compare.
            String out = session.run("join Alice op", "place Alice 2 64 3 minecraft:comparator", "use Alice 2 64 3", "tick",
                    "use Alice 2 64 3", "tick", "look Alice 2 64 3", "as Alice /Blockmemory Machine",
                    "as Alice /Blockmemory Journal Inspect 2", "as Alice /Blockmemory Containers 2 64 3");
            assertTrue(out.contains("[Alice] [BlockMemory] Machine history | page 1"), out);
            assertTrue(out.contains("[Alice] Position: 2 64 3"), out);
            assertTrue(out.contains("[Alice] #1 Alice | 1 setting change | 2 64 3 [DETAILS]"), out);
            assertTrue(out.contains("[Alice] Source: Direct block interaction"), out);
            assertTrue(out.contains("[Alice] Block state: mode: subtract -> compare"), out);
            // The container view leaves out records without item changes.
            assertTrue(out.contains("[Alice] No matching records."), out);
        }
    }

    @Test
    void hopperTransfersAreJournaledAsAutomatedPairs() {
        try (ServerSession session = new ServerSession(folder)) {
            // The chest at y 66 sits over the hopper at 65, which sits over the chest at 64. The
            // hopper therefore pulls sand from the top chest and pushes it into the bottom one,
            // each move recorded as a withdraw/deposit pair.
            String out = session.run("join Alice op", "place Alice 7 66 7 minecraft:chest", "place Alice 7 65 7 minecraft:hopper",
                    "place Alice 7 64 7 minecraft:chest", "hold Alice minecraft:sand", "open Alice 7 66 7", "click Alice 54",
                    "click Alice 0", "tick", "tick",
                    "as Alice /Blockmemory Journal Inspect 5", "as Alice /Blockmemory Journal Batch 3",
                    "as Alice /Blockmemory Journal Player alice", "as Alice /Blockmemory Containers Summary all 7 65 7");
            // #1 is Alice's deposit; tick 1 pulls one sand (#2, #3), tick 2 pushes it on (#4, #5) and pulls again.
            assertTrue(out.contains("[Alice] Location: minecraft:overworld | 7 64 7"), out);
            assertTrue(out.contains("[Alice] Player: player unknown"), out);
            assertTrue(out.contains("[Alice] Source: Automated inventory transfer"), out);
            assertTrue(out.contains("[Alice] Related inventory: 7 65 7"), out);
            assertTrue(out.contains("[Alice] #5 player unknown | deposited 1 Sand | 7 64 7 [DETAILS]"), out);
            assertTrue(out.contains("[Alice] #4 player unknown | withdrew 1 Sand | 7 65 7 [DETAILS]"), out);
            assertFalse(out.contains("[Alice] #3 "), out);
            // Player filters keep only player actions.
            assertTrue(out.contains("[Alice] #1 Alice | deposited 64 Sand | 7 66 7 [DETAILS]"), out);
            assertFalse(out.contains("[Alice] #6 "), out);
            assertTrue(out.contains("[Alice] #1 Automated transfer | player unknown | Sand [RECORDS]"), out);
            // For the hopper at 7 65 7, deposits are #3 and #7, the second pull in tick 2, and the
            // only withdrawal is #4. That gives Deposited 2, Withdrawn 1, Net +1.
            assertTrue(out.contains("[Alice] Deposited 2 | Withdrawn 1 | Net +1"), out);
        }
    }

    @Test
    void journalPagesAndCaptureBudgetGaps() {
        // Read before the session starts so that finally can put it back for later tests.
        int captures = BlockMemoryConfig.HISTORY_CAPTURES_PER_TICK.get();
        try (ServerSession session = new ServerSession(folder)) {
            // Set after the start, which loads the config; 10 is the lowest value the config accepts.
            BlockMemoryConfig.HISTORY_CAPTURES_PER_TICK.set(10);
            session.run("join Alice op", "place Alice 1 64 1 minecraft:chest", "hold Alice minecraft:dirt", "open Alice 1 64 1", "tick");
            // Twelve clicks in one tick: the first only picks up, the next nine are recorded, the last two are over budget.
            String[] clicks = new String[13];
            clicks[0] = "click Alice 54";
            for (int i = 1; i < 12; i++) {
                clicks[i] = "click Alice 0";
            }
            clicks[12] = "tick";
            session.run(clicks);
            // The next tick's seven clicks all fit the budget, making 9 + 7 = 16 records with 2
            // skipped. #16 is a withdrawal because the clicks alternate deposit and withdraw. Page
            // 1 lists #16 down to #2, fifteen rows, leaving #1 for page 2.
            String out = session.run("click Alice 0", "click Alice 0", "click Alice 0", "click Alice 0", "click Alice 0",
                    "click Alice 0", "click Alice 0", "tick",
                    "as Alice /Blockmemory Journal Status", "as Alice /Blockmemory Journal");
            assertTrue(out.contains("[Alice] Records: 16/50000 | monitors: 0 | skipped captures/records: 2"), out);
            assertTrue(out.contains("[Alice] Last capture gap: "), out);
            assertTrue(out.contains("[Alice] #16 Alice | withdrew 64 Dirt"), out);
            assertTrue(out.contains("[Alice] #2 Alice"), out);
            assertFalse(out.contains("[Alice] #1 Alice"), out);
            assertTrue(out.contains("[Alice] [NEXT PAGE]"), out);
            assertTrue(out.contains("[Alice] Coverage has gaps. Use /Blockmemory Journal Status."), out);

            out = session.run("as Alice /Blockmemory Journal 2");
            assertTrue(out.contains("[Alice] #1 Alice | deposited 64 Dirt | 1 64 1 [DETAILS]"), out);
            assertTrue(out.contains("[Alice] [PREVIOUS PAGE]"), out);
            assertFalse(out.contains("[NEXT PAGE]"), out);
        } finally {
            // Restores the value read before the session, even if an assertion failed.
            BlockMemoryConfig.HISTORY_CAPTURES_PER_TICK.set(captures);
        }
    }

    @Test
    void idleHoppersLeaveTheCaptureBudgetToPlayers() {
        int captures = BlockMemoryConfig.HISTORY_CAPTURES_PER_TICK.get();
        try (ServerSession session = new ServerSession(folder)) {
            // Lowered after the session starts, as in journalPagesAndCaptureBudgetGaps.
            BlockMemoryConfig.HISTORY_CAPTURES_PER_TICK.set(10);
            // Five hoppers with nothing above or below them: they have nothing to move.
            String out = session.run("join Alice op", "place Alice 20 70 20 minecraft:hopper", "place Alice 22 70 20 minecraft:hopper",
                    "place Alice 24 70 20 minecraft:hopper", "place Alice 26 70 20 minecraft:hopper",
                    "place Alice 28 70 20 minecraft:hopper", "place Alice 1 64 1 minecraft:chest", "hold Alice minecraft:dirt",
                    "open Alice 1 64 1", "tick", "click Alice 54", "click Alice 0", "as Alice /Blockmemory Journal Status");
            // Only Alice's deposit is recorded and nothing is skipped, so the five idle hoppers
            // used none of the budget of 10.
            assertTrue(out.contains("[Alice] Records: 1/50000 | monitors: 0 | skipped captures/records: 0"), out);
        } finally {
            BlockMemoryConfig.HISTORY_CAPTURES_PER_TICK.set(captures);
        }
    }

    @Test
    void exportWritesPagedJsonUnderTheWorldFolder() throws Exception {
        try (ServerSession session = new ServerSession(folder)) {
            // Two clicks on slot 0 make a deposit (#1) and a withdrawal (#2). Export without a
            // count takes both records. Export 1 takes only the newer #2 and offers a button for
            // older records.
            String out = session.run("join Alice op", "place Alice 1 64 1 minecraft:chest", "hold Alice minecraft:dirt",
                    "open Alice 1 64 1", "click Alice 54", "click Alice 0", "click Alice 0", "tick",
                    "as Alice /Blockmemory Journal Export", "as Alice /Blockmemory Journal Export 1");
            assertTrue(out.contains("[Alice] [BlockMemory] Exported 2 records. "), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Exported 1 records. "), out);
            assertTrue(out.contains("[Alice] [EXPORT OLDER RECORDS]"), out);

            // Before 2 1 exports at most one record with an id below 2, which is #1. Nothing older
            // remains, so no button is offered.
            out = session.run("as Alice /Blockmemory Journal Export Before 2 1");
            assertTrue(out.contains("[Alice] [BlockMemory] Exported 1 records. "), out);
            assertFalse(out.contains("[EXPORT OLDER RECORDS]"), out);

            List<String> exports;
            try (Stream<Path> files = Files.list(folder.resolve("world/blockmemory/exports"))) {
                // Files.readString throws a checked IOException, which a lambda inside map cannot
                // throw, so it is rethrown unchecked.
                exports = files.map(file -> {
                    try {
                        return Files.readString(file);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }).toList();
            }
            // Each of the three Export commands wrote its own file. One holds both records, with
            // #2's withdrawal as amount -64. The Before 2 export holds #1 and ends with
            // nextBeforeId 0.
            assertEquals(3, exports.size());
            assertTrue(exports.stream().anyMatch(text -> text.contains("\"returnedRecords\": 2")
                    && text.contains("\"cause\": \"PLAYER_MENU\"") && text.contains("\"amount\": -64")), exports.toString());
            assertTrue(exports.stream().anyMatch(text -> text.contains("\"beforeIdExclusive\": 2")
                    && text.contains("\"nextBeforeId\": 0") && text.contains("\"id\": 1,")), exports.toString());
        }
    }

    @Test
    void pruneConfirmNeedsTheSamePreviewAndRemovesOnlyOldRecords() {
        try (ServerSession session = new ServerSession(folder)) {
            session.run("join Alice op", "place Alice 1 64 1 minecraft:chest", "hold Alice minecraft:dirt",
                    "open Alice 1 64 1", "click Alice 54", "click Alice 0", "tick");
            HistoryData data = HistoryData.get(session.server.method_30002());
            // Writes a three-day-old deposit of 5 dirt at 9 64 9 into the session's HistoryData in
            // a new batch of its own. This gives the 2-day prune one record to remove.
            data.append(data.newBatch(), System.currentTimeMillis() - 3 * DAY, new class_2338(9, 64, 9), "minecraft:chest",
                    HistoryEntry.Cause.PLAYER_MENU, null, "", null,
                    List.of(new HistoryEntry.ItemChange(new ItemKey("minecraft:dirt", null), 5)), List.of());

            // The steps, in order: Confirm with no preview, Preview for 2 days, Confirm for 3
            // days, then Confirm for 2 days.
            String out = session.run("as Alice /Blockmemory Journal Prune Confirm 2",
                    "as Alice /Blockmemory Journal Prune Preview 2", "as Alice /Blockmemory Journal Prune Confirm 3",
                    "as Alice /Blockmemory Journal Prune Confirm 2");
            assertTrue(out.contains("[Alice] [BlockMemory] Preview: 1 journal records older than 2 days"), out);
            // No preview, other days, and the preview used up by the wrong confirm: three refusals.
            assertEquals(3, out.split("Preview the same pruning request first", -1).length - 1, out);

            // A preview taken in the overworld does not allow a Confirm run in the nether.
            out = session.run("as Alice /Blockmemory Journal Prune Preview 2", "move Alice 0 64 0 minecraft:the_nether",
                    "as Alice /Blockmemory Journal Prune Confirm 2");
            assertTrue(out.contains("[Alice] [BlockMemory] Preview the same pruning request first."), out);

            // After a matching preview and confirm in the overworld, only the old record at 9 64 9
            // goes, and Alice's deposit #1 stays.
            out = session.run("move Alice 0 64 0 minecraft:overworld", "as Alice /Blockmemory Journal Prune Preview 2",
                    "as Alice /Blockmemory Journal Prune Confirm 2", "as Alice /Blockmemory Journal");
            assertTrue(out.contains("[Alice] [BlockMemory] Pruned 1 journal records."), out);
            assertTrue(out.contains("[Alice] #1 Alice | deposited 64 Dirt | 1 64 1 [DETAILS]"), out);
            assertFalse(out.contains("9 64 9"), out);
        }
    }

    @Test
    void journalPruneConfirmedInTheNetherShowsInTheStaffAudit() {
        try (ServerSession session = new ServerSession(folder)) {
            // The nether's journal is empty, so 0 records are pruned, yet the prune is still
            // audited. Alice's Audit shows it with her prefix, and the console's staff audit for
            // Alice shows it without one.
            String out = session.run("join Alice op", "move Alice 0 64 0 minecraft:the_nether",
                    "as Alice /Blockmemory Journal Prune Preview 1", "as Alice /Blockmemory Journal Prune Confirm 1",
                    "as Alice /Blockmemory Audit", "/Blockmemory Audit Staff Alice");
            assertTrue(out.contains("[Alice] [BlockMemory] Pruned 0 journal records."), out);
            // Every audit reader reads the overworld's data, wherever the prune ran.
            assertTrue(out.contains("[Alice] #1 Alice | DATA_PRUNE | DATA #JOURNAL"), out);
            assertTrue(out.contains("\n#1 Alice | DATA_PRUNE | DATA #JOURNAL"), out);
            assertFalse(out.contains("No matching audit entries"), out);
        }
    }

    @Test
    void containerSummaryGroupsMovementsAndGuardsItsSession() throws Exception {
        try (ServerSession session = new ServerSession(folder)) {
            // Alice deposits 64 dirt (#1). Bob takes up his held dirt and deposits it into slot 1
            // (#2). Then Alice, whose cursor is empty, takes Bob's stack from slot 1 (#3). Each
            // happens in its own tick.
            session.run("join Alice op", "join Bob op", "place Alice 1 64 1 minecraft:chest", "hold Alice minecraft:dirt",
                    "hold Bob minecraft:dirt", "open Alice 1 64 1", "open Bob 1 64 1", "click Alice 54", "click Alice 0",
                    "tick", "click Bob 54", "click Bob 1", "tick", "click Alice 1", "tick");
            HistoryData data = HistoryData.get(session.server.method_30002());
            // A three-day-old deposit of 5 dirt at the same chest, with no player. It becomes
            // record #4.
            data.append(data.newBatch(), System.currentTimeMillis() - 3 * DAY, new class_2338(1, 64, 1), "minecraft:chest",
                    HistoryEntry.Cause.PLAYER_MENU, null, "", null,
                    List.of(new HistoryEntry.ItemChange(new ItemKey("minecraft:dirt", null), 5)), List.of());

            String out = session.run("look Alice 1 64 1", "as Alice /Blockmemory Containers Summary");
            // The default 24h window leaves out the three-day-old record (#4).
            assertTrue(out.contains("[Alice] 3 retained journal records | 2 player/item groups"), out);
            assertTrue(out.contains("[Alice] #1 Alice | Dirt [RECORDS]"), out);
            assertTrue(out.contains("[Alice] Deposited 64 | Withdrawn 64 | Net 0"), out);
            assertTrue(out.contains("[Alice] #2 Bob | Dirt [RECORDS]"), out);
            assertTrue(out.contains("[Alice] Deposited 64 | Withdrawn 0 | Net +64"), out);

            // Rows are numbered from 1: Alice's row is 1 and Bob's is 2.
            String id = summaryId(out);
            // Records of row 1 lists Alice's records, among them #3. Details 1 3 opens #3, but
            // Details 1 2 is refused because #2 is in Bob's row. Records 3 is refused since there
            // are only two rows. Page 2 is refused since there is one page. Bob cannot use the
            // summary Alice made.
            out = session.run("as Alice /Blockmemory Containers Summary Records " + id + " 1",
                    "as Alice /Blockmemory Containers Summary Details " + id + " 1 3",
                    "as Alice /Blockmemory Containers Summary Details " + id + " 1 2",
                    "as Alice /Blockmemory Containers Summary Records " + id + " 3",
                    "as Alice /Blockmemory Containers Summary Page " + id + " 2",
                    "as Bob /Blockmemory Containers Summary Page " + id + " 1");
            assertTrue(out.contains("[Alice] [BlockMemory] Summary records | row 1 | page 1/1"), out);
            assertTrue(out.contains("[Alice] #3 | "), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Journal #3 | batch 3"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] That record is not in this summary row."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] That row is not in this summary."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] This view has 1 page(s)."), out);
            assertTrue(out.contains("[Bob] [BlockMemory] That summary has expired or was replaced. Run Summary again."), out);

            // The 7d window takes in #4, adding a third row for the record with no player. Alice's
            // earlier id is then stale. 5x is refused as a duration.
            out = session.run("as Alice /Blockmemory Containers Summary 7d 1 64 1", "as Alice /Blockmemory Containers Summary Page " + id + " 1",
                    "as Alice /Blockmemory Containers Summary 5x 1 64 1");
            assertTrue(out.contains("[Alice] 4 retained journal records | 3 player/item groups"), out);
            assertTrue(out.contains("[Alice] #3 Unknown player (inventory) | Dirt [RECORDS]"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] That summary has expired or was replaced. Run Summary again."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] time: accepts a positive duration"), out);

            // summaryId reads the 7d summary's id from the previous output. From the nether, its
            // Page is refused because the summary's records belong to the overworld.
            out = session.run("move Alice 0 64 0 minecraft:the_nether", "as Alice /Blockmemory Containers Summary Page " + summaryId(out) + " 1");
            assertTrue(out.contains("[Alice] [BlockMemory] This record belongs to minecraft:overworld."), out);
        }
    }

    /** The id of the first container summary shown, from the command its RECORDS button runs. */
    private static String summaryId(String out) {
        // The id is the non-space run in the command a RECORDS button runs. find stops at the
        // first such button, which belongs to the first row shown.
        Matcher command = Pattern.compile("\\(/Blockmemory Containers Summary Records (\\S+) \\d+\\)").matcher(out);
        assertTrue(command.find(), out);
        return command.group(1);
    }
}
