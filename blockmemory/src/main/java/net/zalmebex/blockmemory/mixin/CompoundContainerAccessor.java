package net.zalmebex.blockmemory.mixin;

import net.minecraft.class_1258;
import net.minecraft.class_1263;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The strings must match the field names field_5769 and field_5771 in class_1258, or the accessors
 * fail to apply.
 */
@Mixin(class_1258.class)
public interface CompoundContainerAccessor {
    @Accessor("field_5769")
    class_1263 blockmemory$first();

    @Accessor("field_5771")
    class_1263 blockmemory$second();
}
