// Stand-in for Minecraft's Resource, written for this project: one file under a mod's assets.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Resource {
    private final Path path;

    Resource(Path path) {
        this.path = path;
    }

    public InputStream open() throws IOException {
        return Files.newInputStream(path);
    }
}
