// Stand-in for Minecraft's MouseHandler, written for this project: keeps the pointer in window
// pixels and hands presses and the wheel to the open screen in GUI coordinates. Mixins that target
// onButton run at its head.
package net.minecraft.client;

import net.fabricmc.loader.impl.MixinHooks;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import com.mojang.blaze3d.platform.Window;

import org.lwjgl.glfw.GLFW;

public final class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;

    MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double getScaledXPos(Window window) {
        return xpos / window.getGuiScale();
    }

    public double getScaledYPos(Window window) {
        return ypos / window.getGuiScale();
    }

    public void onMove(long window, double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }

    public void onButton(long window, MouseButtonInfo button, int action) {
        MixinHooks.head(this, "onButton", window, button, action);
        Screen screen = minecraft.gui.screen();
        if (screen != null && action == GLFW.GLFW_PRESS) {
            screen.mouseClicked(new MouseButtonEvent(getScaledXPos(minecraft.getWindow()), getScaledYPos(minecraft.getWindow()), button), false);
        }
    }

    public void onScroll(long window, double xoffset, double yoffset) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.mouseScrolled(getScaledXPos(minecraft.getWindow()), getScaledYPos(minecraft.getWindow()), xoffset, yoffset);
        }
    }
}
