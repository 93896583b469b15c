// Stand-in for Minecraft's NbtIo (class_2507; not served by any registry): the host's reader and writer of <world>/data/<name>.dat.
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Gzipped binary NBT: a named root compound (type byte, UTF name, payload), big-endian. */
public final class class_2507 {
    private class_2507() {
    }

    public static void writeCompressed(class_2487 nbt, Path file) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(Files.newOutputStream(file))))) {
            out.writeByte(10);
            out.writeUTF("");
            nbt.write(out);
        }
    }

    public static class_2487 readCompressed(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(Files.newInputStream(file))))) {
            byte type = in.readByte();
            if (type != 10) throw new IOException("Root of " + file + " is NBT type " + type + ", not a compound");
            in.readUTF();
            return class_2487.read(in);
        }
    }

    static void writePayload(class_2520 element, DataOutput out) throws IOException {
        switch (element.method_10711()) {
            case 1 -> ((class_2481) element).write(out);
            case 3 -> ((class_2497) element).write(out);
            case 4 -> ((class_2503) element).write(out);
            case 8 -> ((class_2519) element).write(out);
            case 9 -> ((class_2499) element).write(out);
            case 10 -> ((class_2487) element).write(out);
            case 11 -> ((class_2495) element).write(out);
            default -> throw new IOException("Cannot write NBT type " + element.method_10711());
        }
    }

    /**
     * Only type ids 1, 3, 4, 8, 9, 10 and 11 are handled here and in writePayload, so short,
     * float, double, byte array and long array payloads throw IOException, whereas Minecraft's
     * NbtIo reads and writes them.
     */
    static class_2520 readPayload(byte type, DataInput in) throws IOException {
        return switch (type) {
            case 1 -> class_2481.read(in);
            case 3 -> class_2497.read(in);
            case 4 -> class_2503.read(in);
            case 8 -> class_2519.read(in);
            case 9 -> class_2499.read(in);
            case 10 -> class_2487.read(in);
            case 11 -> class_2495.read(in);
            default -> throw new IOException("Cannot read NBT type " + type);
        };
    }
}
