/*
 * Holds the global notification switch and the per-mod auto-open set, loaded once at class
 * initialization from silicon.json in the Fabric config directory. Each setter changes the
 * in-memory copy and rewrites the whole file at once. Read and write failures are logged, and the
 * in-memory values stay in use, with defaults after a failed load.
 */
package me.elroto.silicon.update;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SiliconConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("Silicon/Config");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("silicon.json");
    private static Data config = load();

    private SiliconConfig() {
    }

    public static boolean areNotificationsEnabled() {
        return config.notifications;
    }

    public static void setNotificationsEnabled(boolean enabled) {
        config.notifications = enabled;
        save();
    }

    static boolean isAutoOpenEnabled(String modId) {
        // An absent key and a stored false both read as disabled.
        return Boolean.TRUE.equals(config.autoOpen.get(modId));
    }

    static void setAutoOpenEnabled(String modId, boolean enabled) {
        // Only true entries are kept; disabling removes the key, so the file lists enabled mods
        // alone.
        if (enabled) {
            config.autoOpen.put(modId, true);
        } else {
            config.autoOpen.remove(modId);
        }
        save();
    }

    private static Data load() {
        if (!Files.exists(PATH)) return new Data();
        try (BufferedReader reader = Files.newBufferedReader(PATH)) {
            Data loaded = GSON.fromJson(reader, Data.class);
            if (loaded == null) return new Data();
            // Replaces a null map so later get and put calls don't throw.
            if (loaded.autoOpen == null) loaded.autoOpen = new HashMap<>();
            return loaded;
        } catch (Exception e) {
            LOGGER.warn("Failed to load Silicon config", e);
            return new Data();
        }
    }

    private static void save() {
        try {
            Files.createDirectories(PATH.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(config, writer);
            }
        } catch (IOException e) {
            LOGGER.warn("Failed to save Silicon config", e);
        }
    }

    private static final class Data {
        private boolean notifications = true;
        /**
         * Also reads the key autoUpdate; saving writes autoOpen.
         */
        @SerializedName(value = "autoOpen", alternate = "autoUpdate")
        private Map<String, Boolean> autoOpen = new HashMap<>();
    }
}
