/*
 * Builds a vanilla button that, when pressed, opens the update browser for one mod id through the
 * registry.
 */
package me.elroto.silicon.api;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class SiliconUpdaterButtons {
    private SiliconUpdaterButtons() {
    }

    public static Button create(Screen parent, String modId, int x, int y, int width, int height) {
        return create(parent, modId, "Updates", x, y, width, height);
    }

    public static Button create(Screen parent, String modId, String label, int x, int y, int width, int height) {
        Button button = Button.builder(Component.literal(label), ignored ->
                SiliconUpdaterRegistry.openUpdateScreen(parent, modId)
        ).bounds(x, y, width, height).build();
        // The active state is computed once at creation, so a mod registered afterwards leaves
        // this button disabled until the button is rebuilt.
        button.active = SiliconUpdaterRegistry.isRegistered(modId);
        return button;
    }
}
