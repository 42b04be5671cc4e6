// Stand-in for Mod Menu, written for this project: the mod list and its configure button, fed by
// each mod's "modmenu" entrypoint.
package com.terraformersmc.modmenu;

import java.util.HashMap;
import java.util.Map;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.client.gui.screens.Screen;

public final class ModMenu {
    private static Map<String, ConfigScreenFactory<?>> factories;

    private ModMenu() {
    }

    private static synchronized Map<String, ConfigScreenFactory<?>> factories() {
        if (factories == null) {
            factories = new HashMap<>();
            for (EntrypointContainer<ModMenuApi> entry : FabricLoader.getInstance().getEntrypointContainers("modmenu", ModMenuApi.class)) {
                ConfigScreenFactory<?> factory = entry.getEntrypoint().getModConfigScreenFactory();
                if (factory != null) {
                    factories.put(entry.getProvider().getMetadata().getId(), factory);
                }
            }
        }
        return factories;
    }

    public static boolean hasConfigScreen(String modId) {
        return factories().containsKey(modId);
    }

    /** Null for a mod without a config screen. */
    public static Screen getConfigScreen(String modId, Screen parent) {
        ConfigScreenFactory<?> factory = factories().get(modId);
        return factory == null ? null : factory.create(parent);
    }
}
