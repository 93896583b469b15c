/*
 * Defines boolean permission nodes under the "blockmemory" namespace, passes them to Forge's
 * node-gathering event, and answers access checks for command sources and players. Each node
 * resolves by default through opDefault. The checks run in the same order each time: the level-2
 * checks first, then ADMIN, then the requested node. A source whose m_81373_() is not a
 * ServerPlayer is allowed. All node lookups go through hasNode, which treats any exception as a
 * denial.
 */
package net.zalmebex.blockmemory;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

/**
 * Permission nodes for BlockMemory based on Forge's server-side permission API.
 */
public final class BlockMemoryPermissions {

    private BlockMemoryPermissions() {
    }

    /**
     * Shared default for every node: it grants only when a player is present and m_20310_(2)
     * holds, so a null player resolves to false.
     */
    private static PermissionNode.PermissionResolver<Boolean> opDefault() {
        return (player, playerUUID, context) -> player != null && player.m_20310_(2);
    }

    // blockmemory.* nodes default to op level 2.

    public static final PermissionNode<Boolean> ADMIN = new PermissionNode<>(
            "blockmemory", "admin", PermissionTypes.BOOLEAN, opDefault());

    public static final PermissionNode<Boolean> QUEUE = new PermissionNode<>(
            "blockmemory", "queue", PermissionTypes.BOOLEAN, opDefault());

    public static final PermissionNode<Boolean> INSPECT = new PermissionNode<>(
            "blockmemory", "inspect", PermissionTypes.BOOLEAN, opDefault());

    public static final PermissionNode<Boolean> HISTORY = new PermissionNode<>(
            "blockmemory", "history", PermissionTypes.BOOLEAN, opDefault());

    public static final PermissionNode<Boolean> PLAYER_SUMMARY = new PermissionNode<>(
            "blockmemory", "player", PermissionTypes.BOOLEAN, opDefault());

    public static final PermissionNode<Boolean> SCAN = new PermissionNode<>(
            "blockmemory", "scan", PermissionTypes.BOOLEAN, opDefault());

    public static final PermissionNode<Boolean> AREA_VIEW = new PermissionNode<>(
            "blockmemory", "area.view", PermissionTypes.BOOLEAN, opDefault());

    public static final PermissionNode<Boolean> AREA_MANAGE = new PermissionNode<>(
            "blockmemory", "area.manage", PermissionTypes.BOOLEAN, opDefault());

    public static final PermissionNode<Boolean> ALERTS_VIEW = new PermissionNode<>(
            "blockmemory", "alerts.view", PermissionTypes.BOOLEAN, opDefault());

    public static final PermissionNode<Boolean> ALERTS_CLAIM = new PermissionNode<>(
            "blockmemory", "alerts.claim", PermissionTypes.BOOLEAN, opDefault());

    public static final PermissionNode<Boolean> ALERTS_DELETE = new PermissionNode<>(
            "blockmemory", "alerts.delete", PermissionTypes.BOOLEAN, opDefault());

    public static final PermissionNode<Boolean> INCIDENTS_VIEW = new PermissionNode<>(
            "blockmemory", "incidents.view", PermissionTypes.BOOLEAN, opDefault());

    public static final PermissionNode<Boolean> INCIDENTS_CLAIM = new PermissionNode<>(
            "blockmemory", "incidents.claim", PermissionTypes.BOOLEAN, opDefault());

    public static final PermissionNode<Boolean> INCIDENTS_REVIEW = new PermissionNode<>(
            "blockmemory", "incidents.review", PermissionTypes.BOOLEAN, opDefault());

    public static final PermissionNode<Boolean> INCIDENTS_NOTE = new PermissionNode<>(
            "blockmemory", "incidents.note", PermissionTypes.BOOLEAN, opDefault());

    public static final PermissionNode<Boolean> INCIDENTS_DELETE = new PermissionNode<>(
            "blockmemory", "incidents.delete", PermissionTypes.BOOLEAN, opDefault());

