// Stand-in for Minecraft's BlockHitResult (class_3965; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

public class class_3965 extends class_239 {
    private final class_2338 blockPos;
    private final class_2350 side;

    /** A hit on the given face of a block; with missed set, a miss at that point. */
    public class_3965(class_243 pos, class_2350 side, class_2338 blockPos, boolean missed) {
        super(pos, missed ? class_240.field_1333 : class_240.field_1332);
        this.blockPos = blockPos;
        this.side = side;
    }

    public class_2338 method_17777() {
        return blockPos;
    }

    public class_2350 method_17780() {
        return side;
    }
}
