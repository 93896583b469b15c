// Stand-in for Minecraft's NbtElement (class_2520; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

public interface class_2520 {
    /** Type id: 1 byte, 3 int, 4 long, 8 string, 9 list, 10 compound, 11 int array. */
    byte method_10711();

    /** A deep copy. */
    class_2520 method_10707();
}
