// Host stand-in: the server a Fabric host would run, driven by input lines: console commands, players' commands
// and the client actions that on a real server come from the game.
package standin;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_1263;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1541;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2885;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_8103;
import net.minecraft.class_8110;
import net.minecraft.server.MinecraftServer;

public final class StandInServer extends MinecraftServer {
    static final String INPUTS = "/<command> | as <name> /<command> | join <name> [op] | leave <name>"
            + " | move <name> <x> <y> <z> [dimension] | look <name> <x> <y> <z> | hold <name> <item id>"
            + " | sneak <name> on|off | place <name> <x> <y> <z> <block id> | break <name> <x> <y> <z>"
            + " | use <name> <x> <y> <z> | open <name> <x> <y> <z> | click <name> <slot>"
            + " | die <name> <cause> [<attacker>] | tick [<n>] | stop";

    private StandInServer(Path runDirectory, PrintStream out) {
        super(runDirectory, out);
    }

    /** Loads the mods (once per process), makes the worlds and commands, and fires the start events. */
    public static StandInServer start(Path runDirectory, PrintStream out) {
        FabricLoaderImpl.INSTANCE.load(runDirectory);
        StandInServer server = new StandInServer(runDirectory, out);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        for (class_2960 id : class_7923.field_44687.method_10235()) {
            server.print("Creative tab " + id + ": " + class_7923.field_44687.method_10223(id));
        }
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        server.print("Done. Inputs: " + INPUTS);
        return server;
    }

    /** Players leave, the stop events fire around the save. */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (class_3222 player : new ArrayList<>(method_3760().method_14571())) {
            leave(player);
        }
        try {
            save();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
        print("Stopped.");
    }

