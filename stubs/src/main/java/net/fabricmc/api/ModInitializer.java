// Stand-in for Fabric Loader's ModInitializer (not served by any registry): the mod's "main" entrypoint.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
