// Stand-in for Minecraft's DamageSource (class_1282; not served by any registry): a damage type and the entity
// that dealt it directly.
package net.minecraft;

public class class_1282 {
    private final class_8110 type;
    private final class_1297 source;

    public class_1282(class_8110 type, class_1297 source) {
        this.type = type;
        this.source = source;
    }

    public boolean method_48789(class_6862<class_8110> tag) {
        return type.tags().contains(tag);
    }

    public String method_5525() {
        return type.msgId();
    }

    public class_1297 method_5526() {
        return source;
    }
}
