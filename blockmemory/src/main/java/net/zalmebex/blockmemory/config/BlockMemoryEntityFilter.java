/*
 * Decides whether an entity is excluded, as the log text puts it, from attribution. The checks run
 * in a fixed order: null first, then instance checks against class_1646 and class_1429, each gated
 * by its BlockMemoryConfig flag, then an exact match of the registry id against IGNORED_ENTITIES.
 * The first matching rule returns true and is logged only when LOG_IGNORED_ENTITIES is on.
 */
package net.zalmebex.blockmemory.config;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1429;
import net.minecraft.class_1646;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.zalmebex.blockmemory.BlockMemoryFabric;

public class BlockMemoryEntityFilter {

    public static boolean shouldIgnore(class_1297 entity) {
        // A null entity counts as ignored and is never logged.
        if (entity == null) return true;

        if (BlockMemoryConfig.IGNORE_VILLAGERS.get()
                && entity instanceof class_1646) {
            logIgnored(entity, "villager filter");
            return true;
        }

        if (BlockMemoryConfig.IGNORE_ANIMALS.get()
                && entity instanceof class_1429) {
            logIgnored(entity, "animal filter");
            return true;
        }

        List<? extends String> ignored = BlockMemoryConfig.IGNORED_ENTITIES.get();
        if (ignored != null && !ignored.isEmpty()) {
            // The id is looked up only when the list is non-empty. Matching is exact on
            // id.toString(), with no wildcard or prefix handling.
            class_2960 id = class_7923.field_41177.method_10221(entity.method_5864());
            if (id != null && ignored.contains(id.toString())) {
                logIgnored(entity, "configured entity id: " + id);
                return true;
            }
        }

        return false;
    }

    private static void logIgnored(class_1297 entity, String reason) {
        if (!BlockMemoryConfig.LOG_IGNORED_ENTITIES.get()) return;
        // When no registry id is found, the log falls back to entity.method_5864().toString().
        class_2960 id = class_7923.field_41177.method_10221(entity.method_5864());
        BlockMemoryFabric.LOGGER.info(
                "[BlockMemory] Ignored entity for attribution: {} ({})",
                id == null ? entity.method_5864().toString() : id.toString(),
                reason
        );
    }
}
