/*
 * Records staff command actions into the audit history held by the BlockMemoryData of the server's
 * method_30002 level, and reads recent entries back with filters. record identifies the actor from
 * the command source: a class_3222 entity supplies its UUID and profile name, which is also
 * remembered for later name lookups, while any other source is logged as CONSOLE with no UUID.
 * Every query walks the history from its last element backward and stops after
 * DEFAULT_DISPLAY_LIMIT matches.
 */
package net.zalmebex.blockmemory.service;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.zalmebex.blockmemory.data.BlockMemoryData;

public final class AuditService {
    /**
     * Maximum number of entries each query method returns.
     */
    public static final int DEFAULT_DISPLAY_LIMIT = 20;

    private AuditService() {
    }

    public static BlockMemoryData.StaffAuditEntry record(
            class_2168 source,
            BlockMemoryData.StaffAuditAction actionType,
            BlockMemoryData.StaffAuditTargetType targetType,
            String targetId,
            String summary
    ) {
        // A null source records nothing and returns null.
        if (source == null) {
            return null;
        }
        BlockMemoryData auditData = BlockMemoryData.get(source.method_9211().method_30002());
        UUID staffUuid = null;
        String staffName = "CONSOLE";
        if (source.method_9228() instanceof class_3222 player) {
            staffUuid = player.method_5667();
            staffName = player.method_7334().getName();
            auditData.rememberPlayerName(staffUuid, staffName);
        }
        // DATA targets store an empty dimension; other target types store the id of the source's
        // current level, which latestForTarget later compares against.
        String targetDimension = targetType == BlockMemoryData.StaffAuditTargetType.DATA
                ? ""
                : source.method_9225().method_27983().method_29177().toString();
        return auditData.appendStaffAuditEntry(
                System.currentTimeMillis(),
                staffUuid,
                staffName,
                actionType,
                targetType,
                targetDimension,
                targetId,
                summary
        );
    }

    public static List<BlockMemoryData.StaffAuditEntry> latest(class_2168 source) {
        return latestMatching(getAuditData(source), entry -> true, DEFAULT_DISPLAY_LIMIT);
    }

    /**
     * A blank query returns an empty list without reading any data. If the query parses as a UUID,
     * only entries with that exact staff UUID match. Otherwise an entry matches when its staffName
     * equals the query ignoring case, or when its UUID is among those whose remembered name
     * matches the query exactly.
     */
    public static List<BlockMemoryData.StaffAuditEntry> latestForStaff(class_2168 source, String staffQuery) {
        String query = staffQuery == null ? "" : staffQuery.trim();
        if (query.isEmpty()) {
            return List.of();
        }
        UUID requestedUuid = null;
        try {
            requestedUuid = UUID.fromString(query);
        } catch (IllegalArgumentException ignored) {
        }

        BlockMemoryData data = getAuditData(source);
        List<UUID> knownNameMatches = requestedUuid == null
                ? data.findKnownPlayerUuidsByNameExact(query)
                : List.of();

        // Effectively final copy so the lambda can capture the parsed UUID.
        UUID finalRequestedUuid = requestedUuid;
        return latestMatching(data, entry -> {
            if (finalRequestedUuid != null) {
                return finalRequestedUuid.equals(entry.staffUuid);
            }
            return entry.staffName.equalsIgnoreCase(query)
                    || entry.staffUuid != null && knownNameMatches.contains(entry.staffUuid);
        }, DEFAULT_DISPLAY_LIMIT);
    }

    /**
     * The id is matched as its decimal string, and the dimension is the caller's current level, so
     * entries recorded from another dimension are not returned.
     */
    public static List<BlockMemoryData.StaffAuditEntry> latestForTarget(
            class_2168 source,
            BlockMemoryData.StaffAuditTargetType targetType,
            long targetId
    ) {
        String wantedId = Long.toString(targetId);
        String wantedDimension = source.method_9225().method_27983().method_29177().toString();
        return latestMatching(getAuditData(source), entry ->
                entry.targetType == targetType
                        && entry.targetId.equals(wantedId)
                        && entry.targetDimension.equals(wantedDimension), DEFAULT_DISPLAY_LIMIT);
    }

    private static BlockMemoryData getAuditData(class_2168 source) {
        return BlockMemoryData.get(source.method_9211().method_30002());
    }

    private static List<BlockMemoryData.StaffAuditEntry> latestMatching(
            BlockMemoryData data,
            Predicate<BlockMemoryData.StaffAuditEntry> filter,
            int limit
    ) {
        List<BlockMemoryData.StaffAuditEntry> history = data.getStaffAuditHistory();
        ArrayList<BlockMemoryData.StaffAuditEntry> result = new ArrayList<>();
        // Stops at the limit or at the start of the history, so the result is ordered from the
        // last stored entry backward.
        for (int i = history.size() - 1; i >= 0 && result.size() < limit; i--) {
            BlockMemoryData.StaffAuditEntry entry = history.get(i);
            if (filter.test(entry)) {
                result.add(entry);
            }
        }
        return result;
    }
}
