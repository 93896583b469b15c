// Stand-in for Minecraft's MinecraftServer (not served by any registry): the overworld and the nether, the
// players, the commands, the tick and saving. What the console would show is printed.
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_5250;
import net.minecraft.class_5321;

public abstract class MinecraftServer {
    private final Path runDirectory;
    private final Path worldDirectory;
    private final PrintStream out;
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager = new class_3324();
    private final class_2170 commandManager;
    private final Thread thread = Thread.currentThread();
    private int ticks;

    protected MinecraftServer(Path runDirectory, PrintStream out) {
        this.runDirectory = runDirectory;
        this.worldDirectory = runDirectory.resolve("world");
        this.out = out;
        worlds.put(class_1937.OVERWORLD, new class_3218(this, class_1937.OVERWORLD, worldDirectory.resolve("data")));
        worlds.put(class_1937.NETHER, new class_3218(this, class_1937.NETHER, worldDirectory.resolve("DIM-1/data")));
        commandManager = new class_2170();
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public Iterable<class_3218> method_3738() {
        return worlds.values();
    }

    public class_3218 method_30002() {
        return worlds.get(class_1937.OVERWORLD);
    }

    public class_3218 getWorld(class_5321<class_1937> key) {
        return worlds.get(key);
    }

    public int method_3780() {
        return ticks;
    }

    public String[] method_3858() {
        return playerManager.method_14571().stream().map(p -> p.method_7334().getName()).toArray(String[]::new);
    }

    public Path method_27050(class_5218 path) {
        return worldDirectory.resolve(path.getRelativePath()).normalize();
    }

    public File method_3758(String name) {
        return runDirectory.resolve(name).toFile();
    }

    public class_2170 method_3734() {
        return commandManager;
    }

    /** The console: all permissions, at the world's origin. */
    public class_2168 method_3739() {
        return new class_2168(this, method_30002(), new class_243(0, 0, 0), "Server", null, 4);
    }

    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    /** A line the console shows. */
    public void print(String line) {
        out.println(line);
    }

    /** A text as a client shows it, a button followed by the command it runs. */
    public void print(class_2561 text) {
        print(text instanceof class_5250 mutable ? mutable.render() : text.getString());
    }

    /** One server tick: the tick events around every world's tick. */
    public void tick() {
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        for (class_3218 world : worlds.values()) {
            world.tick();
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        ticks++;
    }

    /** Writes every world's changed saved states. */
    public void save() throws IOException {
        for (class_3218 world : worlds.values()) {
            world.method_17983().save();
        }
    }
}
