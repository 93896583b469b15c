/*
 * Produces modified copies of a staff area by renaming it, moving one of its corners, or growing
 * or shrinking its chunk bounds on all four horizontal sides. Every operation builds a new
 * StaffArea through copyWithBounds, which carries over the id, type, dimension, creator and
 * creation time, so callers must store the returned object. A null result means the input area was
 * null or the request was rejected.
 */
package net.zalmebex.blockmemory.service;

import net.zalmebex.blockmemory.data.BlockMemoryData;

public final class AreaService {

    private AreaService() {
    }

    /**
     * The name is trimmed first, so a null or whitespace-only name returns null instead of keeping
     * the old name; bounds are passed through unchanged.
     */
    public static BlockMemoryData.StaffArea rename(BlockMemoryData.StaffArea existing, String newName) {
        if (existing == null) {
            return null;
        }
        String cleanName = newName == null ? "" : newName.trim();
        if (cleanName.isEmpty()) {
            return null;
        }
        return copyWithBounds(
                existing,
                cleanName,
                existing.minChunkX, existing.minChunkZ,
                existing.maxChunkX, existing.maxChunkZ,
                existing.minY, existing.maxY
        );
    }

    /**
     * When updateFirstCorner is true, the given point replaces the min-side triple (minChunkX,
     * minChunkZ, minY); otherwise it replaces the max side. Values are passed on without sorting,
     * so with min X 0 and max X 4, moving the first corner to X 6 yields chunkX1 6 and chunkX2 4.
     */
    public static BlockMemoryData.StaffArea resizeFromCorner(
            BlockMemoryData.StaffArea existing,
            boolean updateFirstCorner,
            int chunkX,
            int chunkZ,
            int y) {
        if (existing == null) {
            return null;
        }
        int chunkX1 = updateFirstCorner ? chunkX : existing.minChunkX;
        int chunkZ1 = updateFirstCorner ? chunkZ : existing.minChunkZ;
        int y1 = updateFirstCorner ? y : existing.minY;
        int chunkX2 = updateFirstCorner ? existing.maxChunkX : chunkX;
        int chunkZ2 = updateFirstCorner ? existing.maxChunkZ : chunkZ;
        int y2 = updateFirstCorner ? existing.maxY : y;
        return copyWithBounds(existing, existing.name, chunkX1, chunkZ1, chunkX2, chunkZ2, y1, y2);
    }

    public static BlockMemoryData.StaffArea expand(BlockMemoryData.StaffArea existing, int chunks) {
        if (existing == null) {
            return null;
        }
        // A negative count clamps to 0, so expand never shrinks. For example, min X -1 and max X 3
        // expanded by 2 become -3 and 5, and Y is left as it was.
        int amount = Math.max(0, chunks);
        return copyWithBounds(
                existing,
                existing.name,
                existing.minChunkX - amount,
                existing.minChunkZ - amount,
                existing.maxChunkX + amount,
                existing.maxChunkZ + amount,
                existing.minY,
                existing.maxY
        );
    }

    public static BlockMemoryData.StaffArea shrink(BlockMemoryData.StaffArea existing, int chunks) {
        if (existing == null) {
            return null;
        }
        int amount = Math.max(0, chunks);
        int newMinChunkX = existing.minChunkX + amount;
        int newMinChunkZ = existing.minChunkZ + amount;
        int newMaxChunkX = existing.maxChunkX - amount;
        int newMaxChunkZ = existing.maxChunkZ - amount;
        // Rejects a shrink that would invert a bound: min 0 and max 3 shrunk by 2 give 2 and 1, so
        // null is returned. Shrinking by 1 gives 1 and 2, and min equal to max (a single chunk) is
        // allowed.
        if (newMinChunkX > newMaxChunkX || newMinChunkZ > newMaxChunkZ) {
            return null;
        }
        return copyWithBounds(
                existing,
                existing.name,
                newMinChunkX,
                newMinChunkZ,
                newMaxChunkX,
                newMaxChunkZ,
                existing.minY,
                existing.maxY
        );
    }

    /**
     * Arguments reach the constructor in the order X1, Z1, X2, Z2, then Y1, Y2, so callers must
     * pass chunk coordinates before heights.
     */
    private static BlockMemoryData.StaffArea copyWithBounds(
            BlockMemoryData.StaffArea existing,
            String name,
            int chunkX1,
            int chunkZ1,
            int chunkX2,
            int chunkZ2,
            int y1,
            int y2) {
        return new BlockMemoryData.StaffArea(
                existing.areaId,
                name,
                existing.type,
                existing.dimensionId,
                chunkX1,
                chunkZ1,
                chunkX2,
                chunkZ2,
                y1,
                y2,
                existing.createdBy,
                existing.createdAtMillis
        );
    }
}
