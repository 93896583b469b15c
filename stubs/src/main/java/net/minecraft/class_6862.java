// Stand-in for Minecraft's TagKey (class_6862; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

public record class_6862<T>(class_2960 id) {
}
