// Stand-in for Minecraft's Block (class_2248; not served by any registry): a block with its default state,
// its tags, the block entity it carries (if any) and what a right-click on it does.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

public class class_2248 {
    final Set<class_6862<class_2248>> tags;
    final BiFunction<class_2338, class_2680, class_2586> blockEntityFactory;
    private final class_2680 defaultState;

    public class_2248(Set<class_6862<class_2248>> tags, BiFunction<class_2338, class_2680, class_2586> blockEntityFactory,
            Map<class_2769<?>, Comparable<?>> defaults) {
        this.tags = tags;
        this.blockEntityFactory = blockEntityFactory;
        this.defaultState = new class_2680(this, new LinkedHashMap<>(defaults));
    }

    public class_2680 defaultState() {
        return defaultState;
    }

    /** A right-click on the block with the given hand; PASS lets the held item act. */
    public class_1269 onUse(class_2680 state, class_3218 world, class_2338 pos, class_3222 player) {
        return class_1269.field_5811;
    }

    @Override
    public String toString() {
        return "Block{" + class_7923.field_41175.method_10221(this) + "}";
    }
}
