// Stand-in for Fabric Loader's public loader API, written for this project.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    /** The one loader; FabricLoaderImpl.load must have run before its methods are used. */
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    /** All loaded mods in load order: the built-in "minecraft", class path mods, then the mods folder. */
    Collection<ModContainer> getAllMods();

    Optional<ModContainer> getModContainer(String id);

    /** Containers for every mod that declared the key and whose entrypoint class is a {@code type}. */
    <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type);

    /** {@code <gameDir>/config}; it is not created here. */
    Path getConfigDir();
}
