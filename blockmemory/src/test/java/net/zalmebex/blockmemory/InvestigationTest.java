/*
 * Drives a simulated server through ServerSession scripts and checks the text output of the
 * investigation commands: Inspect and its Context view, History, Search with its filters, pages
 * and details, Player summaries, Scan reports, block notes, per-player time zones and the Help
 * pages. Each test opens a session on a fresh JUnit temporary folder and feeds it steps such as
 * join, move, place, break, look and "as <player> <command>". It then asserts on the text that run
 * returns. Lines a player receives carry a "[Name] " prefix, and console lines do not. Clickable
 * buttons appear as "[LABEL](command)", which searchId reads to reuse a search id in later steps.
 */
package net.zalmebex.blockmemory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.zalmebex.blockmemory.search.SearchCommands;

class InvestigationTest {
    static {
        // ScanProfiler logs the scan block at info through BlockMemoryCommand.LOGGER, and the tests run with
        // slf4j-simple at warn. Before the mod loads, this lets that one logger print info to System.err.
        System.setProperty("org.slf4j.simpleLogger.log.net.zalmebex.blockmemory.command.BlockMemoryCommand", "info");
    }

    /**
     * JUnit gives each test method a new folder, so each session starts with no recorded history.
     * The Scan test reads its reports from logs/blockmemory beneath it.
     */
    @TempDir
    Path folder;

    @Test
    void inspectNamesTheRemoverAndContextCountsEventsInTheChunkRadius() {
        // Try-with-resources closes the session when the test ends, including when an assertion
        // fails.
        try (ServerSession session = new ServerSession(folder)) {
            // Bob breaks 6 63 6, which nobody placed, and Alice then looks at it, so Inspect
            // reports that removal and names Bob. The extra stone at 20 64 6 is in chunk column x
            // 1 (20 >> 4), while every other event is in chunk (0, 0). The Context checks below
            // rely on this.
            String out = session.run("join Alice op", "join Bob op", "move Alice 5 64 5",
                    "place Alice 5 64 6 minecraft:stone", "place Alice 20 64 6 minecraft:stone", "break Bob 6 63 6", "tick",
                    "look Alice 6 63 6", "as Alice /Blockmemory Inspect");
            assertTrue(out.contains("[Alice]   Removed by: Bob"), out);
            assertTrue(out.contains("[Alice]   Remover UUID: "), out);

            // The second argument is the chunk radius. With 0, only chunk (0, 0) counts: Alice's
            // stone at 5 64 6 and Bob's break give PLACED 1 REMOVED 1. Radius 1 also takes in
            // chunk (1, 0) and the stone at 20 64 6, giving PLACED 2.
            out = session.run("as Alice /Blockmemory Inspect Context 5 0");
            assertTrue(out.contains("Radius: 0 chunk(s)"), out);
            assertTrue(out.contains("[Alice]  Summary: PLACED 1  REMOVED 1"), out);
            out = session.run("as Alice /Blockmemory Inspect Context 5 1");
            assertTrue(out.contains("[Alice]  Summary: PLACED 2  REMOVED 1"), out);
            // With no arguments, Context falls back to a window of 60 seconds either side of the
            // removal.
            out = session.run("as Alice /Blockmemory Inspect Context");
            assertTrue(out.contains("Window: ±60s around REMOVED"), out);

            // A block that is still in place has no removal to report, and Context needs a record at all.
            out = session.run("look Alice 5 64 6", "as Alice /Blockmemory Inspect",
                    "move Bob 9 64 12", "look Bob 9 63 12", "as Bob /Blockmemory Inspect Context");
            assertTrue(out.contains("[Alice]   No removal record found at this location."), out);
            // Bob, at 9 64 12, looks down at 9 63 12. Nothing was placed or broken there, so
            // Context has no record to build around.
            assertTrue(out.contains("[Bob] No record exists for this block."), out);
        }
    }

