// Stand-in for Fabric Loader's Version (not served by any registry): written from BlockMemory's callers.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
