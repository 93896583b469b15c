// Stand-in for Minecraft's Registries (class_7923; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

public final class class_7923 {
    public static final class_7922<class_2248> field_41175 = new class_2370<>("minecraft:air");
    public static final class_7922<class_1299<?>> field_41177 = new class_2370<>(null);
    public static final class_7922<class_1792> field_41178 = new class_2370<>("minecraft:air");
    public static final class_2378<class_1761> field_44687 = new class_2370<>(null);

    static {
        // The game's own entries register themselves once the registries exist, as its bootstrap does.
        java.util.Objects.requireNonNull(class_2246.AIR);
        java.util.Objects.requireNonNull(class_1299.PLAYER);
    }

    private class_7923() {
    }
}
