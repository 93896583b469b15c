/*
 * Decides whether an entity should be left out of death attribution by checking the mob filtering
 * settings in BlockMemoryConfig, which are read again on every call.
 */
package net.zalmebex.blockmemory;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.Villager;

/**
 * Centralized entity filtering logic.
 */
public class BlockMemoryEntityFilter {

    public static boolean shouldIgnore(Entity entity) {

        // A null entity is treated as ignored rather than causing a failure.
        if (entity == null)
            return true;

        // Villager config
        if (BlockMemoryConfig.IGNORE_VILLAGERS.get() && entity instanceof Villager) {
            return true;
        }

        // Animals config
        if (BlockMemoryConfig.IGNORE_ANIMALS.get() && entity instanceof Animal) {
            // The animal and villager switches are checked before the id list, so either one alone
            // is enough to ignore a match.
            return true;
        }

        // Check explicit ID list
        List<? extends String> ignored = BlockMemoryConfig.IGNORED_ENTITIES.get();

        if (ignored != null && !ignored.isEmpty()) {

            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());

            // Matching is exact string equality on the full id text, for example minecraft:cow.
            if (id != null && ignored.contains(id.toString())) {
                return true;
            }
        }

        return false;
    }
}
