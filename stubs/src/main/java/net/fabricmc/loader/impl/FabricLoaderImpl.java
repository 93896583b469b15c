// Stand-in for Fabric Loader's loader (not served by any registry): reads every fabric.mod.json on the class
// path and starts each mod's "main" entrypoints, once per process, in the given game folder.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, JsonObject> mods = new LinkedHashMap<>();
    private Path gameDir;

    private FabricLoaderImpl() {
    }

    /** Reads the mods and runs their main entrypoints; later calls do nothing, as a process loads mods once. */
    public synchronized void load(Path gameDir) {
        if (this.gameDir != null) {
            return;
        }
        this.gameDir = gameDir;
        try {
            for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                    mods.put(mod.get("id").getAsString(), mod);
                }
            }
            for (JsonObject mod : mods.values()) {
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints != null && entrypoints.has("main")) {
                    // Fabric also accepts an entry given as an object naming an adapter; this stub
                    // reads each entry only as a plain class name.
                    for (JsonElement main : entrypoints.getAsJsonArray("main")) {
                        ((ModInitializer) Class.forName(main.getAsString()).getConstructor().newInstance()).onInitialize();
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not start a mod's main entrypoint", e);
        }
    }

    @Override
    public Path getConfigDir() {
        // Fabric Loader creates the config folder when it is missing; this stub only builds the
        // path, and before load the game folder is null, so this throws.
        return gameDir.resolve("config");
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        JsonObject mod = mods.get(id);
        return mod == null ? Optional.empty()
                : Optional.of(() -> () -> () -> mod.get("version").getAsString());
    }
}
