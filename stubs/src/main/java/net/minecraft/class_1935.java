// Stand-in for Minecraft's ItemConvertible (class_1935; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

public interface class_1935 {
}
