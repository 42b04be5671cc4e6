/*
 * Exercises the per-mod version browser against project files written under the game folder: a
 * five-version project with one beta, a one-version project that the refresh test rewrites, and a
 * mod without an updater. The game and its data are set up once for the class, so tests share one
 * game and its config. openHub settles any running check, reopens the hub and clears captured
 * output before each test, so opened() only sees addresses from that test. browse then opens a
 * browser and settles, so its check has filled the rows before assertions run.
 */
package me.elroto.silicon;

import static me.elroto.silicon.UpdaterKit.opened;
import static me.elroto.silicon.UpdaterKit.version;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonParser;

import me.elroto.silicon.api.SiliconUpdaterButtons;
import me.elroto.silicon.api.SiliconUpdaterRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateBrowserTest {
    /**
     * Prefix of each address the browser opens for the browsed project; tests append "versions" or
     * "version/" plus a version id.
     */
    private static final String PAGE = "https://modrinth.com/mod/browsed/";
    /**
     * Kept as a constant so the refresh test can write the project again with this same entry
     * behind a new 1.1.0.
     */
    private static final String REFRESHED_1_0 = version("f10", "1.0.0", "release", "2026-01-01T12:00:00Z");

    @TempDir
    static Path gameDir;
    static Minecraft minecraft;
    Screen hub;

    @BeforeAll
    static void start() {
        Path data = gameDir.resolve("modrinth");
        // Listed newest first, so the release-only view pages as 1.3.0, 1.2.0, 1.1.0 and then
        // 1.0.0, and the all-versions view puts the beta in front.
        UpdaterKit.project(data, "browsed",
                version("b14", "1.4.0-beta.1", "beta", "2026-05-01T12:00:00Z"),
                version("r13", "1.3.0", "release", "2026-04-01T12:00:00Z"),
                version("r12", "1.2.0", "release", "2026-03-01T12:00:00Z"),
                version("r11", "1.1.0", "release", "2026-02-01T12:00:00Z"),
                version("r10", "1.0.0", "release", "2026-01-01T12:00:00Z"));
        UpdaterKit.project(data, "refreshed", REFRESHED_1_0);
        TestGame.modrinth(data);
        UpdaterKit.mod(gameDir, "browsed", "Browsed", "1.0.0", "browsed");
        UpdaterKit.mod(gameDir, "refreshed", "Refreshed", "1.0.0", "refreshed");
        TestGame.mod(gameDir, "plain", """
                {"id": "plain", "version": "1.0.0"}""");
        // No update toasts: a click in their top-right area would open the update list.
        UpdaterKit.write(gameDir.resolve("config/silicon.json"), "{\"notifications\": false}");
        // Must come before start so that every address the game prints from then on is recorded.
        UpdaterKit.captureOut();
        minecraft = TestGame.start(gameDir);
    }

    @BeforeEach
    void openHub() {
        UpdaterKit.settle();
        TestGame.run("config silicon");
        hub = minecraft.gui.screen();
        // Cleared after the hub opens, so output from setup or earlier tests never shows up in
        // opened().
        UpdaterKit.clearOut();
    }

    /** Opens the mod's browser over the hub, as its row or Updates button does, once it is checked. */
    private static void browse(Screen parent, String modId) {
        SiliconUpdaterRegistry.openUpdateScreen(parent, modId);
        UpdaterKit.settle();
    }

    /** The version numbers of the rows shown. */
    private static List<String> shown() {
        // Cuts each row label at its first separator, so "1.2.0  •  ..." gives "1.2.0".
        return UpdaterKit.rows().stream().map(row -> row.substring(0, row.indexOf("  •  "))).toList();
    }

    @Test
    void refreshFetchesTheVersionsAgain() {
        browse(hub, "refreshed");
        assertEquals(List.of("1.0.0"), shown());

        // Only the file changes here; the open browser keeps its old single row until Refresh runs
        // a new check.
        UpdaterKit.project(gameDir.resolve("modrinth"), "refreshed", version("f11", "1.1.0", "release", "2026-02-01T12:00:00Z"), REFRESHED_1_0);
        TestGame.run("click Refresh");
        UpdaterKit.settle();
        assertEquals(List.of("1.1.0", "1.0.0"), shown());
        // The screen dump showing the new status proves Refresh reran the check, not just redrew
        // the list.
        assertTrue(TestGame.run("screen").contains("\"1.1.0 is available.\""));
    }

    @Test
    void modrinthOpensTheProjectPage() {
        browse(hub, "browsed");
        TestGame.run("click Modrinth");
        assertEquals(List.of(PAGE + "versions"), opened());
    }

    @Test
    void releasesOnlyOrAllVersionsInPagesOfThree() {
        browse(hub, "browsed");
        assertEquals(List.of("1.3.0", "1.2.0", "1.1.0"), shown());
        TestGame.run("click Next");
        assertEquals(List.of("1.0.0"), shown());
        // Four releases at three a page make two pages, so Next is inactive on the second.
        assertFalse(TestGame.widget("Next").active);

        // Switching the filter goes back to the first page.
        TestGame.run("click Releases Only");
        // Five versions with the beta make pages of three and two, and the filter change starts
        // again at page one.
        assertEquals(List.of("1.4.0-beta.1", "1.3.0", "1.2.0"), shown());
        TestGame.run("click Next");
        assertEquals(List.of("1.1.0", "1.0.0"), shown());
        TestGame.run("click Previous");
        assertEquals(List.of("1.4.0-beta.1", "1.3.0", "1.2.0"), shown());
        // Previous is inactive on the first page.
        assertFalse(TestGame.widget("Previous").active);
    }

    @Test
    void aVersionRowOpensItsPage() {
        browse(hub, "browsed");
        // Clicks the row labelled 1.2.0; its address ends in the version id r12, not the number.
        TestGame.run("click 1.2.0");
        assertEquals(List.of(PAGE + "version/r12"), opened());
    }

    @Test
    void autoOpenIsSavedPerModAndOpensAnUpdateOnce() {
        browse(hub, "browsed");
        TestGame.run("click Auto-open");
        assertEquals("Auto-open: ON", TestGame.widget("Auto-open").getMessage().getString());
        // autoOpen is a map keyed by mod id; turning it off removes the key, leaving the empty
        // object checked below.
        assertEquals(JsonParser.parseString("{\"browsed\": true}"), UpdaterKit.config(gameDir).get("autoOpen"));
        // Turning it on opens the latest release at once, r13 rather than the newer beta b14.
        assertEquals(List.of(PAGE + "version/r13"), opened());

        TestGame.run("click Refresh");
        UpdaterKit.settle();
        // A refresh finds the same update, and no second address is opened for it.
        assertEquals(List.of(PAGE + "version/r13"), opened());

        TestGame.run("click Auto-open");
        assertEquals("Auto-open: OFF", TestGame.widget("Auto-open").getMessage().getString());
        assertEquals(JsonParser.parseString("{}"), UpdaterKit.config(gameDir).get("autoOpen"));
    }

    @Test
    void updatesButtonOpensTheBrowserOfAModWithAnUpdaterAndDoneReturns() {
        // The button is built with the hub as parent and is active because the browsed mod names a
        // project.
        Button updates = SiliconUpdaterButtons.create(hub, "browsed", 0, 0, 100, 20);
        assertTrue(updates.active);
        updates.onPress();
        assertEquals("Browsed Updates", minecraft.gui.screen().getTitle().getString());
        TestGame.run("click Done");
        assertSame(hub, minecraft.gui.screen());

        // The plain mod has no project in its metadata, so its button starts inactive.
        assertFalse(SiliconUpdaterButtons.create(hub, "plain", 0, 0, 100, 20).active);
    }
}
