// Stand-in for Minecraft's Window, written for this project: an 854 x 480 window at GUI scale 2.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int screenWidth = 854;
    private final int screenHeight = 480;
    private final int guiScale = 2;

    public int getGuiScaledWidth() {
        return screenWidth / guiScale;
    }

    public int getGuiScaledHeight() {
        return screenHeight / guiScale;
    }

    public int getGuiScale() {
        return guiScale;
    }
}
