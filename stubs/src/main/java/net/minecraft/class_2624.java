// Stand-in for Minecraft's LockableContainerBlockEntity (class_2624; not served by any registry): a block
// entity holding item slots.
package net.minecraft;

import java.util.Arrays;

public abstract class class_2624 extends class_2586 implements class_1263 {
    private final class_1799[] items;

    protected class_2624(class_2338 pos, class_2680 state, int size) {
        super(pos, state);
        items = new class_1799[size];
        Arrays.fill(items, class_1799.field_8037);
    }

    @Override
    public int method_5439() {
        return items.length;
    }

    @Override
    public class_1799 method_5438(int slot) {
        return items[slot];
    }

    @Override
    public void setStack(int slot, class_1799 stack) {
        // This stub stores the stack exactly as given; the game's container also caps its count at
        // the slot's stack limit.
        items[slot] = stack;
    }

    @Override
    protected void writeData(class_2487 nbt) {
        class_2499 list = new class_2499();
        for (int slot = 0; slot < items.length; slot++) {
            if (!items[slot].method_7960()) {
                class_2487 entry = new class_2487();
                // The game writes Slot as a byte, while this stub writes an int.
                entry.method_10569("Slot", slot);
                entry.method_10582("id", class_7923.field_41178.method_10221(items[slot].method_7909()).toString());
                entry.method_10569("Count", items[slot].method_7947());
                list.add(entry);
            }
        }
        nbt.method_10566("Items", list);
    }
}
