// Stand-in for Mod Menu's API, written for this project: a mod's "modmenu" entrypoint.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    /** Null when the mod has no config screen. */
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return null;
    }
}
