package net.zalmebex.blockmemory.mixin;

import net.minecraft.class_1258;
import net.minecraft.class_1263;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The strings must match the field names container1 and container2 in class_1258, or the accessors
 * fail to apply.
 */
@Mixin(class_1258.class)
public interface CompoundContainerAccessor {
    @Accessor("container1")
    class_1263 blockmemory$first();

    @Accessor("container2")
    class_1263 blockmemory$second();
}
