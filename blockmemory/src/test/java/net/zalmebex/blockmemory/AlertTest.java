/*
 * Runs end-to-end checks of removal-burst alerts through a ServerSession opened on a per-test
 * temporary folder. Each test feeds it scripted join, move, break and command lines, then searches
 * the returned text, in which lines sent to a player carry that player's name in brackets. The
 * helpers breaks and count build the scripted removals and tally repeated replies. The tests cover
 * the alert command set, who gets notified and when, watched and suppressed areas, the staff queue
 * and join notice, refused actions, and what a second session on the same folder still holds.
 */
package net.zalmebex.blockmemory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.zalmebex.blockmemory.config.BlockMemoryConfig;

class AlertTest {
    /**
     * JUnit supplies a new empty directory for each test, so no alert, area or audit entry carries
     * over between tests; within one test, a second session on the same folder shows what the
     * first one saved.
     */
    @TempDir
    Path folder;

    /** `break` lines for the grid cells from..to-1, five to a row, from (x0, 63, z0); all in one chunk when x0, z0 are chunk corners. */
    private static String[] breaks(String player, int x0, int z0, int from, int to) {
        List<String> lines = new ArrayList<>();
        for (int i = from; i < to; i++) {
            // Cell i sits at column i % 5 and row i / 5. So breaks(p, 0, 0, 0, 20) covers x 0..4
            // and z 0..3 and ends at (4, 63, 3), the position later reported as the trigger.
            // Splitting a range over two calls, 0..12 and then 12..19, continues the same grid.
            lines.add("break " + player + " " + (x0 + i % 5) + " 63 " + (z0 + i / 5));
        }
        return lines.toArray(new String[0]);
    }

