/*
 * Decides whether a removal burst at a given chunk and height falls inside a suppressed area or a
 * watched area. It combines areas saved in BlockMemoryData with areas written as pipe-separated
 * strings in BlockMemoryConfig. The parse methods turn each config string into a
 * SuppressedBurstArea or WatchedBurstArea and drop malformed entries, and the list getters re-read
 * and re-parse the config on every call. isBurstSuppressed and getMatchingWatchedAreaName check
 * saved areas first and fall back to the config lists, where burstAreaMatches does the geometry
 * test. No state is kept between calls.
 */
package net.zalmebex.blockmemory.event;

import net.minecraft.class_3218;
import net.zalmebex.blockmemory.config.BlockMemoryConfig;
import net.zalmebex.blockmemory.data.BlockMemoryData;

final class BurstAlertAreas {
    private BurstAlertAreas() {
    }

    /**
     * Parsed suppressed-area entry: the centre is held in chunk coordinates, while minY and maxY
     * stay in blocks and are put in order by the parser so that minY <= maxY.
     */
    static class SuppressedBurstArea {
        final String dimensionId;
        final int centerChunkX;
        final int centerChunkZ;
        final int minY;
        final int maxY;
        final int radiusChunks;

        SuppressedBurstArea(String dimensionId, int centerChunkX, int centerChunkZ, int minY, int maxY, int radiusChunks) {
            this.dimensionId = dimensionId;
            this.centerChunkX = centerChunkX;
            this.centerChunkZ = centerChunkZ;
            this.minY = minY;
            this.maxY = maxY;
            this.radiusChunks = radiusChunks;
        }
    }

    /**
     * Same shape as SuppressedBurstArea, plus the name that getMatchingWatchedAreaName returns
     * when this area matches.
     */
    static class WatchedBurstArea {
        final String name;
        final String dimensionId;
        final int centerChunkX;
        final int centerChunkZ;
        final int minY;
        final int maxY;
        final int radiusChunks;

        WatchedBurstArea(String name, String dimensionId, int centerChunkX, int centerChunkZ, int minY, int maxY, int radiusChunks) {
            this.name = name;
            this.dimensionId = dimensionId;
            this.centerChunkX = centerChunkX;
            this.centerChunkZ = centerChunkZ;
            this.minY = minY;
            this.maxY = maxY;
            this.radiusChunks = radiusChunks;
        }
    }

    /**
     * Expects six trimmed fields, 'dimension|blockX|blockZ|minY|maxY|radiusChunks'. It returns
     * null for null input, a wrong field count, a non-integer number, an empty dimension or a
     * negative radius, so callers can skip bad entries.
     */
    static SuppressedBurstArea parseSuppressedBurstArea(String raw) {
        if (raw == null) {
            return null;
        }

        // String.split drops trailing empty fields, so 'a|1|2|3|4|' yields five parts and is
        // rejected, while six fields followed by one extra separator still parse.
        String[] parts = raw.split("\\|");
        if (parts.length != 6) {
            return null;
        }

        try {
            String dimensionId = parts[0].trim();
            int centerBlockX = Integer.parseInt(parts[1].trim());
            int centerBlockZ = Integer.parseInt(parts[2].trim());
            int minY = Integer.parseInt(parts[3].trim());
            int maxY = Integer.parseInt(parts[4].trim());
            int radiusChunks = Integer.parseInt(parts[5].trim());

            // A radius of zero is allowed and matches only the centre chunk itself.
            if (dimensionId.isEmpty() || radiusChunks < 0) {
                return null;
            }

            // Swapped bounds are accepted: minY 80 with maxY 10 becomes the range 10..80.
            int finalMinY = Math.min(minY, maxY);
            int finalMaxY = Math.max(minY, maxY);

            // Block coordinates become chunk coordinates through >> 4, which is floor division by
            // 16: 17 gives 1, -1 gives -1 and -17 gives -2.
            return new SuppressedBurstArea(
                    dimensionId,
                    centerBlockX >> 4,
                    centerBlockZ >> 4,
                    finalMinY,
                    finalMaxY,
                    radiusChunks
            );
        } catch (Exception ignored) {
            // Catches the NumberFormatException from any unparsable number and reports the entry
            // as rejected.
            return null;
        }
    }

