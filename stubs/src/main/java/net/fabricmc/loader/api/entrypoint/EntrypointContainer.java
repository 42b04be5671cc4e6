// Stand-in for Fabric Loader's entrypoint container, written for this project.
package net.fabricmc.loader.api.entrypoint;

import net.fabricmc.loader.api.ModContainer;

public interface EntrypointContainer<T> {
    /** The entrypoint object; made on first call with the class's no-arg constructor, then reused. */
    T getEntrypoint();

    /** The mod that declared the entrypoint. */
    ModContainer getProvider();
}
