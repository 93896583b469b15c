// Stand-in for Minecraft's NbtInt (class_2497; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class class_2497 implements class_2520 {
    final int value;

    class_2497(int value) {
        this.value = value;
    }

    @Override
    public byte method_10711() {
        return 3;
    }

    @Override
    public class_2520 method_10707() {
        return this;
    }

    void write(DataOutput out) throws IOException {
        out.writeInt(value);
    }

    static class_2497 read(DataInput in) throws IOException {
        return new class_2497(in.readInt());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2497 other && other.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