    private static int count(String text, String part) {
        int n = 0;
        // Searching again from i + 1 lets matches overlap, so count("aaa", "aa") is 2; when
        // indexOf finds nothing it returns -1, the loop never runs, and the result is 0.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    @Test
    void alertsSubtreeListsInspectsClaimsArchivesAndDeletesABurstAlert() {
        // The session is closed at the end of the try block even when an assertion fails.
        try (ServerSession session = new ServerSession(folder)) {
            session.run("join Alice op", "join Carol op");
            // Twenty removals by one operator in chunk (0, 0) reach the burst threshold and create
            // alert #1, which every step below acts on.
            session.run(breaks("Alice", 0, 0, 0, 20));
            // All steps run as one batch and their replies come back as one text, so the
            // assertions below check that each reply is present, not the order across steps.
            String out = session.run("as Alice /Blockmemory Alerts", "as Alice /Blockmemory Alerts Inspect 1",
                    "as Alice /Blockmemory Alerts Claim 1", "as Carol /Blockmemory Alerts Claim 1",
                    "as Alice /Blockmemory Alerts Inspect 1", "as Alice /Blockmemory Alerts Unclaim 1",
                    "as Alice /Blockmemory Alerts Archive 1", "as Alice /Blockmemory Alerts", "as Alice /Blockmemory Alerts Archived",
                    "as Alice /Blockmemory Alerts Delete 1", "as Alice /Blockmemory Alerts Delete 1 Confirm",
                    "as Alice /Blockmemory Alerts Archived", "as Alice /Blockmemory Alerts Inspect 1",
                    "as Alice /Blockmemory Alerts Inspect 999", "as Alice /Blockmemory Audit Alert 1");
            assertTrue(out.contains("[Alice] 1. [REMOVAL_BURST] minecraft:overworld (0, 0) - 20 removals - "), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Alert #1\n[Alice]  Type: REMOVAL_BURST"), out);
            // The trigger is the last of the twenty removals, cell 19 in breaks, at (4, 63, 3).
            assertTrue(out.contains("[Alice]  Trigger: 4, 63, 3 [TP]"), out);
            assertTrue(out.contains("[Alice]  Top actors: Alice 20"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Alert #1 claimed by Alice"), out);
            assertTrue(out.contains("[Carol] [BlockMemory] Alert #1 is already claimed by Alice"), out);
            assertTrue(out.contains("[Alice]  Claimed by: Alice"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Alert #1 unclaimed."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Archived alert #1."), out);
            // After Archive, the active list for the overworld is empty.
            assertTrue(out.contains("[Alice]   No alerts recorded in this dimension."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Archived Alerts:\n[Alice]   #1 [REMOVAL_BURST]"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Permanent deletion requested for alert #1. Run /Blockmemory Alerts Delete 1 Confirm within 60 seconds."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Permanently deleted alert #1."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Archived Alerts:\n[Alice]   None in this dimension."), out);
            // Inspect 1 after permanent deletion gets the same reply as id 999, which never
            // existed.
            assertTrue(out.contains("[Alice] [BlockMemory] Alert #1 not found."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Alert #999 not found."), out);
            // Entries #1 to #4 are all Alice's, newest first. Carol's refused Claim came between
            // Claim and Unclaim, yet Unclaim is #2, so that refusal and the Inspects made no
            // entry. Only one of the two Delete steps appears.
            assertTrue(out.contains("[Alice] [BlockMemory] Staff audit - alert #1 in minecraft:overworld:\n"
                    + "[Alice] #4 Alice | ALERT_DELETE | ALERT #1 | "), out);
            assertTrue(out.contains("[Alice] #3 Alice | ALERT_ARCHIVE | ALERT #1 | "), out);
            assertTrue(out.contains("[Alice] #2 Alice | ALERT_UNCLAIM | ALERT #1 | "), out);
            assertTrue(out.contains("[Alice] #1 Alice | ALERT_CLAIM | ALERT #1 | "), out);
        }
    }

    @Test
    void removalBurstAlertsOpsInTheLevelAtTheThresholdThenCoolsDown() {
        try (ServerSession session = new ServerSession(folder)) {
            // Alice and Carol are operators and Bob is not; Carol is moved to the nether, so only
            // Alice should see an overworld alert.
            session.run("join Alice op", "join Bob", "join Carol op", "move Carol 0 64 0 minecraft:the_nether");
            // Twelve removals by Alice (cells 0..11) and seven by Bob (cells 12..18) make 19 in
            // chunk (0, 0), one short of the threshold.
            String out = session.run(breaks("Alice", 0, 0, 0, 12)) + session.run(breaks("Bob", 0, 0, 12, 19));
            assertFalse(out.contains("Removal burst detected"), out);

            // Bob's removal at cell 19, (4, 63, 3), is the twentieth. The actor totals 12 and 8
            // count both players, and the teleport target is this last position.
            out = session.run("break Bob 4 63 3");
            assertTrue(out.contains("[Alice] [BlockMemory] Removal burst detected\n"
                    + "[Alice]  Area: minecraft:overworld (0, 0) ±1 chunk [TP](/tp 4 63 3) [COPY]\n"
                    + "[Alice]  Window: 90s\n"
                    + "[Alice]  Tracked removals: 20\n"
                    + "[Alice]  Top actors: Alice 12, Bob 8"), out);
            // Bob is not an operator and Carol is in another dimension, so neither gets any line.
            assertFalse(out.contains("[Bob]"), out);
            assertFalse(out.contains("[Carol]"), out);

            // Same trigger chunk inside the 120 s cooldown: counted, but no second alert.
            out = session.run("break Alice 5 63 0", "as Alice /Blockmemory Alerts");
            assertFalse(out.contains("Removal burst detected"), out);
            assertTrue(out.contains("[Alice] 1. [REMOVAL_BURST]"), out);
            assertFalse(out.contains("[Alice] 2. "), out);
        }
    }

    @Test
    void watchedAndSuppressedAreasNameOrSilenceBursts() {
        try (ServerSession session = new ServerSession(folder)) {
            // The config file is read once per JVM, when the first session starts; these stand for its two lists.
            BlockMemoryConfig.BURST_ALERTS_WATCHED_AREAS.set(List.of("Market|minecraft:overworld|320|0|0|100|0"));
            BlockMemoryConfig.BURST_ALERTS_SUPPRESSED_AREAS.set(List.of("minecraft:overworld|480|0|0|100|0"));
            // Spawn covers the whole of chunk (0, 0). Farm covers blocks x 160..175, which is
            // chunk 10. Deep reaches only y 0..10 at x 640..655. The three Added replies are
            // counted below.
            String out = session.run("join Alice op", "as Alice /Blockmemory Area Watch Add Spawn 0 0 0 15 100 15",
                    "as Alice /Blockmemory Area Suppress Add Farm 160 0 0 175 100 15",
                    "as Alice /Blockmemory Area Suppress Add Deep 640 0 0 655 10 15");
            assertEquals(3, count(out, "[Alice] [BlockMemory] Added "), out);

            out = session.run(breaks("Alice", 0, 0, 0, 20));   // saved watched area
            assertTrue(out.contains("[Alice]  Area: Spawn [TP](/tp 4 63 3) [COPY]\n[Alice]  World: minecraft:overworld (0, 0) ±1 chunk"), out);
            // Cells at x 160..164 and z 0..3 lie inside Farm, so no alert is raised.
            out = session.run(breaks("Alice", 160, 0, 0, 20)); // saved suppressed area
            assertFalse(out.contains("Removal burst detected"), out);
            out = session.run(breaks("Alice", 320, 0, 0, 20)); // config watched area
            // The teleport target is the last cell, x 320 + 4 = 324 and z 3.
            assertTrue(out.contains("[Alice]  Area: Market [TP](/tp 324 63 3) [COPY]"), out);
            out = session.run(breaks("Alice", 480, 0, 0, 20)); // config suppressed area
            assertFalse(out.contains("Removal burst detected"), out);
            out = session.run(breaks("Alice", 640, 0, 0, 20)); // suppressed only below y 10
            // Blocks at x 640..644 are in chunk 640 / 16 = 40, but at y 63 they are above Deep's
            // top of 10, so the alert is raised. Matching no named area, it shows the chunk
            // instead of a name.
            assertTrue(out.contains("[Alice]  Area: minecraft:overworld (40, 0) ±1 chunk"), out);

            out = session.run("as Alice /Blockmemory Alerts", "as Alice /Blockmemory Alerts Inspect 1");
            // Three alerts were made: Spawn, Market and the unnamed one at chunk (40, 0); the two
            // suppressed bursts made none.
            assertEquals(3, count(out, "[REMOVAL_BURST]"), out);
            assertTrue(out.contains("[REMOVAL_BURST] Spawn - 20 removals"), out);
            assertTrue(out.contains("[REMOVAL_BURST] Market - 20 removals"), out);
            assertTrue(out.contains("[Alice]  Area: Spawn\n"), out);
        } finally {
            // The config lists are static and outlive the session, so they are emptied here even
            // when an assertion fails, and later tests in the same JVM don't inherit these areas.
            BlockMemoryConfig.BURST_ALERTS_WATCHED_AREAS.set(List.of());
            BlockMemoryConfig.BURST_ALERTS_SUPPRESSED_AREAS.set(List.of());
        }
    }

    @Test
    void queueAndJoinNoticeCountUnclaimedAlerts() {
        try (ServerSession session = new ServerSession(folder)) {
            String out = session.run("join Alice op", "as Alice /Blockmemory Queue");
            assertTrue(out.contains("[Alice]   Alerts: 0 total, 0 unclaimed, 0 claimed\n[Alice]   No pending staff queue items."), out);
            // Alice joined while nothing was pending, so she got no join notice.
            assertFalse(out.contains("Staff queue:"), out);

            session.run(breaks("Alice", 0, 0, 0, 20));
            // Carol and Dave join after the alert exists; only Carol, an operator, gets the queue
            // notice with its unclaimed count.
            out = session.run("as Alice /Blockmemory Queue", "join Carol op", "join Dave");
            assertTrue(out.contains("[Alice]   Alerts: 1 total, 1 unclaimed, 0 claimed"), out);
            assertTrue(out.contains("[Alice]   Newest unclaimed alert: #1 [REMOVAL_BURST] "), out);
            assertTrue(out.contains("[Carol] [BlockMemory] Staff queue: 0 unreviewed incident(s), 1 unclaimed alert(s).\n"
                    + "[Carol] Run /Blockmemory Queue for details."), out);
            assertFalse(out.contains("[Dave]"), out);

            // Once the only alert is claimed, none is unclaimed, so Erin, an operator joining
            // afterwards, gets no notice.
            out = session.run("as Alice /Blockmemory Alerts Claim 1", "as Alice /Blockmemory Queue", "join Erin op");
            assertTrue(out.contains("[Alice]   Alerts: 1 total, 0 unclaimed, 1 claimed\n[Alice]   No pending staff queue items."), out);
            assertFalse(out.contains("[Erin]"), out);
        }
    }

    @Test
    void alertActionsRefuseUnknownIdsWrongStatesAndUnrequestedConfirms() {
        try (ServerSession session = new ServerSession(folder)) {
            session.run("join Alice op", "join Carol op");
            session.run(breaks("Alice", 0, 0, 0, 20));
            // Each step is refused for its own reason: an id that doesn't exist, unclaiming an
            // alert nobody claimed, deleting or restoring an alert that isn't archived, archiving
            // a second time after the first succeeded, and confirming without a request.
            String out = session.run("as Alice /Blockmemory Alerts Claim 999", "as Alice /Blockmemory Alerts Unclaim 1",
                    "as Alice /Blockmemory Alerts Delete 1", "as Alice /Blockmemory Alerts Restore 1",
                    "as Alice /Blockmemory Alerts Archive 1", "as Alice /Blockmemory Alerts Archive 1",
                    "as Alice /Blockmemory Alerts Delete 1 Confirm");
            assertTrue(out.contains("[Alice] [BlockMemory] Alert #999 not found."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Alert #1 is not currently claimed."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Alert #1 must be archived before permanent deletion."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Archived alert #1 not found."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Alert #1 was not found or is already archived."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] No valid delete confirmation exists for you, this alert, and this dimension. Run Delete first."), out);

            // A request confirms only for its own staff member, and restoring or archiving again cancels it.
            out = session.run("as Alice /Blockmemory Alerts Delete 1", "as Carol /Blockmemory Alerts Delete 1 Confirm",
                    "as Alice /Blockmemory Alerts Restore 1", "as Alice /Blockmemory Alerts Delete 1 Confirm",
                    "as Alice /Blockmemory Alerts Archive 1", "as Alice /Blockmemory Alerts Delete 1 Confirm",
                    "as Alice /Blockmemory Alerts Archived");
            assertTrue(out.contains("[Carol] [BlockMemory] No valid delete confirmation exists"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Restored alert #1."), out);
            // After Restore the alert is active again, so Alice's confirm is refused. Once it is
            // archived again, her earlier request no longer counts.
            assertTrue(out.contains("[Alice] [BlockMemory] Alert #1 is not archived."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] No valid delete confirmation exists"), out);
            assertFalse(out.contains("Permanently deleted"), out);
            // The alert survived every attempt and is still in the archive.
            assertTrue(out.contains("[Alice]   #1 [REMOVAL_BURST]"), out);
        }
    }

    @Test
    void alertsKeepTheirClaimArchiveAndIdsAcrossRestart() {
        // The first session makes alerts 1 and 2, in chunks (0, 0) and (10, 0); it claims 1 and
        // archives 2 before closing.
        try (ServerSession session = new ServerSession(folder)) {
            session.run("join Alice op");
            session.run(breaks("Alice", 0, 0, 0, 20));
            session.run(breaks("Alice", 160, 0, 0, 20));
            String out = session.run("as Alice /Blockmemory Alerts Claim 1", "as Alice /Blockmemory Alerts Archive 2");
            assertTrue(out.contains("[Alice] [BlockMemory] Archived alert #2."), out);
        }
        // A second session on the same folder: the new burst at x 320 gets id 3, so ids continue
        // from the saved ones, and alert 1 still shows its claim.
        try (ServerSession session = new ServerSession(folder)) {
            session.run("join Alice op");
            session.run(breaks("Alice", 320, 0, 0, 20));
            String out = session.run("as Alice /Blockmemory Alerts", "as Alice /Blockmemory Alerts Archived");
            assertTrue(out.contains("[ID: 3]"), out);
            assertTrue(out.contains("[ID: 1] [CLAIMED: Alice]"), out);
            // The archived alert stays out of the active list and appears only under Archived.
            assertFalse(out.contains("[ID: 2]"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Archived Alerts:\n[Alice]   #2 [REMOVAL_BURST]"), out);
        }
    }
}
