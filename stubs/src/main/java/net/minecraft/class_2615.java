// Stand-in for Minecraft's Hopper (class_2615; not served by any registry): what pulls items from above.
package net.minecraft;

public interface class_2615 extends class_1263 {
}
