/*
 * Checks the startup update check against the example mod's project file and a hand-written one:
 * each session keeps only Fabric builds for game version 26.1 and reports whether its mod is
 * behind, current, has no compatible build or could not be checked. The game starts once and
 * settle waits for every check before any test runs. The toast display time is stretched so the
 * toast test can still read toasts after the refresh.
 */
package me.elroto.silicon;

import static me.elroto.silicon.UpdaterKit.session;
import static me.elroto.silicon.UpdaterKit.toasts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.elroto.silicon.api.SiliconUpdaterRegistry;
import me.elroto.silicon.screen.SiliconUpdatesScreen;
import me.elroto.silicon.update.ModrinthUpdateSession;
import me.elroto.silicon.update.ModrinthUpdateSession.RemoteVersion;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void start() throws IOException {
        Path data = gameDir.resolve("modrinth");
        Files.createDirectories(data);
        // The path is relative to the working directory, so the test must run from the silicon
        // module folder.
        Files.copy(Path.of("../examples/example-mod/modrinth/example-mod.json"), data.resolve("example-mod.json"));
        // Neither entry is compatible: one is for NeoForge, the other for game 26.2, so other_game
        // gets no compatible versions.
        UpdaterKit.write(data.resolve("other-game.json"), """
                [{"id": "neo", "version_number": "2.0.0", "version_type": "release", "loaders": ["neoforge"], "game_versions": ["26.1"]},
                 {"id": "next", "version_number": "2.0.0", "version_type": "release", "loaders": ["fabric"], "game_versions": ["26.2"]}]""");
        TestGame.modrinth(data);
        UpdaterKit.mod(gameDir, "behind", "Behind", "1.0.0", "example-mod");
        UpdaterKit.mod(gameDir, "current", "Current", "1.1.0", "example-mod");
        UpdaterKit.mod(gameDir, "other_game", "Other Game", "1.0.0", "other-game");
        // No file exists for this project, so its check fails.
        UpdaterKit.mod(gameDir, "unknown", "Unknown", "1.0.0", "no-such-project");
        // Quiet names the same project as Behind, so it is behind too, but its metadata turns
        // notifications off; the toast list below holds Behind's toast alone.
        TestGame.mod(gameDir, "quiet", """
                {"id": "quiet", "name": "Quiet", "version": "1.0.0",
                 "custom": {"silicon": {"modrinth": "example-mod", "notifications": false}}}""");
        Minecraft minecraft = TestGame.start(gameDir);
        // Toasts stay up long enough for any test to see them all.
        minecraft.gui.toastManager().setNotificationDisplayTimeMultiplier(100);
        UpdaterKit.settle();
    }

    @Test
    void eachModIsCheckedForFabricOnThisGameAndGetsAStatus() {
        ModrinthUpdateSession behind = session("behind");
        // The 1.2.0 beta is newest, 1.1.0 the latest release; neither the NeoForge build nor 1.3.0 for 26.2 is listed.
        assertEquals(List.of("1.2.0-beta.1", "1.1.0", "1.0.0"), behind.getVersions().stream().map(RemoteVersion::versionNumber).toList());
        // Must be the id of the 1.1.0 entry, since the 1.2.0 beta above is not a release.
        assertEquals("Kq2sY6jA", behind.getLatestRelease().id());
        assertEquals("1.1.0 is available.", behind.getStatusMessage());
        assertEquals("Up to date.", session("current").getStatusMessage());
        assertEquals("No compatible versions found.", session("other_game").getStatusMessage());
        assertEquals("Couldn't check for updates.", session("unknown").getStatusMessage());
    }

    @Test
    void aReleaseIsToastedOnceAndOnlyForModsThatWantItAndTheToastOpensTheList() {
        assertEquals(List.of("Behind: Update available: 1.1.0"), toasts());

        // Runs every check again and asks for toasts once more; an update already toasted is not
        // shown a second time.
        SiliconUpdaterRegistry.refreshAll();
        UpdaterKit.settle();
        SiliconUpdaterRegistry.showUpdateToasts();
        // One tick lets the toast manager take in anything queued before the list is read.
        TestGame.run("tick");
        assertEquals(List.of("Behind: Update available: 1.1.0"), toasts());

        // The toast sits at the top right of the 427 px wide GUI.
        TestGame.run("mouse 420 10");
        assertInstanceOf(SiliconUpdatesScreen.class, Minecraft.getInstance().gui.screen());
    }
}
