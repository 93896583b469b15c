// Stand-in for Minecraft's LivingEntity (class_1309; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

import java.util.UUID;

public abstract class class_1309 extends class_1297 {
    protected class_1309(class_1299<?> type, UUID uuid, class_3218 world, class_243 pos) {
        super(type, uuid, world, pos);
    }
}
