// Stand-in for Minecraft's VillagerEntity (class_1646; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

import java.util.UUID;

public abstract class class_1646 extends class_1309 {
    protected class_1646(class_1299<?> type, UUID uuid, class_3218 world, class_243 pos) {
        super(type, uuid, world, pos);
    }
}
