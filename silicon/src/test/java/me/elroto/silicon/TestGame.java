package me.elroto.silicon;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.main.Main;

import stubs.modrinth.ModrinthServer;

/**
 * Starts the stand-in game as a player would: Silicon comes from the class path, test mods from
 * {@code <gameDir>/mods}. The loader runs once a JVM, and Maven gives each test class its own.
 */
public final class TestGame {
    private TestGame() {
    }

    /** Writes {@code <gameDir>/mods/<id>/fabric.mod.json} and returns the mod's folder. */
    public static Path mod(Path gameDir, String id, String json) {
        try {
            Path dir = Files.createDirectories(gameDir.resolve("mods").resolve(id));
            Files.writeString(dir.resolve("fabric.mod.json"), json);
            return dir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Serves Modrinth data from dataDir and points the mod at it, before the game starts. */
    public static ModrinthServer modrinth(Path dataDir) {
        try {
            ModrinthServer server = ModrinthServer.start(dataDir, 0);
            System.setProperty("silicon.modrinth.api", server.apiUrl());
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Minecraft start(Path gameDir) {
        return Main.start(gameDir);
    }

    /** Runs one of the game's typed commands. */
    public static String run(String command) {
        try {
            return Main.execute(Minecraft.getInstance(), command);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ticks the game until done holds, for at most ten seconds. */
    public static void tickUntil(BooleanSupplier done) {
        for (int i = 0; i < 200; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            run("tick");
        }
        fail("timed out");
    }

    /** The open screen's widget whose label starts with the given text. */
    public static AbstractWidget widget(String label) {
        for (AbstractWidget widget : Minecraft.getInstance().gui.screen().renderables()) {
            if (widget.getMessage().getString().startsWith(label)) {
                return widget;
            }
        }
        return fail("no widget " + label);
    }
}
