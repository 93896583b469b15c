/*
 * Implements the Summary command family. It summarises container history at a block position over
 * a time window, then lets the same caller page through rows, list a row's records and open one
 * record's details. Summary parses the window through SearchQuery, builds a ContainerSummary from
 * HistoryData, and caches it as a Session per caller in a per-server map. The follow-up Page,
 * Records and Details commands name the summary by its random id and succeed only while it is the
 * caller's current, unexpired session and the caller is in the same dimension. Rendering goes to
 * ContainerSummaryViews and single-record inspection to HistoryCommands.
 */
package net.zalmebex.blockmemory.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.zalmebex.blockmemory.config.BlockMemoryConfig;
import net.zalmebex.blockmemory.config.BlockMemoryPermissions;
import net.zalmebex.blockmemory.history.ContainerSummary;
import net.zalmebex.blockmemory.history.HistoryData;
import net.zalmebex.blockmemory.search.SearchQuery;

final class ContainerSummaryCommands {
    /**
     * 300,000,000,000 ns is 300 s, so a session lasts five minutes from creation; paging does not
     * reset started.
     */
    private static final long SESSION_NANOS = 300_000_000_000L;
    /**
     * Caps the summed weights of one server's sessions, where a session's weight is one per row
     * plus one per record in each row.
     */
    private static final long CACHE_WEIGHT = 250_000L;
    /**
     * Keyed weakly by server. Each inner map is keyed by an owner string and kept in insertion
     * order, so its first key is always the oldest remaining session.
     */
    private static final Map<net.minecraft.server.MinecraftServer, LinkedHashMap<String, Session>> SESSIONS = new WeakHashMap<>();

    /**
     * Captured once at creation: alongside the summary it holds the dimension, the nanoTime start,
     * its weight, the data's skipped and invalid counts, the read-only flag, and the container and
     * hopper config values at that moment.
     */
    record Session(String id, String dimension, long started, ContainerSummary summary, long weight,
                   long skipped, int invalid, boolean readOnly, boolean containers, boolean hoppers) {
    }

    private ContainerSummaryCommands() {
    }

