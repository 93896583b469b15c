/*
 * Turns filter text such as player:Alex time:24h into an immutable set of checks and applies them
 * to result rows. parse splits the text with tokens and collects each key:value pair once. It then
 * validates every value up front, deriving the time window from now, the radius, the action set
 * and normalized block and item IDs, and reports any problem as an IllegalArgumentException with a
 * user-facing message. matches later tests a SearchRow against those values and against a Scope
 * that the caller resolves separately, because player names, saved areas and the radius center are
 * not known here. completionStart follows the same quote rules as tokens, so completion sees the
 * same token boundaries.
 */
package net.zalmebex.blockmemory.search;

import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A parsed, read-only set of search filters. */
public final class SearchQuery {

    /**
     * Every key parse accepts; a key outside this list fails the whole query.
     */
    public static final List<String> KEYS = List.of(
            "player", "time", "radius", "area", "action", "block", "item", "since", "until");

    /**
     * A positive integer with no leading zero, then one unit letter: 30m and 7d match, while 0h,
     * 1.5h and 10 do not.
     */
    private static final Pattern DURATION = Pattern.compile("([1-9][0-9]*)([smhdw])");
    /**
     * Lowercase namespace, colon, lowercase path; identifier adds the minecraft: namespace before
     * this check when none is given.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    /**
     * 36500 days in milliseconds; duration rejects anything longer.
     */
    private static final long MAX_DURATION = 36500L * 86_400_000L;

    /**
     * Raw trimmed values under lowercase keys, in the order typed; player() and area() read their
     * unresolved text from here.
     */
    private final Map<String, String> options;
    private final Set<SearchRow.Action> actions;
    /**
     * Inclusive epoch-millisecond bounds; parse ensures 0 <= since <= until <= now.
     */
    private final long since;
    private final long until;
    /**
     * Null when no radius: was given, otherwise 0 to 512.
     */
    private final Integer radius;
    /**
     * Fully qualified IDs, or null when the filter is absent.
     */
    private final String block;
    private final String item;

    private SearchQuery(Map<String, String> options, Set<SearchRow.Action> actions,
                        long since, long until, Integer radius, String block, String item) {
        // Copies are taken so later changes to the caller's collections don't reach the query, and
        // the LinkedHashMap keeps the typed key order for options().
        this.options = Collections.unmodifiableMap(new LinkedHashMap<>(options));
        this.actions = Set.copyOf(actions);
        this.since = since;
        this.until = until;
        this.radius = radius;
        this.block = block;
        this.item = item;
    }

    /** Parse and validate the entire query before any player data is touched. */
    public static SearchQuery parse(String text, long now) {
        // now must be non-negative because it becomes until when no until: is given and caps every
        // window.
        if (text == null || text.length() > 2048 || now < 0L) {
            throw new IllegalArgumentException("Search text must be at most 2048 characters.");
        }
        Map<String, String> options = new LinkedHashMap<>();
        for (String token : tokens(text)) {
            int separator = token.indexOf(':');
            // A separator below 1 means no colon or a leading colon, and a final colon means an
            // empty value; only the first colon splits, so block:minecraft:stone gives key block
            // and value minecraft:stone.
            if (separator < 1 || separator == token.length() - 1) {
                throw new IllegalArgumentException("Use key:value filters, for example player:Alex time:24h.");
            }
            // Keys are case-insensitive; values keep their case and are checked by their own rules
            // below.
            String key = token.substring(0, separator).toLowerCase(Locale.ROOT);
            String value = token.substring(separator + 1).trim();
            if (!KEYS.contains(key)) {
                throw new IllegalArgumentException("Unknown search filter '" + key
                        + "'. Use /Blockmemory Search Help.");
            }
            // putIfAbsent returns the earlier value for a repeated key, so player:A player:B fails
            // instead of silently keeping one.
            if (value.isEmpty() || options.putIfAbsent(key, value) != null) {
                throw new IllegalArgumentException("Give '" + key + "' exactly once with a non-empty value.");
            }
        }
        // time: and since: both set the start of the window, so only one may be given.
        if (options.containsKey("time") && options.containsKey("since")) {
            throw new IllegalArgumentException("Use time: for a duration, or since: for a date, rather than both.");
        }

        // A future until: is clamped to now rather than rejected.
        long until = options.containsKey("until") ? Math.min(now, instant(options.get("until"))) : now;
        long since;
        if (options.containsKey("since")) {
            since = instant(options.get("since"));
        } else {
            // Without time: or since: the window is the last 24 hours; for time:7d, since is until
            // minus 604,800,000 ms, floored at 0 so it never goes negative.
            String duration = options.getOrDefault("time", "24h");
            since = duration.equalsIgnoreCase("all") ? 0L : Math.max(0L, until - duration(duration));
        }
        // Only an explicit since: can trip this, for example one later than now, because the
        // duration branch never yields a start after until.
        if (since > until) {
            throw new IllegalArgumentException("The start of the time range must not be after its end.");
        }

        Integer radius = null;
        if (options.containsKey("radius")) {
            String value = options.get("radius");
            try {
                // The digit-only check rejects a leading sign, which Integer.valueOf would accept;
                // a value too large for int also ends in the catch.
                if (!value.matches("[0-9]+")) throw new NumberFormatException();
                radius = Integer.valueOf(value);
                if (radius < 0 || radius > 512) throw new NumberFormatException();
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("radius: must be a whole number from 0 to 512 blocks.");
            }
        }

        Set<SearchRow.Action> actions = EnumSet.noneOf(SearchRow.Action.class);
        // Defaults to all; comma-separated names match the enum case-insensitively, so
        // action:place,withdraw selects two actions.
        String action = options.getOrDefault("action", "all");
        if (action.equalsIgnoreCase("all")) {
            actions.addAll(EnumSet.allOf(SearchRow.Action.class));
        } else {
            // The -1 limit keeps empty pieces, so place, or place,,remove produces an empty name
            // that fails valueOf.
            for (String name : action.split(",", -1)) {
                try {
                    actions.add(SearchRow.Action.valueOf(name.toUpperCase(Locale.ROOT)));
                } catch (IllegalArgumentException exception) {
                    throw new IllegalArgumentException("action: accepts place, remove, deposit, withdraw, setting or all.");
                }
            }
        }

        String player = options.get("player");
        // A name is 1 to 16 letters, digits or underscores; anything else must be a UUID.
        // Comparing UUID.toString with the input, ignoring case, admits only the full 36-character
        // dashed form, since fromString also accepts shorter spellings.
        if (player != null && !player.matches("[A-Za-z0-9_]{1,16}")) {
            try {
                if (!UUID.fromString(player).toString().equalsIgnoreCase(player)) {
                    // Thrown inside the try so it reaches the same catch as a fromString failure
                    // and gives one message.
                    throw new IllegalArgumentException();
                }
            } catch (IllegalArgumentException exception) {
                throw new IllegalArgumentException("player: must be an exact player name or a full UUID.");
            }
        }
        // player and area stay as text for the caller to resolve into a Scope; only block and item
        // are normalized here.
        return new SearchQuery(options, actions, since, until, radius,
                identifier(options.get("block")), identifier(options.get("item")));
    }

