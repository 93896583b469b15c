// Stand-in for Minecraft's DefaultedRegistry (class_7922; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

public interface class_7922<T> extends class_2378<T> {
}
