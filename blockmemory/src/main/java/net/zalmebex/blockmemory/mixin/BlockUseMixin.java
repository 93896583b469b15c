/*
 * Wraps method_12046 of class_3244, so that a HistoryCapture started before the packet is handled
 * is finished after it, using the shadowed field_14140 player and the position read from the
 * packet.
 */
package net.zalmebex.blockmemory.mixin;

import net.minecraft.class_2885;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.zalmebex.blockmemory.history.HistoryCapture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public abstract class BlockUseMixin {

    @Shadow public class_3222 field_14140;

    @Unique
    private HistoryCapture.Capture blockmemory$use;

    @Inject(method = "method_12046", at = @At("HEAD"))
    private void blockmemory$beforeUse(class_2885 packet, CallbackInfo ci) {
        // Only capture once the packet is handled on the server thread
        if (field_14140.method_51469().method_8503().method_18854()) {
            blockmemory$use = HistoryCapture.blockUse(field_14140, packet.method_12543().method_17777());
        }
    }

    @Inject(method = "method_12046", at = @At("RETURN"))
    private void blockmemory$afterUse(class_2885 packet, CallbackInfo ci) {
        HistoryCapture.Capture capture = blockmemory$use;
        // Cleared before finish so a later call never sees this capture; when the HEAD hook
        // skipped capturing, finish receives null.
        blockmemory$use = null;
        HistoryCapture.finish(capture);
    }
}
