package me.elroto.silicon.modmenu;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.class_437;

/**
 * Bridge to Mod Menu to obtain a config screen factory for a specific mod id.
 * Builds a lookup map lazily when first used.
 */
public final class SiliconModMenuBridge {

    /**
     * The map is built lazily. Concurrent first calls may each build a map, and the last write is
     * kept.
     */
    private static volatile Map<String, ConfigScreenFactory<?>> CACHE;

    private SiliconModMenuBridge() {}

    private static Map<String, ConfigScreenFactory<?>> buildCache() {
        Map<String, ConfigScreenFactory<?>> out = new HashMap<>();
        List<EntrypointContainer<ModMenuApi>> entrypoints = FabricLoader.getInstance()
                .getEntrypointContainers("modmenu", ModMenuApi.class);
        for (EntrypointContainer<ModMenuApi> c : entrypoints) {
            String id = c.getProvider().getMetadata().getId();
            ModMenuApi api = c.getEntrypoint();
            ConfigScreenFactory<?> factory = null;
            // A mod whose factory throws or is null is left out, so createConfigScreen returns
            // null for it.
            try { factory = api.getModConfigScreenFactory(); } catch (Throwable ignored) {}
            // If two entrypoints share a mod id, the later one replaces the earlier.
            if (factory != null) out.put(id, factory);
        }
        return out;
    }

    /** Clear cached Mod Menu entrypoint map. */
    public static void invalidate() { CACHE = null; }

    /** Create a config screen for the given mod id, or null if not available. */
    public static class_437 createConfigScreen(String modId, class_437 parent) {
        if (modId == null || modId.isBlank()) return null;
        Map<String, ConfigScreenFactory<?>> cache = CACHE;
        if (cache == null) { cache = buildCache(); CACHE = cache; }
        ConfigScreenFactory<?> f = cache.get(modId);
        if (f == null) return null;
        // A factory that throws is reported the same as no factory: null.
        try { return f.create(parent); } catch (Throwable ignored) { return null; }
    }
}