    /** Runs one input line; false when it was stop. */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (line.isBlank()) {
                return true;
            }
            if (words[0].startsWith("/")) {
                method_3734().method_44252(method_3739(), line.trim());
                return true;
            }
            switch (words[0]) {
                case "as" -> method_3734().method_44252(class_2168.of(player(words[1])),
                        line.trim().substring(line.trim().indexOf('/')));
                case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
                case "leave" -> leave(player(words[1]));
                case "move" -> player(words[1]).moveTo(words.length > 5 ? world(words[5]) : player(words[1]).method_51469(),
                        new class_243(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])));
                case "look" -> player(words[1]).lookAt(new class_243(Integer.parseInt(words[2]) + 0.5,
                        Integer.parseInt(words[3]) + 0.5, Integer.parseInt(words[4]) + 0.5));
                case "hold" -> {
                    class_1792 item = item(words[2]);
                    player(words[1]).method_31548().setStack(0, new class_1799(item, item.getMaxCount()));
                }
                case "sneak" -> player(words[1]).setSneaking(words[2].equals("on"));
                case "place" -> place(player(words[1]), pos(words, 2), words[5]);
                case "break" -> breakBlock(player(words[1]), pos(words, 2));
                case "use" -> use(player(words[1]), pos(words, 2));
                case "open" -> open(player(words[1]), pos(words, 2));
                case "click" -> {
                    class_3222 player = player(words[1]);
                    if (player.menu == null) {
                        throw new IllegalArgumentException(words[1] + " has no container open");
                    }
                    player.menu.method_7593(Integer.parseInt(words[2]), 0, class_1713.PICKUP, player);
                }
                case "die" -> die(player(words[1]), words[2], words.length > 3 ? player(words[3]) : null);
                case "tick" -> {
                    for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                        tick();
                    }
                }
                case "stop" -> {
                    stop();
                    return false;
                }
                default -> print("Unknown input. Inputs: " + INPUTS);
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            print("Incomplete or malformed input. Inputs: " + INPUTS);
        } catch (IllegalArgumentException e) {
            print(e.getMessage());
        }
        return true;
    }

    private void join(String name, boolean op) {
        if (method_3760().method_14571().stream().anyMatch(p -> p.method_7334().getName().equals(name))) {
            throw new IllegalArgumentException(name + " is already online");
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        class_3222 player = new class_3222(this, method_30002(), new class_243(0.5, 64, 0.5), new GameProfile(id, name), op ? 4 : 0);
        method_3760().method_14571().add(player);
        method_30002().method_18456().add(player);
        print(name + " joined the game");
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.networkHandler, new PacketSender() {
        }, this);
    }

    private void leave(class_3222 player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.networkHandler, this);
        method_3760().method_14571().remove(player);
        player.method_51469().method_18456().remove(player);
        print(player.method_7334().getName() + " left the game");
    }

    private void place(class_3222 player, class_2338 pos, String blockId) {
        if (!(item(blockId) instanceof class_1747 blockItem)) {
            throw new IllegalArgumentException(blockId + " is not a block");
        }
        if (blockItem.method_7712(new class_1750(player, pos)) != class_1269.field_5812) {
            throw new IllegalArgumentException("Could not place " + blockId + " at " + pos.method_23854() + ": the place is not free");
        }
    }

    /** The block turns to air, then Fabric's after-break event fires with what was there. */
    private void breakBlock(class_3222 player, class_2338 pos) {
        class_3218 world = player.method_51469();
        class_2680 state = world.method_8320(pos);
        class_2586 blockEntity = world.method_8321(pos);
        if (state.method_26215() || !world.method_30092(pos, class_2246.AIR.defaultState(), 3, 512)) {
            throw new IllegalArgumentException("There is no block to break at " + pos.method_23854());
        }
        // Only the after-break event fires here. On a real Fabric server,
        // PlayerBlockBreakEvents.BEFORE fires first, and any listener that returns false cancels
        // the break, after which CANCELED fires. Listeners here therefore can neither veto a break
        // nor see the before event.
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(world, player, pos, state, blockEntity);
    }

    /** A right-click on the face of the block that looks toward the player, sent as the client sends it. */
    private void use(class_3222 player, class_2338 pos) {
        class_243 center = new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5);
        class_243 eye = new class_243(player.getPos().x, player.getPos().y + 1.62, player.getPos().z);
        double dx = eye.x - center.x, dy = eye.y - center.y, dz = eye.z - center.z;
        class_2350 side = Math.abs(dy) >= Math.abs(dx) && Math.abs(dy) >= Math.abs(dz) ? (dy > 0 ? class_2350.UP : class_2350.DOWN)
                : Math.abs(dx) >= Math.abs(dz) ? (dx > 0 ? class_2350.EAST : class_2350.WEST)
                : (dz > 0 ? class_2350.SOUTH : class_2350.NORTH);
        player.networkHandler.method_12046(new class_2885(new class_3965(center, side, pos, false)));
    }

    private void open(class_3222 player, class_2338 pos) {
        class_1263 container = player.method_51469().inventoryAt(pos);
        if (container == null) {
            throw new IllegalArgumentException("There is no container at " + pos.method_23854());
        }
        player.menu = new class_1707(container, player.method_31548());
        print("[" + player.method_7334().getName() + "] opened " + class_7923.field_41175.method_10221(player.method_51469()
                .method_8320(pos).method_26204()) + ": slots 0-" + (container.method_5439() - 1) + " are the container's, then 27 of the"
                + " inventory, then the 9 of the hotbar (the held item is slot " + (container.method_5439() + 27) + ")");
    }

    /** Explosions come from primed TNT lit by the attacker, if one is named. */
    private void die(class_3222 player, String cause, class_3222 attacker) {
        boolean explosion = cause.equals("explosion");
        class_8110 type = new class_8110(cause, explosion ? Set.of(class_8103.field_42249) : Set.of());
        class_1282 source = new class_1282(type, explosion ? new class_1541(player.method_51469(), player.getPos(), attacker) : null);
        print(player.method_7334().getName() + " died (" + cause + ")");
        // The player is not actually killed here: health and position are left as they were, and
        // the player stays in the player list and world. ALLOW_DEATH is never asked first. On a
        // real Fabric server, ServerLivingEntityEvents.ALLOW_DEATH runs before a death, and
        // AFTER_DEATH fires only once the entity has died.
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(player, source);
    }

    private class_3222 player(String name) {
        for (class_3222 player : method_3760().method_14571()) {
            if (player.method_7334().getName().equals(name)) {
                return player;
            }
        }
        throw new IllegalArgumentException("No player named " + name + " is online");
    }

    private class_3218 world(String name) {
        class_2960 id = class_2960.method_12829(name);
        class_3218 world = id == null ? null : getWorld(new class_5321<>(id));
        if (world == null) {
            throw new IllegalArgumentException("No dimension " + name + " (minecraft:overworld or minecraft:the_nether)");
        }
        return world;
    }

    private static class_1792 item(String id) {
        class_2960 itemId = class_2960.method_12829(id);
        if (itemId == null || !class_7923.field_41178.method_10235().contains(itemId)) {
            throw new IllegalArgumentException("Unknown item " + id);
        }
        return class_7923.field_41178.method_10223(itemId);
    }

    private static class_2338 pos(String[] words, int from) {
        return new class_2338(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }
}
