// Stand-in for Minecraft's Registry (class_2378; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

import java.util.Set;

public interface class_2378<T> {
    static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        ((class_2370<V>) registry).add(id, entry);
        return entry;
    }

    class_2960 method_10221(T entry);

    T method_10223(class_2960 id);

    Set<class_2960> method_10235();
}
