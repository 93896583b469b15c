// Stand-in for Minecraft's NbtCompound (class_2487; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class class_2487 implements class_2520 {
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    public class_2487() {
    }

    @Override
    public byte method_10711() {
        return 10;
    }

    @Override
    public class_2520 method_10707() {
        return method_10553();
    }

    /** Deep copy. */
    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        entries.forEach((key, value) -> copy.entries.put(key, value.method_10707()));
        return copy;
    }

    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    /** True when the key holds the given type id; 99 means any number (ids 1 to 6). */
    public boolean method_10573(String key, int type) {
        class_2520 value = entries.get(key);
        if (value == null) return false;
        byte actual = value.method_10711();
        return actual == type || (type == 99 && actual >= 1 && actual <= 6);
    }

    public class_2520 method_10566(String key, class_2520 value) {
        return entries.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(value, "value"));
    }

    public class_2520 method_10580(String key) {
        return entries.get(key);
    }

    public Set<String> method_10541() {
        return entries.keySet();
    }

    public boolean method_33133() {
        return entries.isEmpty();
    }

    public void method_10544(String key, long value) {
        method_10566(key, new class_2503(value));
    }

    public long method_10537(String key) {
        return entries.get(key) instanceof class_2503 v ? v.value : 0L;
    }

    public void method_10569(String key, int value) {
        method_10566(key, new class_2497(value));
    }

    public int method_10550(String key) {
        return entries.get(key) instanceof class_2497 v ? v.value : 0;
    }

    public void method_10582(String key, String value) {
        method_10566(key, new class_2519(value));
    }

    public String method_10558(String key) {
        return entries.get(key) instanceof class_2519 v ? v.value : "";
    }

    /** Stored as a byte 0 or 1. */
    public void method_10556(String key, boolean value) {
        method_10566(key, new class_2481((byte) (value ? 1 : 0)));
    }

    public boolean method_10577(String key) {
        return entries.get(key) instanceof class_2481 v && v.value != 0;
    }

    /** Stored as an int array of four ints, most significant first. */
    public void method_25927(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        method_10566(key, new class_2495(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public boolean method_25928(String key) {
        return entries.get(key) instanceof class_2495 v && v.value.length == 4;
    }

    /** Throws IllegalArgumentException when the key holds no UUID. */
    public UUID method_25926(String key) {
        if (!(entries.get(key) instanceof class_2495 v) || v.value.length != 4) {
            throw new IllegalArgumentException("No UUID (int array of 4) under key " + key);
        }
        int[] a = v.value;
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    /** The stored compound itself, or a new empty one (not stored) when absent or of another type. */
    public class_2487 method_10562(String key) {
        return entries.get(key) instanceof class_2487 v ? v : new class_2487();
    }

    /** The stored list itself when its elements have the given type (or it is empty), else a new empty list. */
    public class_2499 method_10554(String key, int type) {
        if (entries.get(key) instanceof class_2499 v && (v.isEmpty() || v.elementType == type)) return v;
        return new class_2499();
    }

    void write(DataOutput out) throws IOException {
        for (Map.Entry<String, class_2520> entry : entries.entrySet()) {
            out.writeByte(entry.getValue().method_10711());
            out.writeUTF(entry.getKey());
            class_2507.writePayload(entry.getValue(), out);
        }
        out.writeByte(0);
    }

    static class_2487 read(DataInput in) throws IOException {
        class_2487 compound = new class_2487();
        for (byte type = in.readByte(); type != 0; type = in.readByte()) {
            String key = in.readUTF();
            compound.entries.put(key, class_2507.readPayload(type, in));
        }
        return compound;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2487 other && other.entries.equals(entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    /** SNBT: {key:value,...}; keys are quoted only when they hold characters outside [A-Za-z0-9._+-]. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, class_2520> entry : entries.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            String key = entry.getKey();
            sb.append(key.matches("[A-Za-z0-9._+-]+") ? key : class_2519.quote(key));
            sb.append(':').append(entry.getValue());
        }
        return sb.append('}').toString();
    }
}
