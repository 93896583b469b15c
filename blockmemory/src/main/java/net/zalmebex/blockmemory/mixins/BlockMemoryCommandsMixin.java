/*
 * Wraps command execution so that fill, setblock and clone commands run inside a tracking batch.
 * The HEAD injection checks the command text, opens a batch and records in a thread-local flag
 * that it did; the RETURN injection closes the batch only when that flag is set, then clears it.
 */
package net.zalmebex.blockmemory.mixins;

import com.mojang.brigadier.ParseResults;

import java.util.Locale;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.zalmebex.blockmemory.BlockMemoryCommandTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2170.class)
public class BlockMemoryCommandsMixin {
   // Whether the command currently running on this thread opened a tracking batch
   @Unique
   private static final ThreadLocal<Boolean> blockmemory$trackingCommand = ThreadLocal.withInitial(() -> false);

   @Inject(
      method = {"performCommand"},
      at = {@At("HEAD")}
   )
   private void blockmemory$startCommandTracking(ParseResults<class_2168> parseResults, String command, CallbackInfoReturnable<Integer> cir) {
      // Null becomes empty text, which matches no prefix; trimming and lowercasing let "  FILL ~ ~
      // ~" match "fill ".
      String normalized = command == null ? "" : command.trim().toLowerCase(Locale.ROOT);
      // The trailing space keeps a bare "fill" or "filler x" untracked.
      boolean shouldTrack = normalized.startsWith("fill ") || normalized.startsWith("setblock ") || normalized.startsWith("clone ");
      if (!shouldTrack) {
         blockmemory$trackingCommand.set(false);
      } else {
         blockmemory$trackingCommand.set(true);
         BlockMemoryCommandTracker.startCommandBatch();
      }
   }

   @Inject(
      method = {"performCommand"},
      at = {@At("RETURN")}
   )
   private void blockmemory$endCommandTracking(ParseResults<class_2168> parseResults, String command, CallbackInfoReturnable<Integer> cir) {
      // The flag keeps end calls paired with start calls, so untracked commands never end a batch.
      if (blockmemory$trackingCommand.get()) {
         blockmemory$trackingCommand.set(false);
         BlockMemoryCommandTracker.endCommandBatch();
      }
   }
}
