// Stand-in for Minecraft's Blocks (class_2246; not served by any registry): the few blocks the host's world
// uses, each registered with its block item.
package net.minecraft;

import java.util.Map;
import java.util.Set;

public final class class_2246 {
    public static final class_2769<String> COMPARATOR_MODE = new class_2769<>("mode", "compare", "subtract");

    public static final class_2248 AIR = register("air", new class_2248(Set.of(), null, Map.of()));
    public static final class_2248 STONE = register("stone", new class_2248(Set.of(), null, Map.of()));
    public static final class_2248 DIRT = register("dirt", new class_2248(Set.of(), null, Map.of()));
    public static final class_2248 field_10255 = register("gravel", new class_2248(Set.of(), null, Map.of()));
    public static final class_2248 SAND = register("sand", new class_2248(Set.of(class_3481.field_15466), null, Map.of()));
    public static final class_2248 CHEST = register("chest", new class_2248(Set.of(), class_2595::new, Map.of()));
    public static final class_2248 HOPPER = register("hopper", new class_2248(Set.of(), class_2614::new, Map.of()));
    /** A right-click switches its mode, a setting kept in its block state. */
    public static final class_2248 COMPARATOR = register("comparator",
            new class_2248(Set.of(), class_2603::new, Map.of(COMPARATOR_MODE, "compare")) {
                @Override
                public class_1269 onUse(class_2680 state, class_3218 world, class_2338 pos, class_3222 player) {
                    // Unlike Minecraft, the mode switches even for a player who may not modify the
                    // world, and no click sound plays.
                    String mode = state.get(COMPARATOR_MODE).equals("compare") ? "subtract" : "compare";
                    world.method_30092(pos, state.with(COMPARATOR_MODE, mode), 3, 512);
                    return class_1269.field_5812;
                }
            });

    private class_2246() {
    }

    private static class_2248 register(String name, class_2248 block) {
        class_2960 id = new class_2960("minecraft", name);
        class_2378.method_10230(class_7923.field_41175, id, block);
        class_2378.method_10230(class_7923.field_41178, id,
                name.equals("air") ? new class_1792(new class_1792.class_1793()) : new class_1747(block, new class_1792.class_1793()));
        return block;
    }
}
