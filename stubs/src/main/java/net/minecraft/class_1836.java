// Stand-in for Minecraft's TooltipContext (class_1836; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

public interface class_1836 {
}
