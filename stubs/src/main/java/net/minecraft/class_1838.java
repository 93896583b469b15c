// Stand-in for Minecraft's ItemUsageContext (class_1838; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

public class class_1838 {
    private final class_1657 player;
    private final class_1937 world;
    private final class_2338 pos;
    private final class_2350 side;

    /**
     * Unlike Minecraft, this takes no hand and keeps no held stack.
     */
    public class_1838(class_3222 player, class_3965 hit) {
        this(player, player.method_51469(), hit.method_17777(), hit.method_17780());
    }

    class_1838(class_1657 player, class_1937 world, class_2338 pos, class_2350 side) {
        this.player = player;
        this.world = world;
        this.pos = pos;
        this.side = side;
    }

    public class_1937 method_8045() {
        return world;
    }

    public class_1657 method_8036() {
        return player;
    }

    public class_2338 method_8037() {
        return pos;
    }

    public class_2350 method_8038() {
        return side;
    }
}
