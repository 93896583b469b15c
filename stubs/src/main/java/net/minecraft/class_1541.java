// Stand-in for Minecraft's TntEntity (class_1541; not served by any registry): primed TNT and who lit it.
package net.minecraft;

import java.util.UUID;

public class class_1541 extends class_1297 {
    private final class_1309 owner;

    public class_1541(class_3218 world, class_243 pos, class_1309 owner) {
        super(class_1299.TNT, UUID.randomUUID(), world, pos);
        this.owner = owner;
    }

    public class_1309 method_6970() {
        return owner;
    }
}
