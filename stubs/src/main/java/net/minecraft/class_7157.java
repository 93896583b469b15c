// Stand-in for Minecraft's CommandRegistryAccess (class_7157; not served by any registry): handed to Fabric's
// command registration; nothing reads it.
package net.minecraft;

public class class_7157 {
}
