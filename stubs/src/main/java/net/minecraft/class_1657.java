// Stand-in for Minecraft's PlayerEntity (class_1657; not served by any registry): a player with a profile, an
// inventory and a look target.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661();
    boolean sneaking;
    /** The point the player looks at, or null when looking at the sky. */
    class_243 lookTarget;

    protected class_1657(class_3218 world, class_243 pos, GameProfile profile) {
        super(class_1299.PLAYER, profile.getId(), world, pos);
        this.profile = profile;
    }

    public GameProfile method_7334() {
        return profile;
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(profile.getName());
    }

    public class_1661 method_31548() {
        return inventory;
    }

    public boolean method_5715() {
        return sneaking;
    }

    public abstract void method_7353(class_2561 message, boolean overlay);

    /**
     * Walks from the eyes toward the look target and stops in the first block that is not air; the
     * face is the one the ray entered through.
     */
    public class_239 method_5745(double maxDistance, float tickDelta, boolean fluids) {
        class_243 eye = new class_243(pos.x, pos.y + 1.62, pos.z);
        if (lookTarget == null) {
            return new class_3965(eye, class_2350.UP, class_2338.method_49638(eye), true);
        }
        double dx = lookTarget.x - eye.x, dy = lookTarget.y - eye.y, dz = lookTarget.z - eye.z;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        class_2338 previous = class_2338.method_49638(eye);
        for (double travelled = 0; travelled <= maxDistance; travelled += 0.01) {
            double t = length == 0 ? 0 : travelled / length;
            class_243 at = new class_243(eye.x + dx * t, eye.y + dy * t, eye.z + dz * t);
            class_2338 block = class_2338.method_49638(at);
            if (!world.method_22347(block)) {
                return new class_3965(at, entryFace(previous, block), block, false);
            }
            previous = block;
        }
        return new class_3965(eye, class_2350.UP, previous, true);
    }

    private static class_2350 entryFace(class_2338 from, class_2338 into) {
        for (class_2350 side : class_2350.values()) {
            if (into.method_10093(side).equals(from)) {
                return side;
            }
        }
        return from.method_10264() > into.method_10264() ? class_2350.UP : class_2350.DOWN;
    }
}
