// Stand-in for Minecraft's ParticleEffect (class_2394; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

public interface class_2394 {
}
