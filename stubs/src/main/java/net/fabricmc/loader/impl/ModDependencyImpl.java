// Stand-in for Fabric Loader's dependency entry, written for this project.
package net.fabricmc.loader.impl;

import net.fabricmc.loader.api.metadata.ModDependency;

/** Public because callers read dependencies by reflection with getClass().getMethod. */
public final class ModDependencyImpl implements ModDependency {
    private final String modId;
    private final Kind kind;

    public ModDependencyImpl(String modId, Kind kind) {
        this.modId = modId;
        this.kind = kind;
    }

    @Override
    public String getModId() {
        return modId;
    }

    @Override
    public Kind getKind() {
        return kind;
    }

    @Override
    public String toString() {
        return kind + " " + modId;
    }
}
