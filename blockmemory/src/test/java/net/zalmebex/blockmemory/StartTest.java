/*
 * Drives the mod through ServerSession on a temporary folder. The first test checks the files
 * written at start and the output of a scripted session. It then opens a second session on the
 * same folder where, with no new break, the earlier removal must still be reported. The second
 * test checks that a player joined without op cannot reach the command root.
 */
package net.zalmebex.blockmemory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path folder;

    @Test
    void startWritesFilesAnswersCommandsAndKeepsRecordsAcrossRestart() throws Exception {
        // Closing sends stop unless a line already stopped the server, so the second session
        // starts only after the first was stopped.
        try (ServerSession session = new ServerSession(folder)) {
            assertTrue(Files.exists(folder.resolve("config/blockmemory.json")));
            assertTrue(Files.exists(folder.resolve("config/blockmemory-readme.txt")));
            assertTrue(Files.readString(folder.resolve("logs/blockmemory/blockmemory-doctor-latest.txt")).contains("BlockMemory Doctor Report"));
            assertTrue(Files.exists(folder.resolve("logs/blockmemory/blockmemory-doctor-latest.json")));

            // Alice breaks the block under her feet and looks at it, so Inspect has a removal at
            // that spot to report.
            String out = session.run("join Alice op", "as Alice /Blockmemory Help", "/Blockmemory Doctor",
                    "move Alice 5 64 5", "break Alice 5 63 5", "look Alice 5 63 5", "as Alice /Blockmemory Inspect",
                    "as Alice /Blockmemory Player Alice", "/Blockmemory Nope");
            assertTrue(out.contains("[Alice] [BlockMemory] Help: Investigation | 1/10"), out);
            assertTrue(out.contains("[BlockMemory] Doctor Report"), out);
            assertTrue(out.contains("[Alice]   Removed by: Alice"), out);
            assertTrue(out.contains("[Alice] Tracked removals: 1"), out);
            assertTrue(out.contains("Incorrect argument for command at position 12"), out);
        }
        try (ServerSession session = new ServerSession(folder)) {
            String out = session.run("join Alice op", "move Alice 5 64 5", "look Alice 5 63 5", "as Alice /Blockmemory Inspect");
            assertTrue(out.contains("[Alice]   Removed by: Alice"), out);
        }
    }

    @Test
    void playersWithoutOpOrNodeDoNotSeeTheRoot() {
        try (ServerSession session = new ServerSession(folder)) {
            String out = session.run("join Bob", "as Bob /Blockmemory Help");
            // Bob joined without op, so the root is hidden from him and parsing matches no
            // command.
            assertTrue(out.contains("[Bob] Unknown command"), out);
            assertFalse(out.contains("Help: Investigation"), out);
        }
    }
}
