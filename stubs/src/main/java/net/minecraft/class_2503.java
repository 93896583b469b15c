// Stand-in for Minecraft's NbtLong (class_2503; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class class_2503 implements class_2520 {
    final long value;

    class_2503(long value) {
        this.value = value;
    }

    @Override
    public byte method_10711() {
        return 4;
    }

    @Override
    public class_2520 method_10707() {
        return this;
    }

    void write(DataOutput out) throws IOException {
        out.writeLong(value);
    }

    static class_2503 read(DataInput in) throws IOException {
        return new class_2503(in.readLong());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2503 other && other.value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
