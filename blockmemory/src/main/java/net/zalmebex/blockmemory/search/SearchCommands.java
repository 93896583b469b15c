/*
 * Registers a Search command tree whose greedy filter text is parsed by SearchQuery, checked
 * against the caller's permissions, run through SearchSources.find and stored as one Session per
 * owner under the current server. The Page and Details subcommands later look that Session up by
 * owner and by its 12-character id. Each lookup re-checks permissions and dimension before
 * rendering rows or handing a journal id to HistoryCommands.inspect. Sessions expire after five
 * minutes, and at most 16 are kept per server, oldest first out. Tab completion proposes unused
 * filter keys, or values for the key being typed.
 */
package net.zalmebex.blockmemory.search;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;
import net.zalmebex.blockmemory.command.CommandSupport;
import net.zalmebex.blockmemory.command.HistoryCommands;
import net.zalmebex.blockmemory.config.BlockMemoryPermissions;
import net.zalmebex.blockmemory.data.BlockMemoryData;
import net.zalmebex.blockmemory.history.HistoryText;

public final class SearchCommands {
    /**
     * Fifteen rows per page; with at most 500 stored rows (the Details bound), (500 + 14) / 15 =
     * 34 pages, which is the upper bound the Page argument accepts.
     */
    private static final int PAGE_SIZE = 15;
    /**
     * Five minutes in nanoseconds (5 × 60,000,000,000 = 300,000,000,000), compared against
     * System.nanoTime differences so that wall-clock changes do not shorten or extend a session.
     */
    private static final long SESSION_NANOS = 5L * 60_000_000_000L;
    /**
     * Weak keys let a stopped server's sessions be collected; the inner LinkedHashMap keeps
     * insertion order, which search() relies on to evict the oldest owner's session first.
     */
    private static final Map<MinecraftServer, LinkedHashMap<String, Session>> SESSIONS = new WeakHashMap<>();

    private SearchCommands() {}

    /**
     * Every branch sits under the same requires gate, and the bare literal runs search with empty
     * filter text. The ranges on Help (1-3), Page (1-34) and Details (1-500) reject out-of-range
     * numbers before any handler runs.
     */
    public static LiteralArgumentBuilder<class_2168> build() {
        return class_2170.method_9247("Search")
                .requires(SearchCommands::canUse)
                .executes(c -> search(c.getSource(), ""))
                .then(class_2170.method_9247("Help")
                        .executes(c -> help(c.getSource(), 1))
                        .then(class_2170.method_9244("page", IntegerArgumentType.integer(1, 3))
                                .executes(c -> help(c.getSource(), IntegerArgumentType.getInteger(c, "page")))))
                .then(class_2170.method_9247("Page").then(class_2170.method_9244("search", StringArgumentType.word())
                        .then(class_2170.method_9244("page", IntegerArgumentType.integer(1, 34))
                                .executes(c -> page(c.getSource(), StringArgumentType.getString(c, "search"),
                                        IntegerArgumentType.getInteger(c, "page"))))))
                .then(class_2170.method_9247("Details").then(class_2170.method_9244("search", StringArgumentType.word())
                        .then(class_2170.method_9244("result", IntegerArgumentType.integer(1, 500))
                                .executes(c -> details(c.getSource(), StringArgumentType.getString(c, "search"),
                                        IntegerArgumentType.getInteger(c, "result"))))))
                // Greedy input keeps quoted names and ISO timestamps in one value.
                .then(class_2170.method_9244("filters", StringArgumentType.greedyString())
                        .suggests((context, builder) -> suggest(context.getSource(), builder))
                        .executes(c -> search(c.getSource(), StringArgumentType.getString(c, "filters"))));
    }

    /**
     * Either permission opens the command; search() then decides per source and per filter which
     * of the two the request actually needs.
     */
    public static boolean canUse(class_2168 source) {
        return BlockMemoryPermissions.has(source, "blockmemory.history")
                || BlockMemoryPermissions.has(source, "blockmemory.investigation.view");
    }

