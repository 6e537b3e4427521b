// Stand-in for Fabric loader's ModMetadata, only the members StaffCore calls.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

@FunctionalInterface
public interface ModMetadata {
    Version getVersion();
}
