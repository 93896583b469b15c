// Stand-in for Minecraft's ComparatorBlockEntity (class_2603; not served by any registry): its output signal.
package net.minecraft;

public class class_2603 extends class_2586 {
    public class_2603(class_2338 pos, class_2680 state) {
        super(pos, state);
    }

    @Override
    protected void writeData(class_2487 nbt) {
        nbt.method_10569("OutputSignal", 0);
    }
}