    /**
     * Same rules as parseSuppressedBurstArea, with a leading non-empty name field for seven fields
     * in total.
     */
    static WatchedBurstArea parseWatchedBurstArea(String raw) {
        if (raw == null) {
            return null;
        }

        String[] parts = raw.split("\\|");
        if (parts.length != 7) {
            return null;
        }

        try {
            String name = parts[0].trim();
            String dimensionId = parts[1].trim();
            int centerBlockX = Integer.parseInt(parts[2].trim());
            int centerBlockZ = Integer.parseInt(parts[3].trim());
            int minY = Integer.parseInt(parts[4].trim());
            int maxY = Integer.parseInt(parts[5].trim());
            int radiusChunks = Integer.parseInt(parts[6].trim());

            if (name.isEmpty() || dimensionId.isEmpty() || radiusChunks < 0) {
                return null;
            }

            int finalMinY = Math.min(minY, maxY);
            int finalMaxY = Math.max(minY, maxY);

            return new WatchedBurstArea(
                    name,
                    dimensionId,
                    centerBlockX >> 4,
                    centerBlockZ >> 4,
                    finalMinY,
                    finalMaxY,
                    radiusChunks
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Rebuilds the list from config on each call, keeping config order and silently dropping
     * entries the parser rejects; an empty or fully invalid config yields an empty list.
     */
    static java.util.List<SuppressedBurstArea> getSuppressedBurstAreas() {
        java.util.List<SuppressedBurstArea> areas = new java.util.ArrayList<>();

        for (String raw : BlockMemoryConfig.BURST_ALERTS_SUPPRESSED_AREAS.get()) {
            SuppressedBurstArea parsed = parseSuppressedBurstArea(raw);
            if (parsed != null) {
                areas.add(parsed);
            }
        }

        return areas;
    }

    /**
     * Watched counterpart of getSuppressedBurstAreas; list order decides which name wins when
     * several areas overlap.
     */
    static java.util.List<WatchedBurstArea> getWatchedBurstAreas() {
        java.util.List<WatchedBurstArea> areas = new java.util.ArrayList<>();

        for (String raw : BlockMemoryConfig.BURST_ALERTS_WATCHED_AREAS.get()) {
            WatchedBurstArea parsed = parseWatchedBurstArea(raw);
            if (parsed != null) {
                areas.add(parsed);
            }
        }

        return areas;
    }

    /**
     * Tests a square of chunks, not a circle: the X and Z chunk distances must both be within the
     * radius, and y must lie in the inclusive block range. With centre (10,10) and radius 2, chunk
     * (12,8) matches and chunk (13,10) does not.
     */
    static boolean burstAreaMatches(
            String dimensionId,
            int centerChunkX,
            int centerChunkZ,
            int y,
            String areaDimensionId,
            int areaCenterChunkX,
            int areaCenterChunkZ,
            int areaMinY,
            int areaMaxY,
            int areaRadiusChunks
    ) {
        // Dimension ids are compared as exact strings, so config entries must be written in the
        // same text form that callers build from method_27983().method_29177().
        if (!dimensionId.equals(areaDimensionId)) {
            return false;
        }

        if (Math.abs(centerChunkX - areaCenterChunkX) > areaRadiusChunks) {
            return false;
        }

        if (Math.abs(centerChunkZ - areaCenterChunkZ) > areaRadiusChunks) {
            return false;
        }

        return y >= areaMinY && y <= areaMaxY;
    }

    /**
     * Looks up a saved SUPPRESSED staff area for the position through
     * BlockMemoryData.findMatchingStaffArea; null means that none matched.
     */
    static BlockMemoryData.StaffArea getMatchingSavedSuppressedArea(class_3218 level, int centerChunkX, int centerChunkZ, int y) {
        String dimensionId = level.method_27983().method_29177().toString();
        BlockMemoryData data = BlockMemoryData.get(level);

        return data.findMatchingStaffArea(
                dimensionId,
                centerChunkX,
                centerChunkZ,
                y,
                BlockMemoryData.StaffAreaType.SUPPRESSED
        );
    }

    /**
     * WATCHED counterpart of getMatchingSavedSuppressedArea.
     */
    static BlockMemoryData.StaffArea getMatchingSavedWatchedArea(class_3218 level, int centerChunkX, int centerChunkZ, int y) {
        String dimensionId = level.method_27983().method_29177().toString();
        BlockMemoryData data = BlockMemoryData.get(level);

        return data.findMatchingStaffArea(
                dimensionId,
                centerChunkX,
                centerChunkZ,
                y,
                BlockMemoryData.StaffAreaType.WATCHED
        );
    }

    /**
     * A saved suppressed area is checked first. The config areas are parsed and scanned only when
     * no saved area matched, and a single match in either source is enough.
     */
    static boolean isBurstSuppressed(class_3218 level, int centerChunkX, int centerChunkZ, int y) {
        if (getMatchingSavedSuppressedArea(level, centerChunkX, centerChunkZ, y) != null) {
            return true;
        }

        String dimensionId = level.method_27983().method_29177().toString();

        for (SuppressedBurstArea area : getSuppressedBurstAreas()) {
            if (burstAreaMatches(
                    dimensionId,
                    centerChunkX,
                    centerChunkZ,
                    y,
                    area.dimensionId,
                    area.centerChunkX,
                    area.centerChunkZ,
                    area.minY,
                    area.maxY,
                    area.radiusChunks
            )) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the name of the first matching watched area, or null when none matches.
     */
    static String getMatchingWatchedAreaName(class_3218 level, int centerChunkX, int centerChunkZ, int y) {
        BlockMemoryData.StaffArea savedWatched = getMatchingSavedWatchedArea(level, centerChunkX, centerChunkZ, y);
        // A saved watched area with a null or blank name does not end the search; the config list
        // is checked next, so a saved match can still yield null.
        if (savedWatched != null && savedWatched.name != null && !savedWatched.name.isBlank()) {
            return savedWatched.name;
        }

        String dimensionId = level.method_27983().method_29177().toString();

        // The first config entry in list order that matches supplies the name.
        for (WatchedBurstArea area : getWatchedBurstAreas()) {
            if (burstAreaMatches(
                    dimensionId,
                    centerChunkX,
                    centerChunkZ,
                    y,
                    area.dimensionId,
                    area.centerChunkX,
                    area.centerChunkZ,
                    area.minY,
                    area.maxY,
                    area.radiusChunks
            )) {
                return area.name;
            }
        }

        return null;
    }
}
