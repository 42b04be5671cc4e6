/*
 * Checks the hub screen that the "config silicon" command opens. Of three mods, one depends on
 * Silicon, one only suggests it and one has no link to it. Only the dependent mod gets a button.
 * Clicking that button shows a message screen, and Back returns to the same hub.
 */
package me.elroto.silicon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import me.elroto.silicon.screen.SiliconHubScreen;
import me.elroto.silicon.screen.SiliconMessageScreen;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HubScreenTest {
    @Test
    void modMenuOpensHubListingDependentModsAndAMessageForOneWithoutConfig(@TempDir Path gameDir) {
        // This is the only mod expected in the list, and its button uses the mod's name.
        TestGame.mod(gameDir, "uses_silicon", """
                {"id": "uses_silicon", "version": "1.0.0", "name": "Uses Silicon", "depends": {"silicon": "*"}}""");
        // Suggesting Silicon is not enough to be listed, as the label check below shows.
        TestGame.mod(gameDir, "suggests_silicon", """
                {"id": "suggests_silicon", "version": "1.0.0", "suggests": {"silicon": "*"}}""");
        TestGame.mod(gameDir, "plain", """
                {"id": "plain", "version": "1.0.0", "name": "Plain"}""");
        Minecraft minecraft = TestGame.start(gameDir);

        TestGame.run("config silicon");

        assertInstanceOf(SiliconHubScreen.class, minecraft.gui.screen());
        List<String> labels = minecraft.gui.screen().renderables().stream().map(w -> w.getMessage().getString()).toList();
        // The order is asserted too: the reload button, then one button per mod, then Done.
        assertEquals(List.of("Reload List", "Uses Silicon", "Done"), labels);

        // Pins the title's exact drawn position, so a change to the layout fails this line.
        assertTrue(TestGame.run("screen").contains("text \"Silicon\" @213,20"));

        // Kept so the Back step can check that the same hub instance comes back, not a new one.
        SiliconHubScreen hub = (SiliconHubScreen) minecraft.gui.screen();
        TestGame.run("click Uses Silicon");
        assertInstanceOf(SiliconMessageScreen.class, minecraft.gui.screen());
        // uses_silicon has no ModMenu config screen, so the message screen names its id.
        assertTrue(TestGame.run("screen").contains("No ModMenu config screen for: uses_silicon"));
        TestGame.run("click Back");
        assertEquals(hub, minecraft.gui.screen());
    }
}
