/*
 * Builds, per mod id, a sorted list of OBJ model names from two resource namespaces and from a
 * folder under the config directory, and maps a bare name back to a file in that folder. rescan
 * fills the shared BASES_BY_MOD map that getModelBases reads, so a mod's names appear only after a
 * rescan for it. The two resolve methods look only in the user folder and reject namespaced names.
 */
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
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

public final class SiliconAssetScanner {
    /**
     * Latest scan result per mod id; rescan replaces the whole list at once, and readers get
     * copies.
     */
    private static final ConcurrentHashMap<String, List<String>> BASES_BY_MOD = new ConcurrentHashMap<>();

    /**
     * Caches the user folder path per mod id, computed on its first request.
     */
    private static final ConcurrentHashMap<String, Path> USER_DIR_BY_MOD = new ConcurrentHashMap<>();

    private SiliconAssetScanner() {
    }

    public static Path getUserModelsDir(String modId) {
        if (modId == null || modId.isBlank()) {
            return null;
        }
        // For modId "foo" this resolves to <config dir>/foo_models/models.
        return USER_DIR_BY_MOD.computeIfAbsent(modId,
                k -> FabricLoader.getInstance().getConfigDir().resolve(modId + "_models").resolve("models"));
    }

    public static void ensureUserModelsDir(String modId) {
        Path p = getUserModelsDir(modId);
        if (p == null) {
            return;
        }
        // Creation errors are swallowed; rescan still goes on, and a missing folder then makes the
        // walk below fail inside its own catch.
        try {
            Files.createDirectories(p);
        } catch (Throwable t) {
        }
    }

    public static void rescan(String modId, class_3300 rm) {
        if (modId == null || modId.isBlank() || rm == null) {
            return;
        }

        ensureUserModelsDir(modId);

        String defaultNs = modId + "_models";
        Set<String> names = new HashSet<>();

        // Both namespace scans share one catch, so an exception in the first also skips the
        // second.
        try {
            scanNamespace(rm, defaultNs, defaultNs, names);
            scanNamespace(rm, modId, defaultNs, names);
        } catch (Throwable t) {
        }

        Path userDir = getUserModelsDir(modId);
        if (userDir != null) {
            try (Stream<Path> walk = Files.walk(userDir)) {
                walk.filter(p -> p.toString().toLowerCase(Locale.ROOT).endsWith(".obj")).forEach(p -> {
                    // Names are taken relative to the user folder, with forward slashes and no
                    // extension, so sub\cat.obj becomes "sub/cat". That is the same form as a bare
                    // name from the default namespace, and the set keeps one copy of a duplicate.
                    String rel = userDir.relativize(p).toString().replace('\\', '/');
                    if (rel.toLowerCase(Locale.ROOT).endsWith(".obj")) {
                        rel = rel.substring(0, rel.length() - 4);
                    }
                    names.add(rel);
                });
            } catch (Throwable t) {
            }
        }

        List<String> out = new ArrayList<>(names);
        // The case-insensitive order is the order the editor's cycle button shows, and
        // ensureSelected picks entry 0 of it.
        out.sort(String::compareToIgnoreCase);
        BASES_BY_MOD.put(modId, out);
    }

    private static void scanNamespace(class_3300 rm, String ns, String defaultNs, Set<String> out) {
        Map<class_2960, class_3298> found = rm.method_14488("models/custom",
                id -> ns.equals(id.method_12836()) && id.method_12832().endsWith(".obj"));
        for (class_2960 id : found.keySet()) {
            String p = id.method_12832();
            // Strips the folder prefix and the four-character extension, so models/custom/cat.obj
            // gives "cat" and a deeper path keeps its slashes.
            String base = p.substring("models/custom/".length(), p.length() - 4);

            // Names from the default namespace stay bare; others carry their namespace, such as
            // "foo:cat", which the resolve methods reject.
            if (ns.equals(defaultNs)) {
                out.add(base);
            } else {
                out.add(ns + ":" + base);
            }
        }
    }

    public static List<String> getModelBases(String modId) {
        List<String> v = BASES_BY_MOD.get(modId);
        // Returns an unmodifiable copy, or an empty list for a mod that was never scanned.
        return v == null ? List.of() : List.copyOf(v);
    }

    public static Path resolveUserObj(String modId, String base) {
        if (modId == null || base == null || base.isBlank()) {
            return null;
        }
        // A colon marks a name that came from a resource namespace, not from the user folder.
        if (base.contains(":")) {
            return null;
        }
        Path dir = getUserModelsDir(modId);
        if (dir == null) {
            return null;
        }
        String b = base.replace('\\', '/');
        Path p = dir.resolve(b + ".obj");
        // The scan also lists files whose extension is written in upper case.
        if (!Files.exists(p)) p = dir.resolve(b + ".OBJ");
        return Files.exists(p) ? p : null;
    }

    public static Path resolveUserTexture(String modId, String base, String suffix) {
        if (modId == null || base == null || base.isBlank()) {
            return null;
        }
        if (base.contains(":")) {
            return null;
        }
        Path dir = getUserModelsDir(modId);
        if (dir == null) {
            return null;
        }
        String b = base.replace('\\', '/');
        String suf = suffix == null ? "" : suffix;
        // With base "cat" and suffix "_n" this looks for cat_n.png; a null suffix means plain
        // cat.png, and a missing file gives null.
        Path p = dir.resolve(b + suf + ".png");
        return Files.exists(p) ? p : null;
    }
}
