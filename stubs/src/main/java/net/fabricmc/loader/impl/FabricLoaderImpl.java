// Stand-in for Fabric Loader itself, written for this project: finds mods, runs their entrypoints
// and registers their mixin handlers.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private static final Logger LOGGER = LoggerFactory.getLogger("FabricLoader");

    /** Both are set once by load; volatile so other threads see them afterwards. */
    private volatile Path gameDir;
    private volatile Map<String, LoadedMod> mods;

    private FabricLoaderImpl() {
    }

    /**
     * Finds the mods and registers their mixin handlers. Must run once, before any mod or game
     * class is used. Mods come from the built-in "minecraft", every fabric.mod.json on the context
     * class loader, then each folder or .jar in {@code <gameDir>/mods}; the first copy of an id wins.
     * Class path mods load their classes through the context class loader, mods folder ones through
     * one URLClassLoader on top of it. A mod or mixin that cannot be read throws
     * UncheckedIOException; a second call throws IllegalStateException.
     */
    public synchronized void load(Path gameDir) {
        try {
            loadMods(gameDir);
        } catch (IOException e) {
            // A mod that cannot be read stops the game, as a crash at start-up would.
            throw new UncheckedIOException(e);
        }
    }

    private void loadMods(Path gameDir) throws IOException {
        if (mods != null) {
            throw new IllegalStateException("The loader has already loaded mods");
        }
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        if (parent == null) {
            parent = FabricLoaderImpl.class.getClassLoader();
        }
        Map<String, LoadedMod> found = new LinkedHashMap<>();
        add(found, LoadedMod.builtIn("minecraft", "Minecraft", "26.1"));
        for (URL url : Collections.list(parent.getResources("fabric.mod.json"))) {
            add(found, LoadedMod.read(rootOf(url), parent));
        }

        Path modsDir = gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            List<Path> entries;
            try (Stream<Path> list = Files.list(modsDir)) {
                // Sorted so the "first copy wins" rule does not depend on the file system.
                entries = list.sorted().toList();
            }
            List<URL> urls = new ArrayList<>();
            List<Path> roots = new ArrayList<>();
            for (Path entry : entries) {
                Path root = rootOf(entry);
                if (root == null) {
                    continue;
                }
                if (!Files.isRegularFile(root.resolve("fabric.mod.json"))) {
                    LOGGER.warn("Skipping {}: it has no fabric.mod.json", entry);
                    if (root != entry) {
                        root.getFileSystem().close();
                    }
                    continue;
                }
                urls.add(entry.toUri().toURL());
                roots.add(root);
            }
            if (!roots.isEmpty()) {
                ClassLoader modsLoader = new URLClassLoader(urls.toArray(URL[]::new), parent);
                for (Path root : roots) {
                    add(found, LoadedMod.read(root, modsLoader));
                }
            }
        }

        LOGGER.info("Loading {} mods: {}", found.size(), found.values());
        MixinHooks.register(found.values());
        this.gameDir = gameDir;
        this.mods = Collections.unmodifiableMap(found);
    }

    private static void add(Map<String, LoadedMod> found, LoadedMod mod) {
        LoadedMod first = found.putIfAbsent(mod.getId(), mod);
        if (first != null) {
            // URIs, since a jar root alone prints as "/".
            LOGGER.warn("Ignoring a second copy of mod {} at {}; keeping the one at {}",
                    mod.getId(), mod.getRootPaths().get(0).toUri(), first.getRootPaths().isEmpty()
                            ? "(built in)" : first.getRootPaths().get(0).toUri());
        }
    }

    /** The folder or jar root that holds a fabric.mod.json found on the class path. */
    private static Path rootOf(URL url) throws IOException {
        try {
            if (url.getProtocol().equals("file")) {
                return Path.of(url.toURI()).getParent();
            }
            if (url.getProtocol().equals("jar")) {
                URL jar = ((JarURLConnection) url.openConnection()).getJarFileURL();
                return openJar(Path.of(jar.toURI()));
            }
        } catch (URISyntaxException e) {
            throw new IOException("Bad mod location " + url, e);
        }
        throw new IOException("Cannot read mods from " + url);
    }

    /** A folder itself, or the root of a .jar opened as a zip file system; null for anything else. */
    private static Path rootOf(Path entry) throws IOException {
        if (Files.isDirectory(entry)) {
            return entry;
        }
        return entry.getFileName().toString().endsWith(".jar") ? openJar(entry) : null;
    }

    private static Path openJar(Path jar) throws IOException {
        // Kept open for the life of the game, since the resource stand-in reads assets from it.
        FileSystem zip = FileSystems.newFileSystem(jar);
        return zip.getPath("/");
    }

    private Map<String, LoadedMod> mods() {
        Map<String, LoadedMod> loaded = mods;
        if (loaded == null) {
            throw new IllegalStateException("FabricLoaderImpl.load has not run");
        }
        return loaded;
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(mods().values());
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    @Override
    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> out = new ArrayList<>();
        for (LoadedMod mod : mods().values()) {
            for (String className : mod.entrypointClasses(key)) {
                if (type.isAssignableFrom(mod.entrypointClass(className))) {
                    out.add(new Entrypoint<>(mod, className, type));
                }
            }
        }
        return out;
    }

    @Override
    public Path getConfigDir() {
        Path dir = gameDir;
        if (dir == null) {
            throw new IllegalStateException("FabricLoaderImpl.load has not run");
        }
        return dir.resolve("config");
    }

    /** The object is made on the first getEntrypoint, so a failing constructor hits only that caller. */
    private record Entrypoint<T>(LoadedMod mod, String className, Class<T> type) implements EntrypointContainer<T> {
        @Override
        public T getEntrypoint() {
            return type.cast(mod.entrypoint(className));
        }

        @Override
        public ModContainer getProvider() {
            return mod;
        }
    }
}
