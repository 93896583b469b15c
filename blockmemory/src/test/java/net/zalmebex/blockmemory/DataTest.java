/*
 * Drives a server session through console and player commands and through BlockMemoryData
 * directly, then checks printed output, the Doctor report files and the saved .dat files. Records
 * are seeded FORTY_DAYS_AGO so that 30-day retention makes them prunable while fresh records stay
 * ineligible. Each test has its own folder, but all share the config that loadModWithConfig writes
 * once into the static modFolder, so that method must run before any other session.
 */
package net.zalmebex.blockmemory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.zalmebex.blockmemory.data.BlockMemoryData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Data (Stats, Prune), Doctor, Audit, saved data and its migrations, and config/blockmemory.json as the mod
 * loads it. The mod loads once per JVM with its config folder in the first session's folder, so that first
 * session is started here, in modFolder, with a config whose retention periods make old records prunable.
 */
class DataTest {
    /**
     * Chosen to exercise clamping: -7 presence days and 99999 TNT days are saved back as 0 and
     * 36500, and 3 incidents per page becomes 5. The 30-day periods are what make FORTY_DAYS_AGO
     * records eligible.
     */
    private static final String CONFIG = """
            {
              "retentionCompletedBlockDays": 30,
              "retentionPresenceDays": -7,
              "retentionTntContextDays": 99999,
              "retentionArchivedAlertDays": 30,
              "retentionArchivedIncidentDays": 30,
              "retentionAuditDays": 30,
              "incidentsPerPage": 3,
              "burstAlertsWatchedAreas": ["Spawn|minecraft:overworld|0|0|90|70|1"]
            }
            """;
    /**
     * Built the way an offline-mode server derives a player's UUID from the name Alice.
     */
    private static final UUID ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
    /**
     * Ten days past the 30-day retention periods in CONFIG, so anything stamped with it is old
     * enough to prune. It is computed once at class load, and that margin dwarfs any test run.
     */
    private static final long FORTY_DAYS_AGO = System.currentTimeMillis() - 40L * 86_400_000L;

    @TempDir
    static Path modFolder;

    @TempDir
    Path folder;

    /**
     * The session is closed at once because only the config load and the files written back during
     * it matter here.
     */
    @BeforeAll
    static void loadModWithConfig() throws Exception {
        Files.createDirectories(modFolder.resolve("config"));
        Files.writeString(modFolder.resolve("config/blockmemory.json"), CONFIG);
        new ServerSession(modFolder).close();
    }

    @Test
    void configValuesAreAppliedClampedAndSavedBackWithTheReadme() throws Exception {
        // Read after the first session has loaded and rewritten the file. Clamped values replace
        // the out-of-range ones, and historyRecordLimit, absent from CONFIG, is added at 50000.
        String config = Files.readString(modFolder.resolve("config/blockmemory.json"));
        assertTrue(config.contains("\"retentionPresenceDays\": 0"), config);
        assertTrue(config.contains("\"retentionTntContextDays\": 36500"), config);
        assertTrue(config.contains("\"incidentsPerPage\": 5"), config);
        assertTrue(config.contains("\"historyRecordLimit\": 50000"), config);
        String readme = Files.readString(modFolder.resolve("config/blockmemory-readme.txt"));
        assertTrue(readme.contains("BlockMemory Fabric Config Readme"), readme);
        // The readme names the absolute path of the config file it belongs to.
        assertTrue(readme.contains(modFolder.resolve("config/blockmemory.json").toString()), readme);

        try (ServerSession session = new ServerSession(folder)) {
            String out = session.run("/Blockmemory Data Stats");
            // presence=never follows from the clamp to 0, so zero days means no expiry rather than
            // immediate pruning.
            assertTrue(out.contains("Retention: blocks=30d, presence=never, TNT context=36500d, archived alerts=30d,"
                    + " archived incidents=30d, audit=30d"), out);
        }
    }

