// Stand-in for Fabric Loader's client entrypoint type, written for this project.
package net.fabricmc.api;

/** A "client" entrypoint; the game main calls it once after the loader has loaded all mods. */
public interface ClientModInitializer {
    void onInitializeClient();
}
