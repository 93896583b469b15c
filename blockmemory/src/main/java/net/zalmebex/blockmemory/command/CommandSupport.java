/*
 * Shared helpers for command output: resolving a player UUID to a readable name, appending a claim
 * tag, formatting elapsed time and building click-to-copy buttons. Name resolution tries online
 * players first, then names stored in each level's BlockMemoryData, and finally falls back to the
 * UUID text, so callers always get a non-null string. The three copy buttons share one style
 * pattern and differ only in label, colour, hover text and the string carried by the click event.
 */
package net.zalmebex.blockmemory.command;

import java.util.UUID;

import net.zalmebex.blockmemory.data.BlockMemoryData;

public final class CommandSupport {

    private CommandSupport() {
    }

    /**
     * Appends three styled parts to msg in place: " [CLAIMED: " and "]" in field_1080, with the
     * resolved name in field_1054 between them. A null claimedBy leaves msg untouched.
     */
    public static void appendClaimTag(net.minecraft.class_2168 source, net.minecraft.class_5250 msg, UUID claimedBy) {
        if (claimedBy == null) {
            return;
        }
        msg.method_10852(net.minecraft.class_2561.method_43470(" [CLAIMED: ").method_27692(net.minecraft.class_124.field_1080))
                .method_10852(net.minecraft.class_2561.method_43470(resolveDisplayNameForUuid(source, claimedBy))
                        .method_27692(net.minecraft.class_124.field_1054))
                .method_10852(net.minecraft.class_2561.method_43470("]").method_27692(net.minecraft.class_124.field_1080));
    }

    /**
     * Never returns null: null input gives "Unknown", and a UUID with no known name comes back as
     * its own string form.
     */
    public static String resolveDisplayNameForUuid(net.minecraft.class_2168 source, UUID playerUuid) {
        if (playerUuid == null) {
            return "Unknown";
        }
        // Online players are checked before stored data, so a current name wins over one recorded
        // earlier; an online match whose name is null or blank falls through to the stored lookup.
        for (net.minecraft.class_3222 online : source.method_9211().method_3760().method_14571()) {
            if (playerUuid.equals(online.method_5667())) {
                String name = online.method_7334().getName();
                if (name != null && !name.isBlank()) {
                    return name;
                }
            }
        }
        String stored = findKnownPlayerNameAcrossLevels(source, playerUuid);
        if (stored != null && !stored.isBlank()) {
            return stored;
        }
        return playerUuid.toString();
    }

    /**
     * Loads BlockMemoryData for each level returned by method_3738 and returns the first non-blank
     * name in that order, or null if no level knows the UUID; every call walks the levels again.
     */
    private static String findKnownPlayerNameAcrossLevels(net.minecraft.class_2168 source, UUID playerUuid) {
        for (net.minecraft.class_3218 level : source.method_9211().method_3738()) {
            BlockMemoryData data = BlockMemoryData.get(level);
            String name = data.getKnownPlayerName(playerUuid);
            if (name != null && !name.isBlank()) {
                return name;
            }
        }
        return null;
    }

    /**
     * Each step uses truncating integer division. For example, a timestamp 9,000,000 ms old gives
     * 9000 s, then 150 m, then "2h ago". A gap of 3599 s stays "59m ago", and exactly 86400 s
     * becomes "1d ago".
     */
    public static String timeAgo(long realMillis) {
        long seconds = (System.currentTimeMillis() - realMillis) / 1000L;
        if (seconds < 60L) {
            return seconds + "s ago";
        }
        long minutes = seconds / 60L;
        if (minutes < 60L) {
            return minutes + "m ago";
        }
        long hours = minutes / 60L;
        if (hours < 24L) {
            return hours + "h ago";
        }
        long days = hours / 24L;
        return days + "d ago";
    }

    /**
     * The visible label is fixed, and the full path is carried unchanged as the click value under
     * action field_21462, with hover text describing the copy.
     */
    public static net.minecraft.class_2561 copyPathComponent(String path) {
        return net.minecraft.class_2561.method_43470("[COPY PATH]")
                .method_27694(style -> style
                        .method_10977(net.minecraft.class_124.field_1075)
                        .method_10982(true)
                        .method_10949(new net.minecraft.class_2568(net.minecraft.class_2568.class_5247.field_24342,
                                net.minecraft.class_2561.method_43470("Copy file path to clipboard")))
                        .method_10958(new net.minecraft.class_2558(net.minecraft.class_2558.class_2559.field_21462, path)));
    }

    /**
     * Same pattern as copyPathComponent, with a shorter label and a different hover; the summary
     * string is the click value.
     */
    public static net.minecraft.class_2561 copySummaryComponent(String summary) {
        return net.minecraft.class_2561.method_43470("[COPY]")
                .method_27694(style -> style
                        .method_10977(net.minecraft.class_124.field_1075)
                        .method_10982(true)
                        .method_10949(new net.minecraft.class_2568(net.minecraft.class_2568.class_5247.field_24342,
                                net.minecraft.class_2561.method_43470("Copies to clipboard. Paste with Ctrl+V")))
                        .method_10958(new net.minecraft.class_2558(net.minecraft.class_2558.class_2559.field_21462, summary)));
    }

    /**
     * Button to copy a full staff report to the clipboard.
     */
    public static net.minecraft.class_2561 reportCopyComponent(String report) {
        // Differs from the other two copy buttons only in its label, its hover text and the
        // field_1065 colour in place of field_1075.
        return net.minecraft.class_2561.method_43470("[REPORT]")
                .method_27694(style -> style
                        .method_10977(net.minecraft.class_124.field_1065)
                        .method_10982(true)
                        .method_10949(new net.minecraft.class_2568(net.minecraft.class_2568.class_5247.field_24342,
                                net.minecraft.class_2561.method_43470("Copies full staff report to clipboard. Paste with Ctrl+V")))
                        .method_10958(new net.minecraft.class_2558(net.minecraft.class_2558.class_2559.field_21462, report)));
    }
}
