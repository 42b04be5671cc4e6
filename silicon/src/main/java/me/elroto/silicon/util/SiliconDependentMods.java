/*
 * Lists the loaded Fabric mods, other than the target itself, whose metadata declares a dependency
 * on a given mod id, sorted by display name. listModsDependingOn walks the loader's mods and asks
 * dependsOn about each one. dependsOn reads the dependency list and each entry's id and kind only
 * through invokeNoArgs, so a missing or failing accessor gives null instead of throwing.
 */
package me.elroto.silicon.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Utilities to inspect mod dependencies.
 *
 * <p>Dependency metadata is read via reflection, and only mods that depend on the provided
 * dependency mod id are returned.
 */
public final class SiliconDependentMods {
  private SiliconDependentMods() {}

  public static List<ModContainer> listModsDependingOn(String dependencyModId) {
    List<ModContainer> out = new ArrayList<>();
    // A null or blank id gives an empty mutable list instead of matching every mod.
    if (dependencyModId == null || dependencyModId.isBlank()) {
      return out;
    }

    FabricLoader loader = FabricLoader.getInstance();
    for (ModContainer c : loader.getAllMods()) {
      ModMetadata md = c.getMetadata();
      if (md == null) {
        continue;
      }

      String id = md.getId();
      if (id == null || id.isBlank()) {
        continue;
      }

      // Skips the target mod so it is never listed as depending on itself.
      if (dependencyModId.equals(id)) {
        continue;
      }

      if (dependsOn(md, dependencyModId)) {
        out.add(c);
      }
    }

    // The sort key falls back from name to id to an empty string, so a mod with neither still
    // sorts, ahead of named ones.
    out.sort(Comparator.comparing(a -> safeName(a.getMetadata())));
    return out;
  }

  private static String safeName(ModMetadata md) {
    try {
      String n = md.getName();
      if (n != null && !n.isBlank()) {
        return n;
      }
    } catch (Throwable ignored) {
      // fallthrough
    }
    try {
      String id = md.getId();
      return id == null ? "" : id;
    } catch (Throwable ignored) {
      return "";
    }
  }

  private static boolean dependsOn(ModMetadata md, String depId) {
    // Tries getDependencies first, then getDepends; a result that is not Iterable counts as having
    // no dependencies.
    Object deps = invokeNoArgs(md, "getDependencies");
    if (deps == null) {
      deps = invokeNoArgs(md, "getDepends");
    }
    if (deps == null) {
      return false;
    }

    if (deps instanceof Iterable<?> it) {
      for (Object d : it) {
        String id = asString(invokeNoArgs(d, "getModId"));
        if (id == null) {
          id = asString(invokeNoArgs(d, "getId"));
        }
        if (id == null || !depId.equals(id)) {
          continue;
        }

        // An unknown dependency kind counts as a dependency; otherwise only
        // "depends"/"requires" kinds do.
        Object kind = invokeNoArgs(d, "getKind");
        if (kind == null) {
          kind = invokeNoArgs(d, "getType");
        }
        if (kind == null) {
          return true;
        }

        String k = kind.toString();
        if (k == null) {
          return true;
        }
        // Matching is by substring of the uppercased text, so kinds printing as "depends" or
        // "REQUIRES" both match; any other kind for this id is skipped and later entries are still
        // checked.
        k = k.toUpperCase();
        if (k.contains("DEPENDS") || k.contains("REQUIRES")) {
          return true;
        }
      }
    }

    return false;
  }

  private static Object invokeNoArgs(Object obj, String method) {
    if (obj == null || method == null) {
      return null;
    }
    try {
      // getMethod finds only public methods, including inherited ones.
      Method m = obj.getClass().getMethod(method);
      m.setAccessible(true);
      return m.invoke(obj);
    } catch (Throwable ignored) {
      return null;
    }
  }

  private static String asString(Object o) {
    if (o == null) {
      return null;
    }
    try {
      String s = String.valueOf(o);
      // Blank text becomes null so callers fall back to the next accessor.
      return s.isBlank() ? null : s;
    } catch (Throwable ignored) {
      return null;
    }
  }
}
