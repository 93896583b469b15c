// Stand-in for Minecraft's PersistentStateManager (class_26; not served by any registry): each saved state made
// once per world, read from <world>/data/<id>.dat and written back there when dirty.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.LoggerFactory;

public class class_26 {
    private final Path directory;
    private final Map<String, class_18> loaded = new LinkedHashMap<>();

    public class_26(Path directory) {
        this.directory = directory;
    }

    public <T extends class_18> T method_17924(Function<class_2487, T> read, Supplier<T> create, String id) {
        class_18 state = loaded.get(id);
        if (state == null) {
            Path file = directory.resolve(id + ".dat");
            state = create.get();
            if (Files.exists(file)) {
                try {
                    state = read.apply(class_2507.readCompressed(file).method_10562("data"));
                } catch (IOException | RuntimeException e) {
                    LoggerFactory.getLogger(class_26.class).error("Error loading saved data: {}", id, e);
                }
            }
            loaded.put(id, state);
        }
        return (T) state;
    }

    /**
     * An IOException stops the loop, so the failing state and any later states stay dirty and
     * unwritten, whereas Minecraft logs each failed save and continues.
     */
    public void save() throws IOException {
        for (Map.Entry<String, class_18> entry : loaded.entrySet()) {
            if (entry.getValue().dirty) {
                class_2487 root = new class_2487();
                root.method_10566("data", entry.getValue().method_75(new class_2487()));
                class_2507.writeCompressed(root, directory.resolve(entry.getKey() + ".dat"));
                entry.getValue().dirty = false;
            }
        }
    }
}
