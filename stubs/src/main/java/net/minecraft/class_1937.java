// Stand-in for Minecraft's World (class_1937; not served by any registry): a flat world (stone up to y = 63,
// air above) kept as the positions that differ from it, with their block entities.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public abstract class class_1937 {
    public static final class_5321<class_1937> OVERWORLD = new class_5321<>(new class_2960("minecraft", "overworld"));
    public static final class_5321<class_1937> NETHER = new class_5321<>(new class_2960("minecraft", "the_nether"));

    public boolean field_9236;
    private final MinecraftServer server;
    private final class_5321<class_1937> key;
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    final Map<class_2338, class_2586> blockEntities = new LinkedHashMap<>();
    long time;

    protected class_1937(MinecraftServer server, class_5321<class_1937> key) {
        this.server = server;
        this.key = key;
    }

    public class_2680 method_8320(class_2338 pos) {
        int y = pos.method_10264();
        if (y < method_31607() || y >= method_31600()) {
            return class_2246.AIR.defaultState();
        }
        return blocks.getOrDefault(pos, (y <= 63 ? class_2246.STONE : class_2246.AIR).defaultState());
    }

    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    public boolean method_22340(class_2338 pos) {
        return true;
    }

    public boolean method_22347(class_2338 pos) {
        return method_8320(pos).method_26215();
    }

    public MinecraftServer method_8503() {
        return server;
    }

    public long method_8510() {
        return time;
    }

    public long method_8532() {
        return time;
    }

    public class_5321<class_1937> method_27983() {
        return key;
    }

    public int method_31600() {
        return 320;
    }

    public int method_31607() {
        return -64;
    }

    /**
     * Sets the block; false when the position is outside the world or already holds that state. A
     * different block drops the old block entity and gets its own.
     */
    public boolean method_30092(class_2338 pos, class_2680 state, int flags, int maxUpdateDepth) {
        class_2680 old = method_8320(pos);
        if (pos.method_10264() < method_31607() || pos.method_10264() >= method_31600() || old.equals(state)) {
            return false;
        }
        blocks.put(pos, state);
        if (old.method_26204() != state.method_26204()) {
            class_2586 removed = blockEntities.remove(pos);
            if (removed != null) {
                removed.removed = true;
            }
            if (state.method_26204().blockEntityFactory != null) {
                class_2586 created = state.method_26204().blockEntityFactory.apply(pos, state);
                created.world = this;
                blockEntities.put(pos, created);
            }
        }
        return true;
    }

    /** The inventory of the block at pos; a chest beside another chest gives both as one double chest. */
    public class_1263 inventoryAt(class_2338 pos) {
        class_2586 entity = method_8321(pos);
        if (entity instanceof class_2595 chest) {
            for (class_2350 side : new class_2350[] {class_2350.WEST, class_2350.NORTH, class_2350.EAST, class_2350.SOUTH}) {
                if (method_8321(pos.method_10093(side)) instanceof class_2595 other) {
                    boolean first = side == class_2350.EAST || side == class_2350.SOUTH;
                    return first ? new class_1258(chest, other) : new class_1258(other, chest);
                }
            }
        }
        return entity instanceof class_1263 inventory ? inventory : null;
    }
}
