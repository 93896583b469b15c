// Stand-in for Minecraft's BlockItem (class_1747; not served by any registry): places its block.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1793 settings) {
        super(settings);
        this.block = block;
    }

    /** Used on a block, it places against the clicked face. */
    @Override
    public class_1269 method_7884(class_1838 context) {
        return method_7712(new class_1750(context));
    }

    public class_1269 method_7712(class_1750 context) {
        if (!context.method_8045().method_22347(context.method_8037())) {
            return class_1269.field_5814;
        }
        return method_7708(context, block.defaultState()) ? class_1269.field_5812 : class_1269.field_5814;
    }

    protected boolean method_7708(class_1750 context, class_2680 state) {
        return context.method_8045().method_30092(context.method_8037(), state, 11, 512);
    }
}
