// Stand-in for Minecraft's DamageType (class_8110; not served by any registry): its message id and tags.
package net.minecraft;

import java.util.Set;

public record class_8110(String msgId, Set<class_6862<class_8110>> tags) {
}
