// Stand-in for Minecraft's ServerWorld (class_3218; not served by any registry): its players and entities, its
// saved states, its hoppers' ticks, and particles printed for the players who would see them.
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    final List<class_3222> players = new ArrayList<>();
    private final class_26 persistentStateManager;

    public class_3218(MinecraftServer server, class_5321<class_1937> key, Path dataDirectory) {
        super(server, key);
        this.persistentStateManager = new class_26(dataDirectory);
    }

    public List<class_3222> method_18456() {
        return players;
    }

    public Iterable<class_1297> method_27909() {
        return new ArrayList<>(players);
    }

    public class_1657 method_18470(UUID uuid) {
        for (class_3222 player : players) {
            if (player.method_5667().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    /** Sent to every player of this world within 32 blocks; returns how many got it. */
    public <T extends class_2394> int method_14199(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (class_3222 player : players) {
            if (method_14166(player, particle, false, x, y, z, count, dx, dy, dz, speed)) {
                sent++;
            }
        }
        return sent;
    }

    public <T extends class_2394> boolean method_14166(class_3222 viewer, T particle, boolean force, double x, double y,
            double z, int count, double dx, double dy, double dz, double speed) {
        if (viewer.method_51469() != this || viewer.getPos().method_1028(x, y, z) > (force ? 512 * 512 : 32 * 32)) {
            return false;
        }
        method_8503().print("[" + viewer.method_7334().getName() + ", particles] " + particle + " x" + count
                + " at " + x + ", " + y + ", " + z);
        return true;
    }

    public class_26 method_17983() {
        return persistentStateManager;
    }

    /** One game tick: time moves on and each hopper works. */
    public void tick() {
        time++;
        for (class_2586 entity : new ArrayList<>(blockEntities.values())) {
            if (entity instanceof class_2614 hopper && !hopper.method_11015()) {
                class_2614.method_31692(this, hopper.method_11016(), hopper.method_11010(), hopper);
            }
        }
    }
}
