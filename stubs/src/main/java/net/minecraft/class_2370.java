// Stand-in for Minecraft's SimpleRegistry (class_2370; not served by any registry): the one registry kind the
// stand-in needs. Unknown ids give the entry under the default id, as a defaulted registry does.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class class_2370<T> implements class_7922<T> {
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();
    private final class_2960 defaultId;

    public class_2370(String defaultId) {
        this.defaultId = defaultId == null ? null : class_2960.method_12829(defaultId);
    }

    void add(class_2960 id, T entry) {
        if (byId.putIfAbsent(id, entry) != null) {
            throw new IllegalStateException("Duplicate registration " + id);
        }
        ids.put(entry, id);
    }

    @Override
    public class_2960 method_10221(T entry) {
        return ids.get(entry);
    }

    @Override
    public T method_10223(class_2960 id) {
        T entry = id == null ? null : byId.get(id);
        return entry != null || defaultId == null ? entry : byId.get(defaultId);
    }

    @Override
    public Set<class_2960> method_10235() {
        return byId.keySet();
    }
}
