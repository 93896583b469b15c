/*
 * Brackets each run of method_9249 on class_2170 with start and end calls to
 * BlockMemoryCommandTracker, marking fill, setblock and clone commands, plain or
 * minecraft:-prefixed, as batches. The HEAD hook always calls startCommandBatch, passing false for
 * other commands, and the RETURN hook calls endCommandBatch.
 */
package net.zalmebex.blockmemory.mixin;

import com.mojang.brigadier.ParseResults;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.zalmebex.blockmemory.event.BlockMemoryCommandTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2170.class)
public abstract class BlockMemoryCommandsMixin {

    @Inject(method = "method_9249", at = @At("HEAD"))
    private void blockmemory$startCommand(ParseResults<class_2168> parse, String command, CallbackInfoReturnable<Integer> cir) {
        // Only the first parsed node is checked, so "execute run fill ..." starts at execute and
        // is not flagged; an empty node list also yields false.
        boolean batch = parse.getContext().getNodes().stream()
                .map(node -> node.getNode().getName())
                .findFirst()
                .map(name -> switch (name) {
                    case "fill", "setblock", "clone", "minecraft:fill", "minecraft:setblock", "minecraft:clone" -> true;
                    default -> false;
                })
                .orElse(false);

        BlockMemoryCommandTracker.startCommandBatch(batch);
    }

    @Inject(method = "method_9249", at = @At("RETURN"))
    private void blockmemory$endCommand(ParseResults<class_2168> parse, String command, CallbackInfoReturnable<Integer> cir) {
        BlockMemoryCommandTracker.endCommandBatch();
    }
}