    public static final PermissionNode<Boolean> BLOCK_NOTES = new PermissionNode<>(
            "blockmemory", "notes", PermissionTypes.BOOLEAN, opDefault());

    public static final PermissionNode<Boolean> TIMEZONE = new PermissionNode<>(
            "blockmemory", "timezone", PermissionTypes.BOOLEAN, opDefault());

    /**
     * Holds every node except ADMIN, which is checked on its own before this list is scanned;
     * canUseBlockMemory uses the list so that holding any single command node is enough for
     * general access.
     */
    private static final List<PermissionNode<Boolean>> ALL_COMMAND_NODES = List.of(
            QUEUE, INSPECT, HISTORY, PLAYER_SUMMARY, SCAN,
            AREA_VIEW, AREA_MANAGE, ALERTS_VIEW, ALERTS_CLAIM, ALERTS_DELETE,
            INCIDENTS_VIEW, INCIDENTS_CLAIM, INCIDENTS_REVIEW, INCIDENTS_NOTE, INCIDENTS_DELETE,
            BLOCK_NOTES, TIMEZONE
    );

    /**
     * Passes all eighteen nodes, ADMIN included; a node added as a field must also be listed here
     * to be registered.
     */
    public static void registerNodes(PermissionGatherEvent.Nodes event) {
        event.addNodes(
                ADMIN,
                QUEUE,
                INSPECT,
                HISTORY,
                PLAYER_SUMMARY,
                SCAN,
                AREA_VIEW,
                AREA_MANAGE,
                ALERTS_VIEW,
                ALERTS_CLAIM,
                ALERTS_DELETE,
                INCIDENTS_VIEW,
                INCIDENTS_CLAIM,
                INCIDENTS_REVIEW,
                INCIDENTS_NOTE,
                INCIDENTS_DELETE,
                BLOCK_NOTES,
                TIMEZONE
        );
    }

    /**
     * Gate for the command tree as a whole rather than for one action. A null source is refused; a
     * player passes on either level-2 check, on ADMIN, or on any one node in ALL_COMMAND_NODES.
     * For example, a player holding only TIMEZONE passes here.
     */
    public static boolean canUseBlockMemory(CommandSourceStack source) {
        if (source == null) return false;
        // Any source whose m_81373_() is not a ServerPlayer skips the node checks and falls
        // through to true.
        if (source.m_81373_() instanceof ServerPlayer player) {
            if (source.m_6761_(2) || player.m_20310_(2)) return true;
            if (hasNode(player, ADMIN)) return true;
            for (PermissionNode<Boolean> node : ALL_COMMAND_NODES) {
                if (hasNode(player, node)) return true;
            }
            return false;
        }
        return true;
    }

    /**
     * ADMIN stands in for every node. For example, with node = SCAN, a player failing both level
     * checks but holding ADMIN gets true.
     */
    public static boolean has(CommandSourceStack source, PermissionNode<Boolean> node) {
        if (source == null) return false;
        if (source.m_81373_() instanceof ServerPlayer player) {
            if (source.m_6761_(2) || player.m_20310_(2)) return true;
            return hasNode(player, ADMIN) || hasNode(player, node);
        }
        return true;
    }

    /**
     * Player-only variant: unlike the source overload it has no source-level check, only
     * player.m_20310_(2), so the two overloads can differ for the same player.
     */
    public static boolean has(ServerPlayer player, PermissionNode<Boolean> node) {
        if (player == null) return false;
        if (player.m_20310_(2)) return true;
        return hasNode(player, ADMIN) || hasNode(player, node);
    }

    /**
     * Only an explicit TRUE counts; a null or false result, or any exception from PermissionAPI,
     * yields false.
     */
    private static boolean hasNode(ServerPlayer player, PermissionNode<Boolean> node) {
        try {
            return Boolean.TRUE.equals(PermissionAPI.getPermission(player, node));
        } catch (Exception ignored) {
            return false;
        }
    }
}
