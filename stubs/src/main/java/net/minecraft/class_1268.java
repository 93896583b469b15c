// Stand-in for Minecraft's Hand (class_1268; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

public enum class_1268 {
    MAIN_HAND
}
