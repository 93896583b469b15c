/*
 * Surrounds each method_7593 click on a class_1703 menu with a HistoryCapture. The HEAD hook
 * starts one for class_3222 players and keeps it in a per-menu field, and the RETURN hook takes it
 * out and finishes it.
 */
package net.zalmebex.blockmemory.mixin;

import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_3222;
import net.zalmebex.blockmemory.history.HistoryCapture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1703.class)
public abstract class ContainerMenuMixin {

    @Unique
    private HistoryCapture.Capture blockmemory$click;

    @Inject(method = "method_7593", at = @At("HEAD"))
    private void blockmemory$beforeClick(int slotId, int button, class_1713 clickType, class_1657 player, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not declared as a subtype
        // of class_1703; other player types store null.
        blockmemory$click = player instanceof class_3222 serverPlayer
                ? HistoryCapture.menu((class_1703) (Object) this, serverPlayer)
                : null;
    }

    @Inject(method = "method_7593", at = @At("RETURN"))
    private void blockmemory$afterClick(int slotId, int button, class_1713 clickType, class_1657 player, CallbackInfo ci) {
        HistoryCapture.Capture capture = blockmemory$click;
        // Cleared before finish so a stale capture is never reused; for players that are not
        // class_3222, finish receives null.
        blockmemory$click = null;
        HistoryCapture.finish(capture);
    }
}
