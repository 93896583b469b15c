// Stand-in for Minecraft's BlockEntity (class_2586; not served by any registry): the data a block carries.
package net.minecraft;

public abstract class class_2586 {
    private final class_2338 pos;
    class_1937 world;
    boolean removed;

    protected class_2586(class_2338 pos, class_2680 state) {
        this.pos = pos;
    }

    public class_1937 method_10997() {
        return world;
    }

    public class_2680 method_11010() {
        return world.method_8320(pos);
    }

    public boolean method_11015() {
        return removed;
    }

    public class_2338 method_11016() {
        return pos;
    }

    /** The saved form: the block's id and position, then the entity's own data. */
    public class_2487 method_38244() {
        class_2487 nbt = new class_2487();
        nbt.method_10582("id", class_7923.field_41175.method_10221(method_11010().method_26204()).toString());
        nbt.method_10569("x", pos.method_10263());
        nbt.method_10569("y", pos.method_10264());
        nbt.method_10569("z", pos.method_10260());
        writeData(nbt);
        return nbt;
    }

    protected abstract void writeData(class_2487 nbt);
}
