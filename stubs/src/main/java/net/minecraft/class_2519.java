// Stand-in for Minecraft's NbtString (class_2519; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public class class_2519 implements class_2520 {
    final String value;

    class_2519(String value) {
        this.value = Objects.requireNonNull(value, "NBT string value");
    }

    @Override
    public byte method_10711() {
        return 8;
    }

    @Override
    public class_2520 method_10707() {
        return this;
    }

    void write(DataOutput out) throws IOException {
        out.writeUTF(value);
    }

    static class_2519 read(DataInput in) throws IOException {
        return new class_2519(in.readUTF());
    }

    /** Double-quoted, with backslash and double quote escaped. */
    static String quote(String s) {
        // The result is always wrapped in double quotes, whereas Minecraft's escaping switches to
        // single quotes when a double quote comes before any single quote.
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2519 other && other.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return quote(value);
    }
}
