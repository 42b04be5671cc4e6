package me.elroto.silicon.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.Gson;

import me.elroto.silicon.TestGame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor over the Silicon hub, one owner a test. In the 427 x 240 GUI its rows are 260 high
 * and the band between y 44 and 228 shows 184 of them.
 */
class ModelEditorTest {
    @TempDir
    static Path gameDir;
    static Minecraft minecraft;
    static Screen hub;

    @BeforeAll
    static void start() {
        // Open Models Folder must not open a file browser where there is a desktop.
        System.setProperty("java.awt.headless", "true");
        minecraft = TestGame.start(gameDir);
        TestGame.run("config silicon");
        hub = minecraft.gui.screen();
    }

    @Test
    void enabledModelAndSliderChangesAreSavedToTheOwnerConfig() throws IOException {
        open("desk", "a", "b");

        TestGame.run("click Enabled");
        assertEquals("Enabled: OFF", label("Enabled"));
        assertFalse(saved("desk").enabled);

        TestGame.run("click Model");
        // The middle of the track: 0.01 + 0.5 * (20 - 0.01).
        TestGame.run("click Scale");

        assertEquals("Model: b", label("Model"));
        SiliconModelConfig saved = saved("desk");
        assertFalse(saved.enabled);
        assertEquals("b", saved.selectedModel);
        assertEquals(10.005f, saved.perModel.get("b").scale, 0.001f);
    }

    @Test
    void editorWithoutModelsMakesTheFolderAndRescanFindsANewFile() throws IOException {
        open("shelf");
        Screen editor = minecraft.gui.screen();
        assertEquals("Model: (none)", label("Model"));
        assertFalse(TestGame.widget("Model").active);

        TestGame.run("click Open Models Folder");
        assertSame(editor, minecraft.gui.screen());
        Path folder = gameDir.resolve("config/shelf_models/models");
        assertTrue(Files.isDirectory(folder));

        Files.writeString(folder.resolve("lamp.obj"), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
        TestGame.run("click Rescan");
        assertEquals("Model: lamp", label("Model"));
        assertEquals("Scale: 1.00", label("Scale"));
    }

    @Test
    void wheelScrollsTheLowerRowsIntoViewAndDoneReturnsToTheParent() throws IOException {
        open("bench", "a");
        assertFalse(TestGame.run("screen").contains("text \"Done\""));

        TestGame.run("scroll 200 100 -5");

        String shown = TestGame.run("screen");
        assertTrue(shown.contains("text \"Done\""));
        assertFalse(shown.contains("text \"Enabled: ON\""));
        // Scale now lies at y 24 to 44, above the band and hidden, so a press there misses it.
        TestGame.run("mouse 200 30");
        assertEquals("Scale: 1.00", label("Scale"));
        TestGame.run("click Done");
        assertSame(hub, minecraft.gui.screen());
    }

    @Test
    void sideBySideRowsStackBelow360WideAndTheLastRowScrollsToTheBandEnd() throws IOException {
        open("stool", "a");
        Screen editor = minecraft.gui.screen();

        // One column: the centre column is 220 wide, and Offset Y goes 4 below Offset X.
        editor.init(minecraft, 300, 240);
        editor.mouseScrolled(150, 100, 0, -100);
        AbstractWidget x = TestGame.widget("Offset X");
        AbstractWidget y = TestGame.widget("Offset Y");
        assertEquals(List.of(40, 220, 40, 220, x.getY() + 24), List.of(x.getX(), x.getWidth(), y.getX(), y.getWidth(), y.getY()));
        assertEquals(228, TestGame.widget("Done").getY() + 20);

        // Two columns of (427 - 32 - 8) / 2; the scroll kept from before is cut to the new end.
        editor.init(minecraft, 427, 240);
        x = TestGame.widget("Offset X");
        y = TestGame.widget("Offset Y");
        assertEquals(List.of(10, 193, 211, 193, x.getY()), List.of(x.getX(), x.getWidth(), y.getX(), y.getWidth(), y.getY()));
        assertEquals(228, TestGame.widget("Done").getY() + 20);
    }

    /** Writes the owner's user models, then opens its editor as a mod's config screen does. */
    private static void open(String owner, String... models) throws IOException {
        for (String model : models) {
            Path folder = Files.createDirectories(gameDir.resolve("config/" + owner + "_models/models"));
            Files.writeString(folder.resolve(model + ".obj"), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
        }
        minecraft.setScreen(new SiliconModelEditorScreen(hub, owner, Component.literal("Models")));
    }

    private static SiliconModelConfig saved(String owner) throws IOException {
        return new Gson().fromJson(Files.readString(gameDir.resolve("config/" + owner + ".json")), SiliconModelConfig.class);
    }

    private static String label(String start) {
        return TestGame.widget(start).getMessage().getString();
    }
}
