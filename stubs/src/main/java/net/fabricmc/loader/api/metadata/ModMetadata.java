// Stand-in for Fabric Loader's ModMetadata (not served by any registry): written from BlockMemory's callers.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    Version getVersion();
}
