// Stand-in for Minecraft's PlayerInteractBlockC2SPacket (class_2885; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

public class class_2885 {
    private final class_3965 hit;

    public class_2885(class_3965 hit) {
        this.hit = hit;
    }

    public class_3965 method_12543() {
        return hit;
    }
}