    /**
     * The page argument is already limited to 1-3, so the throwing default only fires on a direct
     * call with another number. The navigation line gives page 1 only [NEXT], page 2 both buttons
     * and page 3 only [BACK]. Always returns 1.
     */
    private static int help(class_2168 source, int page) {
        String title = switch (page) {
            case 1 -> "Filters";
            case 2 -> "Areas & dates";
            case 3 -> "Examples & limits";
            default -> throw new IllegalArgumentException("Search Help has 3 pages.");
        };
        source.method_45068(class_2561.method_43470("[BlockMemory] Search Help: " + title + " | " + page + "/3")
                .method_27695(class_124.field_1065, class_124.field_1067));
        switch (page) {
            case 1 -> {
                helpText(source, "Click a filter to edit it. Press Tab for values.");
                helpFilter(source, "player", "<name or UUID>", "",
                        "Only actions recorded for this player. Use their exact name or full UUID.");
                helpFilter(source, "time", "30m | 24h | 7d | all", "24h",
                        "How far back to search. Units: s, m, h, d, w. Maximum: 36500 days.\n"
                                + "Without until:, the range ends now.");
                helpFilter(source, "radius", "0-512 blocks", "32",
                        "A sphere around the block you occupy when the search starts.\n"
                                + "0 selects that block only. Moving does not change existing pages.");
                helpFilter(source, "block", "minecraft:stone", "minecraft:stone",
                        "The saved block type. For item/settings rows, this is the container or machine.\n"
                                + "Bare names such as stone use the minecraft: namespace.");
                helpFilter(source, "item", "minecraft:diamond", "minecraft:diamond",
                        "The deposited or withdrawn item. Matches that item's own change only.\n"
                                + "Bare names such as diamond use the minecraft: namespace.");
                helpFilter(source, "action", "<type or comma-separated list>", "remove",
                        "place, remove, deposit, withdraw, setting, all\nExample: action:place,remove includes either action.");
                helpText(source, "Any order; every filter must match the same action.");
                helpText(source, "Default: last 24 hours in this dimension.");
            }
            case 2 -> {
                helpFilter(source, "area", "\"Town Hall\" or ID", "\"Town Hall\"",
                        "A saved area's chunk and Y bounds in this dimension.\n"
                                + "Use its exact name or ID. Archived areas remain archived.");
                helpFilter(source, "since", "2026-10-01T00:00:00Z", "2026-10-01T00:00:00Z",
                        "Inclusive start time. Use since: instead of time:.");
                helpFilter(source, "until", "2026-10-02T00:00:00Z", "2026-10-02T00:00:00Z",
                        "Inclusive end time. With time:, the duration ends at this date.\n"
                                + "Future end dates are capped at the search time.");
                helpText(source, "Names with spaces need double quotes.");
                helpText(source, "Dates use ISO format; Z means UTC.");
                helpText(source, "Choose time: or since: for the start.");
                helpText(source, "Area and radius filters must both match.");
                helpText(source, "Archived areas can still be searched.");
            }
            case 3 -> {
                helpText(source, "Click an example to edit the command.");
                helpExample(source, "[Nearby stone removals]",
                        "/Blockmemory Search time:24h radius:32 action:remove block:minecraft:stone");
                helpExample(source, "[Diamond withdrawals by area]",
                        "/Blockmemory Search area:\"Town Hall\" time:7d action:withdraw item:minecraft:diamond");
                helpText(source, "Results: 15 per page; up to 500 newest matches.");
                helpText(source, "Search buttons expire after 5 minutes.");
                helpText(source, "A new search replaces your previous one.");
                helpText(source, "Block filters skip records with unknown types.");
                // The hover text lists which permission unlocks each kind of row; these are the
                // same three checks search() and session() perform.
                source.method_45068(class_2561.method_43470("Permissions (hover)").method_27694(style -> style
                        .method_10977(class_124.field_1075)
                        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(
                                "Block actions: blockmemory.history\n"
                                        + "Item/settings: blockmemory.investigation.view\n"
                                        + "Saved areas: blockmemory.area.view\n"
                                        + "Existing OP/admin fallback applies.\n"
                                        + "Default searches include only permitted sources.")))));
            }
            default -> { }
        }
        // Starts from an empty component so the buttons can be appended conditionally; on page 3
        // it still ends with [BACK] appended.
        class_5250 navigation = class_2561.method_43470("");
        if (page > 1) {
            navigation.method_10852(helpPageButton(page - 1, "[BACK]"));
        }
        // The spacer is only added when both buttons are present, which for three pages is page 2
        // alone.
        if (page > 1 && page < 3) {
            navigation.method_10852(class_2561.method_43470("  "));
        }
        if (page < 3) {
            navigation.method_10852(helpPageButton(page + 1, "[NEXT]"));
        }
        source.method_45068(navigation);
        return 1;
    }

    private static void helpText(class_2168 source, String text) {
        source.method_45068(class_2561.method_43470(text).method_27692(class_124.field_1080));
    }

    /**
     * Builds one line per filter: the key and colon, then the display hint appended in a second
     * colour. Clicking fills in "/Blockmemory Search key:value", the action the page text
     * describes as editing. For player the value is empty, so the click leaves just "player:" to
     * complete.
     */
    private static void helpFilter(class_2168 source, String key, String display,
                                   String value, String description) {
        source.method_45068(class_2561.method_43470(key + ":").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(display).method_27692(class_124.field_1068))
                .method_27694(style -> style
                        .method_10958(new class_2558(class_2558.class_2559.field_11745,
                                "/Blockmemory Search " + key + ":" + value))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                class_2561.method_43470(description)))));
    }

    /**
     * Uses the same click action as helpFilter, and the hover repeats the full command so it can
     * be read before clicking.
     */
    private static void helpExample(class_2168 source, String label, String command) {
        source.method_45068(class_2561.method_43470(label).method_27694(style -> style
                .method_10977(class_124.field_1054)
                .method_10958(new class_2558(class_2558.class_2559.field_11745, command))
                .method_10949(new class_2568(class_2568.class_5247.field_24342,
                        class_2561.method_43470(command)))));
    }

    /**
     * Unlike the filter and example lines, this uses a different click action constant, the one
     * also used by the result page and Details buttons.
     */
    private static class_2561 helpPageButton(int page, String label) {
        return class_2561.method_43470(label).method_27694(style -> style
                .method_10977(class_124.field_1075)
                .method_10958(new class_2558(class_2558.class_2559.field_11750,
                        "/Blockmemory Search Help " + page))
                .method_10949(new class_2568(class_2568.class_5247.field_24342,
                        class_2561.method_43470("Open Search Help page " + page + "."))));
    }

    /**
     * Parses the filters against the current time, then reads the two source permissions. Both
     * become part of the Session so later clicks can re-check them. Every refusal is raised as
     * IllegalArgumentException, which the catch below turns into an error message and a 0 result.
     */
    private static int search(class_2168 source, String input) {
        try {
            SearchQuery query = SearchQuery.parse(input, System.currentTimeMillis());
            boolean blocks = BlockMemoryPermissions.has(source, "blockmemory.history");
            boolean journal = BlockMemoryPermissions.has(source,
                    "blockmemory.investigation.view");
            if (!blocks && !journal) {
                return denied(source);
            }
            // An item filter only matches journal rows, so it needs investigation view even when
            // the action list would otherwise be allowed.
            if (query.item() != null && !journal) {
                throw new IllegalArgumentException("Item searches require "
                        + "blockmemory.investigation.view.");
            }
            // Action checks are skipped when no action: was given or when it was "all". For
            // action:place,deposit with only blockmemory.history, the first test passes and the
            // second throws because deposit is neither PLACE nor REMOVE.
            if (query.actionSpecified()
                    && !query.options().get("action").equalsIgnoreCase("all")) {
                if (!blocks && (query.actions().contains(SearchRow.Action.PLACE)
                        || query.actions().contains(SearchRow.Action.REMOVE))) {
                    throw new IllegalArgumentException("Placement/removal searches require "
                            + "blockmemory.history.");
                }
                if (!journal && query.actions().stream().anyMatch(action ->
                        action != SearchRow.Action.PLACE
                                && action != SearchRow.Action.REMOVE)) {
                    throw new IllegalArgumentException("Item/settings searches require "
                            + "blockmemory.investigation.view.");
                }
            }
            // Area filters need their own permission on top of the source permissions; session()
            // repeats this test for every later page.
            if (query.area() != null && !BlockMemoryPermissions.has(source,
                    "blockmemory.area.view")) {
                throw new IllegalArgumentException("Area searches require "
                        + "blockmemory.area.view.");
            }
            SearchSources.Found found = SearchSources.find(source, query, blocks, journal);
            // The id is the first 12 hex digits of a random UUID with dashes removed. It is
            // embedded in the Page and Details buttons so that a click can be matched to this
            // exact search.
            Session session = new Session(UUID.randomUUID().toString().replace("-", "")
                    .substring(0, 12), source.method_9225().method_27983().method_29177().toString(),
                    System.nanoTime(), query, found, blocks, journal);
            LinkedHashMap<String, Session> sessions = sessions(source.method_9211());
            // Removing the owner's previous entry first means the size test does not count it.
            // With 16 stored sessions including this owner's, removal leaves 15 and nothing else
            // is evicted; re-putting also moves the owner to the end of the insertion order.
            sessions.remove(owner(source));
            // The first key of the insertion-ordered map is the oldest remaining search, so a 17th
            // owner pushes out whoever searched earliest.
            if (sessions.size() >= 16) {
                sessions.remove(sessions.keySet().iterator().next());
            }
            sessions.put(owner(source), session);
            return show(source, session, 1);
        } catch (IllegalArgumentException exception) {
            source.method_9213(class_2561.method_43470("[BlockMemory] " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Drops every stored search for this server; later Page or Details clicks then report that the
     * search has expired.
     */
    public static void clearResults(MinecraftServer server) {
        SESSIONS.remove(server);
    }

    /**
     * Creates the server's map on first use and prunes expired sessions on every access, so expiry
     * needs no timer. With >=, a session exactly five minutes old already counts as expired.
     */
    private static LinkedHashMap<String, Session> sessions(MinecraftServer server) {
        LinkedHashMap<String, Session> sessions = SESSIONS.computeIfAbsent(server,
                ignored -> new LinkedHashMap<>());
        long now = System.nanoTime();
        sessions.values().removeIf(session -> now - session.started() >= SESSION_NANOS);
        return sessions;
    }

    /**
     * Non-player sources all map to the literal CONSOLE, so they share one session slot and
     * replace each other's searches.
     */
    private static String owner(class_2168 source) {
        return source.method_9228() instanceof class_3222 player
                ? player.method_5667().toString() : "CONSOLE";
    }

    /**
     * Sends the refusal and returns 0 so callers can return its value directly; session() calls it
     * only for the message.
     */
    private static int denied(class_2168 source) {
        source.method_9213(class_2561.method_43470("[BlockMemory] Search requires history or "
                + "investigation-view permission."));
        return 0;
    }

    /**
     * A null session means session() has already sent the reason, so this only converts it to a 0
     * result.
     */
    private static int page(class_2168 source, String id, int page) {
        Session session = session(source, id);
        return session == null ? 0 : show(source, session, page);
    }

    /**
     * The bound is the number of stored rows, not the match count, so a result beyond those rows
     * is refused here even when more actions matched.
     */
    private static int details(class_2168 source, String id, int result) {
        Session session = session(source, id);
        if (session == null) {
            return 0;
        }
        if (result < 1 || result > session.found().rows().size()) {
            source.method_9213(class_2561.method_43470("[BlockMemory] That result is not in this search."));
            return 0;
        }
        // Results are numbered from 1 across all pages, matching the i + 1 that show() puts into
        // each [DETAILS] button.
        SearchRow row = session.found().rows().get(result - 1);
        // A journal id of zero or below marks a row with no journal entry, which
        // HistoryCommands.inspect could not open.
        if (row.journalId() <= 0) {
            source.method_9213(class_2561.method_43470("[BlockMemory] This block action has no item/settings "
                    + "journal entry."));
            return 0;
        }
        return HistoryCommands.inspect(source, row.journalId());
    }

    /**
     * Looks up by owner first, then requires the id to match, so a button from a search this owner
     * has since replaced is refused instead of showing the newer rows. The checks run in this
     * order: existence, permissions, dimension.
     */
    private static Session session(class_2168 source, String id) {
        Session session = sessions(source.method_9211()).get(owner(source));
        if (session == null || !session.id().equals(id)) {
            source.method_9213(class_2561.method_43470("[BlockMemory] That search has expired or was "
                    + "replaced. Run the filters again."));
            return null;
        }
        // Permissions are checked again on every page or details click, so a source that lost a
        // permission after searching cannot keep reading stored rows. Area searches also need area
        // view here, as the search itself does.
        if ((session.blocks() && !BlockMemoryPermissions.has(source,
                "blockmemory.history"))
                || (session.journal() && !BlockMemoryPermissions.has(source,
                "blockmemory.investigation.view"))
                || (session.query().area() != null && !BlockMemoryPermissions.has(source,
                "blockmemory.area.view"))) {
            denied(source);
            return null;
        }
        // Compares against the dimension recorded at search time, so the same Page button refuses
        // to work from another dimension until the caller returns.
        if (!session.dimension().equals(source.method_9225().method_27983().method_29177().toString())) {
            source.method_9213(class_2561.method_43470("[BlockMemory] This search belongs to "
                    + session.dimension() + ". Return to that dimension or run a new search."));
            return null;
        }
        return session;
    }

    /**
     * Renders one page of a stored session: a header, the range and filters, the sources, then up
     * to 15 rows with hover details and buttons, and finally paging and warning lines.
     */
    private static int show(class_2168 source, Session session, int page) {
        List<SearchRow> rows = session.found().rows();
        // Ceiling division with a floor of one page: 31 rows give (31 + 14) / 15 = 3 pages, and 0
        // rows still give page 1 so that the empty-result message can be shown.
        int pages = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        if (page < 1 || page > pages) {
            source.method_9213(class_2561.method_43470("[BlockMemory] This search has " + pages + " page(s)."));
            return 0;
        }

        // Sources that are not a class_3222 pass null to HistoryText.time.
        class_3222 viewer = source.method_9228() instanceof class_3222 player
                ? player : null;
        source.method_45068(class_2561.method_43470("[BlockMemory] Search | "
                + session.found().matches() + " matching actions | page " + page + "/" + pages)
                .method_27695(class_124.field_1065, class_124.field_1067));
        // A since value of 0 means no lower bound, so the range reads from all recorded time up to
        // the until value.
        String range = session.query().since() == 0
                ? "all recorded time through "
                : HistoryText.time(viewer, session.query().since()) + " to ";
        source.method_45068(class_2561.method_43470(session.dimension() + " | " + range
                + HistoryText.time(viewer, session.query().until())).method_27692(class_124.field_1080));
        // With no options the line shows the default time:24h. Otherwise each value goes back
        // through quoted(), so a name such as Town Hall is echoed with its quotes and the line can
        // be typed again as written.
        String filters = session.query().options().isEmpty()
                ? "time:24h"
                : session.query().options().entrySet().stream()
                .map(option -> option.getKey() + ":" + quoted(option.getValue()))
                .collect(Collectors.joining(" "));
        source.method_45068(class_2561.method_43470("Filters: " + filters)
                .method_27692(class_124.field_1080));
        // With both permissions this reads "block history + item and setting history"; the " + "
        // is added only when both flags are set.
        source.method_45068(class_2561.method_43470("Sources: "
                + (session.blocks() ? "block history" : "")
                + (session.blocks() && session.journal() ? " + " : "")
                + (session.journal() ? "item and setting history" : ""))
                .method_27692(class_124.field_1080));
        if (!session.found().areaLabel().isEmpty()) {
            source.method_45068(class_2561.method_43470("Area: " + session.found().areaLabel())
                    .method_27692(class_124.field_1080));
        }
        // The centre comes from the scope captured at search time, which is why moving afterwards
        // does not change existing pages.
        if (session.query().radius() != null) {
            SearchQuery.Scope scope = session.found().scope();
            source.method_45068(class_2561.method_43470("Radius: " + session.query().radius()
                    + " blocks around " + scope.centerX() + " " + scope.centerY() + " "
                    + scope.centerZ()).method_27692(class_124.field_1080));
        }

        // Zero-based slice start: page 3 covers rows 30 to 44, clipped to the list size on the
        // last page.
        int start = (page - 1) * PAGE_SIZE;
        for (int i = start; i < Math.min(start + PAGE_SIZE, rows.size()); i++) {
            SearchRow row = rows.get(i);
            // A missing player id shows as "player unknown"; a known id with a blank name falls
            // back to the UUID string.
            String actor = row.playerId() == null
                    ? "player unknown"
                    : row.playerName().isBlank() ? row.playerId().toString() : row.playerName();
            String position = row.x() + " " + row.y() + " " + row.z();
            // The same multi-line text serves as the hover on the summary and as the payload of
            // the copy component appended below.
            String details = row.action() + " | " + row.subject() + " | " + actor + "\n"
                    + HistoryText.time(viewer, row.timeMillis()) + " | "
                    + session.dimension() + " " + position + "\n"
                    + row.detail()
                    + (row.playerId() == null ? "" : "\nPlayer UUID: " + row.playerId());
            if (!row.blockId().isEmpty()) {
                details += "\nBlock: " + row.blockId();
            }
            class_2561 hover = class_2561.method_43470(details);
            class_5250 line = class_2561.method_43470("[" + row.action() + "] ").method_27692(class_124.field_1075)
                    .method_10852(class_2561.method_43470(row.subject() + " | " + actor + " | " + position)
                            .method_27694(style -> style.method_10977(class_124.field_1080)
                                    .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                            hover))))
                    .method_10852(class_2561.method_43470(" " + CommandSupport.timeAgo(row.timeMillis()) + " ")
                            .method_27692(class_124.field_1080))
                    .method_10852(CommandSupport.copySummaryComponent(details));
            // Only rows with a journal entry get a [DETAILS] button. Its number is the global
            // index i + 1, so the fifth row on page 2 is result 20.
            if (row.journalId() > 0) {
                String command = "/Blockmemory Search Details " + session.id() + " " + (i + 1);
                line.method_10852(class_2561.method_43470(" [DETAILS]").method_27694(style -> style
                        .method_10977(class_124.field_1054)
                        .method_10958(new class_2558(class_2558.class_2559.field_11750, command))));
            }
            source.method_45068(line);
        }
        if (rows.isEmpty()) {
            source.method_45068(class_2561.method_43470("No recorded actions matched all filters.")
                    .method_27692(class_124.field_1080));
        }

        if (page > 1) {
            source.method_45068(pageButton(session.id(), page - 1, "[PREVIOUS PAGE]"));
        }
        if (page < pages) {
            source.method_45068(pageButton(session.id(), page + 1, "[NEXT PAGE]"));
        }
        // More matches than stored rows means the result list was cut to the newest 500.
        if (session.found().matches() > rows.size()) {
            source.method_45068(class_2561.method_43470("Showing the 500 newest matches. Narrow "
                    + "the filters to see other results.").method_27692(class_124.field_1054));
        }
        if (session.found().missingBlockTypes() > 0) {
            source.method_45068(class_2561.method_43470(session.found().missingBlockTypes()
                    + " otherwise matching block actions have no saved block type and were "
                    + "excluded by block:.").method_27692(class_124.field_1054));
        }
        if (session.found().coverageGaps()) {
            source.method_45068(class_2561.method_43470("The journal has coverage gaps. Use "
                    + "/Blockmemory Journal Status.").method_27692(class_124.field_1054));
        }
        // An empty search still prints its header and the no-match line, but returns 0.
        return rows.isEmpty() ? 0 : 1;
    }

    private static class_2561 pageButton(String id, int page, String label) {
        return class_2561.method_43470(label).method_27694(style -> style
                .method_10977(class_124.field_1075)
                .method_10958(new class_2558(class_2558.class_2559.field_11750,
                        "/Blockmemory Search Page " + id + " " + page)));
    }

    /**
     * Suggests completions for only the token under the cursor. completionStart gives that token's
     * offset, and the builder is shifted there so a suggestion replaces just the token. Candidates
     * go into a TreeSet, which sorts them and drops duplicates such as a name that is both online
     * and stored.
     */
    private static CompletableFuture<Suggestions> suggest(class_2168 source,
                                                          SuggestionsBuilder original) {
        String input = original.getRemaining();
        int replacement = SearchQuery.completionStart(input);
        String fragment = input.substring(replacement);
        SuggestionsBuilder builder = original.createOffset(original.getStart() + replacement);
        TreeSet<String> candidates = new TreeSet<>();

        int colon = fragment.indexOf(':');
        // Without a colon the token is still a key. Keys already used in earlier tokens are left
        // out, so a second time: is not offered.
        if (colon < 0) {
            Set<String> used = new HashSet<>();
            try {
                for (String complete : SearchQuery.tokens(input.substring(0, replacement))) {
                    int split = complete.indexOf(':');
                    if (split > 0) {
                        used.add(complete.substring(0, split).toLowerCase(Locale.ROOT));
                    }
                }
            } catch (IllegalArgumentException ignored) {
                // Suggestions still need to work while the user is repairing a token.
            }
            for (String key : SearchQuery.KEYS) {
                if (!used.contains(key)) {
                    candidates.add(key + ":");
                }
            }
        } else {
            String key = fragment.substring(0, colon).toLowerCase(Locale.ROOT);
            List<String> values = new ArrayList<>();
            switch (key) {
                case "player" -> {
                    // Combines the names returned by method_3858 with the stored knownPlayerNames
                    // values; the TreeSet keeps one copy of each.
                    for (String name : source.method_9211().method_3858()) {
                        values.add(name);
                    }
                    values.addAll(BlockMemoryData.get(source.method_9225()).knownPlayerNames.values());
                }
                case "time" -> values.addAll(List.of("30m", "1h", "24h", "7d", "30d", "all"));
                case "radius" -> values.addAll(List.of("0", "16", "32", "64", "128", "512"));
                // Keeps everything up to the last comma, so the list is extended rather than
                // replaced. For "action:place,re" the prefix is "place,", candidates include
                // "action:place,remove", and "all" is offered only for the first entry.
                case "action" -> {
                    String value = fragment.substring(colon + 1);
                    int comma = value.lastIndexOf(',');
                    String prefix = comma < 0 ? "" : value.substring(0, comma + 1);
                    for (String action : List.of("place", "remove", "deposit", "withdraw",
                            "setting")) {
                        values.add(prefix + action);
                    }
                    if (prefix.isEmpty()) {
                        values.add("all");
                    }
                }
                // Lists every id of class_7923.field_41175 (and of field_41178 for item) in full
                // namespace form, so the typed prefix must include the namespace to match.
                case "block" -> class_7923.field_41175.method_10235().forEach(id -> values.add(id.toString()));
                case "item" -> class_7923.field_41178.method_10235().forEach(id -> values.add(id.toString()));
                // Saved areas are offered only with area view and only in the caller's current
                // dimension, both by numeric id and by their name passed through quoted().
                case "area" -> {
                    if (BlockMemoryPermissions.has(source, "blockmemory.area.view")) {
                        String dimension = source.method_9225().method_27983().method_29177().toString();
                        for (BlockMemoryData.StaffArea area : BlockMemoryData.get(source.method_9225())
                                .staffAreas.values()) {
                            if (dimension.equals(area.dimensionId)) {
                                values.add(Long.toString(area.areaId));
                                values.add(quoted(area.name));
                            }
                        }
                    }
                }
                // Suggests the instant 24 hours ago (24 × 60 × 60,000 = 86,400,000 ms) in ISO form
                // with a trailing Z, matching the format the help text asks for.
                case "since" -> values.add(Instant.ofEpochMilli(
                        System.currentTimeMillis() - 24L * 60L * 60_000L).toString());
                case "until" -> values.add(Instant.now().toString());
                default -> { }
            }
            for (String value : values) {
                // Null or blank values, such as an empty stored player name, would only produce
                // "key:", so they are skipped.
                if (value != null && !value.isBlank()) {
                    candidates.add(key + ":" + value);
                }
            }
        }

        // The match is case-insensitive and covers the whole token including the key:
        // "Block:minecraft:st" lowercases to a prefix that "block:minecraft:stone" starts with.
        String prefix = fragment.toLowerCase(Locale.ROOT);
        int added = 0;
        for (String candidate : candidates) {
            if (!candidate.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                continue;
            }
            builder.suggest(candidate);
            // At most 60 suggestions are sent, taken in the TreeSet's sorted order.
            if (++added >= 60) {
                break;
            }
        }
        return builder.buildFuture();
    }

    /**
     * Wraps a value in quotes only when it contains whitespace, a quote or a backslash.
     * Backslashes are escaped before quotes so that the backslashes added for quotes are not
     * doubled: a"b becomes "a\"b", and Town Hall becomes "Town Hall".
     */
    private static String quoted(String value) {
        if (value.chars().anyMatch(ch -> Character.isWhitespace(ch) || ch == '"' || ch == '\\')) {
            return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        return value;
    }

    /**
     * The id is the 12-character button token. The dimension is the string compared on every
     * click, and started is a System.nanoTime reading used for expiry. blocks and journal record
     * the permissions held when searching, which session() re-checks.
     */
    private record Session(String id, String dimension, long started, SearchQuery query,
                           SearchSources.Found found, boolean blocks, boolean journal) {
    }
}
