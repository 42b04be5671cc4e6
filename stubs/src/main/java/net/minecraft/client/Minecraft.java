// Stand-in for Minecraft's client, written for this project: one instance holding the open screen,
// the toasts, the mouse, the window, the resources and the textures. Tasks handed to execute run
// on the next tick, on the game's thread.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;

public final class Minecraft {
    private static volatile Minecraft instance;

    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    private final Window window = new Window();
    private final ResourceManager resourceManager;
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public void setScreen(Screen screen) {
        gui.setScreen(screen);
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void setScreenAndShow(Screen screen) {
        setScreen(screen);
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks, then the open screen's tick. */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        Screen screen = gui.screen();
        if (screen != null) {
            screen.tick();
        }
    }

    /** Draws one frame of the open screen and returns what was drawn. */
    public GuiGraphicsExtractor render() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        Screen screen = gui.screen();
        if (screen != null) {
            int mouseX = (int) mouseHandler.getScaledXPos(window);
            int mouseY = (int) mouseHandler.getScaledYPos(window);
            screen.extractBackground(graphics, mouseX, mouseY, 0.0F);
            screen.extractRenderState(graphics, mouseX, mouseY, 0.0F);
        }
        return graphics;
    }
}
