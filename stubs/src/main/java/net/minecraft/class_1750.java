// Stand-in for Minecraft's ItemPlacementContext (class_1750; not served by any registry): where a block item
// puts its block.
package net.minecraft;

public class class_1750 extends class_1838 {
    /** Against the clicked face of the clicked block. */
    public class_1750(class_1838 use) {
        super(use.method_8036(), use.method_8045(), use.method_8037().method_10093(use.method_8038()), use.method_8038());
    }

    /** At the given position itself. */
    public class_1750(class_3222 player, class_2338 pos) {
        super(player, player.method_51469(), pos, class_2350.UP);
    }
}
