/*
 * Starts one game for the whole class from a config file already in place and an installed mod
 * older than its Modrinth release, then checks that the file's settings are followed: no toast
 * appears although an update is available, and auto-open still opens the release page.
 */
package me.elroto.silicon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** config/silicon.json as an earlier version wrote it: notifications off, auto-open under "autoUpdate". */
class ConfigFileTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void start() {
        UpdaterKit.write(gameDir.resolve("config/silicon.json"), """
                {"notifications": false, "autoUpdate": {"older": true}}""");
        // Must come before start, because ModrinthUpdateSession reads silicon.modrinth.api once,
        // in a static field.
        TestGame.modrinth(Path.of("../examples/example-mod/modrinth"));
        UpdaterKit.mod(gameDir, "older", "Older Mod", "1.0.0", "example-mod");
        UpdaterKit.captureOut();
        TestGame.start(gameDir);
        UpdaterKit.settle();
    }

    @Test
    void notificationsOffInTheFileShowNoToast() {
        assertTrue(UpdaterKit.session("older").isUpdateAvailable());
        // Ticks so that any toast queued onto the client thread would have been added before the
        // check.
        TestGame.run("tick 2");
        assertEquals(List.of(), UpdaterKit.toasts());
    }

    @Test
    void autoOpenReadFromTheOldKeyOpensTheUpdatePage() {
        // The expected URL has the form versionPageUrl builds, the project followed by the release
        // id from the example data.
        assertEquals(List.of("https://modrinth.com/mod/example-mod/version/Kq2sY6jA"), UpdaterKit.opened());
    }
}
