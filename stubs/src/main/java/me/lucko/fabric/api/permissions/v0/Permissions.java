// Stand-in for lucko's fabric-permissions-api Permissions (not served by any registry): with no permissions mod
// installed no node is set, so every check gives its default.
package me.lucko.fabric.api.permissions.v0;

import net.minecraft.class_1297;

public interface Permissions {
    static boolean check(class_1297 entity, String permission, boolean defaultValue) {
        return defaultValue;
    }
}
