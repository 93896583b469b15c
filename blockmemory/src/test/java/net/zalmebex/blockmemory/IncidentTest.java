/*
 * Plays out player deaths on a server session and checks the incident alerts sent to online staff,
 * then the Incidents commands that inspect, filter, set states, claim, note, archive, restore and
 * delete them. It also checks the audit entries those commands leave. Incident ids start at 1 in
 * each fresh folder, so the order of deaths in a test fixes which id each assertion names.
 * Messages to a player appear in the output prefixed with that player's name in brackets.
 */
package net.zalmebex.blockmemory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.zalmebex.blockmemory.config.BlockMemoryConfig;

class IncidentTest {
    @TempDir
    Path folder;

    @Test
    void tntDeathNamesTheLighterAndNearbyInteractorsAndAlertsOnlineStaff() {
        try (ServerSession session = new ServerSession(folder)) {
            String out = session.run("join Alice op", "join Bob", "join Carol op", "join Dave",
                    "move Bob 5 64 5", "move Carol 7 64 7", "use Carol 6 63 6", "use Alice 5 63 5",
                    "move Dave 20 64 20", "use Dave 20 63 20", "die Bob explosion Alice");
            // Carol used a block within 6 of the TNT; Alice lit it, Dave was too far away.
            String alert = "[BlockMemory] TNT Kill: Bob killed by Alice | Assisted by: Carol [TP]";
            assertTrue(out.contains("[Alice] " + alert), out);
            assertTrue(out.contains("[Carol] " + alert), out);
            // Bob, the victim, and Dave, who joined without op, get no BlockMemory message.
            assertFalse(out.contains("[Bob] [BlockMemory]") || out.contains("[Dave] [BlockMemory]"), out);

            // A fall death makes no incident, so #2 is still missing, and Carol's player page
            // lists her as an assist on incident #1.
            out = session.run("die Bob fall", "as Alice /Blockmemory Incidents Inspect 1",
                    "as Alice /Blockmemory Player Carol", "as Alice /Blockmemory Incidents Inspect 2");
            assertFalse(out.contains("TNT Kill") || out.contains("Suffocation:"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] TNT Incident #1"), out);
            assertTrue(out.contains("[Alice]  Owner: Alice"), out);
            assertTrue(out.contains("[Alice] - TNT incident #1 — Assist"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Incident #2 not found."), out);

            // No lighter: everyone who used a block near it assists, newest first.
            out = session.run("die Bob explosion", "as Alice /Blockmemory Incidents Inspect 2");
            assertTrue(out.contains("[Alice] [BlockMemory] TNT Kill: Bob killed by UNKNOWN | Assisted by: Alice, Carol [TP]"), out);
            // With no attacker given, no owner was recorded, and Inspect says so.
            assertTrue(out.contains("[Alice]  Owner: UNKNOWN (no owner data was recorded by BlockMemory)"), out);
        }
    }

    @Test
    void suffocationAlertNamesTheBlockOwnerAtTheVictimOrTheSandPlacerAbove() {
        try (ServerSession session = new ServerSession(folder)) {
            // Carol's dirt is one above Bob's feet, yet Alice's sand two higher takes Direct, and
            // Carol moves to Assisted by.
            String out = session.run("join Alice op", "join Bob", "join Carol op",
                    "place Alice 5 67 5 minecraft:sand", "place Carol 5 65 5 minecraft:dirt", "move Bob 5 64 5",
                    "die Bob inWall");
            String alert = "[BlockMemory] Suffocation: Bob | Direct: Alice | Assisted by: Carol [TP]";
            assertTrue(out.contains("[Alice] " + alert), out);
            assertTrue(out.contains("[Carol] " + alert), out);
            assertFalse(out.contains("[Bob] [BlockMemory]"), out);

            // With no sand above, the placer of the block at Bob's own position, Carol, is Direct,
            // and the incident records her as placer.
            out = session.run("move Bob 9 64 9", "place Carol 9 64 9 minecraft:dirt", "die Bob inWall",
                    "as Alice /Blockmemory Incidents Inspect 2");
            assertTrue(out.contains("[Alice] [BlockMemory] Suffocation: Bob | Direct: Carol [TP]"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Suffocation Incident #2"), out);
            assertTrue(out.contains("[Alice]  Placed by: Carol"), out);

            // Nothing was placed near 30 64 30, so there is no owner to name.
            out = session.run("move Bob 30 64 30", "die Bob inWall");
            assertTrue(out.contains("[Alice] [BlockMemory] Suffocation: Bob | Direct: UNKNOWN [TP]"), out);

            // Carol's block at the victim was removed, so she is not its placer.
            out = session.run("place Carol 12 64 12 minecraft:dirt", "break Alice 12 64 12", "move Bob 12 64 12",
                    "die Bob inWall");
            assertTrue(out.contains("[Alice] [BlockMemory] Suffocation: Bob | Direct: UNKNOWN [TP]"), out);

            // Alice's sand has fallen: its placed spot is empty and the sand lies where Bob dies.
            out = session.run("place Alice 14 66 14 minecraft:sand", "/setblock 14 66 14 minecraft:air",
                    "/setblock 14 64 14 minecraft:sand", "move Bob 14 64 14", "die Bob inWall");
            assertTrue(out.contains("[Alice] [BlockMemory] Suffocation: Bob | Direct: Alice [TP]"), out);

            // The sand placer named as direct is not also an assister.
            out = session.run("place Alice 16 65 16 minecraft:sand", "move Bob 16 64 16", "die Bob inWall");
            assertTrue(out.contains("[Alice] [BlockMemory] Suffocation: Bob | Direct: Alice [TP]"), out);
        }
    }

    @Test
    void ignoredEntitiesLeaveDeathsUnrecorded() {
        try (ServerSession session = new ServerSession(folder)) {
            // Set once the mod has loaded its config (the first session of the JVM loads it).
            BlockMemoryConfig.IGNORED_ENTITIES.set(List.of("minecraft:player"));
            String out = session.run("join Alice op", "join Bob", "die Bob explosion Alice", "die Bob inWall",
                    "as Alice /Blockmemory Incidents");
            assertFalse(out.contains("TNT Kill") || out.contains("Suffocation:"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] No incidents recorded."), out);
        } finally {
            BlockMemoryConfig.IGNORED_ENTITIES.set(List.of());
        }
    }

    @Test
    void reviewStatesDriveEveryListFilterAndSurviveRestart() {
        try (ServerSession session = new ServerSession(folder)) {
            // Deaths alternate TNT and suffocation, so #1 and #3 are TNT and #2 and #4
            // suffocation. The lower-case action_taken is accepted, while Bogus is refused and
            // leaves #4 UNREVIEWED.
            String out = session.run("join Alice op", "join Bob",
                    "die Bob explosion Alice", "die Bob inWall", "die Bob explosion", "die Bob inWall",
                    "as Alice /Blockmemory Incidents Review 1 action_taken",
                    "as Alice /Blockmemory Incidents Review 2 FALSE_POSITIVE",
                    "as Alice /Blockmemory Incidents Review 3 REVIEWED",
                    "as Alice /Blockmemory Incidents Review 4 Bogus",
                    "as Alice /Blockmemory Incidents Review 9 REVIEWED");
            assertTrue(out.contains("[Alice] [BlockMemory] Incident #1 marked as ACTION_TAKEN"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Incident #9 not found."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Invalid state. Use: UNREVIEWED, REVIEWED, FALSE_POSITIVE, ACTION_TAKEN"), out);

            // Each state filter and each type filter must show exactly these incidents and no
            // others.
            assertListed(session, "ActionTaken", "#1 [ACTION_TAKEN] [TNT]");
            assertListed(session, "FalsePositive", "#2 [FALSE_POSITIVE] [SUFFOCATION]");
            assertListed(session, "Reviewed", "#3 [REVIEWED] [TNT]");
            assertListed(session, "Unreviewed", "#4 [UNREVIEWED] [SUFFOCATION]");
            assertListed(session, "TNT", "#1 ", "#3 ");
            assertListed(session, "Suffocation", "#2 ", "#4 ");

            out = session.run("as Alice /Blockmemory Incidents Inspect 1");
            assertTrue(out.contains("[Alice]  Review status: ACTION_TAKEN"), out);
            assertTrue(out.contains("[Alice]  Reviewed by: Alice"), out);
        }
        // A new session over the same folder reads the saved state back.
        try (ServerSession session = new ServerSession(folder)) {
            session.run("join Alice op");
            assertListed(session, "ActionTaken", "#1 [ACTION_TAKEN] [TNT]");
        }
    }

    /** Runs the filtered list and asserts it shows exactly the incidents starting with the given headers. */
    private static void assertListed(ServerSession session, String filter, String... headers) {
        String out = session.run("as Alice /Blockmemory Incidents " + filter);
        assertTrue(out.contains("[Alice] [BlockMemory] Recent Incidents:"), out);
        for (String header : headers) {
            assertTrue(out.contains("[Alice] " + header), out);
        }
        // A line of the form "[Alice] #" plus digits and a space is one incident header, so
        // counting them catches any incident beyond the expected ones.
        assertEquals(headers.length, out.lines().filter(line -> line.matches("\\[Alice] #\\d+ .*")).count(), out);
    }

    @Test
    void theListShowsAtMostOnePageOfIncidents() {
        try (ServerSession session = new ServerSession(folder)) {
            session.run("join Alice op", "join Bob");
            // Sixteen incidents, one more than the 15 lines expected, so the list is capped at a
            // page.
            for (int i = 0; i < 16; i++) {
                session.run("die Bob explosion Alice");
            }
            String out = session.run("as Alice /Blockmemory Incidents");
            assertEquals(15, out.lines().filter(line -> line.contains("[TNT] Bob")).count(), out);
        }
    }

    @Test
    void claimUnclaimAndNotesAreAuditedPerIncident() {
        try (ServerSession session = new ServerSession(folder)) {
            // Carol cannot take a claim Alice holds, and the console is refused because claiming
            // needs a player.
            String out = session.run("join Alice op", "join Bob", "join Carol op", "die Bob explosion Alice",
                    "as Alice /Blockmemory Incidents Claim 1", "as Carol /Blockmemory Incidents Claim 1",
                    "/Blockmemory Incidents Claim 1", "as Alice /Blockmemory Incidents Claim 9",
                    "as Alice /Blockmemory Incidents Note Clear 2", "as Alice /Blockmemory Incidents Note 2 early",
                    "as Alice /Blockmemory Incidents Note 1 watch the lighter", "as Alice /Blockmemory Incidents");
            assertTrue(out.contains("[Alice] [BlockMemory] Incident #1 claimed by Alice"), out);
            assertTrue(out.contains("[Carol] [BlockMemory] Incident #1 is already claimed by Alice"), out);
            assertTrue(out.contains("A player is required to run this command here"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Incident #9 not found."), out);
            // A note for an incident that does not exist yet is refused, so the next incident is not born noted.
            assertEquals(2, out.lines().filter(line -> line.equals("[Alice] [BlockMemory] Incident #2 not found.")).count(), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Note saved for incident #1"), out);
            assertTrue(out.contains("[Alice] #1 [UNREVIEWED] [TNT] Bob | 0s ago [CLAIMED: Alice]"), out);
            assertTrue(out.contains("[Alice] Note: watch the lighter"), out);

            // Carol may release Alice's claim, and her second unclaim finds none. The new death
            // becomes #2, and the list shows no claim or note on either incident.
            out = session.run("as Carol /Blockmemory Incidents Unclaim 1", "as Carol /Blockmemory Incidents Unclaim 1",
                    "as Alice /Blockmemory Incidents Note Clear 1", "die Bob explosion Alice", "as Alice /Blockmemory Incidents");
            assertTrue(out.contains("[Carol] [BlockMemory] Incident #1 unclaimed."), out);
            assertTrue(out.contains("[Carol] [BlockMemory] Incident #1 is not currently claimed."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Note cleared for incident #1"), out);
            assertFalse(out.contains("CLAIMED") || out.contains("Note: "), out);

            out = session.run("as Alice /Blockmemory Audit Incident 1", "as Alice /Blockmemory Audit Incident 2");
            assertTrue(out.contains("[Alice] [BlockMemory] Staff audit - incident #1 in minecraft:overworld:"), out);
            assertTrue(out.contains("Alice | INCIDENT_CLAIM | INCIDENT #1"), out);
            assertTrue(out.contains("Carol | INCIDENT_UNCLAIM | INCIDENT #1"), out);
            assertTrue(out.contains("Alice | INCIDENT_NOTE | INCIDENT #1"), out);
            assertTrue(out.contains("Alice | INCIDENT_NOTE_CLEAR | INCIDENT #1"), out);
            // Exactly four entries: only the successful claim, unclaim, note and note clear are
            // audited, not Carol's refused claim or her second unclaim.
            assertEquals(4, out.lines().filter(line -> line.contains("| INCIDENT #1 |")).count(), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Staff audit - incident #2 in minecraft:overworld:\n[Alice]   No matching audit entries."), out);
        }
    }

    @Test
    void archiveRestoreAndDeleteNeedArchivingAndTheRequestersOwnConfirm() {
        try (ServerSession session = new ServerSession(folder)) {
            // Delete needs the incident archived first, and a second Archive is refused. Once
            // archived, #1 leaves the main list and appears only under Archived.
            String out = session.run("join Alice op", "join Bob", "join Carol op", "die Bob explosion Alice",
                    "as Alice /Blockmemory Incidents Delete 1", "as Alice /Blockmemory Incidents Delete 9",
                    "as Alice /Blockmemory Incidents Archive 1", "as Alice /Blockmemory Incidents Archive 1",
                    "as Alice /Blockmemory Incidents", "as Alice /Blockmemory Incidents Archived");
            assertTrue(out.contains("[Alice] [BlockMemory] Incident #1 must be archived before permanent deletion."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Incident #9 not found."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Archived incident #1."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Incident #1 was not found or is already archived."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] No incidents recorded."), out);
            assertTrue(out.contains("[Alice]   #1 [TNT] "), out);

            // A request is void for another staff member and after a restore.
            String noConfirm = "[BlockMemory] No valid delete confirmation exists for you, this incident, and this dimension.";
            out = session.run("as Alice /Blockmemory Incidents Delete 1", "as Carol /Blockmemory Incidents Delete 1 Confirm",
                    "as Alice /Blockmemory Incidents Restore 1", "as Alice /Blockmemory Incidents Archive 1",
                    "as Alice /Blockmemory Incidents Delete 1 Confirm");
            // Restoring and archiving again does not revive the earlier request, so Alice's
            // confirm is refused and she must ask again.
            assertTrue(out.contains("[Alice] [BlockMemory] Permanent deletion requested for incident #1."), out);
            assertTrue(out.contains("[Carol] " + noConfirm), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Restored incident #1."), out);
            assertTrue(out.contains("[Alice] " + noConfirm), out);

            // A fresh request and its confirm delete #1 for good: neither Inspect nor Restore
            // finds it, yet its audit entries remain.
            out = session.run("as Alice /Blockmemory Incidents Delete 1", "as Alice /Blockmemory Incidents Delete 1 Confirm",
                    "as Alice /Blockmemory Incidents Inspect 1", "as Alice /Blockmemory Incidents Restore 1",
                    "as Alice /Blockmemory Audit Incident 1");
            assertTrue(out.contains("[Alice] [BlockMemory] Permanently deleted incident #1."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Incident #1 not found."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Archived incident #1 not found."), out);
            assertTrue(out.contains("Alice | INCIDENT_DELETE | INCIDENT #1"), out);
            assertTrue(out.contains("Alice | INCIDENT_RESTORE | INCIDENT #1"), out);
            assertTrue(out.contains("Alice | INCIDENT_ARCHIVE | INCIDENT #1"), out);
        }
    }
}
