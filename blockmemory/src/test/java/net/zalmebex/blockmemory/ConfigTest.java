/*
 * Starts a server over a config file that is cut off mid-object and checks that the mod falls back
 * to its default settings. The config file is left byte-for-byte untouched, while the readme
 * beside it is still rewritten.
 */
package net.zalmebex.blockmemory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An unreadable config/blockmemory.json, present before the mod loads (once per JVM, so in its own class).
 */
class ConfigTest {
    @TempDir
    Path folder;

    @Test
    void unreadableConfigLeavesDefaultsAndIsNotRewrittenWhileTheReadmeIs() throws Exception {
        // The object ends after a trailing comma with no closing brace, so it cannot parse. Had 40
        // or 9 been applied, the page size would not read 15 and audit retention would not read
        // never.
        String broken = "{\n  \"incidentsPerPage\": 40,\n  \"retentionAuditDays\": 9,\n";
        Path config = folder.resolve("config/blockmemory.json");
        Path readme = folder.resolve("config/blockmemory-readme.txt");
        Files.createDirectories(config.getParent());
        Files.writeString(config, broken);
        Files.writeString(readme, "an old readme");

        try (ServerSession session = new ServerSession(folder)) {
            String out = session.run("/Blockmemory Data Stats");
            assertTrue(out.contains("Retention: blocks=never, presence=never, TNT context=never, archived alerts=never,"
                    + " archived incidents=never, audit=never"), out);
            String report = Files.readString(folder.resolve("logs/blockmemory/blockmemory-doctor-latest.txt"));
            assertTrue(report.contains("Incidents per page: 15"), report);
        }
        // Checking the contents exactly catches a load that saves the config back, as a valid
        // config does in DataTest.
        assertEquals(broken, Files.readString(config));
        assertTrue(Files.readString(readme).contains("BlockMemory Fabric Config Readme"));
    }
}
