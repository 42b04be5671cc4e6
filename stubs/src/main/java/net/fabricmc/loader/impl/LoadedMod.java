// Stand-in for Fabric Loader's mod container and metadata, written for this project.
package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * One mod, read from its fabric.mod.json. It is its own metadata, since nothing here needs the
 * two apart. Public because callers read metadata by reflection with getClass().getMethod.
 */
public final class LoadedMod implements ModContainer, ModMetadata {
    private final String id;
    private final String name;
    private final Version version;
    private final JsonObject custom;
    private final List<ModDependency> dependencies;
    private final List<Path> roots;
    /** Loads this mod's entrypoint and mixin classes. */
    final ClassLoader classLoader;
    /** Entrypoint key to class names, in declaration order. */
    private final Map<String, List<String>> entrypoints;
    final List<String> mixinConfigs;
    /** One object per entrypoint class, shared by every key that names the class. */
    private final Map<String, Object> instances = new HashMap<>();

    private LoadedMod(String id, String name, Version version, JsonObject custom, List<ModDependency> dependencies,
                      List<Path> roots, ClassLoader classLoader, Map<String, List<String>> entrypoints, List<String> mixinConfigs) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.custom = custom;
        this.dependencies = dependencies;
        this.roots = roots;
        this.classLoader = classLoader;
        this.entrypoints = entrypoints;
        this.mixinConfigs = mixinConfigs;
    }

    /** A mod with no fabric.mod.json, such as the game itself. */
    static LoadedMod builtIn(String id, String name, String version) {
        return new LoadedMod(id, name, VersionImpl.parseOrKeepText(version), new JsonObject(), List.of(), List.of(),
                LoadedMod.class.getClassLoader(), Map.of(), List.of());
    }

    static LoadedMod read(Path root, ClassLoader classLoader) throws IOException {
        Path file = root.resolve("fabric.mod.json");
        try (Reader reader = Files.newBufferedReader(file)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            String id = string(json, "id");
            String name = json.has("name") ? string(json, "name") : id;

            List<ModDependency> dependencies = new ArrayList<>();
            for (ModDependency.Kind kind : ModDependency.Kind.values()) {
                JsonObject ids = json.getAsJsonObject(kind.name().toLowerCase(Locale.ROOT));
                if (ids != null) {
                    // The version ranges are not checked; nothing here needs them.
                    for (String depId : ids.keySet()) {
                        dependencies.add(new ModDependencyImpl(depId, kind));
                    }
                }
            }

            Map<String, List<String>> entrypoints = new LinkedHashMap<>();
            JsonObject entries = json.getAsJsonObject("entrypoints");
            if (entries != null) {
                for (String key : entries.keySet()) {
                    List<String> classes = new ArrayList<>();
                    // Only an object's "value" is read, so its "adapter" is ignored and a
                    // "a.b.C::member" form is taken whole as a class name. This differs from
                    // Fabric Loader, which picks the named language adapter and accepts field and
                    // method references.
                    for (JsonElement entry : entries.getAsJsonArray(key)) {
                        // Either "a.b.C" or {"value": "a.b.C"}.
                        classes.add(entry.isJsonObject() ? string(entry.getAsJsonObject(), "value") : entry.getAsString());
                    }
                    entrypoints.put(key, List.copyOf(classes));
                }
            }

            List<String> mixins = new ArrayList<>();
            JsonArray configs = json.getAsJsonArray("mixins");
            if (configs != null) {
                // A config object's "environment" is ignored here, so a config meant for one side
                // only is still applied. Fabric Loader skips configs whose environment does not
                // match the running side.
                for (JsonElement config : configs) {
                    // Either "x.mixins.json" or {"config": "x.mixins.json", "environment": ...}.
                    mixins.add(config.isJsonObject() ? string(config.getAsJsonObject(), "config") : config.getAsString());
                }
            }

            JsonObject custom = json.has("custom") ? json.getAsJsonObject("custom") : new JsonObject();
            return new LoadedMod(id, name, VersionImpl.parseOrKeepText(string(json, "version")), custom,
                    List.copyOf(dependencies), List.of(root), classLoader, entrypoints, List.copyOf(mixins));
        } catch (RuntimeException e) {
            // Gson reports a wrong shape as ClassCastException or IllegalStateException.
            throw new IOException("Bad " + file.toUri() + ": " + e.getMessage(), e);
        }
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IllegalStateException("\"" + key + "\" must be a string");
        }
        return value.getAsString();
    }

    List<String> entrypointClasses(String key) {
        return entrypoints.getOrDefault(key, List.of());
    }

    /** Loads without initialising, so a type check does not run the class's static code. */
    Class<?> entrypointClass(String className) {
        try {
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Mod " + id + " names missing entrypoint class " + className, e);
        }
    }

    synchronized Object entrypoint(String className) {
        Object instance = instances.get(className);
        if (instance == null) {
            try {
                instance = entrypointClass(className).getConstructor().newInstance();
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Entrypoint " + className + " of mod " + id + " failed to start", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Entrypoint " + className + " of mod " + id + " needs a public no-arg constructor", e);
            }
            instances.put(className, instance);
        }
        return instance;
    }

    @Override
    public ModMetadata getMetadata() {
        return this;
    }

    @Override
    public List<Path> getRootPaths() {
        return roots;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    @Override
    public CustomValue getCustomValue(String key) {
        return CustomValueImpl.of(custom.get(key));
    }

    @Override
    public Collection<ModDependency> getDependencies() {
        return dependencies;
    }

    @Override
    public String toString() {
        return id + " " + version.getFriendlyString();
    }
}
