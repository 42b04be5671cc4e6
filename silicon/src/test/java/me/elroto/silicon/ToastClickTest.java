/*
 * Checks that a left press inside the area of a marked update toast opens the update list over the
 * Silicon hub, that presses just outside it leave the hub open, and that Done on the list returns
 * to that same hub object.
 */
package me.elroto.silicon;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import me.elroto.silicon.api.SiliconUpdaterRegistry;
import me.elroto.silicon.screen.SiliconHubScreen;
import me.elroto.silicon.screen.SiliconUpdatesScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToastClickTest {
    @Test
    void leftPressOnMarkedToastOpensUpdateListOverTheOpenScreen(@TempDir Path gameDir) {
        Minecraft minecraft = TestGame.start(gameDir);
        TestGame.run("config silicon");
        Screen hub = minecraft.gui.screen();
        // The GUI is 427 wide, so a 160 x 32 toast covers x 267 to 427 and y 0 to 32.
        SiliconUpdaterRegistry.markUpdateToast(160, 32);

        // x 260 lies 7 left of the toast's left edge at 267, so this press misses; the next one at
        // y 40 lies 8 below its bottom edge at 32.
        TestGame.run("mouse 260 10");
        assertSame(hub, minecraft.gui.screen());
        TestGame.run("mouse 420 40");
        assertSame(hub, minecraft.gui.screen());

        // MouseMixin runs at the head of MouseHandler.onButton.
        TestGame.run("mouse 420 10");
        assertInstanceOf(SiliconUpdatesScreen.class, minecraft.gui.screen());
        TestGame.run("click Done");
        assertInstanceOf(SiliconHubScreen.class, minecraft.gui.screen());
        // Done goes back to the very screen the list was opened over, not to a new hub.
        assertSame(hub, minecraft.gui.screen());
    }
}
