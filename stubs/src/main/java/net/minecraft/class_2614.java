// Stand-in for Minecraft's HopperBlockEntity (class_2614; not served by any registry): five slots; each tick it
// pushes one item into the container below unless it is empty, then pulls one from the container above unless
// it is full.
package net.minecraft;

public class class_2614 extends class_2624 implements class_2615 {
    public class_2614(class_2338 pos, class_2680 state) {
        super(pos, state, 5);
    }

    public static void method_31692(class_1937 world, class_2338 pos, class_2680 state, class_2614 hopper) {
        boolean empty = true;
        boolean full = true;
        for (int slot = 0; slot < hopper.method_5439(); slot++) {
            class_1799 stack = hopper.method_5438(slot);
            empty &= stack.method_7960();
            full &= !stack.method_7960() && stack.method_7947() >= stack.method_7909().getMaxCount();
        }
        if (!empty) {
            method_11246(world, pos, state, hopper);
        }
        if (!full) {
            method_11241(world, hopper);
        }
    }

    /** Pushes one item into the container below. */
    private static boolean method_11246(class_1937 world, class_2338 pos, class_2680 state, class_1263 inventory) {
        return moveOne(inventory, method_11255(world, pos, state), class_2350.UP);
    }

    /** Pulls one item from the container above. */
    public static boolean method_11241(class_1937 world, class_2615 hopper) {
        return moveOne(method_11248(world, hopper), hopper, class_2350.DOWN);
    }

    /** Moves one item of the first stack that fits, through the transfer helper; false with no container. */
    private static boolean moveOne(class_1263 from, class_1263 to, class_2350 side) {
        if (from == null || to == null) {
            return false;
        }
        for (int slot = 0; slot < from.method_5439(); slot++) {
            class_1799 stack = from.method_5438(slot);
            if (!stack.method_7960() && method_11260(from, to, stack.copyWithCount(1), side).method_7960()) {
                from.setStack(slot, stack.copyWithCount(stack.method_7947() - 1));
                return true;
            }
        }
        return false;
    }

    private static class_1263 method_11255(class_1937 world, class_2338 pos, class_2680 state) {
        return world.inventoryAt(pos.method_10093(class_2350.DOWN));
    }

    private static class_1263 method_11248(class_1937 world, class_2615 hopper) {
        return world.inventoryAt(((class_2586) hopper).method_11016().method_10093(class_2350.UP));
    }

    /** Puts the stack into the first slot that takes it; returns what is left (empty when all went in). */
    public static class_1799 method_11260(class_1263 from, class_1263 to, class_1799 stack, class_2350 side) {
        for (int slot = 0; slot < to.method_5439() && !stack.method_7960(); slot++) {
            class_1799 present = to.method_5438(slot);
            if (present.method_7960()) {
                to.setStack(slot, stack);
                return class_1799.field_8037;
            }
            int moved = Math.min(stack.method_7947(), present.method_7909().getMaxCount() - present.method_7947());
            if (present.canStackWith(stack) && moved > 0) {
                to.setStack(slot, present.copyWithCount(present.method_7947() + moved));
                stack = stack.copyWithCount(stack.method_7947() - moved);
            }
        }
        return stack;
    }
}
