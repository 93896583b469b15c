/*
 * Declares the mod's boolean permission nodes, registers them with Forge's permission system, and
 * answers whether a command source or player may use a feature. Every node shares the same default
 * resolver from opDefault. Both has methods and canUseBlockMemory follow one order: reject null,
 * let non-player sources through, accept the level-2 checks via m_6761_ and m_20310_, then fall
 * back to PermissionAPI through hasNode. ADMIN acts as a wildcard because both has methods try it
 * alongside the requested node.
 */
package net.zalmebex.blockmemory;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

public final class BlockMemoryPermissions {
    private BlockMemoryPermissions() {}

    /**
     * The resolver returns false for a null player, otherwise the result of m_20310_(2). It
     * ignores playerUUID and context.
     */
    private static PermissionNode.PermissionResolver<Boolean> opDefault() {
        return (player, playerUUID, context) -> player != null && player.m_20310_(2);
    }

    /**
     * Every node uses the blockmemory namespace, so node names take the form blockmemory.<name>,
     * for example blockmemory.incidents.review.
     */
    public static final PermissionNode<Boolean> ADMIN = new PermissionNode<>("blockmemory", "admin", PermissionTypes.BOOLEAN, opDefault());
    public static final PermissionNode<Boolean> QUEUE = new PermissionNode<>("blockmemory", "queue", PermissionTypes.BOOLEAN, opDefault());
    public static final PermissionNode<Boolean> AUDIT_VIEW = new PermissionNode<>("blockmemory", "audit.view", PermissionTypes.BOOLEAN, opDefault());
    public static final PermissionNode<Boolean> DATA_MANAGE = new PermissionNode<>("blockmemory", "data.manage", PermissionTypes.BOOLEAN, opDefault());
    public static final PermissionNode<Boolean> INSPECT = new PermissionNode<>("blockmemory", "inspect", PermissionTypes.BOOLEAN, opDefault());
    public static final PermissionNode<Boolean> HISTORY = new PermissionNode<>("blockmemory", "history", PermissionTypes.BOOLEAN, opDefault());
    public static final PermissionNode<Boolean> PLAYER_SUMMARY = new PermissionNode<>("blockmemory", "player", PermissionTypes.BOOLEAN, opDefault());
    public static final PermissionNode<Boolean> SCAN = new PermissionNode<>("blockmemory", "scan", PermissionTypes.BOOLEAN, opDefault());
    public static final PermissionNode<Boolean> AREA_VIEW = new PermissionNode<>("blockmemory", "area.view", PermissionTypes.BOOLEAN, opDefault());
    public static final PermissionNode<Boolean> AREA_MANAGE = new PermissionNode<>("blockmemory", "area.manage", PermissionTypes.BOOLEAN, opDefault());
    public static final PermissionNode<Boolean> ALERTS_VIEW = new PermissionNode<>("blockmemory", "alerts.view", PermissionTypes.BOOLEAN, opDefault());
    public static final PermissionNode<Boolean> ALERTS_CLAIM = new PermissionNode<>("blockmemory", "alerts.claim", PermissionTypes.BOOLEAN, opDefault());
    public static final PermissionNode<Boolean> ALERTS_DELETE = new PermissionNode<>("blockmemory", "alerts.delete", PermissionTypes.BOOLEAN, opDefault());
    public static final PermissionNode<Boolean> INCIDENTS_VIEW = new PermissionNode<>("blockmemory", "incidents.view", PermissionTypes.BOOLEAN, opDefault());
    public static final PermissionNode<Boolean> INCIDENTS_CLAIM = new PermissionNode<>("blockmemory", "incidents.claim", PermissionTypes.BOOLEAN, opDefault());
    public static final PermissionNode<Boolean> INCIDENTS_REVIEW = new PermissionNode<>("blockmemory", "incidents.review", PermissionTypes.BOOLEAN, opDefault());
    public static final PermissionNode<Boolean> INCIDENTS_NOTE = new PermissionNode<>("blockmemory", "incidents.note", PermissionTypes.BOOLEAN, opDefault());
    public static final PermissionNode<Boolean> INCIDENTS_DELETE = new PermissionNode<>("blockmemory", "incidents.delete", PermissionTypes.BOOLEAN, opDefault());
    public static final PermissionNode<Boolean> BLOCK_NOTES = new PermissionNode<>("blockmemory", "notes", PermissionTypes.BOOLEAN, opDefault());
    public static final PermissionNode<Boolean> TIMEZONE = new PermissionNode<>("blockmemory", "timezone", PermissionTypes.BOOLEAN, opDefault());

