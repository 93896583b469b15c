/*
 * Decides whether a command source or player may use Block Memory features, based on a fixed set
 * of "blockmemory.*" permission nodes. A class_3222 passes when isOp holds, or when the
 * fabric-permissions-api Permissions.check grants the node, with false as the default. Holding
 * ADMIN also grants every other node. Sources that are not players pass every check, while a null
 * source or player fails. canUseBlockMemory is the broad gate, needing any one node, and the has
 * overloads each test a single node.
 */
package net.zalmebex.blockmemory.config;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.minecraft.class_2168;
import net.minecraft.class_3222;

public final class BlockMemoryPermissions {
    public static final String ADMIN = "blockmemory.admin";
    public static final String QUEUE = "blockmemory.queue";
    public static final String AUDIT_VIEW = "blockmemory.audit.view";
    public static final String DATA_MANAGE = "blockmemory.data.manage";
    public static final String INSPECT = "blockmemory.inspect";
    public static final String HISTORY = "blockmemory.history";
    public static final String PLAYER_SUMMARY = "blockmemory.player";
    public static final String SCAN = "blockmemory.scan";
    public static final String AREA_VIEW = "blockmemory.area.view";
    public static final String AREA_MANAGE = "blockmemory.area.manage";
    public static final String ALERTS_VIEW = "blockmemory.alerts.view";
    public static final String ALERTS_CLAIM = "blockmemory.alerts.claim";
    public static final String ALERTS_DELETE = "blockmemory.alerts.delete";
    public static final String INCIDENTS_VIEW = "blockmemory.incidents.view";
    public static final String INCIDENTS_CLAIM = "blockmemory.incidents.claim";
    public static final String INCIDENTS_REVIEW = "blockmemory.incidents.review";
    public static final String INCIDENTS_NOTE = "blockmemory.incidents.note";
    public static final String INCIDENTS_DELETE = "blockmemory.incidents.delete";
    public static final String BLOCK_NOTES = "blockmemory.notes";
    public static final String TIMEZONE = "blockmemory.timezone";
    public static final String INVESTIGATION_VIEW = "blockmemory.investigation.view";
    public static final String INVESTIGATION_MANAGE = "blockmemory.investigation.manage";
    public static final String VISUAL_VIEW = "blockmemory.visual.view";

    private BlockMemoryPermissions() {
    }

    /**
     * Every node constant declared above appears here once, 23 in all. canUseBlockMemory scans
     * only this array, so a new node must be added here to open the general gate.
     */
    private static final String[] ROOT_ACCESS_NODES = {
            ADMIN, QUEUE, AUDIT_VIEW, DATA_MANAGE, INSPECT, HISTORY, PLAYER_SUMMARY,
            SCAN, AREA_VIEW, AREA_MANAGE, ALERTS_VIEW, ALERTS_CLAIM, ALERTS_DELETE,
            INCIDENTS_VIEW, INCIDENTS_CLAIM, INCIDENTS_REVIEW, INCIDENTS_NOTE,
            INCIDENTS_DELETE, BLOCK_NOTES, TIMEZONE, INVESTIGATION_VIEW,
            INVESTIGATION_MANAGE, VISUAL_VIEW
    };

    /**
     * Returns the array length, so it follows ROOT_ACCESS_NODES rather than the number of
     * constants declared.
     */
    public static int registeredNodeCount() {
        return ROOT_ACCESS_NODES.length;
    }

    public static boolean canUseBlockMemory(class_2168 source) {
        if (source == null) {
            return false;
        }
        // When method_9228 yields no class_3222, including when it yields null, the source falls
        // through to the final return and is allowed.
        if (source.method_9228() instanceof class_3222 player) {
            if (isOp(player)) {
                return true;
            }
            // Any single node is enough; for example, a player holding only blockmemory.timezone
            // passes. Checking stops at the first match.
            for (String node : ROOT_ACCESS_NODES) {
                if (hasFabricPermission(player, node)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public static boolean has(class_2168 source, String node) {
        if (source == null) {
            return false;
        }
        if (source.method_9228() instanceof class_3222 player) {
            return has(player, node);
        }
        return true;
    }

    public static boolean has(class_3222 player, String node) {
        if (player == null) {
            return false;
        }
        if (isOp(player)) {
            return true;
        }
        // ADMIN acts as a wildcard for every other node. For the node ADMIN itself the shortcut is
        // skipped, because the final check would ask the same question.
        if (!ADMIN.equals(node) && hasFabricPermission(player, ADMIN)) {
            return true;
        }
        return hasFabricPermission(player, node);
    }

    private static boolean isOp(class_3222 player) {
        return player != null && player.method_5687(2);
    }

    private static boolean hasFabricPermission(class_3222 player, String node) {
        // Null players and null or blank nodes are denied before any lookup, and any exception
        // from Permissions.check becomes a denial, so a failed check never grants access.
        if (player == null || node == null || node.isBlank()) {
            return false;
        }
        try {
            return Permissions.check(player, node, false);
        } catch (Exception ignored) {
            return false;
        }
    }
}
