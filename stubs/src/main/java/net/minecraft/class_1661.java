// Stand-in for Minecraft's PlayerInventory (class_1661; not served by any registry): 36 slots, the first being
// the held one.
package net.minecraft;

public class class_1661 implements class_1263 {
    private final class_1799[] slots = new class_1799[36];

    public class_1661() {
        java.util.Arrays.fill(slots, class_1799.field_8037);
    }

    @Override
    public int method_5439() {
        return slots.length;
    }

    @Override
    public class_1799 method_5438(int slot) {
        return slots[slot];
    }

    @Override
    public void setStack(int slot, class_1799 stack) {
        slots[slot] = stack;
    }

    public class_1799 getSelected() {
        return slots[0];
    }
}
