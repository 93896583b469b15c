// Stand-in for Minecraft's BlockState (class_2680; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> entries;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> entries) {
        this.block = block;
        this.entries = Collections.unmodifiableMap(entries);
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_26215() {
        return block == class_2246.AIR;
    }

    public boolean method_26164(class_6862<class_2248> tag) {
        return block.tags.contains(tag);
    }

    public boolean method_27852(class_2248 other) {
        return block == other;
    }

    public Map<class_2769<?>, Comparable<?>> method_11656() {
        return entries;
    }

    /**
     * An absent property gives null in this stub, while the game throws IllegalArgumentException.
     */
    public <T extends Comparable<T>> T get(class_2769<T> property) {
        return (T) entries.get(property);
    }

    /**
     * This stub accepts any property and value and builds a new state each time; the game rejects
     * unknown ones and returns its canonical cached state.
     */
    public <T extends Comparable<T>> class_2680 with(class_2769<T> property, T value) {
        Map<class_2769<?>, Comparable<?>> changed = new LinkedHashMap<>(entries);
        changed.put(property, value);
        return new class_2680(block, changed);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2680 s && s.block == block && s.entries.equals(entries);
    }

    @Override
    public int hashCode() {
        return block.hashCode() * 31 + entries.hashCode();
    }

    @Override
    public String toString() {
        return class_7923.field_41175.method_10221(block) + (entries.isEmpty() ? "" : entries.toString());
    }
}
