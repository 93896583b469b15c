// Stand-in for Minecraft's ScreenHandler (class_1703; not served by any registry): a container menu with the
// stack carried on the cursor.
package net.minecraft;

public abstract class class_1703 {
    public final class_2371<class_1735> field_7761 = new class_2371<>();
    private class_1799 cursor = class_1799.field_8037;

    /**
     * A left click (PICKUP) takes the slot's stack onto an empty cursor, or puts the cursor's stack
     * into the slot, merging equal items and swapping others.
     */
    public void method_7593(int slotId, int button, class_1713 actionType, class_1657 player) {
        if (slotId < 0 || slotId >= field_7761.size()) {
            return;
        }
        class_1735 slot = field_7761.get(slotId);
        class_1799 inSlot = slot.field_7871.method_5438(slot.index);
        if (cursor.method_7960() || inSlot.method_7960() || !inSlot.canStackWith(cursor)) {
            slot.field_7871.setStack(slot.index, cursor);
            cursor = inSlot;
            return;
        }
        int moved = Math.min(cursor.method_7947(), inSlot.method_7909().getMaxCount() - inSlot.method_7947());
        slot.field_7871.setStack(slot.index, inSlot.copyWithCount(inSlot.method_7947() + moved));
        cursor = cursor.copyWithCount(cursor.method_7947() - moved);
    }
}
