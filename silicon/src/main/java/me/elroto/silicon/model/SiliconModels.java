package me.elroto.silicon.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * Owner-scoped model storage and config IO.
 *
 * <p>State is stored per owner mod id so unrelated mods can embed Silicon without clashing.</p>
 */
public final class SiliconModels {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * One config per owner id, loaded once; later edits change the cached object in place.
     */
    private static final ConcurrentHashMap<String, SiliconModelConfig> CONFIGS = new ConcurrentHashMap<>();

    private SiliconModels() {}

    /** Returns the config file for an owner mod id. */
    public static Path configFile(String ownerModId) {
        if (ownerModId == null || ownerModId.isBlank()) return null;
        // Example: owner "foo" gives config/foo.json, next to the foo_models folder.
        return FabricLoader.getInstance().getConfigDir().resolve(ownerModId + ".json");
    }

    /** Returns cached config for an owner, loading from disk on first use. */
    public static SiliconModelConfig getConfig(String ownerModId) {
        // Blank ids get a fresh uncached config, and saveConfig ignores blank ids, so changes to
        // it are never written.
        if (ownerModId == null || ownerModId.isBlank()) return new SiliconModelConfig();
        // loadConfig runs inside computeIfAbsent and writes the file itself, so it must not call
        // getConfig for the same id.
        return CONFIGS.computeIfAbsent(ownerModId, SiliconModels::loadConfig);
    }

    private static SiliconModelConfig loadConfig(String ownerModId) {
        SiliconModelConfig cfg = null;
        boolean unreadable = false;
        Path p = configFile(ownerModId);
        try {
            if (p != null && Files.exists(p)) {
                String s = Files.readString(p);
                // Gson returns null for an empty file; this is handled below like a missing file.
                cfg = GSON.fromJson(s, SiliconModelConfig.class);
            }
        } catch (Throwable ignored) {
            // Treat corrupt files as missing, but keep them on disk so a hand edit can be mended.
            unreadable = true;
        }
        if (cfg == null) cfg = new SiliconModelConfig();

        cfg.normalize();

        // Write back so the file exists with normalized values; an unreadable file is not replaced.
        if (!unreadable) saveConfig(ownerModId, cfg);

        return cfg;
    }

    /** Saves the cached config for an owner. */
    public static void saveConfig(String ownerModId) {
        SiliconModelConfig cfg = getConfig(ownerModId);
        saveConfig(ownerModId, cfg);
    }

    /** Saves a config for an owner. */
    public static void saveConfig(String ownerModId, SiliconModelConfig cfg) {
        if (ownerModId == null || ownerModId.isBlank() || cfg == null) return;
        cfg.normalize();

        Path p = configFile(ownerModId);
        if (p == null) return;

        try {
            Files.createDirectories(p.getParent());
            Files.writeString(p, GSON.toJson(cfg));
        } catch (Throwable ignored) {
        }
    }

    /** Rescans models for an owner and updates the default selection if possible. */
    public static void rescanModels(String ownerModId) {
        if (ownerModId == null || ownerModId.isBlank()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;

        SiliconAssetScanner.rescan(ownerModId, mc.getResourceManager());

        SiliconModelConfig cfg = getConfig(ownerModId);
        List<String> models = SiliconAssetScanner.getModelBases(ownerModId);

        // Default the config selection to the first model, but keep user choice if valid.
        ensureSelected(cfg, models);
        // Saved even when nothing changed, so every rescan rewrites the file.
        saveConfig(ownerModId, cfg);
    }

    /** Returns the list of available model base names for an owner (first is default). */
    public static List<String> getAvailableModels(String ownerModId) {
        if (ownerModId == null || ownerModId.isBlank()) return List.of();
        return SiliconAssetScanner.getModelBases(ownerModId);
    }

    /** Returns the selected per-model settings (creates defaults if needed). */
    public static SiliconModelSettings getSelectedSettings(String ownerModId) {
        SiliconModelConfig cfg = getConfig(ownerModId);
        if (cfg.selectedModel == null || cfg.selectedModel.isBlank()) {
            // Settings for "no selection" live under the "" key.
            return cfg.getPerModel("");
        }
        return cfg.getPerModel(cfg.selectedModel);
    }

    /** If the selected model is missing or unavailable, default to the first available model. */
    public static void ensureSelected(SiliconModelConfig cfg, List<String> available) {
        // An empty list leaves any old selection in place, even one whose model has gone.
        if (cfg == null || available == null || available.isEmpty()) return;
        if (cfg.selectedModel == null || cfg.selectedModel.isBlank() || !available.contains(cfg.selectedModel)) {
            // The first entry in the case-insensitive sorted list.
            cfg.selectedModel = available.get(0);
        }
    }
}