    @Test
    void historyListsNewestFirstWithinTheRadiusAndLimit() throws Exception {
        try (ServerSession session = new ServerSession(folder)) {
            session.run("join Alice op", "move Alice 5 64 5", "place Alice 5 64 6 minecraft:stone", "tick");
            // The pause keeps the two placements from sharing a timestamp, so their newest-first
            // order is determinate.
            Thread.sleep(5);
            session.run("place Alice 100 64 100 minecraft:dirt", "tick");

            // With no arguments, History keeps to a radius around Alice at 5 64 5. That radius
            // takes in 5 64 6 but not 100 64 100.
            String near = session.run("as Alice /Blockmemory History");
            assertTrue(near.contains("[Alice]   [PLACED] 0s ago by Alice at 5, 64, 6"), near);
            assertFalse(near.contains("100, 64, 100"), near);

            // A first argument of 0 lets the far dirt in. Being placed later, the dirt must be
            // listed before the stone.
            String all = session.run("as Alice /Blockmemory History 0");
            assertTrue(all.indexOf("at 100, 64, 100") >= 0 && all.indexOf("at 100, 64, 100") < all.indexOf("at 5, 64, 6"), all);

            // The second argument caps the count. With 1, only the newest record, the dirt at 100
            // 64 100, is listed.
            String newest = session.run("as Alice /Blockmemory History 0 1");
            assertTrue(newest.contains("at 100, 64, 100"), newest);
            assertFalse(newest.contains("at 5, 64, 6"), newest);
        }
    }

    @Test
    void searchFiltersMatchEveryConditionAndRejectBadFilters() {
        try (ServerSession session = new ServerSession(folder)) {
            session.run("join Alice op", "join Bob op", "move Alice 5 64 5",
                    "place Alice 5 64 6 minecraft:stone", "break Bob 6 63 6", "tick");

            // Only Bob's break matches player:Bob. It shows as a REMOVE of minecraft:stone, even
            // though Bob broke stone nobody had placed.
            String out = session.run("as Alice /Blockmemory Search player:Bob");
            assertTrue(out.contains("| 1 matching actions | page 1/1"), out);
            assertTrue(out.contains("[Alice] [REMOVE] minecraft:stone | Bob | 6 63 6"), out);

            // Filters must all hold. action:place with block:stone keeps Alice's placement and
            // drops Bob's stone removal, and block:stone matches minecraft:stone without the
            // namespace.
            out = session.run("as Alice /Blockmemory Search action:place block:stone");
            assertTrue(out.contains("[Alice] [PLACE] minecraft:stone | Alice | 5 64 6"), out);
            assertFalse(out.contains("[REMOVE]"), out);

            // radius: is a sphere around the searcher's block: 5 64 6 is 1 away, 6 63 6 is about 1.7 away.
            out = session.run("as Alice /Blockmemory Search radius:1");
            assertTrue(out.contains("| 1 matching actions |"), out);
            assertTrue(out.contains("Radius: 1 blocks around 5 64 5"), out);

            // Each of the three searches is refused with its own message: an unknown filter name,
            // time: and since: given together, and a player name with no records in this
            // dimension.
            out = session.run("as Alice /Blockmemory Search colour:red",
                    "as Alice /Blockmemory Search time:24h since:2026-01-01T00:00:00Z",
                    "as Alice /Blockmemory Search player:Nobody");
            assertTrue(out.contains("[BlockMemory] Unknown search filter 'colour'. Use /Blockmemory Search Help."), out);
            assertTrue(out.contains("[BlockMemory] Use time: for a duration, or since: for a date, rather than both."), out);
            assertTrue(out.contains("[BlockMemory] No recorded player named 'Nobody' in this dimension. Try their UUID."), out);
        }
    }

