/*
 * Passes each successful block placement to BlockTracking.recordPlacement after method_7708 of
 * class_1747 returns, using the placement position from the context.
 */
package net.zalmebex.blockmemory.mixin;

import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.zalmebex.blockmemory.event.BlockTracking;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1747.class)
public abstract class BlockPlacementMixin {

    @Inject(method = "method_7708", at = @At("RETURN"))
    private void blockmemory$recordPlacement(
            class_1750 context,
            class_2680 state,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Records only when the call returned true, the level is a class_3218 and the placer is a
        // class_3222; every other case exits without recording.
        if (!cir.getReturnValueZ()) return;
        if (!(context.method_8045() instanceof class_3218 level)) return;
        if (!(context.method_8036() instanceof class_3222 player)) return;

        BlockTracking.recordPlacement(level, player, context.method_8037(), state);
    }
}
