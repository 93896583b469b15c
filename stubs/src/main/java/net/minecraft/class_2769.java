// Stand-in for Minecraft's Property (class_2769; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

import java.util.List;

public class class_2769<T extends Comparable<T>> {
    private final String name;
    final List<T> values;

    @SafeVarargs
    public class_2769(String name, T... values) {
        this.name = name;
        this.values = List.of(values);
    }

    public String method_11899() {
        return name;
    }
}
