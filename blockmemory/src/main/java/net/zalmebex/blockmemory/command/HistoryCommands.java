/*
 * Builds the command trees for a per-dimension block history journal: paged listings,
 * single-record inspection, coverage status, JSON export, two-step pruning, position-based
 * container and machine views, and block monitors. Each tree node checks a view or manage
 * permission and then passes the parsed arguments to a private handler. That handler reads the
 * current dimension's HistoryData and sends text lines back to the command source. Every listing
 * goes through list, which takes a filter, an optional position and a command prefix that it
 * reuses for clickable page links. Pruning needs two calls in order: Preview stores a request in
 * the static PENDING map, and a matching Confirm from the same actor and dimension must consume it
 * within sixty seconds.
 */
package net.zalmebex.blockmemory.command;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2262;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2487;
import net.minecraft.class_2520;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2586;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_5218;
import net.minecraft.class_7923;
import net.zalmebex.blockmemory.config.BlockMemoryConfig;
import net.zalmebex.blockmemory.config.BlockMemoryPermissions;
import net.zalmebex.blockmemory.data.BlockMemoryData;
import net.zalmebex.blockmemory.history.HistoryData;
import net.zalmebex.blockmemory.history.HistoryEntry;
import net.zalmebex.blockmemory.history.HistoryMonitors;
import net.zalmebex.blockmemory.history.HistoryText;

public final class HistoryCommands {
    /**
     * Holds at most one outstanding prune preview per actor and dimension, because a second
     * Preview from the same key overwrites the first. Expired entries are swept only at the start
     * of each prune call, and clearPending empties the whole map.
     */
    private static final Map<PruneKey, PruneRequest> PENDING = new HashMap<>();

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private HistoryCommands() {
    }

    /**
     * Actor is the player's UUID text for player sources and the source name otherwise, and
     * dimension is the world key's identifier text. Because of this, a preview made in one
     * dimension cannot be confirmed from another.
     */
    private record PruneKey(String actor, String dimension) {
    }

    /**
     * Days must match the Confirm argument, and cutoff is the epoch-millisecond boundary fixed
     * when the preview ran. Expires is the deadline for Confirm, and ids is the candidate list
     * captured at preview time, passed unchanged to the prune.
     */
    private record PruneRequest(int days, long cutoff, long expires, List<Long> ids) {
    }

