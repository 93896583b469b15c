/*
 * Draws a particle outline of a saved staff area for the command caller and reports how many
 * particles it counted. runAreaPreview resolves the queried area through AreaSelection and refuses
 * an area stored for another dimension. It then calls previewAreaOutline, which traces the four
 * vertical corner edges and then the bottom and top rectangles. Each drawing helper takes and
 * returns a running total, so one cap of AREA_PREVIEW_MAX_PARTICLES is shared across all passes.
 */
package net.zalmebex.blockmemory.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.zalmebex.blockmemory.data.BlockMemoryData;

final class AreaPreview {
    static final int AREA_PREVIEW_EDGE_STEP_BLOCKS = 2;
    static final int AREA_PREVIEW_MAX_PARTICLES = 1800;

    private AreaPreview() {
    }

    static int runAreaPreview(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        class_3218 level = source.method_9225();
        BlockMemoryData data = BlockMemoryData.get(level);
        String query = StringArgumentType.getString(ctx, "query");

        BlockMemoryData.StaffArea area = AreaSelection.resolveAreaForCommand(source, data, query);
        if (area == null) {
            return 0;
        }

        String currentDimension = level.method_27983().method_29177().toString();
        // Particles go into the caller's level, so an area saved for another dimension would be
        // drawn at its coordinates in the wrong world.
        if (!area.dimensionId.equals(currentDimension)) {
            source.method_9213(class_2561.method_43470(
                    "[BlockMemory] Area #" + area.areaId + " is in " + area.dimensionId
                            + ", but you are in " + currentDimension + ".")
                    .method_27692(class_124.field_1061));
            return 0;
        }

        int particles = previewAreaOutline(level, area);
        source.method_45068(class_2561.method_43470("[BlockMemory] Previewed area #")
                .method_27692(class_124.field_1060)
                .method_10852(class_2561.method_43470(String.valueOf(area.areaId))
                        .method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(" "))
                .method_10852(class_2561.method_43470(area.name)
                        .method_27692(class_124.field_1054))
                .method_10852(class_2561.method_43470(" with " + particles + " outline particles.")
                        .method_27692(class_124.field_1060)));
        return 1;
    }

    static int previewAreaOutline(class_3218 level, BlockMemoryData.StaffArea area) {
        // Areas are stored in chunk coordinates: shifting left by 4 gives a chunk's first block
        // and adding 15 its last, so chunks -2 to 1 give blocks -32 to 31.
        int minX = area.minChunkX << 4;
        int maxX = (area.maxChunkX << 4) + 15;
        int minZ = area.minChunkZ << 4;
        int maxZ = (area.maxChunkZ << 4) + 15;
        // The vertical range is clipped to the level's reported bounds; an area wholly outside
        // them draws nothing and returns 0.
        int minY = Math.max(level.method_31607(), area.minY);
        int maxY = Math.min(level.method_31600() - 1, area.maxY);
        if (minY > maxY) {
            return 0;
        }

        int particles = 0;
        // Each step adds 12 to the count, and the cap is tested only before a step, so the total
        // can reach at most 1809 (1797 + 12).
        for (int y = minY; y <= maxY && particles < AREA_PREVIEW_MAX_PARTICLES; y += AREA_PREVIEW_EDGE_STEP_BLOCKS) {
            particles += sendPreviewParticle(level, minX, y, minZ);
            particles += sendPreviewParticle(level, minX, y, maxZ);
            particles += sendPreviewParticle(level, maxX, y, minZ);
            particles += sendPreviewParticle(level, maxX, y, maxZ);
        }

        particles = previewHorizontalRectangle(level, minX, maxX, minZ, maxZ, minY, particles);
        // A one-layer area has the same top and bottom, so its rectangle is drawn once rather than
        // twice.
        if (maxY != minY) {
            particles = previewHorizontalRectangle(level, minX, maxX, minZ, maxZ, maxY, particles);
        }
        return particles;
    }

    static int previewHorizontalRectangle(class_3218 level, int minX, int maxX, int minZ, int maxZ, int y, int particles) {
        // Stepping by 2 from a chunk-aligned minX of 0 visits x = 0, 2, ..., 14 when maxX is 15,
        // so the maxX side comes only from the Z loop below.
        for (int x = minX; x <= maxX && particles < AREA_PREVIEW_MAX_PARTICLES; x += AREA_PREVIEW_EDGE_STEP_BLOCKS) {
            particles += sendPreviewParticle(level, x, y, minZ);
            particles += sendPreviewParticle(level, x, y, maxZ);
        }
        for (int z = minZ; z <= maxZ && particles < AREA_PREVIEW_MAX_PARTICLES; z += AREA_PREVIEW_EDGE_STEP_BLOCKS) {
            particles += sendPreviewParticle(level, minX, y, z);
            particles += sendPreviewParticle(level, maxX, y, z);
        }
        return particles;
    }

    static int sendPreviewParticle(class_3218 level, int x, int y, int z) {
        // The 0.5 offsets centre each point in its block; the two calls emit 2 and 1 particles,
        // and the returned 3 is their sum, so it must change with either count.
        level.method_14199(class_2398.field_11207, x + 0.5D, y + 0.5D, z + 0.5D, 2, 0.05D, 0.05D, 0.05D, 0.01D);
        level.method_14199(class_2398.field_11211, x + 0.5D, y + 0.5D, z + 0.5D, 1, 0.03D, 0.03D, 0.03D, 0.0D);
        return 3;
    }
}