    /**
     * Returns null for an absent filter; stone becomes minecraft:stone, while Stone fails because
     * the pattern allows only lowercase.
     */
    private static String identifier(String value) {
        if (value == null) return null;
        String qualified = value.contains(":") ? value : "minecraft:" + value;
        if (!IDENTIFIER.matcher(qualified).matches()) {
            throw new IllegalArgumentException(
                    "Block and item filters need an ID such as minecraft:stone or example:machine.");
        }
        return qualified;
    }

    private static long instant(String value) {
        try {
            // Instant.parse needs ISO-8601 instant text; instants before 1970 are rejected so the
            // bounds stay non-negative, and toEpochMilli overflow for far-off instants ends in the
            // same catch.
            long millis = Instant.parse(value).toEpochMilli();
            if (millis < 0L) throw new IllegalArgumentException();
            return millis;
        } catch (DateTimeException | ArithmeticException | IllegalArgumentException exception) {
            throw new IllegalArgumentException(
                    "Use an ISO timestamp for since:/until:, for example 2026-10-01T00:00:00Z.");
        }
    }

    private static long duration(String value) {
        // Lowercasing first lets 24H pass; for 30m, group 1 is 30 and group 2 is m.
        Matcher matcher = DURATION.matcher(value.toLowerCase(Locale.ROOT));
        if (!matcher.matches()) {
            throw new IllegalArgumentException("time: accepts a positive duration such as 30m, 24h or 7d, or all.");
        }
        try {
            long unit = switch (matcher.group(2)) {
                case "s" -> 1_000L;
                case "m" -> 60_000L;
                case "h" -> 3_600_000L;
                case "d" -> 86_400_000L;
                case "w" -> 604_800_000L;
                // The pattern admits only the five units above, but a switch expression on a
                // String still needs a default.
                default -> throw new IllegalArgumentException();
            };
            // For 2w this is 2 × 604,800,000 = 1,209,600,000 ms. Digit strings too long for a long
            // throw NumberFormatException and products past Long.MAX_VALUE throw
            // ArithmeticException; both are reported as the 36500-day limit.
            long duration = Math.multiplyExact(Long.parseLong(matcher.group(1)), unit);
            if (duration > MAX_DURATION) throw new ArithmeticException();
            return duration;
        } catch (NumberFormatException | ArithmeticException exception) {
            throw new IllegalArgumentException("time: must not exceed 36500 days.");
        }
    }

