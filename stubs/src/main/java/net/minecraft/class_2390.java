// Stand-in for Minecraft's DustParticleEffect (class_2390; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

import org.joml.Vector3f;

public record class_2390(Vector3f color, float scale) implements class_2394 {
    @Override
    public String toString() {
        return "minecraft:dust " + color.x + " " + color.y + " " + color.z + " " + scale;
    }
}
