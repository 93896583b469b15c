// Stand-in for Minecraft's DoubleInventory (class_1258; not served by any registry): two chests seen as one.
package net.minecraft;

public class class_1258 implements class_1263 {
    private final class_1263 field_5769;
    private final class_1263 field_5771;

    public class_1258(class_1263 first, class_1263 second) {
        this.field_5769 = first;
        this.field_5771 = second;
    }

    @Override
    public int method_5439() {
        return field_5769.method_5439() + field_5771.method_5439();
    }

    @Override
    public class_1799 method_5438(int slot) {
        int first = field_5769.method_5439();
        return slot < first ? field_5769.method_5438(slot) : field_5771.method_5438(slot - first);
    }

    @Override
    public void setStack(int slot, class_1799 stack) {
        int first = field_5769.method_5439();
        if (slot < first) {
            field_5769.setStack(slot, stack);
        } else {
            field_5771.setStack(slot - first, stack);
        }
    }
}
