package net.zalmebex.blockmemory.mixins;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.zalmebex.blockmemory.BlockMemoryCommandTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1937.class)
public class BlockMemoryLevelMixin {
   @Inject(
      method = {"setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z"},
      at = {@At("RETURN")}
   )
   private void blockmemory$trackCommandBlockChange(class_2338 pos, class_2680 state, int flags, int recursionLeft, CallbackInfoReturnable<Boolean> cir) {
      // A false result is taken as no change, so nothing is recorded.
      if (!cir.getReturnValue()) {
         return;
      }

      // Changes made outside an open fill, setblock or clone batch are ignored.
      if (!BlockMemoryCommandTracker.isCommandActive()) {
         return;
      }

      if (state == null) {
         return;
      }

      // Only server levels are tracked
      Object self = this;
      if (!(self instanceof class_3218)) {
         return;
      }

      class_3218 level = (class_3218)self;
      // States for which method_26215 is true are recorded as removals, all others as placed
      // blocks.
      if (state.method_26215()) {
         BlockMemoryCommandTracker.recordCommandRemoval(level, pos.method_10062());
      } else {
         BlockMemoryCommandTracker.recordCommandBlock(level, pos.method_10062());
      }
   }
}
