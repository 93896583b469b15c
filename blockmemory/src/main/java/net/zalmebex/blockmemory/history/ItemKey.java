/*
 * Identifies an item by its registry id string plus a class_2487 tag, rebuilds a class_1799 stack
 * from that pair, and writes or reads it under the keys "Item" and "Tag". load refuses an id that
 * class_2960.method_12829 cannot parse, while stack() quietly yields class_1799.field_8037 for
 * one.
 */
package net.zalmebex.blockmemory.history;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public record ItemKey(String itemId, class_2487 tag) {

    public ItemKey {
        // A null tag becomes an empty class_2487; otherwise the field holds method_10553 of the
        // argument, and the accessor and save also hand out method_10553 of the field.
        tag = tag == null ? new class_2487() : tag.method_10553();
    }

    public static ItemKey of(class_1799 stack) {
        return new ItemKey(class_7923.field_41178.method_10221(stack.method_7909()).toString(), stack.method_7969());
    }

    @Override
    public class_2487 tag() {
        return tag.method_10553();
    }

    public int serializedLength() {
        return tag.toString().length();
    }

    public class_1799 stack() {
        class_2960 id = class_2960.method_12829(itemId);

        if (id == null) {
            return class_1799.field_8037;
        }

        class_1799 stack = new class_1799(class_7923.field_41178.method_10223(id));

        // Only a non-empty tag is applied, so an empty one leaves the new stack as constructed.
        if (!tag.method_33133()) {
            stack.method_7980(tag.method_10553());
        }

        return stack;
    }

    public class_2487 save() {
        class_2487 result = new class_2487();
        result.method_10582("Item", itemId);
        result.method_10566("Tag", tag.method_10553());
        return result;
    }

    public static ItemKey load(class_2487 tag) {
        String id = tag.method_10558("Item");

        if (class_2960.method_12829(id) == null) {
            throw new IllegalArgumentException("Invalid item registry ID");
        }

        return new ItemKey(id, tag.method_10562("Tag"));
    }
}
