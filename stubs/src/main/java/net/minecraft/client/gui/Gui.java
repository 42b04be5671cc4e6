// Stand-in for Minecraft's Gui, written for this project: the open screen and the toasts.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

public final class Gui {
    private Screen screen;
    private final ToastManager toastManager = new ToastManager();

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public ToastManager toastManager() {
        return toastManager;
    }
}
