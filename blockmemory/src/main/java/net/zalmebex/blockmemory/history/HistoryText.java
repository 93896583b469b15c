/*
 * Turns recorded history entries into single-line chat text. position joins three coordinate
 * values with spaces, and time formats epoch milliseconds in a per-player zone. cause and actor
 * describe who or what caused an entry, and movements condenses the entry's item and setting
 * changes. summary joins cause and movements with " | ", so its output also draws on actor,
 * playerAction and itemName.
 */
package net.zalmebex.blockmemory.history;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.stream.Collectors;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.zalmebex.blockmemory.config.BlockMemoryTimezones;

public final class HistoryText {

    /**
     * The pattern ends with the zone name, so the same instant reads differently for players with
     * different configured zones.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss z");

    private HistoryText() {}

    public static String position(class_2338 position) {
        return position.method_10263() + " " + position.method_10264() + " " + position.method_10260();
    }

    public static String time(class_3222 player, long time) {
        ZoneId zone = ZoneId.systemDefault();

        // A null player or no configured zone leaves the server default in place, and an
        // unparseable configured id also falls back to it instead of failing the message.
        if (player != null) {
            String configured = BlockMemoryTimezones.getZone(player.method_5667());

            if (configured != null) {
                try {
                    zone = ZoneId.of(configured);
                } catch (DateTimeException exception) {
                    zone = ZoneId.systemDefault();
                }
            }
        }

        return TIME.withZone(zone).format(Instant.ofEpochMilli(time));
    }

    public static String cause(HistoryEntry entry) {
        // The switch has no default branch, so any new Cause constant must be handled here before
        // this compiles.
        return switch (entry.cause()) {
            case PLAYER_MENU -> actor(entry) + " | direct inventory interaction";
            case PLAYER_BLOCK_USE -> actor(entry) + " | direct block interaction";
            case AUTOMATED_TRANSFER -> "Automated inventory transfer | player unknown";
            case OBSERVED_CHANGE -> "Observed change | player unknown";
        };
    }

    public static boolean playerAction(HistoryEntry entry) {
        return entry.cause() == HistoryEntry.Cause.PLAYER_MENU
                || entry.cause() == HistoryEntry.Cause.PLAYER_BLOCK_USE;
    }

    public static String actor(HistoryEntry entry) {
        // Non-player causes never show a name, even when a player id was stored with them; a blank
        // stored name falls back to the UUID text.
        if (!playerAction(entry) || entry.playerId() == null) {
            return "player unknown";
        }

        return entry.playerName().isBlank() ? entry.playerId().toString() : entry.playerName();
    }

    public static String itemName(HistoryEntry.ItemChange change) {
        class_1799 stack = change.item().stack();
        // An empty stack has no usable display name, so the stored registry id string is shown
        // instead.
        return stack.method_7960() ? change.item().itemId() : stack.method_7964().getString();
    }

    public static String movements(HistoryEntry entry) {
        // Only the first two changes are spelled out, e.g. changes of +5 stone, -2 dirt and +1
        // glass plus one setting give "deposited 5 Stone; withdrew 2 Dirt; +1 item changes; 1
        // setting change".
        String result = entry.items().stream().limit(2).map(change -> {
                    String count = Long.toString(change.amount());
                    if (change.amount() < 0) {
                        // The minus sign is dropped because the verb already says withdrew.
                        count = count.substring(1);
                    }
                    String name = itemName(change).replace('\n', ' ').replace('\r', ' ');
                    // Cuts the name to 29 characters plus "..." so it stays at 32; line breaks are
                    // flattened first so the entry stays on one chat line.
                    if (name.length() > 32) {
                        name = name.substring(0, 29) + "...";
                    }
                    return (change.amount() < 0 ? "withdrew " : "deposited ") + count + " " + name;
                })
                .collect(Collectors.joining("; "));

        if (entry.items().size() > 2) {
            result += "; +" + (entry.items().size() - 2) + " item changes";
        }

        if (!entry.settings().isEmpty()) {
            // With no item changes the setting count starts the text without a leading separator;
            // with neither kind of change the result is empty.
            if (!result.isEmpty()) {
                result += "; ";
            }

            result += entry.settings().size() + (entry.settings().size() == 1 ? " setting change" : " setting changes");
        }

        return result;
    }

    public static String summary(HistoryEntry entry) {
        return cause(entry) + " | " + movements(entry);
    }
}