    /**
     * Holds the 19 nodes other than ADMIN. canUseBlockMemory scans only this list, so a new node
     * must be added here, and in registerNodes, to count.
     */
    private static final List<PermissionNode<Boolean>> ALL_COMMAND_NODES = List.of(
            QUEUE, AUDIT_VIEW, DATA_MANAGE, INSPECT, HISTORY, PLAYER_SUMMARY, SCAN,
            AREA_VIEW, AREA_MANAGE, ALERTS_VIEW, ALERTS_CLAIM, ALERTS_DELETE,
            INCIDENTS_VIEW, INCIDENTS_CLAIM, INCIDENTS_REVIEW, INCIDENTS_NOTE, INCIDENTS_DELETE,
            BLOCK_NOTES, TIMEZONE
    );

    public static int registeredNodeCount() {
        // Adds 1 for ADMIN, which the list leaves out: 19 + 1 = 20, matching the 20 nodes passed
        // in registerNodes.
        return ALL_COMMAND_NODES.size() + 1;
    }

    public static void registerNodes(PermissionGatherEvent.Nodes event) {
        // Passes ADMIN plus every node of ALL_COMMAND_NODES, written out again by hand, so the two
        // lists have to be kept in step.
        event.addNodes(ADMIN, QUEUE, AUDIT_VIEW, DATA_MANAGE, INSPECT, HISTORY, PLAYER_SUMMARY,
                SCAN, AREA_VIEW, AREA_MANAGE, ALERTS_VIEW, ALERTS_CLAIM, ALERTS_DELETE,
                INCIDENTS_VIEW, INCIDENTS_CLAIM, INCIDENTS_REVIEW, INCIDENTS_NOTE, INCIDENTS_DELETE,
                BLOCK_NOTES, TIMEZONE);
    }

    /**
     * True if the source should be shown/allowed to use Block Memory.
     * OP 2+ always allowed. Otherwise at least one Block Memory node is required.
     */
    public static boolean canUseBlockMemory(CommandSourceStack source) {
        // A null source is refused before any other check.
        if (source == null) return false;
        // Any source whose m_81373_() is not a ServerPlayer, including a null result, is allowed.
        // Only players go on to the node checks.
        if (!(source.m_81373_() instanceof ServerPlayer player)) return true;
        // The level-2 checks on both the source and the player run first and skip all
        // PermissionAPI lookups.
        if (source.m_6761_(2) || player.m_20310_(2)) return true;
        if (hasNode(player, ADMIN)) return true;
        // A single granted node is enough, and the loop returns at the first one.
        for (PermissionNode<Boolean> node : ALL_COMMAND_NODES) {
            if (hasNode(player, node)) return true;
        }
        return false;
    }

    public static boolean has(CommandSourceStack source, PermissionNode<Boolean> node) {
        if (source == null) return false;
        if (!(source.m_81373_() instanceof ServerPlayer player)) return true;
        if (source.m_6761_(2) || player.m_20310_(2)) return true;
        // Holding ADMIN grants every node, because it is checked with the same weight as the
        // requested one.
        return hasNode(player, ADMIN) || hasNode(player, node);
    }

    public static boolean has(ServerPlayer player, PermissionNode<Boolean> node) {
        if (player == null) return false;
        // Unlike the source overload, this one has no source-level check, only the player's
        // m_20310_(2).
        if (player.m_20310_(2)) return true;
        return hasNode(player, ADMIN) || hasNode(player, node);
    }

    private static boolean hasNode(ServerPlayer player, PermissionNode<Boolean> node) {
        try {
            // Boolean.TRUE.equals also turns a null result into false.
            return Boolean.TRUE.equals(PermissionAPI.getPermission(player, node));
        } catch (Exception ignored) {
            return false;
        }
    }
}
