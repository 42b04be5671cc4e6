package me.elroto.silicon;

import me.elroto.silicon.api.SiliconUpdaterRegistry;

import net.fabricmc.api.ClientModInitializer;

/** Client entrypoint for Silicon. */
public final class SiliconClient implements ClientModInitializer {

    /** Mod id for this jar. */
    public static final String MOD_ID = "silicon";

    @Override
    public void onInitializeClient() {
        // Entrypoints load first so refreshAll covers the updaters they register.
        SiliconUpdaterRegistry.loadEntrypoints();
        SiliconUpdaterRegistry.refreshAll();
    }
}
