/*
 * Keeps each player's zone ID string in a concurrent map keyed by UUID; setZone ignores null or
 * blank IDs, so getZone returns the last accepted value or null.
 */
package net.zalmebex.blockmemory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player display timezone preferences, stored as zone ID strings.
 */
public class BlockMemoryTimezones {
    private static final Map<UUID, String> ZONES = new ConcurrentHashMap<>();

    public static void setZone(UUID uuid, String zoneId) {
        if (zoneId == null || zoneId.isBlank()) {
            return;
        }
        ZONES.put(uuid, zoneId);
    }

    public static String getZone(UUID uuid) {
        return ZONES.get(uuid);
    }
}
