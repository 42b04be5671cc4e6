// Stand-in for Fabric Loader's version type, written for this project.
package net.fabricmc.loader.api;

import net.fabricmc.loader.impl.VersionImpl;

/** A mod or game version, ordered as a semantic version. */
public interface Version extends Comparable<Version> {
    /** The text the version was read from. */
    String getFriendlyString();

    /**
     * Parses "1.2.3", "1.2.3-pre.1" or "1.2.3-pre.1+build"; the numeric core may have any number
     * of parts. Throws for anything else, for example "", "1.x" or "abc".
     */
    static Version parse(String text) throws VersionParsingException {
        return VersionImpl.parse(text);
    }
}
