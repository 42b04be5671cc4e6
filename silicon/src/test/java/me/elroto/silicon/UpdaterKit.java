package me.elroto.silicon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import me.elroto.silicon.api.SiliconUpdaterRegistry;
import me.elroto.silicon.update.ModrinthUpdateSession;

import net.minecraft.client.Minecraft;

/** What the updater tests share: Modrinth data, the updater mods, the screen, toasts and config. */
final class UpdaterKit {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    private UpdaterKit() {
    }

    /** A mod in {@code <gameDir>/mods} that names its Modrinth project in its metadata. */
    static void mod(Path gameDir, String id, String name, String version, String project) {
        TestGame.mod(gameDir, id, """
                {"id": "%s", "name": "%s", "version": "%s", "custom": {"silicon": {"modrinth": "%s"}}}"""
                .formatted(id, name, version, project));
    }

    /** One version for Fabric on 26.1; a null type or date is left out. */
    static String version(String id, String number, String type, String date) {
        JsonObject v = new JsonObject();
        v.addProperty("id", id);
        v.addProperty("version_number", number);
        if (type != null) {
            v.addProperty("version_type", type);
        }
        if (date != null) {
            v.addProperty("date_published", date);
        }
        JsonArray loaders = new JsonArray();
        loaders.add("fabric");
        JsonArray games = new JsonArray();
        games.add("26.1");
        v.add("loaders", loaders);
        v.add("game_versions", games);
        return v.toString();
    }

    /** Writes the data the Modrinth stand-in serves for a project. */
    static void project(Path dataDir, String project, String... versions) {
        write(dataDir.resolve(project + ".json"), "[" + String.join(",", versions) + "]");
    }

    static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static JsonObject config(Path gameDir) {
        try {
            return JsonParser.parseString(Files.readString(gameDir.resolve("config/silicon.json"))).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static ModrinthUpdateSession session(String modId) {
        return SiliconUpdaterRegistry.getSessions().stream().filter(s -> s.getModId().equals(modId)).findFirst().orElseThrow();
    }

    /** Ticks until no check is running, then once more for the tasks and screens that follow. */
    static void settle() {
        TestGame.tickUntil(() -> SiliconUpdaterRegistry.getSessions().stream().noneMatch(ModrinthUpdateSession::isChecking));
        TestGame.run("tick");
    }

    static List<String> labels() {
        return Minecraft.getInstance().gui.screen().renderables().stream().map(w -> w.getMessage().getString()).toList();
    }

    /** The open screen's rows, the labels with a "  •  " in them. */
    static List<String> rows() {
        return labels().stream().filter(label -> label.contains("  •  ")).toList();
    }

    static List<String> toasts() {
        return Minecraft.getInstance().gui.toastManager().visibleToasts().stream()
                .map(t -> t.title().getString() + ": " + t.message().getString()).toList();
    }

    /** Keeps a copy of System.out from now on, where the game prints the addresses it opens. */
    static void captureOut() {
        PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                OUT.write(b);
                original.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                OUT.write(b, off, len);
                original.write(b, off, len);
            }
        }, true));
    }

    /** The addresses opened since the last clearOut. */
    static List<String> opened() {
        return OUT.toString(StandardCharsets.UTF_8).lines()
                .filter(line -> line.startsWith("Opening ")).map(line -> line.substring(8)).toList();
    }

    static void clearOut() {
        OUT.reset();
    }
}
