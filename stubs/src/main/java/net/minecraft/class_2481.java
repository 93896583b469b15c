// Stand-in for Minecraft's NbtByte (class_2481; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class class_2481 implements class_2520 {
    final byte value;

    class_2481(byte value) {
        this.value = value;
    }

    @Override
    public byte method_10711() {
        return 1;
    }

    @Override
    public class_2520 method_10707() {
        return this;
    }

    void write(DataOutput out) throws IOException {
        out.writeByte(value);
    }

    static class_2481 read(DataInput in) throws IOException {
        return new class_2481(in.readByte());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2481 other && other.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
