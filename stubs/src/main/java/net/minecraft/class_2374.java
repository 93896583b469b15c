// Stand-in for Minecraft's Position (class_2374; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

public interface class_2374 {
}