    /**
     * With no argument the window is 24h at HistoryCommands.target, and Records without a page
     * shows page 1. The integer and long arguments reject values below 1 when parsed. The literals
     * Page, Records and Details sit beside the time word argument, and Brigadier takes a matching
     * literal before trying arguments, so "Summary Page ..." reaches the page handler instead of
     * being read as a time.
     */
    static LiteralArgumentBuilder<net.minecraft.class_2168> build() {
        return net.minecraft.class_2170.method_9247("Summary")
            .requires(ContainerSummaryCommands::canView)
            .executes(context -> create(context.getSource(), HistoryCommands.target(context.getSource()), "24h"))
            .then(net.minecraft.class_2170.method_9244("time", com.mojang.brigadier.arguments.StringArgumentType.word())
                .suggests((context, suggestions) -> net.minecraft.class_2172.method_9265(List.of("10m", "1h", "24h", "7d", "all"), suggestions))
                .executes(context -> create(context.getSource(), HistoryCommands.target(context.getSource()),
                    com.mojang.brigadier.arguments.StringArgumentType.getString(context, "time")))
                .then(net.minecraft.class_2170.method_9244("position", net.minecraft.class_2262.method_9698())
                    .executes(context -> create(context.getSource(), net.minecraft.class_2262.method_48299(context, "position"),
                        com.mojang.brigadier.arguments.StringArgumentType.getString(context, "time")))))
            .then(net.minecraft.class_2170.method_9247("Page")
                .then(net.minecraft.class_2170.method_9244("summary", com.mojang.brigadier.arguments.StringArgumentType.word())
                    .then(net.minecraft.class_2170.method_9244("page", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1))
                        .executes(context -> page(context.getSource(),
                            com.mojang.brigadier.arguments.StringArgumentType.getString(context, "summary"),
                            com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(context, "page"))))))
            .then(net.minecraft.class_2170.method_9247("Records")
                .then(net.minecraft.class_2170.method_9244("summary", com.mojang.brigadier.arguments.StringArgumentType.word())
                    .then(net.minecraft.class_2170.method_9244("row", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1))
                        .executes(context -> records(context.getSource(),
                            com.mojang.brigadier.arguments.StringArgumentType.getString(context, "summary"),
                            com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(context, "row"), 1))
                        .then(net.minecraft.class_2170.method_9244("page", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1))
                            .executes(context -> records(context.getSource(),
                                com.mojang.brigadier.arguments.StringArgumentType.getString(context, "summary"),
                                com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(context, "row"),
                                com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(context, "page")))))))
            .then(net.minecraft.class_2170.method_9247("Details")
                .then(net.minecraft.class_2170.method_9244("summary", com.mojang.brigadier.arguments.StringArgumentType.word())
                    .then(net.minecraft.class_2170.method_9244("row", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1))
                        .then(net.minecraft.class_2170.method_9244("record", com.mojang.brigadier.arguments.LongArgumentType.longArg(1L))
                            .executes(context -> details(context.getSource(),
                                com.mojang.brigadier.arguments.StringArgumentType.getString(context, "summary"),
                                com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(context, "row"),
                                com.mojang.brigadier.arguments.LongArgumentType.getLong(context, "record")))))));
    }

    private static boolean canView(net.minecraft.class_2168 source) {
        return BlockMemoryPermissions.has(source, "blockmemory.investigation.view");
    }

    private static int create(net.minecraft.class_2168 source, net.minecraft.class_2338 position, String time) {
        // Permission is checked again here even though requires already gates the node.
        if (!canView(source)) return denied(source);
        try {
            // The time word is wrapped as a time: filter, so "7d" is parsed as "time:7d". A word
            // that cannot be parsed raises IllegalArgumentException, whose message is relayed to
            // the caller in the catch below.
            SearchQuery query = SearchQuery.parse("time:" + time, System.currentTimeMillis());
            HistoryData data = HistoryData.get(source.method_9225());
            // Keeps only entries with a non-empty item list whose time falls between since and
            // until, both ends inclusive.
            ContainerSummary summary = ContainerSummary.create(data.latest(position,
                entry -> !entry.items().isEmpty() && entry.timeMillis() >= query.since()
                    && entry.timeMillis() <= query.until(), 0, Integer.MAX_VALUE), position, query.since(), query.until());
            // The weight is rows plus records; for example, three rows holding 10, 0 and 4 records
            // weigh 3 + 14 = 17.
            Session session = new Session(UUID.randomUUID().toString(),
                source.method_9225().method_27983().method_29177().toString(), System.nanoTime(), summary,
                summary.rows().stream().mapToLong(row -> 1L + row.records().size()).sum(), data.skippedRecords(),
                data.invalidRecords(), data.readOnly(), BlockMemoryConfig.HISTORY_CONTAINERS.get(),
                BlockMemoryConfig.HISTORY_HOPPERS.get());
            LinkedHashMap<String, Session> sessions = sessions(source.method_9211());
            // Dropping the caller's previous session first invalidates that session's links and
            // frees its weight before eviction is measured. The later put then places the caller
            // last in order.
            sessions.remove(owner(source));
            // Evict the oldest sessions until the new one fits the count and weight limits
            long used = sessions.values().stream().mapToLong(Session::weight).sum();
            // For example, with 249,990 already used and a new weight of 17, the oldest sessions
            // are removed until the total is at most 250,000. The loop also stops once the map is
            // empty, so a single session heavier than CACHE_WEIGHT is still stored.
            while (!sessions.isEmpty() && (sessions.size() >= 16 || used + session.weight() > CACHE_WEIGHT)) {
                used -= sessions.remove(sessions.keySet().iterator().next()).weight();
            }
            sessions.put(owner(source), session);
            // Shows page 1 at once, and the view's return value becomes the command result.
            return ContainerSummaryViews.show(source, session, 1);
        } catch (IllegalArgumentException exception) {
            source.method_9213(net.minecraft.class_2561.method_43470("[BlockMemory] " + exception.getMessage()));
        } catch (ArithmeticException exception) {
            // An ArithmeticException thrown while building the summary is reported with a fixed
            // message instead of propagating.
            source.method_9213(net.minecraft.class_2561.method_43470("[BlockMemory] Recorded item totals are too large to summarise safely."));
        }
        return 0;
    }

    /**
     * Every lookup prunes sessions whose age has reached SESSION_NANOS, so expiry happens on
     * access rather than on a timer. Because nanoTime is monotonic, ages stay correct across
     * wall-clock changes.
     */
    private static LinkedHashMap<String, Session> sessions(net.minecraft.server.MinecraftServer server) {
        LinkedHashMap<String, Session> sessions = SESSIONS.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
        long now = System.nanoTime();
        sessions.values().removeIf(session -> now - session.started() >= SESSION_NANOS);
        return sessions;
    }

    private static String owner(net.minecraft.class_2168 source) {
        // Sources with a method_9228() entity are keyed by that entity's method_5667() string; all
        // others are keyed by method_9214().
        return source.method_9228() == null ? source.method_9214() : source.method_9228().method_5667().toString();
    }

    private static int denied(net.minecraft.class_2168 source) {
        source.method_9213(net.minecraft.class_2561.method_43470("[BlockMemory] Container summaries require blockmemory.investigation.view."));
        return 0;
    }

    /**
     * Returns null after messaging the caller in all three failure cases: missing permission, an
     * id that is not the caller's current unexpired session, or a different dimension.
     */
    private static Session session(net.minecraft.class_2168 source, String id) {
        if (!canView(source)) { denied(source); return null; }
        Session session = sessions(source.method_9211()).get(owner(source));
        if (session == null || !session.id().equals(id)) {
            source.method_9213(net.minecraft.class_2561.method_43470("[BlockMemory] That summary has expired or was replaced. Run Summary again."));
            return null;
        }
        return CommandText.inDimension(source, session.dimension()) ? session : null;
    }

    private static int page(net.minecraft.class_2168 source, String id, int page) {
        Session session = session(source, id);
        return session == null ? 0 : ContainerSummaryViews.show(source, session, page);
    }

    private static ContainerSummary.Row row(net.minecraft.class_2168 source, Session session, int row) {
        // Rows are 1-based in commands. The upper bound is checked here before converting to the
        // 0-based list index.
        if (row < 1 || row > session.summary().rows().size()) {
            source.method_9213(net.minecraft.class_2561.method_43470("[BlockMemory] That row is not in this summary."));
            return null;
        }
        return session.summary().rows().get(row - 1);
    }

    private static int records(net.minecraft.class_2168 source, String id, int row, int page) {
        Session session = session(source, id);
        if (session == null) return 0;
        ContainerSummary.Row selected = row(source, session, row);
        return selected == null ? 0 : ContainerSummaryViews.records(source, session, selected, row, page);
    }

    private static int details(net.minecraft.class_2168 source, String id, int row, long record) {
        Session session = session(source, id);
        if (session == null) return 0;
        ContainerSummary.Row selected = row(source, session, row);
        if (selected == null) return 0;
        // A record id is accepted only if it belongs to the chosen row of this session, so a
        // summary link cannot open a history id outside that row.
        if (selected.records().stream().noneMatch(entry -> entry.id() == record)) {
            source.method_9213(net.minecraft.class_2561.method_43470("[BlockMemory] That record is not in this summary row."));
            return 0;
        }
        // Hands the checked id to HistoryCommands.inspect and returns its result.
        return HistoryCommands.inspect(source, record);
    }
}
