// Stand-in for Minecraft's Inventory (class_1263; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

public interface class_1263 {
    int method_5439();

    class_1799 method_5438(int slot);

    void setStack(int slot, class_1799 stack);
}
