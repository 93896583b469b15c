// Stand-in for Minecraft's BlockTags (class_3481; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

public final class class_3481 {
    public static final class_6862<class_2248> field_15466 = new class_6862<>(new class_2960("minecraft", "sand"));

    private class_3481() {
    }
}
