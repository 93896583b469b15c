// Stand-in for Minecraft's Slot (class_1735; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

public class class_1735 {
    public final class_1263 field_7871;
    final int index;

    public class_1735(class_1263 inventory, int index) {
        this.field_7871 = inventory;
        this.index = index;
    }
}
