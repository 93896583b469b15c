// Stand-in for Minecraft's DamageTypeTags (class_8103; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

public final class class_8103 {
    public static final class_6862<class_8110> field_42249 = new class_6862<>(new class_2960("minecraft", "is_explosion"));

    private class_8103() {
    }
}
