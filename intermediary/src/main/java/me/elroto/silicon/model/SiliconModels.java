/*
 * Keeps one JSON config per mod id, both in memory and in the config directory, and ties it to the
 * asset scanner's model list. getConfig loads lazily and caches the result, and every save
 * normalizes before writing. rescanModels refreshes the scanned names, repairs the selection and
 * saves.
 */
package me.elroto.silicon.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_3300;

public final class SiliconModels {
    /**
     * Pretty printing writes indented JSON to the config file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final ConcurrentHashMap<String, SiliconModelConfig> CONFIGS = new ConcurrentHashMap<>();

    private SiliconModels() {
    }

    public static Path configFile(String ownerModId) {
        if (ownerModId == null || ownerModId.isBlank()) {
            return null;
        }
        // For "foo" this is <config dir>/foo.json, beside the foo_models folder the scanner uses.
        return FabricLoader.getInstance().getConfigDir().resolve(ownerModId + ".json");
    }

    public static SiliconModelConfig getConfig(String ownerModId) {
        if (ownerModId == null || ownerModId.isBlank()) {
            // A blank id gets a fresh config that is never cached, and saveConfig ignores such
            // ids, so changes to it are not kept.
            return new SiliconModelConfig();
        }
        // The first request per mod reads the file; later requests return the same cached object,
        // so every caller edits one shared config.
        return CONFIGS.computeIfAbsent(ownerModId, SiliconModels::loadConfig);
    }

    private static SiliconModelConfig loadConfig(String ownerModId) {
        SiliconModelConfig cfg = null;
        Path p = configFile(ownerModId);
        try {
            if (p != null && Files.exists(p)) {
                cfg = GSON.fromJson(Files.readString(p), SiliconModelConfig.class);
            }
        } catch (Throwable t) {
        }
        // A missing file, a read error or a JSON parse failure all end in a default config.
        if (cfg == null) {
            cfg = new SiliconModelConfig();
        }
        cfg.normalize();
        // Writing back right after loading creates the file on first use and stores the normalized
        // form.
        saveConfig(ownerModId, cfg);
        return cfg;
    }

    public static void saveConfig(String ownerModId) {
        SiliconModelConfig cfg = getConfig(ownerModId);
        saveConfig(ownerModId, cfg);
    }

    public static void saveConfig(String ownerModId, SiliconModelConfig cfg) {
        if (ownerModId == null || ownerModId.isBlank() || cfg == null) {
            return;
        }
        // Normalizing before every write means the file only ever receives the normalized form.
        cfg.normalize();
        Path p = configFile(ownerModId);
        if (p == null) {
            return;
        }
        try {
            Files.createDirectories(p.getParent());
            // Write errors are swallowed, so the in-memory config then holds the only copy of the
            // change.
            Files.writeString(p, GSON.toJson(cfg));
        } catch (Throwable t) {
        }
    }

    public static void rescanModels(String ownerModId) {
        if (ownerModId == null || ownerModId.isBlank()) {
            return;
        }

        class_310 mc = class_310.method_1551();
        if (mc == null) {
            return;
        }

        class_3300 rm = mc.method_1478();
        // Scanning first lets ensureSelected check the selection against the current list before
        // the repaired config is saved.
        SiliconAssetScanner.rescan(ownerModId, rm);
        SiliconModelConfig cfg = getConfig(ownerModId);
        List<String> models = SiliconAssetScanner.getModelBases(ownerModId);
        ensureSelected(cfg, models);
        saveConfig(ownerModId, cfg);
    }

    public static List<String> getAvailableModels(String ownerModId) {
        if (ownerModId == null || ownerModId.isBlank()) {
            return List.of();
        }
        return SiliconAssetScanner.getModelBases(ownerModId);
    }

    public static SiliconModelSettings getSelectedSettings(String ownerModId) {
        SiliconModelConfig cfg = getConfig(ownerModId);
        if (cfg.selectedModel == null || cfg.selectedModel.isBlank()) {
            // With no selection, the settings are looked up under the empty name.
            return cfg.getPerModel("");
        }
        return cfg.getPerModel(cfg.selectedModel);
    }

    public static void ensureSelected(SiliconModelConfig cfg, List<String> available) {
        if (cfg == null || available == null || available.isEmpty()) {
            return;
        }
        // Keeps a selection that is still listed; otherwise takes entry 0, which is the first name
        // in the scanner's case-insensitive order.
        if (cfg.selectedModel == null || cfg.selectedModel.isBlank() || !available.contains(cfg.selectedModel)) {
            cfg.selectedModel = available.get(0);
        }
    }
}
