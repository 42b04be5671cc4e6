package me.elroto.silicon.model;

import java.util.HashMap;
import java.util.Map;

/** Persisted config for one owner mod. */
public final class SiliconModelConfig {

    public boolean enabled = true;

    /** Selected model base name. */
    public String selectedModel = "";

    /** Per-model settings. Keyed by base name. */
    public Map<String, SiliconModelSettings> perModel = new HashMap<>();

    /** Gets or creates settings for a base name. */
    public SiliconModelSettings getPerModel(String base) {
        // A null base maps to the "" key, which also holds settings when nothing is selected.
        String k = (base == null) ? "" : base;
        SiliconModelSettings s = perModel.computeIfAbsent(k, key -> new SiliconModelSettings());
        // Normalized on every read because the map may hold entries loaded with null or
        // wrong-length arrays.
        s.normalize();
        return s;
    }

    /** Normalizes loaded config in-place. */
    public void normalize() {
        if (selectedModel == null) selectedModel = "";
        // Explicit nulls in the loaded JSON would otherwise break the loop and later lookups.
        if (perModel == null) perModel = new HashMap<>();
        for (SiliconModelSettings s : perModel.values()) {
            if (s != null) s.normalize();
        }
    }
}
