// Stand-in for Minecraft's Entity (class_1297; not served by any registry): an entity with a world, a position
// and an id.
package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public abstract class class_1297 {
    private final class_1299<?> type;
    private final UUID uuid;
    class_3218 world;
    class_243 pos;

    protected class_1297(class_1299<?> type, UUID uuid, class_3218 world, class_243 pos) {
        this.type = type;
        this.uuid = uuid;
        this.world = world;
        this.pos = pos;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_2338 method_24515() {
        return class_2338.method_49638(pos);
    }

    public class_243 getPos() {
        return pos;
    }

    public class_1299<?> method_5864() {
        return type;
    }

    public class_1937 method_37908() {
        return world;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(type.toString());
    }

    public MinecraftServer method_5682() {
        return world.method_8503();
    }

    public class_1923 method_31476() {
        return new class_1923(method_24515());
    }

    /** Chat sent to the entity; only players show it. */
    public void method_43496(class_2561 message) {
    }

    public boolean method_5687(int level) {
        return false;
    }
}
