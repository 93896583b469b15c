/*
 * Checks saved watched and suppressed areas end to end through a ServerSession on a per-test
 * temporary folder, by running scripted lines and searching the returned text. Lines starting with
 * "as <name>" run for that player, and the others run from the console. The tests take an area
 * through adding, listing, lookup by name or id, Here, particle preview, rename and resize,
 * archive, restore and confirmed deletion. They also check its audit trail, that it survives a
 * restart, and how it changes removal-burst alerts.
 */
package net.zalmebex.blockmemory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AreaTest {
    /**
     * A fresh directory for each test; the restart test opens two sessions on it, one after the
     * other.
     */
    @TempDir
    Path folder;

    /** Twenty removals by Alice in the 8x3 patch of stone at y 63 starting at block (x, z). */
    private static List<String> breaks(int x, int z, int count) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Cell i sits at column i % 8 and row i / 8. A count of 20 therefore covers x..x+7
            // over rows z..z+2 and ends at (x + 3, 63, z + 2); for example, breaks(160, 160, 20)
            // ends at (163, 63, 162).
            lines.add("break Alice " + (x + i % 8) + " 63 " + (z + i / 8));
        }
        return lines;
    }

    @Test
    void addedAreasAreListedFoundHereAndInspected() {
        try (ServerSession session = new ServerSession(folder)) {
            // Base spans blocks 0..20, which is chunks 0..1 since 20 / 16 = 1, at y 60..70. Farm,
            // added from the console, spans blocks 31..40, which is chunks 1..2.
            String out = session.run("join Alice op", "join Bob", "move Alice 5 64 5",
                    "as Alice /Blockmemory Area Watch Add Base 0 60 0 20 70 20",
                    "/Blockmemory Area Suppress Add Farm 31 0 31 40 100 40",
                    "as Alice /Blockmemory Area Watch List", "as Alice /Blockmemory Area Suppress List",
                    "as Alice /Blockmemory Area Inspect base", "as Alice /Blockmemory Area Inspect 2");
            assertTrue(out.contains("[Alice] [BlockMemory] Added watched area #1: Base"), out);
            assertTrue(out.contains("[Alice]   Chunk bounds: (0, 0) -> (1, 1)"), out);
            assertTrue(out.contains("[Alice]   Y range: 60 -> 70"), out);
            assertTrue(out.contains("[BlockMemory] Added suppressed area #2: Farm"), out);
            assertTrue(out.contains("[Alice]   #1 Base [WATCHED] [SAVED] minecraft:overworld"), out);
            assertTrue(out.contains("[Alice]   #2 Farm [SUPPRESSED] [SAVED] minecraft:overworld"), out);
            // Name lookup ignores case, so Inspect base finds Base; Inspect 2 finds Farm by id.
            assertTrue(out.contains("[Alice] [BlockMemory] Area: Base [ID: 1]"), out);
            assertTrue(out.contains("[Alice]   Created by: Alice"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Area: Farm [ID: 2]"), out);

            // Here lists every area holding the player's block, overlapping ones included, and only those.
            out = session.run("move Alice 20 64 20", "as Alice /Blockmemory Area Here",
                    "move Alice 20 150 20", "as Alice /Blockmemory Area Here", "/Blockmemory Doctor");
            assertTrue(out.contains("[Alice]   Position: 20, 64, 20 | Chunk: (1, 1)"), out);
            assertTrue(out.contains("[Alice]   - [WATCHED] #1 Base [INSPECT](/Blockmemory Area Inspect 1) [PREVIEW](/Blockmemory Area Preview 1)"), out);
            assertTrue(out.contains("[Alice]   - [SUPPRESSED] #2 Farm [INSPECT](/Blockmemory Area Inspect 2) [PREVIEW](/Blockmemory Area Preview 2)"), out);
            assertTrue(out.contains("[Alice]   Position: 20, 150, 20 | Chunk: (1, 1)"), out);
            assertTrue(out.contains("[Alice]   You are not inside any saved watched or suppressed area."), out);
            assertTrue(out.contains("  Area overlaps: 1"), out);

            // Lookups that find nothing or too much, a console without a position, a player without rights.
            out = session.run("/Blockmemory Area Watch Add base 200 0 200 200 0 200",
                    "as Alice /Blockmemory Area Inspect BASE", "as Alice /Blockmemory Area Inspect Nope",
                    "/Blockmemory Area Here", "as Alice /Blockmemory Area Watch Add \"  \" 0 0 0 0 0 0",
                    "as Bob /Blockmemory Area Watch Add Mine 0 0 0 0 0 0", "as Alice /Blockmemory Area Watch List");
            assertTrue(out.contains("[Alice] [BlockMemory] Multiple saved areas matched 'BASE'. BlockMemory will not guess."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Saved area 'Nope' not found."), out);
            // Here run from the console has no position to use.
            assertTrue(out.contains("A player is required to run this command here"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Area name cannot be empty."), out);
            // Bob is not an operator, so the command is unknown to him and no area named Mine is
            // created or listed.
            assertTrue(out.contains("[Bob] Unknown command"), out);
            assertFalse(out.contains("Mine"), out);
        }
    }

    @Test
    void previewDrawsTheOutlineInParticles() {
        try (ServerSession session = new ServerSession(folder)) {
            // Alice stands at (5, 64, 5). Huge reaches from y -64 to 400, and Deep lies wholly at
            // y -900..-800.
            String out = session.run("join Alice op", "move Alice 5 64 5",
                    "as Alice /Blockmemory Area Watch Add Base 0 60 0 20 70 20",
                    "as Alice /Blockmemory Area Watch Add Huge -200 -64 -200 200 400 200",
                    "as Alice /Blockmemory Area Watch Add Deep 0 -900 0 0 -800 0",
                    "as Alice /Blockmemory Area Preview base");
            // 2 x 2 chunks, y 60..70: 6 steps on 4 vertical edges + 2 rectangles of 2 x 16 + 2 x 16 points, 3 each.
            assertTrue(out.contains("[Alice] [BlockMemory] Previewed area #1 Base with 456 outline particles."), out);
            // Particles sit at block centres, +0.5 on each axis; the corner block (0, 60, 0) gets
            // both end_rod and happy_villager particles.
            assertTrue(out.contains("[Alice, particles] minecraft:end_rod x2 at 0.5, 60.5, 0.5"), out);
            assertTrue(out.contains("[Alice, particles] minecraft:happy_villager x1 at 0.5, 60.5, 0.5"), out);
            assertTrue(out.contains("[Alice, particles] minecraft:end_rod x2 at 0.5, 70.5, 0.5"), out);
            assertFalse(out.contains("at 31.5, 70.5, 31.5"), out); // more than 32 blocks away from Alice

            out = session.run("as Alice /Blockmemory Area Preview Huge", "as Alice /Blockmemory Area Preview Deep",
                    "as Alice /Blockmemory Area Preview Nope", "move Alice 5 64 5 minecraft:the_nether",
                    "as Alice /Blockmemory Area Preview Base");
            assertTrue(out.contains("[Alice] [BlockMemory] Previewed area #2 Huge with 1800 outline particles."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Previewed area #3 Deep with 0 outline particles."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Saved area 'Nope' not found."), out);
            // Areas belong to one dimension, so in the nether the overworld Base isn't found.
            assertTrue(out.contains("[Alice] [BlockMemory] Saved area 'Base' not found."), out);
            // Every outline point of Huge, about 200 blocks out from its centre, is far beyond 32
            // blocks from Alice at (5, 64, 5). Deep yields none, and Base isn't found, so no
            // particle line appears in this batch.
            assertFalse(out.contains("particles]"), out);
        }
    }

    @Test
    void renameResizeExpandAndShrinkChangeTheSavedArea() {
        try (ServerSession session = new ServerSession(folder)) {
            // Alice stands at (40, 70, 40), which is chunk (2, 2). Base starts as chunks (0, 0) ->
            // (1, 1), and Farm is the single block (100, 0, 100).
            String out = session.run("join Alice op", "move Alice 40 70 40",
                    "as Alice /Blockmemory Area Watch Add Base 0 60 0 20 70 20",
                    "as Alice /Blockmemory Area Suppress Add Farm 100 0 100 100 0 100",
                    "as Alice /Blockmemory Area Rename base Home Base",
                    "as Alice /Blockmemory Area Rename 1 farm",
                    "as Alice /Blockmemory Area Rename Nope Other",
                    "as Alice /Blockmemory Area Expand \"Home Base\" 2",
                    "as Alice /Blockmemory Area Shrink 1 1",
                    "as Alice /Blockmemory Area Shrink 1 2",
                    "as Alice /Blockmemory Area Shrink 1 0",
                    "as Alice /Blockmemory Area Expand 1 129",
                    "as Alice /Blockmemory Area Resize 1 Pos2",
                    "as Alice /Blockmemory Area Inspect 1");
            assertTrue(out.contains("[Alice] [BlockMemory] Renamed area #1 from Base to Home Base."), out);
            // Rename 1 farm is refused because Farm already exists, so the uniqueness check
            // ignores case.
            assertTrue(out.contains("[Alice] [BlockMemory] Another saved area already uses the name 'farm'. Use a unique name."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Saved area 'Nope' not found."), out);
            // Expand 2 pushes each side out two chunks, so (0, 0) -> (1, 1) becomes (-2, -2) ->
            // (3, 3); Shrink 1 then gives (-1, -1) -> (2, 2).
            assertTrue(out.contains("[Alice] [BlockMemory] Expanded area #1 by 2 chunk(s)."), out);
            assertTrue(out.contains("[Alice]   Chunks: (-2, -2) -> (3, 3)"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Shrunk area #1 by 1 chunk(s)."), out);
            assertTrue(out.contains("[Alice]   Chunks: (-1, -1) -> (2, 2)"), out);
            // Shrinking (-1, -1) -> (2, 2) by 2 would give (1, 1) -> (0, 0), with min above max,
            // so it is refused and the bounds stay as they were.
            assertTrue(out.contains("[Alice] [BlockMemory] Area #1 cannot be shrunk by 2 chunk(s). It would become invalid."), out);
            // The amount argument accepts 1..128; 0 and 129 fail during argument parsing with
            // Brigadier's range messages.
            assertTrue(out.contains("[Alice] Integer must not be less than 1, found 0"), out);
            assertTrue(out.contains("[Alice] Integer must not be more than 128, found 129"), out);
            // Pos2 (the max corner) moves to Alice's chunk (2, 2) and height 70; Pos1 stays.
            assertTrue(out.contains("[Alice] [BlockMemory] Updated Pos2 for area #1 using your current position."), out);
            assertTrue(out.contains("[Alice]   Y range: 60 -> 70"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Area: Home Base [ID: 1]"), out);
            // Pos2 at Alice's chunk (2, 2) and y 70 equals the current max corner, so the bounds
            // don't change.
            assertTrue(out.contains("[Alice]   Chunk bounds: (-1, -1) -> (2, 2)"), out);

            // At (100, 64, 100) Alice is in chunk (6, 6), and Pos1 moves there. Each axis is
            // ordered on its own, so the chunks become (2, 2) -> (6, 6) from the old Pos2, and y
            // becomes 64 -> 70 from the new Pos1.
            out = session.run("move Alice 100 64 100", "as Alice /Blockmemory Area Resize 1 Pos1",
                    "as Alice /Blockmemory Area Inspect 1", "/Blockmemory Area Resize 1 Pos1");
            assertTrue(out.contains("[Alice]   Chunk bounds: (2, 2) -> (6, 6)"), out);
            assertTrue(out.contains("[Alice]   Y range: 64 -> 70"), out);
            // The console has no position for Resize to use.
            assertTrue(out.contains("A player is required to run this command here"), out);
        }
    }

    @Test
    void removeRestoreAndDeleteWithConfirm() {
        try (ServerSession session = new ServerSession(folder)) {
            // Watch Delete 1 fails because Base is still active, and Suppress Remove Base fails
            // because Base is a watched area. Watch Remove base archives it; after that the active
            // list is empty, Archived shows it, and Inspect no longer finds it.
            String out = session.run("join Alice op", "join Carol op",
                    "as Alice /Blockmemory Area Watch Add Base 0 60 0 20 70 20",
                    "as Alice /Blockmemory Area Suppress Add Farm 100 0 100 100 0 100",
                    "as Alice /Blockmemory Area Watch Delete 1",
                    "as Alice /Blockmemory Area Suppress Remove Base",
                    "as Alice /Blockmemory Area Watch Remove base",
                    "as Alice /Blockmemory Area Watch List", "as Alice /Blockmemory Area Watch Archived",
                    "as Alice /Blockmemory Area Inspect Base");
            assertTrue(out.contains("[Alice] [BlockMemory] Area #1 must be archived before permanent deletion."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Saved suppressed area 'Base' not found."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Archived watched area #1 Base."), out);
            assertTrue(out.contains("[Alice]   None in this dimension."), out);
            assertTrue(out.contains("[Alice]   #1 Base [WATCHED] minecraft:overworld"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Saved area 'Base' not found."), out);

            // Confirm needs a request of the same staff member that no archive or restore has cancelled.
            out = session.run("as Alice /Blockmemory Area Watch Delete 1 Confirm",
                    "as Alice /Blockmemory Area Suppress Delete 1",
                    "as Alice /Blockmemory Area Watch Delete 1",
                    "as Carol /Blockmemory Area Watch Delete 1 Confirm",
                    "as Alice /Blockmemory Area Watch Restore 1",
                    "as Alice /Blockmemory Area Watch List",
                    "as Alice /Blockmemory Area Watch Remove 1",
                    "as Alice /Blockmemory Area Watch Delete 1 Confirm");
            // Suppress Delete 1 names the wrong area type for watched area 1.
            assertTrue(out.contains("[Alice] [BlockMemory] Area #1 not found for this area type."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Permanent deletion requested for area #1. Run the same Delete command with Confirm within 60 seconds."), out);
            assertTrue(out.contains("[Carol] [BlockMemory] No valid delete confirmation exists for you, this area, and this dimension. Run Delete first."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Restored area #1 Base."), out);
            assertTrue(out.contains("[Alice]   #1 Base [WATCHED] [SAVED] minecraft:overworld"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] No valid delete confirmation exists for you, this area, and this dimension. Run Delete first."), out);
            assertFalse(out.contains("Permanently deleted"), out);

            // A fresh request right before Confirm deletes the area for good, after which it can't
            // be restored. Farm, #2, was never archived, so Restore finds nothing for it either.
            out = session.run("as Alice /Blockmemory Area Watch Delete 1", "as Alice /Blockmemory Area Watch Delete 1 Confirm",
                    "as Alice /Blockmemory Area Watch Archived", "as Alice /Blockmemory Area Watch Restore 1",
                    "as Alice /Blockmemory Area Suppress Restore 2");
            assertTrue(out.contains("[Alice] [BlockMemory] Permanently deleted area #1 Base."), out);
            assertTrue(out.contains("[Alice]   None in this dimension."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Archived area #1 not found for this area type."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Archived area #2 not found for this area type."), out);
        }
    }

    @Test
    void areasAndTheirArchiveSurviveARestart() {
        try (ServerSession session = new ServerSession(folder)) {
            // Expand 1 grows Base from (0, 0) -> (1, 1) to (-1, -1) -> (2, 2), and Farm is
            // archived before the session closes.
            session.run("join Alice op", "as Alice /Blockmemory Area Watch Add Base 0 60 0 20 70 20",
                    "as Alice /Blockmemory Area Expand 1 1", "as Alice /Blockmemory Area Suppress Add Farm 100 0 100 100 0 100",
                    "as Alice /Blockmemory Area Suppress Remove Farm");
        }
        try (ServerSession session = new ServerSession(folder)) {
            // After the restart the next area gets id 3, so ids continue past both saved areas,
            // the archived one included.
            String out = session.run("join Alice op", "as Alice /Blockmemory Area Watch List",
                    "as Alice /Blockmemory Area Suppress Archived", "as Alice /Blockmemory Area Watch Add Next 0 0 0 0 0 0");
            assertTrue(out.contains("[Alice]   #1 Base [WATCHED] [SAVED] minecraft:overworld"), out);
            assertTrue(out.contains("[Alice]     Chunks: (-1, -1) -> (2, 2)"), out);
            assertTrue(out.contains("[Alice]   #2 Farm [SUPPRESSED] minecraft:overworld"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Added watched area #3: Next"), out);
        }
    }

    @Test
    void auditAreaListsTheSuccessfulActionsOnThatAreaInThisDimension() {
        try (ServerSession session = new ServerSession(folder)) {
            // Audit entries are numbered across dimensions: #1 adds Base, #2 adds Other, #3
            // renames, #4 archives and #5 adds the nether area, which gets area id 1 there.
            // Shrinking Base by 5 would invert its chunks, so it fails and logs nothing.
            String out = session.run("join Alice op", "as Alice /Blockmemory Area Watch Add Base 0 60 0 20 70 20",
                    "as Alice /Blockmemory Area Watch Add Other 100 0 100 100 0 100",
                    "as Alice /Blockmemory Area Rename 1 Home", "as Alice /Blockmemory Area Shrink 1 5",
                    "as Alice /Blockmemory Area Watch Remove 1",
                    "move Alice 5 64 5 minecraft:the_nether", "as Alice /Blockmemory Area Watch Add Hot 0 0 0 0 0 0",
                    "as Alice /Blockmemory Audit Area 1",
                    "move Alice 5 64 5 minecraft:overworld", "as Alice /Blockmemory Audit Area 1",
                    "as Alice /Blockmemory Audit Area 0");
            assertTrue(out.contains("[Alice] [BlockMemory] Staff audit - area #1 in minecraft:the_nether:"), out);
            assertTrue(out.contains("[Alice] #5 Alice | AREA_ADD | AREA #1"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Staff audit - area #1 in minecraft:overworld:"), out);
            // The nether audit is printed first, so only the text after the overworld heading is
            // searched.
            String overworld = out.substring(out.indexOf("area #1 in minecraft:overworld"));
            assertTrue(overworld.contains("[Alice] #4 Alice | AREA_ARCHIVE | AREA #1"), out);
            assertTrue(overworld.contains("[Alice] #3 Alice | AREA_RENAME | AREA #1"), out);
            assertTrue(overworld.contains("[Alice] #1 Alice | AREA_ADD | AREA #1"), out);
            // #2 is the add of Other, area 2, and #5 belongs to the nether, so neither shows for
            // area 1 here.
            assertFalse(overworld.contains("AREA_SHRINK"), out);
            assertFalse(overworld.contains("#2 Alice"), out);
            assertFalse(overworld.contains("#5 Alice"), out);
            // The id argument is a long with a minimum of 1.
            assertTrue(out.contains("[Alice] Long must not be less than 1, found 0"), out);
        }
    }

    @Test
    void burstAlertsNameWatchedAreasAndSkipSuppressedOnes() {
        try (ServerSession session = new ServerSession(folder)) {
            // Mine covers chunk (2, 2); Quarry (watched) and Works (suppressed) both cover chunk
            // (10, 10).
            List<String> lines = new ArrayList<>(List.of("join Alice op",
                    "as Alice /Blockmemory Area Watch Add Mine 32 0 32 47 100 47",
                    "as Alice /Blockmemory Area Watch Add Quarry 160 0 160 175 100 175",
                    "as Alice /Blockmemory Area Suppress Add Works 160 0 160 175 100 175"));
            // breaks(32, 32, 20) stays within blocks x 32..39 and z 32..34, inside Mine.
            lines.addAll(breaks(32, 32, 20));
            String out = session.run(lines.toArray(String[]::new));
            assertTrue(out.contains("[Alice] [BlockMemory] Removal burst detected"), out);
            assertTrue(out.contains("[Alice]  Area: Mine [TP]"), out);
            assertTrue(out.contains("[Alice]  World: minecraft:overworld (2, 2) ±1 chunk"), out);

            // A suppressed area wins over a watched one it overlaps and starts no cooldown.
            out = session.run(breaks(160, 160, 20).toArray(String[]::new));
            assertFalse(out.contains("Removal burst detected"), out);

            // Once archived, the suppressed area no longer silences the next removal there.
            out = session.run("as Alice /Blockmemory Area Suppress Remove Works", "break Alice 160 63 163");
            assertTrue(out.contains("[Alice] [BlockMemory] Removal burst detected"), out);
            assertTrue(out.contains("[Alice]  Area: Quarry [TP](/tp 160 63 163) [COPY]"), out);
            assertTrue(out.contains("[Alice]  Tracked removals: 21"), out);
        }
    }
}
