// Stand-in for Minecraft's ParticleTypes (class_2398; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

public final class class_2398 {
    public static final class_2400 field_11207 = new class_2400("minecraft:end_rod");
    public static final class_2400 field_11211 = new class_2400("minecraft:happy_villager");

    private class_2398() {
    }
}