    /** Split on unquoted whitespace; inside quotes only the quote/backslash escapes are special. */
    public static List<String> tokens(String text) {
        List<String> result = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean quoted = false;
        boolean escaped = false;
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            // After a backslash inside quotes, only a quote or a backslash may follow, and it is
            // kept literally, so backslash-quote yields a quote inside a quoted value.
            if (escaped) {
                if (character != '"' && character != '\\') {
                    throw new IllegalArgumentException("Only quotes and backslashes can be escaped inside a quoted value.");
                }
                token.append(character);
                escaped = false;
            } else if (quoted && character == '\\') {
                escaped = true;
            } else if (character == '"') {
                quoted = !quoted;
            } else if (Character.isWhitespace(character) && !quoted) {
                // Runs of whitespace produce no empty tokens.
                if (!token.isEmpty()) {
                    result.add(token.toString());
                    token.setLength(0);
                }
            } else {
                token.append(character);
            }
        }
        // An unclosed quote, or a backslash left as the last character inside quotes, invalidates
        // the whole text.
        if (quoted || escaped) {
            throw new IllegalArgumentException("Close the quoted filter value.");
        }
        if (!token.isEmpty()) result.add(token.toString());
        return result;
    }

    /** Return the index where the last unquoted token begins, for completion. */
    public static int completionStart(String arguments) {
        boolean quoted = false;
        boolean escaped = false;
        int start = 0;
        // Tracks quotes and escapes like tokens but never throws, so unfinished input such as an
        // open quote still gets an index. start moves past each unquoted whitespace character, so
        // player:Alex ti gives 12, the index of t, and trailing whitespace gives the length.
        for (int i = 0; i < arguments.length(); i++) {
            char character = arguments.charAt(i);
            if (escaped) {
                escaped = false;
            } else if (quoted && character == '\\') {
                escaped = true;
            } else if (character == '"') {
                quoted = !quoted;
            } else if (!quoted && Character.isWhitespace(character)) {
                start = i + 1;
            }
        }
        return start;
    }

    /** Evaluate a row against every filter. */
    public boolean matches(SearchRow row, Scope scope) {
        return matches(row, scope, true);
    }

    /** Evaluate all filters except block:. */
    public boolean matchesIgnoringBlock(SearchRow row, Scope scope) {
        // Lets a caller tell whether a row failed only on block:, which SearchSources uses to
        // count hits whose block type was never recorded.
        return matches(row, scope, false);
    }

    private boolean matches(SearchRow row, Scope scope, boolean includeBlock) {
        // Rows with a time of 0 or less never match, even with time:all; both ends of the window
        // are inclusive.
        if (row.timeMillis() <= 0L || row.timeMillis() < since || row.timeMillis() > until
                || !actions.contains(row.action())) {
            return false;
        }
        // Compares the UUID resolved into the scope, not the typed text. A player filter without a
        // resolved scope player rejects every row, and a row with no player never matches it.
        if (player() != null && (scope.player() == null
                || !scope.player().equals(row.playerId()))) {
            return false;
        }
        // block and item compare exact qualified IDs; rows hold empty strings rather than null, so
        // a set filter never matches a row that lacks that value.
        if (includeBlock && block != null && !block.equals(row.blockId())) {
            return false;
        }
        if (item != null && !item.equals(row.itemId())) {
            return false;
        }
        // Uses the scope's resolved Bounds; as with player, an area filter without bounds in the
        // scope rejects everything.
        if (area() != null && (scope.area() == null
                || !scope.area().contains(row.x(), row.y(), row.z()))) {
            return false;
        }
        // Three-dimensional distance from the scope center, compared squared and in double so
        // large coordinate differences can't overflow int; with radius 5, an offset of (3, 4, 0)
        // gives 9 + 16 = 25 <= 25 and matches.
        if (radius != null) {
            double deltaX = (double) row.x() - scope.centerX();
            double deltaY = (double) row.y() - scope.centerY();
            double deltaZ = (double) row.z() - scope.centerZ();
            return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ
                    <= (double) radius * radius;
        }
        return true;
    }
    public Map<String, String> options() { return options; }
    public Set<SearchRow.Action> actions() { return actions; }
    /**
     * These return the raw filter text; the resolved UUID and bounds exist only in a Scope.
     */
    public String player() { return options.get("player"); }
    public String area() { return options.get("area"); }
    public String block() { return block; }
    public String item() { return item; }
    public Integer radius() { return radius; }
    public long since() { return since; }
    public long until() { return until; }
    /**
     * Tells an explicit action: from the default all, which actions() alone can't show.
     */
    public boolean actionSpecified() { return options.containsKey("action"); }

    /** Inclusive saved-area box: chunk coordinates horizontally, block coordinates vertically. */
    public record Bounds(int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ,
                         int minY, int maxY) {
        /**
         * Rejects inverted ranges, so contains can rely on min <= max on every axis.
         */
        public Bounds { if (minChunkX > maxChunkX || minChunkZ > maxChunkZ || minY > maxY) throw new IllegalArgumentException("Invalid saved-area bounds."); }
        public boolean contains(int x, int y, int z) {
            // floorDiv rounds toward negative infinity, so x = -1 falls in chunk -1 rather than
            // the chunk 0 that -1 / 16 would give.
            int chunkX = Math.floorDiv(x, 16), chunkZ = Math.floorDiv(z, 16);
            return y >= minY && y <= maxY && chunkX >= minChunkX && chunkX <= maxChunkX
                    && chunkZ >= minChunkZ && chunkZ <= maxChunkZ;
        }
    }

    /** Command-source data resolved once before rows are matched. */
    public record Scope(UUID player, Bounds area, int centerX, int centerY, int centerZ) {}
}