    @Test
    void pruneNeedsItsOwnRequestRemovesOnlyEligibleRecordsAndIsAudited() {
        try (ServerSession session = new ServerSession(folder)) {
            // This placed-then-broken stone is fresh, so it counts as a block record but is not
            // eligible.
            session.run("join Alice op", "join Bob op", "place Alice 1 64 1 minecraft:stone", "break Alice 1 64 1");
            BlockMemoryData data = BlockMemoryData.get(session.server.method_30002());
            // Of the three old records only the removed one without a note is eligible. The noted
            // one and the unremoved one are kept, giving 4 records with 1 eligible.
            data.setEntry(new class_2338(10, 64, 10), oldEntry("", true));
            data.setEntry(new class_2338(11, 64, 10), oldEntry("evidence", true));
            data.setEntry(new class_2338(12, 64, 10), oldEntry("", false));
            // Two old alerts, but only the archived one is eligible; its id is kept so
            // archiveAlert can target it.
            long archived = data.addRemovalBurstAlert(FORTY_DAYS_AGO, "minecraft:overworld", null, 0, 0, 1, 90, 25, "Alice x25", "").alertId;
            data.addRemovalBurstAlert(FORTY_DAYS_AGO, "minecraft:overworld", null, 0, 0, 1, 90, 25, "Alice x25", "");
            data.archiveAlert(archived);
            // This old audit entry should be pruned, which the later check for no AREA #9 line
            // confirms.
            data.appendStaffAuditEntry(FORTY_DAYS_AGO, ALICE, "Alice", BlockMemoryData.StaffAuditAction.AREA_ADD,
                    BlockMemoryData.StaffAuditTargetType.AREA, "minecraft:overworld", "9", "Added watched area #9 'Old'");

            // Preview only reports and creates no request, so the Confirm right after it is
            // refused. Eligible totals 1 block + 1 alert + 1 audit entry = 3.
            String out = session.run("as Alice /Blockmemory Data Stats", "as Alice /Blockmemory Data Prune Preview",
                    "as Alice /Blockmemory Data Prune Confirm");
            assertTrue(out.contains("[Alice] Block records: 4 | eligible 1"), out);
            assertTrue(out.contains("[Alice] Alerts: 2 | archived 1 | eligible 1"), out);
            assertTrue(out.contains("[Alice] Audit entries: 1 | eligible 1"), out);
            assertTrue(out.contains("[Alice]   Total eligible: 3"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] No valid prune confirmation exists for you in this dimension."), out);

            // A request belongs to whoever made it: Bob's confirm fails, while Alice's prunes the
            // 3 records and uses up the request, so her second confirm fails too.
            out = session.run("as Alice /Blockmemory Data Prune", "as Bob /Blockmemory Data Prune Confirm",
                    "as Alice /Blockmemory Data Prune Confirm", "as Alice /Blockmemory Data Prune Confirm");
            assertTrue(out.contains("[Alice] [BlockMemory] Prune request created for 3 currently eligible records."), out);
            assertTrue(out.contains("[Bob] [BlockMemory] No valid prune confirmation exists for you"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Pruned 3 records: blocks=1, presence=0, alerts=1, incidents=0,"
                    + " TNT context=0, audit=1"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] No valid prune confirmation exists for you"), out);

            // The prune itself is audited as entry #2 and the pruned #1 is gone. With nothing
            // eligible, Prune creates no request, so the Confirm after it has none to use.
            out = session.run("as Alice /Blockmemory Data Stats", "as Alice /Blockmemory Audit",
                    "as Alice /Blockmemory Data Prune", "as Alice /Blockmemory Data Prune Confirm");
            assertTrue(out.contains("[Alice] Block records: 3 | eligible 0"), out);
            assertTrue(out.contains("[Alice] Alerts: 1 | archived 0 | eligible 0"), out);
            assertTrue(out.contains("[Alice] #2 Alice | DATA_PRUNE | DATA #retention"), out);
            assertFalse(out.contains("AREA #9"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] No data is currently eligible for pruning."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] No valid prune confirmation exists for you"), out);
        }
    }

    @Test
    void onePruneStopsAtTheBatchLimit() {
        try (ServerSession session = new ServerSession(folder)) {
            BlockMemoryData data = BlockMemoryData.get(session.server.method_30002());
            // 5001 old block records plus one old audit entry make 5002 eligible, two more than
            // one confirm may remove.
            for (int i = 0; i < 5001; i++) {
                data.setEntry(new class_2338(i, 70, 0), oldEntry("", true));
            }
            data.appendStaffAuditEntry(FORTY_DAYS_AGO, null, "CONSOLE", BlockMemoryData.StaffAuditAction.AREA_ADD,
                    BlockMemoryData.StaffAuditTargetType.AREA, "minecraft:overworld", "9", "Added watched area #9 'Old'");

            // The whole 5000 went to block records, leaving one block still eligible and the audit
            // entry untouched.
            String out = session.run("/Blockmemory Data Prune", "/Blockmemory Data Prune Confirm", "/Blockmemory Data Stats");
            assertTrue(out.contains("[BlockMemory] Prune request created for 5002 currently eligible records."), out);
            assertTrue(out.contains("[BlockMemory] Pruned 5000 records: blocks=5000, presence=0, alerts=0, incidents=0,"
                    + " TNT context=0, audit=0"), out);
            assertTrue(out.contains("  Batch limit reached."), out);
            assertTrue(out.contains("Block records: 1 | eligible 1"), out);
        }
    }

    @Test
    void doctorReportsCountsAndWarningsAndRewritesItsFiles() throws Exception {
        try (ServerSession session = new ServerSession(folder)) {
            Path logs = folder.resolve("logs/blockmemory");
            // Starting the session already wrote both report files; deleting them first proves
            // that Doctor writes them again.
            Files.delete(logs.resolve("blockmemory-doctor-latest.txt"));
            Files.delete(logs.resolve("blockmemory-doctor-latest.json"));
            // The break gives one tracked block. Base spans 0..20 and Shop 10..40 on both
            // horizontal axes, so the two overlap once.
            String out = session.run("join Alice op", "move Alice 5 64 5", "break Alice 5 63 5",
                    "as Alice /Blockmemory Area Watch Add Base 0 60 0 20 80 20",
                    "as Alice /Blockmemory Area Watch Add Shop 10 60 10 40 80 40", "/Blockmemory Doctor");
            assertTrue(out.contains("\n  Tracked blocks: 1\n"), out);
            assertTrue(out.contains("\n  Saved areas: 2\n"), out);
            assertTrue(out.contains("\n  Area overlaps: 1\n"), out);
            assertTrue(out.contains("\n  Config warnings: 1\n"), out);
            assertTrue(out.contains("\n  Data warnings: 1\n"), out);

            String report = Files.readString(logs.resolve("blockmemory-doctor-latest.txt"));
            assertTrue(report.contains("Saved watched areas: 2"), report);
            assertTrue(report.contains("- watched_areas entry #1 has minY greater than maxY."), report);
            assertTrue(report.contains("- minecraft:overworld: saved areas #1 (Base) and #2 (Shop) overlap."), report);
            String json = Files.readString(logs.resolve("blockmemory-doctor-latest.json"));
            assertTrue(json.contains("\"trackedBlockRecords\": 1,"), json);
            assertTrue(json.contains("\"areaOverlaps\": 1,"), json);

            // Replacing the report folder with a plain file makes the write fail. The missing
            // Tracked blocks line shows no summary is printed when writing fails.
            Files.delete(logs.resolve("blockmemory-doctor-latest.txt"));
            Files.delete(logs.resolve("blockmemory-doctor-latest.json"));
            Files.delete(logs);
            Files.writeString(logs, "a file where the report folder should be");
            out = session.run("/Blockmemory Doctor");
            assertTrue(out.contains("[BlockMemory] Failed to write doctor report."), out);
            assertFalse(out.contains("Tracked blocks"), out);
        }
    }

    @Test
    void auditListsNewestFirstAndFiltersByStaffAndTarget() {
        try (ServerSession session = new ServerSession(folder)) {
            // Alice's area add is audit entry #1, and the 21 console adds after it are #2 to #22.
            session.run("join Alice op", "as Alice /Blockmemory Area Watch Add Base 0 60 0 20 80 20");
            for (int i = 0; i < 21; i++) {
                session.run("/Blockmemory Area Watch Add Yard" + i + " 100 60 100 120 80 120");
            }
            String out = session.run("as Alice /Blockmemory Audit");
            // Listed newest first, and the page ends at #3, so one listing holds 20 entries and
            // the two oldest are left off.
            assertTrue(out.indexOf("[Alice] #22 CONSOLE | AREA_ADD | AREA #22") < out.indexOf("[Alice] #21 CONSOLE"), out);
            assertTrue(out.contains("[Alice] #3 CONSOLE | AREA_ADD | AREA #3"), out);
            assertFalse(out.contains("[Alice] #2 "), out);
            assertFalse(out.contains("[Alice] #1 "), out);

            // Lower-case alice still matches the staff name Alice, and every console entry is
            // filtered out.
            out = session.run("as Alice /Blockmemory Audit Staff alice");
            assertTrue(out.contains("[Alice] #1 Alice | AREA_ADD | AREA #1"), out);
            assertFalse(out.contains("CONSOLE"), out);

            // Area #2 was added by the console, so its audit shows entry #2. No alert was ever
            // raised, so alert #1 has no entries.
            out = session.run("as Alice /Blockmemory Audit Staff Nobody", "as Alice /Blockmemory Audit Area 2",
                    "as Alice /Blockmemory Audit Alert 1");
            assertTrue(out.contains("[Alice] [BlockMemory] Staff audit - staff Nobody:\n[Alice]   No matching audit entries."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Staff audit - area #2 in minecraft:overworld:\n"
                    + "[Alice] #2 CONSOLE | AREA_ADD | AREA #2 |"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Staff audit - alert #1 in minecraft:overworld:\n"
                    + "[Alice]   No matching audit entries."), out);

            // From the nether the same area id finds nothing, since the filter is tied to the
            // sender's current dimension. Id 0 is refused by the argument's minimum of 1 before
            // the command runs.
            out = session.run("move Alice 0 64 0 minecraft:the_nether", "as Alice /Blockmemory Audit Area 1",
                    "as Alice /Blockmemory Audit Area 0");
            assertTrue(out.contains("[Alice] [BlockMemory] Staff audit - area #1 in minecraft:the_nether:\n"
                    + "[Alice]   No matching audit entries."), out);
            assertTrue(out.contains("[Alice] Long must not be less than 1, found 0"), out);
        }
    }

    @Test
    void stopSavesEachDimensionAndARestartReadsItBack() {
        try (ServerSession session = new ServerSession(folder)) {
            // One break in the overworld and one in the nether, then stop, which writes each
            // dimension's data to its own file, as the two exists checks show.
            session.run("join Alice op", "as Alice /Blockmemory Area Watch Add Base 0 60 0 20 80 20", "move Alice 5 64 5",
                    "break Alice 5 63 5", "move Alice 5 64 5 minecraft:the_nether", "break Alice 5 63 5", "stop");
        }
        assertTrue(Files.exists(folder.resolve("world/data/blockmemory_data.dat")));
        assertTrue(Files.exists(folder.resolve("world/DIM-1/data/blockmemory_data.dat")));
        try (ServerSession session = new ServerSession(folder)) {
            // After the restart the audit still holds entry #1 and the next area gets id 2, so the
            // id counter is read back rather than starting over.
            String out = session.run("join Alice op", "as Alice /Blockmemory Data Stats", "as Alice /Blockmemory Audit",
                    "as Alice /Blockmemory Area Watch Add Shop 0 60 0 20 80 20");
            assertTrue(out.contains("[Alice] Block records: 2 | eligible 0"), out);
            assertTrue(out.contains("[Alice] #1 Alice | AREA_ADD | AREA #1"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Added watched area #2: Shop"), out);
        }
    }

    @Test
    void olderSavedDataIsMigratedOnLoadAndSavedAtTheCurrentVersion() throws Exception {
        // Old layout: no BlockMemoryDataVersion, and an entry with time instead of mcTicks and no
        // method key.
        Path file = folder.resolve("world/data/blockmemory_data.dat");
        class_2487 entry = new class_2487();
        entry.method_10544("pos", new class_2338(3, 63, 3).method_10063());
        entry.method_25927("uuid", ALICE);
        entry.method_10544("day", 2);
        entry.method_10544("time", 500);
        class_2487 old = new class_2487();
        old.method_10566("e0", entry);
        writeSavedData(file, old);

        // Doctor already reports schema 3..3 and a current migration state, so the data is
        // migrated while loading, not only when it is saved.
        try (ServerSession session = new ServerSession(folder)) {
            String out = session.run("/Blockmemory Data Stats", "/Blockmemory Doctor");
            assertTrue(out.contains("Block records: 1 | eligible 0"), out);
            assertTrue(out.contains("\n  Data warnings: 0\n"), out);
            String report = Files.readString(folder.resolve("logs/blockmemory/blockmemory-doctor-latest.txt"));
            assertTrue(report.contains("Loaded schema range: 3..3\nMigration state: current"), report);
        }
        // Read after close: the file is back at version 3, the old time of 500 is now mcTicks, and
        // method is filled in as PLAYER.
        class_2487 saved = class_2507.readCompressed(file).method_10562("data");
        assertEquals(3, saved.method_10550("BlockMemoryDataVersion"));
        assertEquals(500L, saved.method_10562("e0").method_10537("mcTicks"));
        assertEquals("PLAYER", saved.method_10562("e0").method_10558("method"));
    }

    /**
     * A non-empty note fills the two slots after it with ALICE and FORTY_DAYS_AGO. A true removed
     * fills the next three slots and the last block id; otherwise those stay null, zero or empty.
     */
    private static BlockMemoryData.Entry oldEntry(String note, boolean removed) {
        return new BlockMemoryData.Entry(ALICE, 0L, 0L, "PLAYER", 1, 0L, FORTY_DAYS_AGO, null, note,
                note.isEmpty() ? null : ALICE, note.isEmpty() ? 0L : FORTY_DAYS_AGO,
                removed ? ALICE : null, removed ? FORTY_DAYS_AGO : 0L, removed ? "PLAYER" : null,
                "minecraft:stone", removed ? "minecraft:stone" : "");
    }

    /**
     * Wraps the compound under the data key, the same key the migration test reads the saved file
     * back from.
     */
    private static void writeSavedData(Path file, class_2487 data) throws Exception {
        class_2487 root = new class_2487();
        root.method_10566("data", data);
        class_2507.writeCompressed(root, file);
    }
}
