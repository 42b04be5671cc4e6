// Stand-in for Fabric Loader's mod dependency, written for this project.
package net.fabricmc.loader.api.metadata;

/** One entry of the depends, recommends, suggests, conflicts or breaks objects of fabric.mod.json. */
public interface ModDependency {
    String getModId();

    Kind getKind();

    /** Each kind is read from the fabric.mod.json key that is its lower-case name. */
    enum Kind {
        DEPENDS, RECOMMENDS, SUGGESTS, CONFLICTS, BREAKS
    }
}
