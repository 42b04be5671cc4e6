// Stand-in for Fabric Loader's mod metadata, written for this project.
package net.fabricmc.loader.api.metadata;

import java.util.Collection;

import net.fabricmc.loader.api.Version;

/** What a mod's fabric.mod.json says about it. */
public interface ModMetadata {
    String getId();

    /** The "name" field, or the id when it has none. */
    String getName();

    Version getVersion();

    /** The entry of the "custom" object, or null when there is none. */
    CustomValue getCustomValue(String key);

    Collection<ModDependency> getDependencies();
}
