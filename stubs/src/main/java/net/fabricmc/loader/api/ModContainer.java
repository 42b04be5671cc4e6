// Stand-in for Fabric Loader's mod container, written for this project.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();

    /**
     * The folders (or jar roots, as zip file system paths) that hold the mod's fabric.mod.json.
     * Empty for the built-in "minecraft" mod.
     */
    List<Path> getRootPaths();
}
