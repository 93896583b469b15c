// Stand-in for Minecraft's SlotActionType (class_1713; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

public enum class_1713 {
    PICKUP
}