    /**
     * Every branch needs view permission, and Prune also needs manage permission. Page arguments
     * run from 1 to 100000 and export limits from 1 to 5000 with a default of 1000. Export without
     * Before passes Long.MAX_VALUE, so every id passes the strict less-than filter.
     */
    public static LiteralArgumentBuilder<class_2168> journal() {
        // The Details branch runs inspect only when CommandText.inDimension accepts the greedy
        // dimension text, and returns 0 otherwise. This is the command behind the [DETAILS] links
        // that list builds, so a click from another dimension does not show a record with a
        // matching id there.
        return class_2170.method_9247("Journal").requires(HistoryCommands::canView)
                .executes(context -> list(context.getSource(), null, entry -> true, 1, "/Blockmemory Journal "))
                .then(class_2170.method_9244("page", IntegerArgumentType.integer(1, 100_000))
                        .executes(context -> list(context.getSource(), null, entry -> true,
                                IntegerArgumentType.getInteger(context, "page"), "/Blockmemory Journal ")))
                .then(class_2170.method_9247("Inspect").then(class_2170.method_9244("id", LongArgumentType.longArg(1))
                        .executes(context -> inspect(context.getSource(), LongArgumentType.getLong(context, "id")))))
                .then(class_2170.method_9247("Details").then(class_2170.method_9244("id", LongArgumentType.longArg(1))
                        .then(class_2170.method_9244("dimension", StringArgumentType.greedyString())
                                .executes(context -> CommandText.inDimension(context.getSource(),
                                        StringArgumentType.getString(context, "dimension"))
                                        ? inspect(context.getSource(), LongArgumentType.getLong(context, "id")) : 0))))
                .then(class_2170.method_9247("Player")
                        .then(class_2170.method_9244("player", StringArgumentType.word())
                                .executes(context -> playerHistory(context.getSource(),
                                        StringArgumentType.getString(context, "player"), 1))
                                .then(class_2170.method_9244("page", IntegerArgumentType.integer(1, 100_000))
                                        .executes(context -> playerHistory(context.getSource(),
                                                StringArgumentType.getString(context, "player"),
                                                IntegerArgumentType.getInteger(context, "page"))))))
                .then(class_2170.method_9247("Status").executes(context -> status(context.getSource())))
                .then(class_2170.method_9247("Batch")
                        .then(class_2170.method_9244("id", LongArgumentType.longArg(1))
                                .executes(context -> batchHistory(context.getSource(),
                                        LongArgumentType.getLong(context, "id"), 1))
                                .then(class_2170.method_9244("page", IntegerArgumentType.integer(1, 100_000))
                                        .executes(context -> batchHistory(context.getSource(),
                                                LongArgumentType.getLong(context, "id"),
                                                IntegerArgumentType.getInteger(context, "page"))))))
                .then(class_2170.method_9247("Export")
                        .executes(context -> export(context.getSource(), 1_000, Long.MAX_VALUE))
                        .then(class_2170.method_9244("limit", IntegerArgumentType.integer(1, 5_000))
                                .executes(context -> export(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "limit"), Long.MAX_VALUE)))
                        .then(class_2170.method_9247("Before").then(class_2170.method_9244("id", LongArgumentType.longArg(1))
                                .executes(context -> export(context.getSource(), 1_000,
                                        LongArgumentType.getLong(context, "id")))
                                .then(class_2170.method_9244("limit", IntegerArgumentType.integer(1, 5_000))
                                        .executes(context -> export(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "limit"),
                                                LongArgumentType.getLong(context, "id")))))))
                .then(class_2170.method_9247("Prune")
                        .requires(HistoryCommands::canManage)
                        .then(pruneBranch("Preview", false))
                        .then(pruneBranch("Confirm", true)));
    }

    /**
     * Keeps only entries that HistoryText.playerAction accepts and that carry a player UUID. The
     * argument is compared case-insensitively against both the stored name and the UUID text, so
     * either form finds the same rows. The player argument stays in the prefix, so page links
     * repeat the same filter.
     */
    private static int playerHistory(class_2168 source, String player, int page) {
        return list(source, null, entry -> HistoryText.playerAction(entry)
                && entry.playerId() != null
                && (player.equalsIgnoreCase(entry.playerName())
                || player.equalsIgnoreCase(entry.playerId().toString())),
                page, "/Blockmemory Journal Player " + player + " ");
    }

    /**
     * Uses exact equality on batchId with no position restriction, so one batch can span many
     * blocks in the listing.
     */
    private static int batchHistory(class_2168 source, long batch, int page) {
        return list(source, null, entry -> entry.batchId() == batch, page,
                "/Blockmemory Journal Batch " + batch + " ");
    }

    /**
     * Preview and Confirm share this argument shape (days 1 to 36500), so the same number can be
     * typed in both steps, as prune requires.
     */
    private static LiteralArgumentBuilder<class_2168> pruneBranch(String name, boolean confirm) {
        return class_2170.method_9247(name).then(class_2170.method_9244("days", IntegerArgumentType.integer(1, 36_500))
                .executes(context -> prune(context.getSource(),
                        IntegerArgumentType.getInteger(context, "days"), confirm)));
    }

    /**
     * Shows only entries with at least one item change at the position, and attaches the
     * ContainerSummaryCommands subtree under the same literal.
     */
    public static LiteralArgumentBuilder<class_2168> containers() {
        return atPosition("Containers", entry -> !entry.items().isEmpty()).then(ContainerSummaryCommands.build());
    }

    /**
     * Shows only entries with at least one setting change at the position.
     */
    public static LiteralArgumentBuilder<class_2168> machines() {
        return atPosition("Machine", entry -> !entry.settings().isEmpty());
    }

    /**
     * Offers three forms: with no argument the block the player is looking at is used through
     * target, a position argument is used as given, and a position followed by a page selects a
     * later page. The bare form fails for sources that target cannot resolve to a player looking
     * at a block.
     */
    private static LiteralArgumentBuilder<class_2168> atPosition(
            String name, Predicate<HistoryEntry> filter
    ) {
        return class_2170.method_9247(name).requires(HistoryCommands::canView)
                .executes(context -> blockHistory(context.getSource(), target(context.getSource()), name, filter, 1))
                .then(class_2170.method_9244("position", class_2262.method_9698())
                        .executes(context -> blockHistory(context.getSource(),
                                class_2262.method_48299(context, "position"), name, filter, 1))
                        .then(class_2170.method_9244("page", IntegerArgumentType.integer(1, 100_000))
                                .executes(context -> blockHistory(context.getSource(),
                                        class_2262.method_48299(context, "position"), name, filter,
                                        IntegerArgumentType.getInteger(context, "page")))));
    }

    /**
     * Builds the page-link prefix from the block coordinates, for example "/Blockmemory Containers
     * 10 64 -3 ", so the page 2 link ends "-3 2". list also chooses its title from this prefix, so
     * the literal name and the prefix text must stay in step.
     */
    private static int blockHistory(
            class_2168 source, class_2338 position, String name,
            Predicate<HistoryEntry> filter, int page
    ) {
        return list(source, position, filter, page, "/Blockmemory " + name + " "
                + position.method_10263() + " " + position.method_10264() + " " + position.method_10260() + " ");
    }

    /**
     * The bare literal lists monitors for anyone with view or manage permission, while Add, Remove
     * and Fields each require manage permission. Fields with no path lists the top-level names.
     */
    public static LiteralArgumentBuilder<class_2168> monitors() {
        return class_2170.method_9247("Monitor").requires(
                        source -> canView(source) || canManage(source))
                .executes(context -> listMonitors(context.getSource()))
                .then(monitorBranch("Add", true))
                .then(monitorBranch("Remove", false))
                .then(class_2170.method_9247("Fields").requires(HistoryCommands::canManage)
                        .executes(context -> fields(context.getSource(), ""))
                        .then(class_2170.method_9244("path", StringArgumentType.word())
                                .executes(context -> fields(context.getSource(),
                                        StringArgumentType.getString(context, "path")))));
    }

    /**
     * Add and Remove share this shape. The boolean decides the branch taken in monitor, and the
     * bare form targets the looked-at block.
     */
    private static LiteralArgumentBuilder<class_2168> monitorBranch(String name, boolean add) {
        return class_2170.method_9247(name).requires(HistoryCommands::canManage)
                .executes(context -> monitor(context.getSource(), target(context.getSource()), add))
                .then(class_2170.method_9244("position", class_2262.method_9698())
                        .executes(context -> monitor(context.getSource(),
                                class_2262.method_9696(context, "position"), add)));
    }

    /**
     * Grants the read-only commands through the investigation view permission node.
     */
    private static boolean canView(class_2168 source) {
        return BlockMemoryPermissions.has(source, "blockmemory.investigation.view");
    }

    /**
     * Grants the changing commands (prune, monitor add and remove, fields) through the
     * investigation manage permission node.
     */
    private static boolean canManage(class_2168 source) {
        return BlockMemoryPermissions.has(source, "blockmemory.investigation.manage");
    }

    /**
     * Resolves the source to a player first; that call's CommandSyntaxException passes out
     * unchanged through the throws clause. It then casts a line of sight up to 8 blocks from the
     * player.
     */
    public static class_2338 target(class_2168 source)
            throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        class_239 hit = player.method_5745(8.0D, 0.0F, false);
        // Only a block hit whose type matches the block constant counts. A miss or any other
        // result falls through to the prompt asking for coordinates.
        if (hit instanceof class_3965 block && hit.method_17783() == class_239.class_240.field_1332) {
            return block.method_17777();
        }
        throw new SimpleCommandExceptionType(
                class_2561.method_43470("Look at a block within eight blocks, or provide coordinates.")
        ).create();
    }

    /**
     * Pages hold 15 rows: page n skips (n - 1) * 15 entries and asks for 16, so page 3 skips 30
     * and reads up to 16. A null position means any block in the dimension. It returns 1 when the
     * page has entries and 0 when it is empty.
     */
    private static int list(
            class_2168 source, class_2338 position,
            Predicate<HistoryEntry> filter, int page, String command
    ) {
        HistoryData data = HistoryData.get(source.method_9225());
        // One extra entry beyond the page size tells whether a next page exists.
        List<HistoryEntry> entries = data.latest(position, filter, (page - 1) * 15, 16);
        // Only the Containers and Machine prefixes get their own titles; the root, Player and
        // Batch listings all show "Journal".
        String title = command.startsWith("/Blockmemory Containers ")
                ? "Container history"
                : command.startsWith("/Blockmemory Machine ") ? "Machine history" : "Journal";
        source.method_45068(CommandText.title(title + " | page " + page));
        source.method_45068(
                CommandText.field("Dimension", source.method_9225().method_27983().method_29177())
        );
        // Only position-based views print the position line, because the journal-wide listings
        // pass null.
        if (position != null) {
            source.method_45068(CommandText.field("Position", HistoryText.position(position)));
        }
        // Page links are still added after this message, so a page past the end shows the notice
        // with just a previous-page link.
        if (entries.isEmpty()) {
            source.method_45068(class_2561.method_43470(
                    "No matching records. History starts when recording is enabled."
            ).method_27692(class_124.field_1080));
        }
        // The limit drops the look-ahead sixteenth entry. The viewer is null for non-player
        // sources, and HistoryText.time receives that null as it is.
        for (HistoryEntry entry : entries.stream().limit(15).toList()) {
            class_3222 viewer = source.method_9228() instanceof class_3222 player
                    ? player : null;
            // Builds the hover text: time, then block id and position, then the cause. A UUID line
            // is added only for player actions that have a UUID, which matches the filter
            // playerHistory uses.
            String details = HistoryText.time(viewer, entry.timeMillis())
                    + "\n" + entry.blockId()
                    + " | " + HistoryText.position(entry.position()) + "\n"
                    + HistoryText.cause(entry)
                    + (HistoryText.playerAction(entry) && entry.playerId() != null
                    ? "\nPlayer UUID: " + entry.playerId() : "");
            // Each row shows the id, actor, movement summary and position, with the details text
            // attached as hover on the row built so far. The trailing [DETAILS] part runs the
            // Details subcommand with this source's dimension id, so the record is looked up again
            // in that dimension when clicked.
            class_2561 line = class_2561.method_43470("#" + entry.id() + " ")
                    .method_27692(class_124.field_1075)
                    .method_10852(class_2561.method_43470(HistoryText.actor(entry))
                            .method_27692(class_124.field_1068))
                    .method_10852(class_2561.method_43470(" | " + HistoryText.movements(entry))
                            .method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(" | " + HistoryText.position(entry.position()))
                            .method_27692(class_124.field_1080))
                    .method_27694(style -> style.method_10949(
                            new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(details))
                    ))
                    .method_10852(class_2561.method_43470(" [DETAILS]").method_27694(style -> style
                            .method_10977(class_124.field_1054)
                            .method_10958(new class_2558(class_2558.class_2559.field_11750,
                                    "/Blockmemory Journal Details " + entry.id() + " "
                                            + source.method_9225().method_27983().method_29177()))));
            // Sends each row separately, so one message per record reaches the source.
            source.method_45068(line);
        }
        // The previous-page link appends page - 1 to the prefix; for example "/Blockmemory Journal
        // Batch 7 " on page 2 links to ".../Batch 7 1".
        if (page > 1) {
            source.method_45068(class_2561.method_43470("[PREVIOUS PAGE]")
                    .method_27694(style -> style.method_10977(class_124.field_1075)
                            .method_10958(new class_2558(
                                    class_2558.class_2559.field_11750, command + (page - 1)
                            ))));
        }
        // A next-page link appears only when latest returned the sixteenth look-ahead entry, so a
        // final page of exactly 15 gets no dead link.
        if (entries.size() > 15) {
            source.method_45068(class_2561.method_43470("[NEXT PAGE]")
                    .method_27694(style -> style.method_10977(class_124.field_1075)
                            .method_10958(new class_2558(
                                    class_2558.class_2559.field_11750, command + (page + 1)
                            ))));
        }
        // Warns on any listing when records were skipped or the journal is read-only, because
        // results may then be incomplete.
        if (data.skippedRecords() > 0 || data.readOnly()) {
            source.method_45068(class_2561.method_43470(
                    "Coverage has gaps. Use /Blockmemory Journal Status."
            ).method_27692(class_124.field_1054));
        }
        return entries.isEmpty() ? 0 : 1;
    }

    /**
     * Looks the id up only in the current dimension's data, so an id from another dimension
     * reports as not present. It returns 0 when missing and 1 otherwise.
     */
    public static int inspect(class_2168 source, long id) {
        HistoryEntry entry = HistoryData.get(source.method_9225()).entry(id);
        if (entry == null) {
            source.method_9213(class_2561.method_43470(
                    "[BlockMemory] That record is not present in this dimension."
            ));
            return 0;
        }
        // Passes a null viewer to HistoryText.time for non-player sources, as list does.
        class_3222 viewer = source.method_9228() instanceof class_3222 player ? player : null;
        source.method_45068(CommandText.title("Journal #" + id
                + " | batch " + entry.batchId()));
        source.method_45068(CommandText.field("Time",
                HistoryText.time(viewer, entry.timeMillis())));
        source.method_45068(CommandText.field("Location",
                source.method_9225().method_27983().method_29177() + " | "
                        + HistoryText.position(entry.position())));
        source.method_45068(CommandText.field("Block", entry.blockId()));
        source.method_45068(CommandText.field("Player", HistoryText.actor(entry)));
        // This switch covers all four cause constants with no default, so adding a cause to the
        // enum stops compilation here until a label is added.
        String cause = switch (entry.cause()) {
            case PLAYER_MENU -> "Direct inventory interaction";
            case PLAYER_BLOCK_USE -> "Direct block interaction";
            case AUTOMATED_TRANSFER -> "Automated inventory transfer";
            case OBSERVED_CHANGE -> "Observed change";
        };
        source.method_45068(CommandText.field("Source", cause));
        // Shows the UUID only for player actions that have one, so automated or observed records
        // never print a player UUID line.
        if (HistoryText.playerAction(entry) && entry.playerId() != null) {
            source.method_45068(CommandText.field("Player UUID", entry.playerId()));
        }
        // Appears only when a second position is recorded, such as the other inventory in a
        // transfer.
        if (entry.relatedPosition() != null) {
            source.method_45068(CommandText.field("Related inventory",
                    HistoryText.position(entry.relatedPosition())));
        }
        // A positive amount prints as "[DEPOSIT] +5" in one colour. Zero or negative amounts print
        // as withdrawals whose sign comes from the number itself, so -3 shows "[WITHDRAW] -3" and
        // 0 shows "[WITHDRAW] 0".
        for (HistoryEntry.ItemChange change : entry.items()) {
            class_1799 stack = change.item().stack();
            String itemName = HistoryText.itemName(change);
            class_2561 line = class_2561.method_43470((change.amount() > 0 ? "[DEPOSIT] +" : "[WITHDRAW] ")
                    + change.amount() + " " + itemName + " [" + change.item().itemId() + "]")
                    .method_27692(change.amount() > 0 ? class_124.field_1060 : class_124.field_1061);
            // Only non-empty stacks get the item hover; empty stacks keep the plain coloured line.
            if (!stack.method_7960()) {
                line = line.method_27661()
                        .method_27694(style -> style.method_10949(
                                new class_2568(class_2568.class_5247.field_24343, new class_2568.class_5249(stack))
                        ));
            }
            source.method_45068(line);
        }
        // Each setting change prints as its field name followed by "before -> after" using the
        // stored text values.
        for (HistoryEntry.SettingChange change : entry.settings()) {
            source.method_45068(CommandText.field(change.name(),
                    change.before() + " -> " + change.after()));
        }
        return 1;
    }

    /**
     * Reports record count against the configured record limit, monitor count, skipped captures,
     * estimated storage characters against its limits, and capture toggles. Problems are sent
     * afterwards on the error channel. It always returns 1.
     */
    public static int status(class_2168 source) {
        HistoryData data = HistoryData.get(source.method_9225());
        source.method_45068(class_2561.method_43470(
                        "[BlockMemory] Investigation coverage | "
                        + source.method_9225().method_27983().method_29177())
                .method_27695(class_124.field_1065, class_124.field_1067));
        source.method_45068(class_2561.method_43470("Records: " + data.size() + "/"
                + BlockMemoryConfig.HISTORY_RECORD_LIMIT.get()
                + " | monitors: " + data.monitors().size()
                + " | skipped captures/records: " + data.skippedRecords()));
        source.method_45068(class_2561.method_43470("Estimated serialized characters: "
                + data.estimatedCharacters()
                + "/" + BlockMemoryConfig.HISTORY_STORAGE_CHARACTER_LIMIT.get()
                + " | per-record limit: " + BlockMemoryConfig.HISTORY_RECORD_CHARACTER_LIMIT.get()));
        // A value of 0 means no gap has been recorded, so the line appears only after at least one
        // skip.
        if (data.lastSkippedMillis() > 0L) {
            class_3222 player = source.method_9228() instanceof class_3222 candidate
                    ? candidate : null;
            source.method_45068(class_2561.method_43470("Last capture gap: "
                    + HistoryText.time(player, data.lastSkippedMillis()))
                    .method_27692(class_124.field_1054));
        }
        source.method_45068(class_2561.method_43470("Container menu actions: "
                + BlockMemoryConfig.HISTORY_CONTAINERS.get()
                + " | hopper transfers: " + BlockMemoryConfig.HISTORY_HOPPERS.get()
                + " | setting snapshots: " + BlockMemoryConfig.HISTORY_SETTINGS.get()));
        source.method_45068(class_2561.method_43470(
                "Configured machine fields: "
                        + BlockMemoryConfig.HISTORY_MACHINE_FIELDS.get().size()
                        + ". Dedicated mod GUI packets and virtual storage networks need verified integrations."
        ).method_27692(class_124.field_1080));
        source.method_45068(class_2561.method_43470(
                "Direct inventory coverage requires a menu backed by a block entity. "
                        + "Entity inventories, slot wrappers and unloaded chunks are outside this capture path."
        ).method_27692(class_124.field_1080));
        // Read-only data also blocks monitor changes and pruning elsewhere in this class.
        if (data.readOnly()) {
            source.method_9213(class_2561.method_43470(
                    "Journal is read-only: unsupported schema or invalid saved records."
            ));
        }
        // Uses greater-or-equal, so with a limit of 50000 the paused warning already shows at
        // exactly 50000 records.
        if (data.size() >= BlockMemoryConfig.HISTORY_RECORD_LIMIT.get()) {
            source.method_9213(class_2561.method_43470(
                    "Recording is paused at the record limit. Export and preview pruning, or raise the limit."
            ));
        }
        // Counts saved records that could not be read; these are separate from skipped captures.
        if (data.invalidRecords() > 0) {
            source.method_9213(class_2561.method_43470(
                    "Unreadable saved records: " + data.invalidRecords()
            ));
        }
        return 1;
    }

    /**
     * Lists every monitor position with its stored block id and whether that position's chunk is
     * currently loaded, since unloaded monitors are reported as paused.
     */
    private static int listMonitors(class_2168 source) {
        HistoryData data = HistoryData.get(source.method_9225());
        source.method_45068(
                class_2561.method_43470(
                        "[BlockMemory] Monitored blocks | " + data.monitors().size()
                ).method_27692(class_124.field_1065)
        );
        data.monitors().forEach((position, block) -> source.method_45068(
                class_2561.method_43470(HistoryText.position(position)
                        + " | " + block + " | " + (source.method_9225().method_22340(position)
                        ? "chunk loaded" : "paused: chunk unloaded"))
        ));
        return 1;
    }

    /**
     * Adding requires a block entity at the position and stores the registry id of that entity's
     * block. The stored data changes first, and HistoryMonitors is refreshed or told to forget
     * only when the change succeeded, which keeps runtime tracking matched to saved monitors.
     */
    private static int monitor(class_2168 source, class_2338 position, boolean add) {
        HistoryData data = HistoryData.get(source.method_9225());
        if (add) {
            class_2586 entity = source.method_9225().method_8321(position);
            if (entity == null) {
                source.method_9213(class_2561.method_43470(
                        "[BlockMemory] This block has no block entity to monitor."
                ));
                return 0;
            }
            String blockId = class_7923.field_41175
                    .method_10221(entity.method_11010().method_26204()).toString();
            // A false result covers three cases that the message lists together: a duplicate, the
            // monitor limit or read-only data.
            if (!data.addMonitor(position, blockId)) {
                source.method_9213(class_2561.method_43470(
                        "[BlockMemory] Already monitored, monitor limit reached, or journal read-only."
                ));
                return 0;
            }
            HistoryMonitors.refresh(source.method_9225(), position);
        } else {
            // Removal fails when nothing is stored at the position or the data is read-only, and
            // then HistoryMonitors is left untouched.
            if (!data.removeMonitor(position)) {
                source.method_9213(class_2561.method_43470(
                        "[BlockMemory] Monitor not present, or journal read-only."
                ));
                return 0;
            }
            HistoryMonitors.forget(source.method_9225(), position);
        }
        source.method_45068(class_2561.method_43470("[BlockMemory] Monitor "
                + (add ? "added" : "removed") + " at "
                + HistoryText.position(position)
                + ". Periodic changes have unknown player attribution."));
        return 1;
    }

    /**
     * Always inspects the looked-at block, and the path only walks inside its saved data. A target
     * failure throws before the try block and propagates as a command syntax error. Runtime
     * failures while taking or walking the snapshot are reported and return 0.
     */
    private static int fields(class_2168 source, String path) throws CommandSyntaxException {
        class_2338 position = target(source);
        class_2586 entity = source.method_9225().method_8321(position);
        if (entity == null) {
            source.method_9213(class_2561.method_43470(
                    "[BlockMemory] This block has no saved block-entity fields."
            ));
            return 0;
        }
        try {
            class_2520 value = entity.method_38244();
            if (!path.isEmpty()) {
                // Splits on "/" with limit -1, so empty segments survive: "display/Name" reads the
                // "display" child and then its "Name", while "a//b" also looks up an empty key.
                // Any non-compound step turns the value to null, and the later compound check
                // rejects it.
                for (String key : path.split("/", -1)) {
                    value = value instanceof class_2487 compound
                            ? compound.method_10580(key) : null;
                }
            }
            // Rejects leaf values as well as missing paths, because only compounds have field
            // names to list.
            if (!(value instanceof class_2487 compound)) {
                source.method_9213(class_2561.method_43470(
                        "[BlockMemory] That path is not a compound field."
                ));
                return 0;
            }
            source.method_45068(
                    class_2561.method_43470(
                            "[BlockMemory] Saved field names | "
                                    + class_7923.field_41175
                                    .method_10221(entity.method_11010().method_26204())
                                    + (path.isEmpty() ? "" : " | " + path)
                    ).method_27692(class_124.field_1065)
            );
            // Prints at most 100 child names in sorted order, each with its path prefix and
            // numeric NBT type id.
            compound.method_10541().stream().sorted().limit(100).forEach(name -> {
                class_2520 child = compound.method_10580(name);
                source.method_45068(class_2561.method_43470(
                        (path.isEmpty() ? "" : path + "/") + name
                                + " | NBT type " + child.method_10711()
                ).method_27692(class_124.field_1080));
            });
            return 1;
        } catch (RuntimeException exception) {
            source.method_9213(class_2561.method_43470(
                    "[BlockMemory] This block could not provide a saved-data snapshot."
            ));
            return 0;
        }
    }

    /**
     * First sweeps expired previews for every actor, then builds this source's key. Read-only data
     * stops both Preview and Confirm before any request is stored or used. It returns 1 on a
     * preview or completed prune and 0 on refusal.
     */
    private static int prune(class_2168 source, int days, boolean confirm) {
        long now = System.currentTimeMillis();
        PENDING.values().removeIf(pending -> pending.expires() < now);
        PruneKey key = new PruneKey(source.method_9228() instanceof class_3222 actingPlayer
                ? actingPlayer.method_5667().toString() : source.method_9214(),
                source.method_9225().method_27983().method_29177().toString());
        HistoryData data = HistoryData.get(source.method_9225());
        if (data.readOnly()) {
            source.method_9213(class_2561.method_43470("[BlockMemory] The journal is read-only."));
            return 0;
        }
        if (!confirm) {
            // The long literal makes the product a long, so even 36500 days cannot overflow. For
            // example, 30 days gives 2,592,000,000 ms before now.
            long cutoff = now - days * 86_400_000L;
            // Captures at most 5000 candidate ids at preview time, so Confirm prunes exactly this
            // snapshot rather than a fresh query.
            List<Long> ids = List.copyOf(data.pruneCandidates(cutoff, 5_000));
            PENDING.put(key, new PruneRequest(days, cutoff, now + 60_000L, ids));
            source.method_45068(class_2561.method_43470("[BlockMemory] Preview: " + ids.size()
                    + " journal records older than " + days
                    + " days (maximum 5000 per run). Confirm within 60 seconds: "
                    + "/Blockmemory Journal Prune Confirm " + days)
                    .method_27692(class_124.field_1054));
            return 1;
        }
        // The request is removed before it is checked, so a Confirm with the wrong days also
        // discards the preview and a new Preview is needed.
        PruneRequest request = PENDING.remove(key);
        if (request == null || request.days() != days || request.expires() < now) {
            source.method_9213(class_2561.method_43470(
                    "[BlockMemory] Preview the same pruning request first."
            ));
            return 0;
        }
        // Passes the previewed ids and the preview's cutoff, and the returned count is what both
        // the message and the audit text report.
        int removed = data.prune(request.ids(), request.cutoff());
        class_3222 playerOrNull = source.method_9228() instanceof class_3222 staffPlayer
                ? staffPlayer : null;
        // Every confirmed prune goes into the staff audit log, even when nothing was removed. The
        // UUID is null for non-player sources, but the source name is always recorded. Like every
        // audit entry, it goes into the overworld's data, where the audit readers look.
        BlockMemoryData.get(source.method_9211().method_30002()).appendStaffAuditEntry(
                now,
                playerOrNull == null ? null : playerOrNull.method_5667(),
                source.method_9214(),
                BlockMemoryData.StaffAuditAction.DATA_PRUNE,
                BlockMemoryData.StaffAuditTargetType.DATA,
                source.method_9225().method_27983().method_29177().toString(),
                "JOURNAL",
                "Pruned " + removed + " journal records older than " + days + " days");
        // Reports only the count and states that the other BlockMemory data sets are not touched
        // by this prune.
        source.method_45068(class_2561.method_43470("[BlockMemory] Pruned " + removed
                + " journal records. Existing block, incident and alert data are unaffected."));
        return 1;
    }

    /**
     * Exports up to limit records whose ids are strictly below beforeId, then offers a link that
     * continues below the last exported id. It returns 1 after writing the file and 0 when the
     * write fails.
     */
    private static int export(class_2168 source, int limit, long beforeId) {
        HistoryData data = HistoryData.get(source.method_9225());
        // One extra entry beyond the limit tells whether older records remain.
        List<HistoryEntry> page = data.latest(null, candidate -> candidate.id() < beforeId, 0, limit + 1);
        List<HistoryEntry> entries = page.stream().limit(limit).toList();
        // When the look-ahead entry exists, the next cursor is the id of the last exported entry.
        // For example, with limit 1000 and 1001 results it is the 1000th entry's id, and 0 means
        // nothing older remains. The get call cannot fail here, because page.size() > limit
        // implies at least one entry.
        long nextBeforeId = page.size() > limit ? entries.get(entries.size() - 1).id() : 0L;
        JsonObject report = new JsonObject();
        // Marks the fixed JSON layout written below, so readers can detect format changes.
        report.addProperty("formatVersion", 1);
        report.addProperty("dimension", source.method_9225().method_27983().method_29177().toString());
        // Instant.toString gives an ISO-8601 UTC timestamp.
        report.addProperty("exportedAt", Instant.now().toString());
        report.addProperty("returnedRecords", entries.size());
        // This is the dimension's full record count, not the number matching the filter or
        // returned.
        report.addProperty("totalRecords", data.size());
        report.addProperty("beforeIdExclusive", beforeId);
        report.addProperty("nextBeforeId", nextBeforeId);
        report.addProperty("skippedCapturesOrRecords", data.skippedRecords());
        report.addProperty("lastSkippedCaptureMillis", data.lastSkippedMillis());
        JsonArray records = new JsonArray();
        for (HistoryEntry entry : entries) {
            JsonObject record = new JsonObject();
            record.addProperty("id", entry.id());
            record.addProperty("batchId", entry.batchId());
            record.addProperty("timeMillis", entry.timeMillis());
            record.addProperty("position", HistoryText.position(entry.position()));
            record.addProperty("block", entry.blockId());
            record.addProperty("cause", entry.cause().name());
            record.addProperty("playerName", entry.playerName());
            // Gson stores a null string as JSON null, so playerUuid is always present, while
            // relatedPosition below is omitted when absent.
            record.addProperty("playerUuid", entry.playerId() == null ? null : entry.playerId().toString());
            if (entry.relatedPosition() != null) {
                record.addProperty("relatedPosition", HistoryText.position(entry.relatedPosition()));
            }
            JsonArray items = new JsonArray();
            for (HistoryEntry.ItemChange change : entry.items()) {
                JsonObject item = new JsonObject();
                item.addProperty("item", change.item().itemId());
                item.addProperty("amount", change.amount());
                // Stores the item's tag in its text form, so the item data can be read without the
                // game.
                item.addProperty("tagSnbt", change.item().tag().toString());
                items.add(item);
            }
            record.add("items", items);
            JsonArray settings = new JsonArray();
            for (HistoryEntry.SettingChange change : entry.settings()) {
                JsonObject setting = new JsonObject();
                setting.addProperty("field", change.name());
                setting.addProperty("before", change.before());
                setting.addProperty("after", change.after());
                settings.add(setting);
            }
            record.add("settings", settings);
            records.add(record);
        }
        report.add("records", records);
        // Files go under blockmemory/exports inside a save directory the server provides. The name
        // joins the current millis and a random UUID, so two exports in the same millisecond get
        // different files.
        Path folder = source.method_9211().method_27050(class_5218.field_24188).resolve("blockmemory/exports");
        Path path = folder.resolve("history-" + System.currentTimeMillis() + "-" + UUID.randomUUID() + ".json");
        try {
            // Creates missing parent folders first, because writeString fails when the folder does
            // not exist.
            Files.createDirectories(folder);
            Files.writeString(path, new GsonBuilder().setPrettyPrinting()
                    .create().toJson(report), StandardCharsets.UTF_8);
            // Reports the count and a component built from the absolute path, so the location can
            // be copied.
            source.method_45068(class_2561.method_43470("[BlockMemory] Exported " + entries.size()
                    + " records. ").method_10852(CommandSupport.copyPathComponent(path.toAbsolutePath().toString())));
            // The link repeats the same limit with the new cursor, so clicking it continues the
            // export in equal-sized steps.
            if (nextBeforeId > 0L) {
                source.method_45068(class_2561.method_43470("[EXPORT OLDER RECORDS]").method_27694(style -> style
                        .method_10977(class_124.field_1075)
                        .method_10958(new class_2558(class_2558.class_2559.field_11750,
                                "/Blockmemory Journal Export Before " + nextBeforeId + " " + limit))));
            }
            return 1;
        } catch (IOException exception) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Could not write the history export."));
            return 0;
        }
    }

    /**
     * Drops every pending prune preview, so any later Confirm must follow a fresh Preview.
     */
    public static void clearPending() {
        PENDING.clear();
    }
}
