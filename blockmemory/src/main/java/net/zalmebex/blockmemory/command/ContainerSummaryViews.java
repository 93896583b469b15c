/*
 * Renders a paged chat view of one stored container-summary session in two levels. show lists the
 * summary's player/item groups, eight per page, each with deposited/withdrawn/net totals and a
 * RECORDS button. records lists the journal entries behind one group, showing each entry's amounts
 * for that group's item and a DETAILS button. Every button command carries the session id and a
 * 1-based row number, which is how the two views and the SUMMARY button find each other. Both
 * views check the requested page before printing anything, then share helpers for the location
 * header, actor label, item text, totals and BACK/NEXT navigation.
 */
package net.zalmebex.blockmemory.command;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.zalmebex.blockmemory.history.ContainerSummary;
import net.zalmebex.blockmemory.history.HistoryEntry;
import net.zalmebex.blockmemory.history.HistoryText;

final class ContainerSummaryViews {
    /**
     * Shared by both views and by the SUMMARY button's page calculation, so row numbering and the
     * summary page it maps back to always agree.
     */
    private static final int PAGE_SIZE = 8;

    private ContainerSummaryViews() {
    }

    static int show(
            class_2168 source,
            ContainerSummaryCommands.Session session,
            int page
    ) {
        ContainerSummary summary = session.summary();
        // Ceiling division: 17 rows gives (17 + 7) / 8 = 3 pages. With no rows it gives 0, so the
        // max keeps a single page 1 where the "no movements" message is shown.
        int pages = Math.max(1, (summary.rows().size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // The page is checked before any output, so a bad page number prints only the page-count
        // error and returns 0.
        if (!validPage(source, page, pages)) return 0;

        source.method_45068(CommandText.title("Container summary | page " + page + "/" + pages));
        location(source, session);
        source.method_45068(CommandText.muted(summary.records() + " retained journal records | "
                + summary.rows().size() + " player/item groups"));
        if (summary.rows().isEmpty()) {
            source.method_45068(CommandText.muted("No retained item movements match this position and period."));
        }

        // Row indexes run across all pages: page 2 covers indexes 8 to 15 (capped at the list
        // size) and labels them #9 to #16. That same global number is what the RECORDS button
        // passes on.
        int start = (page - 1) * PAGE_SIZE;
        for (int index = start; index < Math.min(start + PAGE_SIZE, summary.rows().size()); index++) {
            ContainerSummary.Row row = summary.rows().get(index);
            // Walks the Cause constants in declaration order and keeps those in the row's set, so
            // the listed sources keep a fixed order whatever order the set iterates in.
            String sources = Arrays.stream(HistoryEntry.Cause.values())
                    .filter(row.sources()::contains)
                    .map(ContainerSummaryViews::cause)
                    .collect(Collectors.joining(", "));
            // Hover text for the actor. A null player id shows "Player unknown" instead of a UUID,
            // followed by the source labels and the count of journal records.
            String hover = (row.playerId() == null
                    ? "Player unknown" : "Player UUID: " + row.playerId())
                    + "\nSource: " + sources
                    + "\n" + row.records().size() + " journal records";
            // The row label uses index + 1, the same 1-based number the RECORDS command sends back
            // to records as its number argument.
            class_5250 line = class_2561.method_43470("#" + (index + 1) + " " + actor(row))
                    .method_27694(style -> style.method_10977(class_124.field_1068)
                            .method_10949(new class_2568(
                                    class_2568.class_5247.field_24342,
                                    class_2561.method_43470(hover)
                            )))
                    .method_10852(CommandText.muted(" | "))
                    .method_10852(item(row))
                    .method_10852(class_2561.method_43470(" "))
                    .method_10852(CommandText.button(
                            "RECORDS",
                            "/Blockmemory Containers Summary Records "
                                    + session.id() + " " + (index + 1)
                    ));
            source.method_45068(line);
            source.method_45068(totals(row));
        }

        // The prefix ends with a space because navigation appends the target page number directly.
        navigation(source, page, pages, "/Blockmemory Containers Summary Page " + session.id() + " ");
        source.method_45068(CommandText.muted("Retained records only. Net = deposited - withdrawn."));
        source.method_45068(CommandText.muted("These totals describe recorded movement, not the current inventory."));
        coverage(source, session);
        return 1;
    }

    static int records(
            class_2168 source,
            ContainerSummaryCommands.Session session,
            ContainerSummary.Row row,
            int number,
            int page
    ) {
        // Pages here count the row's journal entries, not the summary rows, using the same ceiling
        // division and minimum of one.
        int pages = Math.max(1, (row.records().size() + PAGE_SIZE - 1) / PAGE_SIZE);
        if (!validPage(source, page, pages)) return 0;

        source.method_45068(CommandText.title("Summary records | row " + number + " | page " + page + "/" + pages));
        location(source, session);
        source.method_45068(class_2561.method_43470(actor(row)).method_27692(class_124.field_1068)
                .method_10852(CommandText.muted(" | ")).method_10852(item(row)));
        source.method_45068(totals(row));

        // Null when the command was not run by a player entity; this value is then passed to every
        // time formatting call in this view.
        class_3222 viewer = source.method_9228() instanceof class_3222 player
                ? player : null;
        int start = (page - 1) * PAGE_SIZE;
        for (int index = start; index < Math.min(start + PAGE_SIZE, row.records().size()); index++) {
            HistoryEntry entry = row.records().get(index);
            class_5250 line = CommandText.muted("#" + entry.id() + " | "
                    + HistoryText.time(viewer, entry.timeMillis()));
            // An entry can move several items, so only changes of this row's item with a non-zero
            // amount are shown. Each matching change adds its own signed segment: +5 for a
            // deposit, -3 for a withdrawal, since a negative number already carries its minus
            // sign.
            for (HistoryEntry.ItemChange change : entry.items()) {
                if (!change.item().equals(row.item()) || change.amount() == 0L) continue;
                line.method_10852(class_2561.method_43470(" | " + (change.amount() > 0L ? "+" : "") + change.amount())
                        .method_27692(change.amount() > 0L ? class_124.field_1060 : class_124.field_1061));
            }
            // The hover adds the entry's cause and block id. DETAILS carries the session id, row
            // number and journal entry id, so the detail view can find the entry without this
            // page.
            line.method_27694(style -> style.method_10949(new class_2568(
                            class_2568.class_5247.field_24342,
                            class_2561.method_43470(HistoryText.cause(entry) + "\nBlock: " + entry.blockId())
                    )))
                    .method_10852(class_2561.method_43470(" "))
                    .method_10852(CommandText.button(
                            "DETAILS",
                            "/Blockmemory Containers Summary Details "
                                    + session.id() + " " + number + " " + entry.id()
                    ));
            source.method_45068(line);
        }
        navigation(
                source,
                page,
                pages,
                "/Blockmemory Containers Summary Records " + session.id() + " " + number + " "
        );
        // Returns to the summary page holding this row: row 9 gives (8 / 8) + 1 = page 2, and row
        // 8 gives (7 / 8) + 1 = page 1.
        source.method_45068(CommandText.button(
                "SUMMARY",
                "/Blockmemory Containers Summary Page "
                        + session.id() + " " + ((number - 1) / PAGE_SIZE + 1)
        ));
        return 1;
    }

    /**
     * Accepts pages 1 through pages inclusive. Otherwise it sends an error naming the valid page
     * count, and the caller returns 0.
     */
    private static boolean validPage(class_2168 source, int page, int pages) {
        if (page >= 1 && page <= pages) return true;
        source.method_9213(class_2561.method_43470("[BlockMemory] This view has " + pages + " page(s)."));
        return false;
    }

    private static void location(class_2168 source, ContainerSummaryCommands.Session session) {
        class_3222 viewer = source.method_9228() instanceof class_3222 player
                ? player : null;
        ContainerSummary summary = session.summary();
        source.method_45068(CommandText.field("Location", session.dimension()
                + " | " + HistoryText.position(summary.position())));
        // A since value of 0 means the summary has no lower time bound, so it is shown as "all
        // retained time" rather than formatted as a time.
        String since = summary.since() == 0L
                ? "all retained time" : HistoryText.time(viewer, summary.since());
        source.method_45068(CommandText.muted(since + " to " + HistoryText.time(viewer, summary.until())));
    }

    /**
     * A known player shows their name, or the UUID string when the stored name is blank. Without a
     * player id, the label comes from the row's unknownCause. The switch expression has no
     * default, so it must list every Cause constant or it will not compile.
     */
    private static String actor(ContainerSummary.Row row) {
        if (row.playerId() != null) {
            return row.playerName().isBlank()
                    ? row.playerId().toString() : row.playerName();
        }
        return switch (row.unknownCause()) {
            case PLAYER_MENU -> "Unknown player (inventory)";
            case PLAYER_BLOCK_USE -> "Unknown player (block use)";
            case AUTOMATED_TRANSFER -> "Automated transfer | player unknown";
            case OBSERVED_CHANGE -> "Observed change | player unknown";
        };
    }

    /**
     * Same exhaustive switch over Cause. A new constant has to be added both here and in actor.
     */
    private static String cause(HistoryEntry.Cause cause) {
        return switch (cause) {
            case PLAYER_MENU -> "direct inventory interaction";
            case PLAYER_BLOCK_USE -> "direct block interaction";
            case AUTOMATED_TRANSFER -> "automated transfer";
            case OBSERVED_CHANGE -> "observed change";
        };
    }

    /**
     * An empty stack falls back to the raw item id text, and only a non-empty stack gets the item
     * hover, which needs a real stack to show.
     */
    private static class_5250 item(ContainerSummary.Row row) {
        class_1799 stack = row.item().stack();
        class_5250 item = stack.method_7960()
                ? class_2561.method_43470(row.item().itemId())
                : stack.method_7964().method_27661();
        item.method_27692(class_124.field_1075);
        if (!stack.method_7960()) {
            item.method_27694(style -> style.method_10949(new class_2568(
                    class_2568.class_5247.field_24343,
                    new class_2568.class_5249(stack)
            )));
        }
        // Rows whose item carries data get a " [data]" suffix whose hover shows that data as text.
        // Rows without data get no suffix.
        if (!row.item().tag().method_33133()) {
            String data = row.item().tag().toString();
            // Long item data is truncated in the hover preview
            String preview = data.length() <= 1024
                    ? data : data.substring(0, 1024)
                    + "...\nFull item data: Journal Export";
            item.method_10852(CommandText.muted(" [data]")
                    .method_27694(style -> style.method_10949(new class_2568(
                            class_2568.class_5247.field_24342,
                            class_2561.method_43470(preview)
                    ))));
        }
        return item;
    }

    /**
     * Net is taken from the row, not computed here. Positive net gets a "+" and the deposit
     * formatting, negative net gets the withdrawal formatting, and zero gets a third, neutral
     * formatting.
     */
    private static class_5250 totals(ContainerSummary.Row row) {
        long net = row.net();
        return class_2561.method_43470("Deposited " + row.deposited()).method_27692(class_124.field_1060)
                .method_10852(CommandText.muted(" | "))
                .method_10852(class_2561.method_43470("Withdrawn " + row.withdrawn()).method_27692(class_124.field_1061))
                .method_10852(CommandText.muted(" | "))
                .method_10852(class_2561.method_43470("Net " + (net > 0L ? "+" : "") + net)
                        .method_27692(net > 0L
                                ? class_124.field_1060
                                : net < 0L ? class_124.field_1061 : class_124.field_1068));
    }

    /**
     * BACK appears only after page 1 and NEXT only before the last page, with a space only when
     * both are present. On page 2 of 3 this gives BACK to page 1 and NEXT to page 3. With a single
     * page nothing is sent.
     */
    private static void navigation(
            class_2168 source,
            int page,
            int pages,
            String command
    ) {
        class_5250 navigation = class_2561.method_43470("");
        if (page > 1) {
            navigation.method_10852(CommandText.button("BACK", command + (page - 1)));
        }
        if (page > 1 && page < pages) navigation.method_10852(class_2561.method_43470(" "));
        if (page < pages) {
            navigation.method_10852(CommandText.button("NEXT", command + (page + 1)));
        }
        if (pages > 1) source.method_45068(navigation);
    }

    /**
     * The first warning appears when the journal skipped or rejected records or is read-only. The
     * second names the recording kinds that are off, adding a comma only when both are off.
     */
    private static void coverage(
            class_2168 source,
            ContainerSummaryCommands.Session session
    ) {
        if (session.skipped() > 0L
                || session.invalid() > 0
                || session.readOnly()) {
            source.method_45068(class_2561.method_43470("Dimension journal: " + session.skipped()
                            + " skipped, " + session.invalid() + " invalid records"
                            + (session.readOnly() ? "; read-only" : "")
                            + ". Check /Blockmemory Journal Status.")
                    .method_27692(class_124.field_1054));
        }
        if (!session.containers() || !session.hoppers()) {
            source.method_45068(class_2561.method_43470(
                    "Recording currently disabled: "
                            + (!session.containers() ? "containers" : "")
                            + (!session.containers() && !session.hoppers() ? ", " : "")
                            + (!session.hoppers() ? "hopper transfers" : "") + ".")
                    .method_27692(class_124.field_1054));
        }
    }
}
