package net.zalmebex.blockmemory.mixin;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.zalmebex.blockmemory.event.BlockMemoryCommandTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1937.class)
public class BlockMemoryLevelMixin {
   /**
    * Saves the state before each change, so the RETURN injection below can pair it with the
    * result. The tracker ignores both calls outside an open fill, setblock or clone batch.
    */
   @Inject(
      method = {"method_30092(Lnet/minecraft/class_2338;Lnet/minecraft/class_2680;II)Z"},
      at = {@At("HEAD")}
   )
   private void blockmemory$beforeCommandBlockChange(class_2338 pos, class_2680 state, int flags, int recursionLeft, CallbackInfoReturnable<Boolean> cir) {
      // Only server levels are tracked
      Object self = this;
      if (self instanceof class_3218 level) {
         BlockMemoryCommandTracker.beforeChange(level, pos);
      }
   }

   /**
    * Runs on every return, so each saved state is consumed; a false result is taken as no change.
    */
   @Inject(
      method = {"method_30092(Lnet/minecraft/class_2338;Lnet/minecraft/class_2680;II)Z"},
      at = {@At("RETURN")}
   )
   private void blockmemory$trackCommandBlockChange(class_2338 pos, class_2680 state, int flags, int recursionLeft, CallbackInfoReturnable<Boolean> cir) {
      // Only server levels are tracked
      Object self = this;
      if (self instanceof class_3218 level) {
         BlockMemoryCommandTracker.afterChange(level, pos, state, cir.getReturnValueZ());
      }
   }
}
