package me.elroto.silicon.model;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Model discovery for a specific owner mod.
 *
 * <p>Supports two sources:</p>
 * <ul>
 *   <li>Bundled models inside jars (by namespace, default is {modid}_models)</li>
 *   <li>User-provided models placed in {@code config/{modid}_models/models}</li>
 * </ul>
 *
 * <p>The returned base names match file paths relative to the models folder.</p>
 */
public final class SiliconAssetScanner {

    /**
     * Sorted base names per owner mod id. Each rescan replaces the whole list, so readers never
     * see a partly built one.
     */
    private static final ConcurrentHashMap<String, List<String>> BASES_BY_MOD = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Path> USER_DIR_BY_MOD = new ConcurrentHashMap<>();

    private SiliconAssetScanner() {}

    /**
     * Returns the user models folder for an owner mod.
     *
     * <p>Location: {@code config/{modid}_models/models}</p>
     */
    public static Path getUserModelsDir(String modId) {
        if (modId == null || modId.isBlank()) return null;
        // Cached per mod id. Example: mod "foo" gives config/foo_models/models.
        return USER_DIR_BY_MOD.computeIfAbsent(modId,
                k -> FabricLoader.getInstance().getConfigDir().resolve(k + "_models").resolve("models"));
    }

    /** Ensures the user models folder exists. */
    public static void ensureUserModelsDir(String modId) {
        Path p = getUserModelsDir(modId);
        if (p == null) return;
        try {
            // Failure is ignored; the later walk of a missing folder throws and is also swallowed,
            // leaving only bundled names.
            Files.createDirectories(p);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Re-scan resources for a specific owner mod.
     *
     * @param modId  owner mod id
     * @param rm     resource manager containing mod resources
     */
    public static void rescan(String modId, ResourceManager rm) {
        if (modId == null || modId.isBlank() || rm == null) return;

        ensureUserModelsDir(modId);

        String defaultNs = modId + "_models";
        Set<String> names = new HashSet<>();

        // Bundled default namespace
        try {
            // Default-namespace files get plain names, while files under the modId namespace get a
            // "modId:" prefix, so the same path in both stays distinct.
            scanNamespace(rm, defaultNs, defaultNs, names);
            // Also allow scanning any namespace equal to modId
            scanNamespace(rm, modId, defaultNs, names);
        } catch (Throwable ignored) {
        }

        // User folder
        Path userModelsDir = getUserModelsDir(modId);
        if (userModelsDir != null) {
            // Walks subfolders too, so a file at cars/red.obj becomes the base "cars/red".
            try (Stream<Path> s = Files.walk(userModelsDir)) {
                s.filter(p -> p.toString().toLowerCase(Locale.ROOT).endsWith(".obj"))
                        .forEach(p -> {
                            // Backslashes become '/' so Windows paths match the resource-style
                            // names from bundled models.
                            String rel = userModelsDir.relativize(p).toString()
                                    .replace('\\', '/');
                            if (rel.toLowerCase(Locale.ROOT).endsWith(".obj")) rel = rel.substring(0, rel.length() - 4);
                            names.add(rel);
                        });
            } catch (Throwable ignored) {
            }
        }

        // The set has already merged duplicates across bundled and user sources. The
        // case-insensitive sort decides which entry comes first and becomes the default selection.
        List<String> out = new ArrayList<>(names);
        out.sort(String::compareToIgnoreCase);
        BASES_BY_MOD.put(modId, out);
    }

    private static void scanNamespace(ResourceManager rm, String ns, String defaultNs, Set<String> out) {
        Map<Identifier, Resource> found = rm.listResources("models/custom",
                resourceId -> ns.equals(resourceId.getNamespace()) && resourceId.getPath().endsWith(".obj"));

        for (Identifier id : found.keySet()) {
            String p = id.getPath(); // models/custom/folder/name.obj
            // Example: models/custom/folder/name.obj gives folder/name. The 4-character strip
            // relies on the filter above keeping only ".obj" paths.
            String base = p.substring("models/custom/".length(), p.length() - 4);
            if (ns.equals(defaultNs)) {
                out.add(base);
            } else {
                out.add(ns + ":" + base);
            }
        }
    }

    /** Get cached model base names for an owner mod. */
    public static List<String> getModelBases(String modId) {
        List<String> v = BASES_BY_MOD.get(modId);
        // Returns an immutable copy; a mod that was never scanned gives an empty list.
        return (v == null) ? List.of() : List.copyOf(v);
    }

    /** Resolves an .obj file for a user model base. Returns null if not found. */
    public static Path resolveUserObj(String modId, String base) {
        if (modId == null || base == null || base.isBlank()) return null;
        // Prefixed names come from a resource namespace, never from the user folder.
        if (base.contains(":")) return null;

        Path dir = getUserModelsDir(modId);
        if (dir == null) return null;

        String b = base.replace('\\', '/');
        // The base may contain '/' to reach subfolders.
        Path p = dir.resolve(b + ".obj");
        // The scan also lists files whose extension is written in upper case.
        if (!Files.exists(p)) p = dir.resolve(b + ".OBJ");
        return Files.exists(p) ? p : null;
    }

    /** Resolves a texture for a user model base. Returns null if not found. */
    public static Path resolveUserTexture(String modId, String base, String suffix) {
        if (modId == null || base == null || base.isBlank()) return null;
        if (base.contains(":")) return null;

        Path dir = getUserModelsDir(modId);
        if (dir == null) return null;

        String b = base.replace('\\', '/');
        String suf = (suffix == null) ? "" : suffix;
        // Example: base "ship" with suffix "_e" gives ship_e.png; a null suffix gives ship.png.
        Path p = dir.resolve(b + suf + ".png");
        return Files.exists(p) ? p : null;
    }
}
