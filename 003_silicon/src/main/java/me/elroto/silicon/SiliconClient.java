package me.elroto.silicon;

import net.fabricmc.api.ClientModInitializer;

/** Client entrypoint for Silicon. */
public final class SiliconClient implements ClientModInitializer {

    /** Mod id for this jar. */
    public static final String MOD_ID = "silicon";

    /**
     * Does nothing at startup; configs and model lists load on first use.
     */
    @Override
    public void onInitializeClient() {
    }
}
