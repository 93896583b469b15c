package net.zalmebex.blockmemory.mixin;

import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2614;
import net.minecraft.class_2615;
import net.minecraft.class_2680;
import net.zalmebex.blockmemory.history.HopperHistory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2614.class)
public abstract class HopperTransferMixin {
    @Shadow
    private static class_1263 method_11255(class_1937 world, class_2338 pos, class_2680 state) {
        throw new AssertionError();
    }

    @Shadow
    private static class_1263 method_11248(class_1937 world, class_2615 hopper) {
        throw new AssertionError();
    }

    /**
     * Insert pushes from the hopper into the container it faces; extract pulls from the container
     * above into the hopper. Each is one capture, closed on every return. With no container on the
     * other side nothing can move, so no capture is opened and no capture budget is spent.
     */
    @Inject(method = "method_11246", at = @At("HEAD"))
    private static void blockmemory$beginInsert(class_1937 world, class_2338 pos, class_2680 state, class_1263 hopper,
            CallbackInfoReturnable<Boolean> cir) {
        class_1263 output = method_11255(world, pos, state);
        if (output != null) {
            HopperHistory.begin(hopper, output);
        }
    }

    @Inject(method = "method_11241", at = @At("HEAD"))
    private static void blockmemory$beginExtract(class_1937 world, class_2615 hopper, CallbackInfoReturnable<Boolean> cir) {
        class_1263 input = method_11248(world, hopper);
        if (input != null) {
            HopperHistory.begin(input, hopper);
        }
    }

    @Inject(method = {"method_11246", "method_11241"}, at = @At("RETURN"))
    private static void blockmemory$finish(CallbackInfoReturnable<Boolean> cir) {
        HopperHistory.finish();
    }

    /**
     * The transfer helper both share; called outside insert or extract, it opens its own capture.
     */
    @Inject(method = "method_11260", at = @At("HEAD"))
    private static void blockmemory$includeTransfer(class_1263 from, class_1263 to, class_1799 stack, class_2350 side,
            CallbackInfoReturnable<class_1799> cir) {
        HopperHistory.include(from, to);
    }

    @Inject(method = "method_11260", at = @At("RETURN"))
    private static void blockmemory$finishTransfer(class_1263 from, class_1263 to, class_1799 stack, class_2350 side,
            CallbackInfoReturnable<class_1799> cir) {
        HopperHistory.finishHelper();
    }
}
