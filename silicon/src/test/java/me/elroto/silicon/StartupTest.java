/*
 * Starts a game with four mods and checks which ones get update sessions. A mod gets a session
 * through a "silicon_updater" entrypoint or a "custom.silicon.modrinth" value. The modrinth value
 * is trimmed, and a blank project, from either source, means no session. After start-up, the test
 * waits until both registered sessions report a failed check, because the served data directory
 * holds no project data.
 */
package me.elroto.silicon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.elroto.silicon.api.SiliconUpdateProvider;
import me.elroto.silicon.api.SiliconUpdaterRegistry;
import me.elroto.silicon.update.ModrinthUpdateSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {
    /**
     * Provides a fixed project name, so the mod that declares it gets registered.
     */
    public static final class EntryUpdater implements SiliconUpdateProvider {
        @Override
        public String getModrinthProject() {
            return "entry-project";
        }
    }

    /**
     * Returns a single space, which counts as blank, so its mod must stay unregistered.
     */
    public static final class BlankUpdater implements SiliconUpdateProvider {
        @Override
        public String getModrinthProject() {
            return " ";
        }
    }

    @Test
    void clientEntrypointRegistersUpdatersFromEntrypointsAndMetadata(@TempDir Path gameDir) {
        TestGame.modrinth(gameDir.resolve("modrinth"));
        TestGame.mod(gameDir, "by_metadata", """
                {"id": "by_metadata", "version": "1.0.0", "name": "By Metadata",
                 "custom": {"silicon": {"modrinth": " custom-project ", "notifications": false}}}""");
        TestGame.mod(gameDir, "by_entrypoint", """
                {"id": "by_entrypoint", "version": "1.0.0", "name": "By Entrypoint",
                 "entrypoints": {"silicon_updater": ["me.elroto.silicon.StartupTest$EntryUpdater"]}}""");
        TestGame.mod(gameDir, "blank_metadata", """
                {"id": "blank_metadata", "version": "1.0.0", "custom": {"silicon": {"modrinth": "  "}}}""");
        TestGame.mod(gameDir, "blank_entrypoint", """
                {"id": "blank_entrypoint", "version": "1.0.0",
                 "entrypoints": {"silicon_updater": ["me.elroto.silicon.StartupTest$BlankUpdater"]}}""");

        TestGame.start(gameDir);

        // Only two of the four mods are registered, because both blank projects are dropped.
        assertEquals(2, SiliconUpdaterRegistry.getSessions().size());
        // The registration order is asserted: the entrypoint mod comes first at index 0, and the
        // metadata mod comes second.
        ModrinthUpdateSession metadata = SiliconUpdaterRegistry.getSessions().get(1);
        assertEquals("By Metadata", metadata.getDisplayName());
        assertEquals("custom-project", metadata.getModrinthProject());
        assertFalse(metadata.showsUpdateNotification());
        ModrinthUpdateSession entrypoint = SiliconUpdaterRegistry.getSessions().get(0);
        assertEquals("entry-project", entrypoint.getModrinthProject());
        // The entrypoint mod sets no notifications flag, so notifications default to on.
        assertTrue(entrypoint.showsUpdateNotification());
        assertFalse(SiliconUpdaterRegistry.isRegistered("blank_metadata"));
        assertFalse(SiliconUpdaterRegistry.isRegistered("blank_entrypoint"));
        // Start-up also started a check for each; neither project has data, so both fail.
        TestGame.tickUntil(() -> metadata.hasError() && entrypoint.hasError());
        // refresh stores this text when a fetch throws. getStatusMessage returns it once checking
        // is false.
        assertEquals("Couldn't check for updates.", entrypoint.getStatusMessage());
    }
}