    @Test
    void searchPagesAndDetailsFollowTheCallersLatestSearch() throws Exception {
        try (ServerSession session = new ServerSession(folder)) {
            // The fill sets 16 dirt blocks, a 4 by 4 square at y 70. Using the placed comparator
            // makes one setting change.
            session.run("join Alice op", "move Alice 5 64 5", "as Alice /fill 0 70 0 3 70 3 minecraft:dirt",
                    "place Alice 7 64 7 minecraft:comparator", "tick", "move Alice 7 64 9", "use Alice 7 64 7", "tick");

            String out = session.run("as Alice /Blockmemory Search action:setting");
            assertTrue(out.contains("[Alice] [SETTING] minecraft:comparator | Alice | 7 64 7"), out);
            // The id comes from a Details button. Result 1 exists, but result 2 does not, because
            // only one action matched.
            String settingSearch = searchId(out, "Details");
            out = session.run("as Alice /Blockmemory Search Details " + settingSearch + " 1",
                    "as Alice /Blockmemory Search Details " + settingSearch + " 2");
            assertTrue(out.contains("[Alice] [BlockMemory] Journal #"), out);
            assertTrue(out.contains("[Alice] Source: Direct block interaction"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] That result is not in this search."), out);

            // The fill made 16 dirt placements. Page 2 holds just one of them, so a page holds 15.
            out = session.run("as Alice /Blockmemory Search block:dirt");
            assertTrue(out.contains("| 16 matching actions | page 1/2"), out);
            // This dirt search becomes Alice's latest and replaces the setting search, which the
            // last Page call below reports as expired.
            String dirtSearch = searchId(out, "Page");
            out = session.run("as Alice /Blockmemory Search Page " + dirtSearch + " 2");
            assertTrue(out.contains("| 16 matching actions | page 2/2"), out);
            assertEquals(1, out.lines().filter(line -> line.startsWith("[Alice] [PLACE] minecraft:dirt")).count(), out);
            assertTrue(out.contains("[Alice] [PREVIOUS PAGE]"), out);

            // Page 3 lies past the two pages. The fill's dirt placements have no journal entry for
            // Details to show. The setting search id was replaced by the dirt search.
            out = session.run("as Alice /Blockmemory Search Page " + dirtSearch + " 3",
                    "as Alice /Blockmemory Search Details " + dirtSearch + " 1",
                    "as Alice /Blockmemory Search Page " + settingSearch + " 1");
            assertTrue(out.contains("[Alice] [BlockMemory] This search has 2 page(s)."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] This block action has no item/settings journal entry."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] That search has expired or was replaced. Run the filters again."), out);

            // Search Help has three pages, and with no number it opens the first.
            out = session.run("as Alice /Blockmemory Search Help", "as Alice /Blockmemory Search Help 3");
            assertTrue(out.contains("[Alice] [BlockMemory] Search Help: Filters | 1/3"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Search Help: Examples & limits | 3/3"), out);
        }
    }

    @Test
    void playerSummaryFindsOnlineAndStoredPlayersAndRejectsBadInput() {
        try (ServerSession session = new ServerSession(folder)) {
            String out = session.run("join Alice op", "join Bob op", "place Bob 5 64 6 minecraft:stone", "break Bob 6 63 6",
                    "tick", "leave Bob", "as Alice /Blockmemory Player Bob");
            assertTrue(out.contains("[Alice] [BlockMemory] Player Summary: Bob | Last 7d"), out);
            assertTrue(out.contains("[Alice] Tracked placements: 1"), out);
            assertTrue(out.contains("[Alice] Tracked removals: 1"), out);
            assertTrue(out.contains("[Alice] 1. minecraft:overworld (0, 0) — 2 actions"), out);

            out = session.run("as Alice /Blockmemory Player Nobody", "as Alice /Blockmemory Player Bob 0m");
            assertTrue(out.contains("[Alice] [BlockMemory] No tracked player found for 'Nobody'."), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Invalid time window. Use formats like 30m, 24h, or 7d."), out);
        }
    }

    @Test
    void scanWritesItsReportAndLogsTheTimeSpanAlongsideRemovalOnlyRecords() throws Exception {
        try (ServerSession session = new ServerSession(folder)) {
            // These seconds bracket the script, so the placement time logged later can be bounded
            // without knowing it exactly.
            long before = System.currentTimeMillis() / 1000L;
            // Alice's stone has a placement time; the natural stone Bob breaks has only a removal.
            session.run("join Alice op", "join Bob op", "move Alice 5 64 5",
                    "place Alice 5 64 6 minecraft:stone", "break Bob 6 63 6", "tick");
            long after = System.currentTimeMillis() / 1000L;

            // System.err and the default locale are both process-wide. They are saved here and put
            // back in finally, whatever the scan does.
            PrintStream err = System.err;
            Locale locale = Locale.getDefault();
            ByteArrayOutputStream logged = new ByteArrayOutputStream();
            String out;
            try {
                // The autoflush stream collects the scan's log lines, written to System.err, so
                // they can be searched afterwards.
                System.setErr(new PrintStream(logged, true, StandardCharsets.UTF_8));
                // A server whose locale writes decimal commas still writes JSON numbers with points.
                Locale.setDefault(Locale.GERMANY);
                out = session.run("as Alice /Blockmemory Scan 2");
            } finally {
                System.setErr(err);
                Locale.setDefault(locale);
            }
            // Alice's stone and the broken natural stone are the two blocks in radius 2.
            assertTrue(out.contains("[Alice]  Total blocks: 2"), out);

            List<Path> reports;
            // Only the report name's radius-2 ending is checked. Exactly one report must match it.
            try (var files = Files.list(folder.resolve("logs/blockmemory"))) {
                reports = files.filter(file -> file.getFileName().toString().matches("scan-.*_radius-2\\.txt")).toList();
            }
            assertEquals(1, reports.size(), reports.toString());
            String report = Files.readString(reports.get(0));
            assertTrue(report.contains("blockmemory.scan.total_blocks=2"), report);
            assertTrue(report.contains("blockmemory.scan.method.player=1"), report);
            String json = Files.readString(reports.get(0).resolveSibling(reports.get(0).getFileName().toString().replace(".txt", ".json")));
            // One of the two blocks was recorded through a player, so the share is 1 / 2 = 0.500.
            // It must be written with a point even under the German locale set above.
            assertTrue(json.contains("\"player\": 0.500,"), json);

            // The time lines are only logged, not written to the report.
            String log = logged.toString(StandardCharsets.UTF_8);
            // Alice's placement is the only block with a placement time, so earliest and latest
            // must be the same second, within before..after, with a span of 0.
            Matcher earliest = Pattern.compile("blockmemory\\.scan\\.time\\.earliest=(\\d+)").matcher(log);
            assertTrue(earliest.find(), log);
            long seconds = Long.parseLong(earliest.group(1));
            assertTrue(seconds >= before && seconds <= after, log);
            assertTrue(log.contains("blockmemory.scan.time.latest=" + seconds), log);
            assertTrue(log.contains("blockmemory.scan.time.span_seconds=0"), log);
        }
    }

    @Test
    void noteShowsInThePlacersSummaryUntilCleared() {
        try (ServerSession session = new ServerSession(folder)) {
            // The last step runs from the console, whose output has no player prefix. The summary
            // lists the note Bob left on Alice's stone.
            String out = session.run("join Alice op", "join Bob op", "place Alice 5 64 6 minecraft:stone", "tick",
                    "move Bob 5 64 8", "look Bob 5 64 6", "as Bob /Blockmemory Note moved the chest here",
                    "/Blockmemory Player Alice");
            assertTrue(out.contains("[Bob] Block note saved."), out);
            assertTrue(out.contains("Recent staff notes on placed blocks:"), out);
            assertTrue(out.contains("5, 64, 6 in minecraft:overworld — note by Bob"), out);
            assertTrue(out.contains("  moved the chest here"), out);

            // Clearnote on the same looked-at block removes the note, so the console summary loses
            // its notes section.
            out = session.run("as Bob /Blockmemory Clearnote", "/Blockmemory Player Alice");
            assertTrue(out.contains("[Bob] Block note cleared."), out);
            assertFalse(out.contains("Recent staff notes on placed blocks:"), out);

            // Notes attach only to recorded blocks.
            out = session.run("look Bob 5 63 9", "as Bob /Blockmemory Note natural stone", "as Bob /Blockmemory Clearnote");
            // Counting exact lines checks that Note and Clearnote each refuse the unrecorded block
            // 5 63 9 with the same message.
            assertEquals(2, out.lines().filter(line -> line.equals("[Bob] No record exists for this block.")).count(), out);

            // Looking up at open air hits no block, even where the ray ends at a removed block's record.
            out = session.run("place Alice 5 70 8 minecraft:stone", "break Alice 5 70 8", "look Bob 5 80 8",
                    "as Bob /Blockmemory Note up there", "as Bob /Blockmemory Clearnote");
            assertTrue(out.contains("[Bob] Look at a block to attach a note."), out);
            assertTrue(out.contains("[Bob] Look at a block to clear its note."), out);
        }
    }

    @Test
    void timesFollowThePlayersZoneUntilTzclear() {
        // This is the short name of the host's default zone at this instant. The range line should
        // end with it once Tzclear puts Alice back on server time.
        String serverZone = DateTimeFormatter.ofPattern("z").withZone(ZoneId.systemDefault()).format(Instant.now());
        try (ServerSession session = new ServerSession(folder)) {
            // A search with no filters still prints the overworld range line that rangeLine picks
            // out, in Alice's chosen zone.
            String out = session.run("join Alice op", "as Alice /Blockmemory Tz Asia/Tokyo", "as Alice /Blockmemory Search");
            assertTrue(out.contains("[Alice] BlockMemory timezone set to: Asia/Tokyo"), out);
            assertTrue(rangeLine(out).endsWith(" JST"), out);

            // An invalid zone is refused and leaves Alice's earlier choice in place, so times stay
            // in JST.
            out = session.run("as Alice /Blockmemory Tz Nowhere/City", "as Alice /Blockmemory Search");
            assertTrue(out.contains("[Alice] Invalid timezone. Example: Europe/London or America/New_York"), out);
            assertTrue(rangeLine(out).endsWith(" JST"), out);

            out = session.run("as Alice /Blockmemory Tzclear", "as Alice /Blockmemory Search");
            assertTrue(out.contains("[Alice] BlockMemory timezone cleared."), out);
            assertTrue(rangeLine(out).endsWith(" " + serverZone), out);
            assertFalse(rangeLine(out).contains("JST"), out);
        }
    }

    @Test
    void helpPagesStepThroughTheSectionsAndStopAtTheLast() {
        try (ServerSession session = new ServerSession(folder)) {
            // Page 1 has no BACK button, so NEXT is the very last line of output.
            String out = session.run("join Alice op", "as Alice /Blockmemory Help");
            assertTrue(out.contains("[Alice] [BlockMemory] Help: Investigation | 1/10"), out);
            assertTrue(out.endsWith("[Alice] [NEXT](/Blockmemory Help 2)" + System.lineSeparator()), out);

            out = session.run("as Alice /Blockmemory Help 2");
            assertTrue(out.contains("[Alice] [BlockMemory] Help: Investigation | 2/10"), out);
            assertTrue(out.contains("[Alice] [BACK](/Blockmemory Help 1)  [NEXT](/Blockmemory Help 3)"), out);

            // From the console, page 10 prints bare lines joined by \n, with only a BACK button.
            // Alice then asks for page 11, which is past the last page.
            out = session.run("/Blockmemory Help 10", "as Alice /Blockmemory Help 11");
            assertTrue(out.contains("[BlockMemory] Help: Notes, playback and preferences | 10/10"), out);
            assertTrue(out.contains("\n/Blockmemory Tzclear - Use the server timezone again"), out);
            assertTrue(out.contains("\n[BACK](/Blockmemory Help 9)\n"), out);
            assertTrue(out.contains("[Alice] [BlockMemory] Help has 10 page(s)."), out);
        }
    }

    /** The Search line that shows the time range, e.g. "[Alice] minecraft:overworld | ... UTC to ... UTC". */
    private static String rangeLine(String out) {
        // Taking the last matching line picks the newest search's range if a run printed several.
        // orElse("") makes a missing line fail the endsWith checks rather than throw.
        return out.lines().filter(line -> line.startsWith("[Alice] minecraft:overworld | ")).reduce((a, b) -> b).orElse("");
    }

    /** The search id that the Page or Details buttons carry, from the command a click on them runs. */
    private static String searchId(String out, String button) {
        // The id is the run of non-space characters before the page or result number. find stops
        // at the first such button in the output.
        Matcher command = Pattern.compile("\\(/Blockmemory Search " + button + " (\\S+) \\d+\\)").matcher(out);
        assertTrue(command.find(), out);
        return command.group(1);
    }
}
