// Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244; not served by any registry): the player's
// connection, which handles a right-click on a block as the game does.
package net.minecraft;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;

public class class_3244 {
    public class_3222 field_14140;

    public class_3244(class_3222 player) {
        this.field_14140 = player;
    }

    public class_3222 method_32311() {
        return field_14140;
    }

    /**
     * Fabric's use-block callback first, then the block's own use unless the player sneaks with
     * an item in hand, then the held item's use on the block.
     */
    public void method_12046(class_2885 packet) {
        class_3965 hit = packet.method_12543();
        class_3222 player = field_14140;
        class_3218 world = player.method_51469();
        if (UseBlockCallback.EVENT.invoker().interact(player, world, class_1268.MAIN_HAND, hit) != class_1269.field_5811) {
            return;
        }
        class_1799 held = player.method_31548().getSelected();
        class_2680 state = world.method_8320(hit.method_17777());
        if ((!player.method_5715() || held.method_7960())
                && state.method_26204().onUse(state, world, hit.method_17777(), player) != class_1269.field_5811) {
            return;
        }
        if (!held.method_7960()) {
            held.method_7909().method_7884(new class_1838(player, hit));
        }
    }
}
