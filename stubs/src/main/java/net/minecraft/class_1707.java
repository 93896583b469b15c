// Stand-in for Minecraft's GenericContainerScreenHandler (class_1707; not served by any registry): the
// container's slots, then the player's 27 inventory slots, then the 9 hotbar slots.
package net.minecraft;

public class class_1707 extends class_1703 {
    public class_1707(class_1263 container, class_1661 playerInventory) {
        for (int i = 0; i < container.method_5439(); i++) {
            field_7761.add(new class_1735(container, i));
        }
        for (int i = 9; i < 36; i++) {
            field_7761.add(new class_1735(playerInventory, i));
        }
        for (int i = 0; i < 9; i++) {
            field_7761.add(new class_1735(playerInventory, i));
        }
    }
}
