// Stand-in for Fabric Loader's ModContainer (not served by any registry): written from BlockMemory's callers.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();
}
