// Stand-in for Fabric API's PacketSender (not served by any registry): written from BlockMemory's callers.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
