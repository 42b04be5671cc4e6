/*
 * Looks up another mod's ModMenu config screen factory by that mod's id and uses it to build the
 * screen. Factories come from the "modmenu" entrypoints Fabric Loader reports and are gathered
 * once into a map kept until invalidate() clears it; the next createConfigScreen call rebuilds it.
 * Anything thrown while getting a factory or creating a screen is swallowed, so callers only have
 * to test the result for null.
 */
package me.elroto.silicon.modmenu;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.client.gui.screens.Screen;

public final class SiliconModMenuBridge {
    private SiliconModMenuBridge() {
    }

    /**
     * Null means not built yet; volatile so a map stored by one thread is visible to readers on
     * another.
     */
    private static volatile Map<String, ConfigScreenFactory<?>> CACHE;

    private static Map<String, ConfigScreenFactory<?>> buildCache() {
        Map<String, ConfigScreenFactory<?>> out = new HashMap<>();
        List<EntrypointContainer<ModMenuApi>> eps =
                FabricLoader.getInstance().getEntrypointContainers("modmenu", ModMenuApi.class);
        for (EntrypointContainer<ModMenuApi> c : eps) {
            String id = c.getProvider().getMetadata().getId();
            ModMenuApi api = c.getEntrypoint();
            ConfigScreenFactory<?> f = null;
            try {
                // An entrypoint that throws is left out of the map, the same as one that returns
                // null.
                f = api.getModConfigScreenFactory();
            } catch (Throwable ignored) {
            }
            if (f != null) {
                // If two entrypoints report the same mod id, the one later in the loader's list
                // replaces the earlier one.
                out.put(id, f);
            }
        }
        return out;
    }

    public static void invalidate() {
        CACHE = null;
    }

    public static Screen createConfigScreen(String modId, Screen parent) {
        // A null or blank id returns null without building the map.
        if (modId == null || modId.isBlank()) {
            return null;
        }

        // Read once into a local so a concurrent invalidate() cannot turn the field null between
        // the check and the lookup.
        Map<String, ConfigScreenFactory<?>> cache = CACHE;
        if (cache == null) {
            cache = buildCache();
            CACHE = cache;
        }

        ConfigScreenFactory<?> f = cache.get(modId);
        if (f == null) {
            return null;
        }
        try {
            return f.create(parent);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
