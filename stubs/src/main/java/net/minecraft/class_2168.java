// Stand-in for Minecraft's ServerCommandSource (class_2168; not served by any registry): who runs a command,
// where, and with which permission level; feedback is printed.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.server.MinecraftServer;

public class class_2168 implements class_2172 {
    private final MinecraftServer server;
    private final class_3218 world;
    private final class_243 pos;
    private final String name;
    private final class_1297 entity;
    private final int level;

    public class_2168(MinecraftServer server, class_3218 world, class_243 pos, String name, class_1297 entity, int level) {
        this.server = server;
        this.world = world;
        this.pos = pos;
        this.name = name;
        this.entity = entity;
        this.level = level;
    }

    /** A player's own commands: at the player, with the player's level. */
    public static class_2168 of(class_3222 player) {
        // Only levels 4, 2 and 0 come out here, so level 3 becomes 2 and level 1 becomes 0,
        // whereas Minecraft keeps the player's exact level.
        return new class_2168(player.method_5682(), player.method_51469(), player.getPos(),
                player.method_7334().getName(), player, player.method_5687(4) ? 4 : player.method_5687(2) ? 2 : 0);
    }

    public void method_45068(class_2561 message) {
        if (entity instanceof class_3222 player) {
            player.method_43496(message);
        } else {
            server.print(message);
        }
    }

    public void method_9213(class_2561 message) {
        // The message is sent plain, without the red styling that Minecraft's sendError adds.
        method_45068(message);
    }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (entity instanceof class_3222 player) {
            return player;
        }
        throw new SimpleCommandExceptionType(class_2561.method_43470("A player is required to run this command here")).create();
    }

    public class_1297 method_9228() {
        return entity;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public class_3218 method_9225() {
        return world;
    }

    public String method_9214() {
        return name;
    }

    public class_243 method_9222() {
        return pos;
    }

    public boolean hasPermissionLevel(int level) {
        return this.level >= level;
    }
}
