// Stand-in for Minecraft's DefaultParticleType (class_2400; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

public record class_2400(String id) implements class_2394 {
    @Override
    public String toString() {
        return id;
    }
}
