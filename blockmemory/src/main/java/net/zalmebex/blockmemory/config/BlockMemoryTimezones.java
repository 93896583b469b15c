package net.zalmebex.blockmemory.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BlockMemoryTimezones {
    private static final Map<java.util.UUID, String> ZONES = new ConcurrentHashMap<>();

    /**
     * A null or blank zoneId clears any earlier zone for this uuid.
     */
    public static void setZone(java.util.UUID uuid, String zoneId) {
        if(zoneId != null && !zoneId.isBlank()) ZONES.put(uuid, zoneId);
        else ZONES.remove(uuid);
    }

    /**
     * Returns null for a uuid that never had a zone set.
     */
    public static String getZone(java.util.UUID uuid) {
        return ZONES.get(uuid);
    }
}
