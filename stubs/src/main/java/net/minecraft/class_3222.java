// Stand-in for Minecraft's ServerPlayerEntity (class_3222; not served by any registry): a connected player; what
// the player would see is printed, prefixed with the player's name.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    private final MinecraftServer server;
    public final class_3244 networkHandler;
    private final int permissionLevel;
    /** The open container menu, or null. */
    public class_1703 menu;

    public class_3222(MinecraftServer server, class_3218 world, class_243 pos, GameProfile profile, int permissionLevel) {
        super(world, pos, profile);
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.networkHandler = new class_3244(this);
    }

    public class_3218 method_51469() {
        return world;
    }

    @Override
    public MinecraftServer method_5682() {
        return server;
    }

    /**
     * The level is fixed at construction in this stub; the game looks it up from the server for
     * the player's profile.
     */
    @Override
    public boolean method_5687(int level) {
        return permissionLevel >= level;
    }

    @Override
    public void method_43496(class_2561 message) {
        method_7353(message, false);
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        server.print(class_2561.method_43470("[" + method_7334().getName() + (overlay ? ", action bar] " : "] ")).method_10852(message));
    }

    public void moveTo(class_3218 world, class_243 pos) {
        if (this.world != world) {
            this.world.players.remove(this);
            world.players.add(this);
        }
        this.world = world;
        this.pos = pos;
    }

    public void lookAt(class_243 target) {
        this.lookTarget = target;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }
}
