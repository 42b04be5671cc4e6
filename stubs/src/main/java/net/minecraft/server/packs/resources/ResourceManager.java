// Stand-in for Minecraft's ResourceManager, written for this project: serves the files under
// assets/<namespace>/ of every loaded mod, the first mod that has a file winning.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

public final class ResourceManager {
    private final List<Path> assetRoots;

    /** Each root is a mod's assets folder. */
    public ResourceManager(List<Path> assetRoots) {
        this.assetRoots = List.copyOf(assetRoots);
    }

    public Optional<Resource> getResource(Identifier id) {
        for (Path root : assetRoots) {
            Path file = root.resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(file)) {
                return Optional.of(new Resource(file));
            }
        }
        return Optional.empty();
    }

    public InputStream open(Identifier id) throws IOException {
        Optional<Resource> resource = getResource(id);
        if (resource.isEmpty()) {
            throw new FileNotFoundException(id.toString());
        }
        return resource.get().open();
    }

    /** Every file below {@code <namespace>/<path>/} in any namespace that the filter accepts. */
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new HashMap<>();
        for (Path root : assetRoots) {
            try (Stream<Path> namespaces = Files.list(root)) {
                for (Path namespace : namespaces.toList()) {
                    Path dir = namespace.resolve(path);
                    if (!Files.isDirectory(dir)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String name = namespace.getFileName().toString().replace("/", "");
                            Identifier id = Identifier.fromNamespaceAndPath(name, namespace.relativize(file).toString());
                            if (filter.test(id)) {
                                found.putIfAbsent(id, new Resource(file));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // A mod whose assets can't be read adds nothing.
            }
        }
        return found;
    }
}
