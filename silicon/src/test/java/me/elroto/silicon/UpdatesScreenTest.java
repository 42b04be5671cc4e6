/*
 * Drives the update list over the Silicon hub for four updater mods: Alpha behind, Bravo current,
 * Charlie whose project has no file, and Delta current under an id that sorts first. Before each
 * test, openList settles running checks, opens the hub and then the list with the hub as parent,
 * so Done and close can be checked against known screens. The game is shared, so the notifications
 * test turns notifications back on before it ends.
 */
package me.elroto.silicon;

import static me.elroto.silicon.UpdaterKit.labels;
import static me.elroto.silicon.UpdaterKit.rows;
import static me.elroto.silicon.UpdaterKit.toasts;
import static me.elroto.silicon.UpdaterKit.version;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import me.elroto.silicon.api.SiliconUpdaterRegistry;
import me.elroto.silicon.screen.SiliconUpdatesScreen;
import me.elroto.silicon.update.UpdateBrowserScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdatesScreenTest {
    private static final String RELEASE_1_1 = version("a11", "1.1.0", "release", "2026-02-01T00:00:00Z");

    @TempDir
    static Path gameDir;
    static Minecraft minecraft;
    Screen hub;

    @BeforeAll
    static void start() {
        UpdaterKit.project(gameDir.resolve("modrinth"), "alpha", RELEASE_1_1);
        UpdaterKit.project(gameDir.resolve("modrinth"), "bravo", RELEASE_1_1);
        TestGame.modrinth(gameDir.resolve("modrinth"));
        UpdaterKit.mod(gameDir, "alpha", "Alpha", "1.0.0", "alpha");
        UpdaterKit.mod(gameDir, "bravo", "Bravo", "1.1.0", "bravo");
        // No file for this project, so its row reads Check failed.
        UpdaterKit.mod(gameDir, "charlie", "Charlie", "1.0.0", "no-such-project");
        // Its id comes first and its name last: rows go by name.
        UpdaterKit.mod(gameDir, "aaa_delta", "Delta", "1.1.0", "bravo");
        minecraft = TestGame.start(gameDir);
        // Toasts stay up long enough for the notifications test to find one after several ticks.
        minecraft.gui.toastManager().setNotificationDisplayTimeMultiplier(100);
    }

    /** Opens the list over the Silicon hub once no check is running. */
    @BeforeEach
    void openList() {
        UpdaterKit.settle();
        TestGame.run("config silicon");
        hub = minecraft.gui.screen();
        // Opens the update list with the hub as its parent; the tests read it as the current
        // screen.
        SiliconUpdaterRegistry.openHub(hub);
    }

    @Test
    void aRowPerModWithItsStatusOnPagesOfThree() {
        // Four rows at three a page: Alpha, Bravo and Charlie on page 1 of 2, Delta alone on page
        // 2.
        List<String> firstPage = List.of("Alpha  •  Update available", "Bravo  •  Up to date", "Charlie  •  Check failed");
        assertEquals(firstPage, rows());
        assertTrue(labels().contains("Page 1 / 2"));
        assertFalse(TestGame.widget("Previous").active);

        TestGame.run("click Next");
        assertEquals(List.of("Delta  •  Up to date"), rows());
        assertTrue(labels().contains("Page 2 / 2"));
        assertFalse(TestGame.widget("Next").active);

        TestGame.run("click Previous");
        assertEquals(firstPage, rows());
    }

    @Test
    void checkAllWhileNotificationsAreOffToastsNothingUntilTheyAreBackOn() {
        TestGame.run("click Notifications");
        assertEquals("Notifications: OFF", TestGame.widget("Notifications").getMessage().getString());
        // The toggle is written to config at once, not when the screen closes.
        assertFalse(UpdaterKit.config(gameDir).get("notifications").getAsBoolean());

        // Adds 1.2.0 in front of 1.1.0, so Check All finds a newer release for Alpha.
        UpdaterKit.project(gameDir.resolve("modrinth"), "alpha", version("a12", "1.2.0", "release", "2026-03-01T00:00:00Z"), RELEASE_1_1);
        TestGame.run("click Check All");
        UpdaterKit.settle();
        assertEquals("1.2.0 is available.", UpdaterKit.session("alpha").getStatusMessage());
        // The status changes, but no toast is shown while notifications are off.
        assertFalse(toasts().contains("Alpha: Update available: 1.2.0"));

        TestGame.run("click Notifications");
        assertEquals("Notifications: ON", TestGame.widget("Notifications").getMessage().getString());
        assertTrue(UpdaterKit.config(gameDir).get("notifications").getAsBoolean());
        // One tick after turning notifications back on, the update found while they were off is
        // toasted.
        TestGame.run("tick");
        assertTrue(toasts().contains("Alpha: Update available: 1.2.0"));
    }

    @Test
    void aRowOpensTheModsBrowserAndDoneReturnsToTheParent() {
        Screen list = minecraft.gui.screen();
        TestGame.run("click Bravo");
        assertInstanceOf(UpdateBrowserScreen.class, minecraft.gui.screen());
        assertEquals("Bravo Updates", minecraft.gui.screen().getTitle().getString());

        // Closing the browser returns to the list it was opened from, not to the hub.
        TestGame.run("close");
        assertSame(list, minecraft.gui.screen());
        TestGame.run("click Done");
        assertSame(hub, minecraft.gui.screen());
    }
}
