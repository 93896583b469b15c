// Stand-in for Minecraft's EntityType (class_1299; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

public final class class_1299<T extends class_1297> {
    public static final class_1299<class_3222> PLAYER = register("player");
    public static final class_1299<class_1541> TNT = register("tnt");

    private final String name;

    private class_1299(String name) {
        this.name = name;
    }

    private static <T extends class_1297> class_1299<T> register(String name) {
        return class_2378.method_10230(class_7923.field_41177, new class_2960("minecraft", name), new class_1299<T>(name));
    }

    @Override
    public String toString() {
        return "entity.minecraft." + name;
    }
}
