// Stand-in for the game, written for this project. It loads the mods (class path and
// <gameDir>/mods), applies their mixins, runs their "client" entrypoints and then reads one command
// a line from standard input:
//   mods                      Mod Menu's list
//   config <modid>            Mod Menu's configure button for that mod
//   screen                    what the open screen draws, its widgets and the toasts showing
//   click <label>             a left click on the centre of the widget with that label
//   mouse <x> <y>             a left click at GUI coordinates
//   scroll <x> <y> <amount>   the mouse wheel at GUI coordinates
//   tick [n]                  n game ticks of 50 ms (queued tasks, then the screen's tick)
//   close                     Esc on the open screen
//   quit
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.Window;
import com.terraformersmc.modmenu.ModMenu;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.glfw.GLFW;

public final class Main {
    private Main() {
    }

    /**
     * Unlike the game's entry point, which opens a window and runs the render loop, this one reads
     * commands from standard input until "quit" or the end of input, and it reads only --gameDir
     * from the arguments, which defaults to "run".
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        Path gameDir = Path.of("run");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[i + 1]);
            }
        }
        Minecraft minecraft = start(gameDir);
        System.out.println("Game started in " + gameDir.toAbsolutePath() + ". Type a command (mods, config <modid>, screen, click <label>, mouse <x> <y>, scroll <x> <y> <amount>, tick [n], close, quit).");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equals("quit")) {
                break;
            }
            if (!line.isEmpty()) {
                System.out.println("> " + line);
                System.out.print(execute(minecraft, line));
            }
        }
    }

    /** Loads the mods, makes the client and runs the "client" entrypoints. */
    public static Minecraft start(Path gameDir) {
        FabricLoaderImpl.INSTANCE.load(gameDir);
        List<Path> assets = new ArrayList<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            for (Path root : mod.getRootPaths()) {
                assets.add(root.resolve("assets"));
            }
        }
        Minecraft minecraft = new Minecraft(new ResourceManager(assets));
        for (EntrypointContainer<ClientModInitializer> entry : FabricLoader.getInstance().getEntrypointContainers("client", ClientModInitializer.class)) {
            entry.getEntrypoint().onInitializeClient();
        }
        return minecraft;
    }

    /** Runs one command and returns what it prints. */
    public static String execute(Minecraft minecraft, String line) throws InterruptedException {
        String[] words = line.split("\\s+");
        StringBuilder out = new StringBuilder();
        Screen screen = minecraft.gui.screen();
        Window window = minecraft.getWindow();
        switch (words[0]) {
            case "mods" -> {
                for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
                    out.append(mod.getMetadata().getId()).append("  ").append(mod.getMetadata().getName())
                            .append("  ").append(mod.getMetadata().getVersion().getFriendlyString())
                            .append(ModMenu.hasConfigScreen(mod.getMetadata().getId()) ? "  [configure]" : "").append('\n');
                }
            }
            case "config" -> {
                Screen config = words.length > 1 ? ModMenu.getConfigScreen(words[1], screen) : null;
                if (config == null) {
                    out.append("No config screen.\n");
                } else {
                    minecraft.setScreen(config);
                }
            }
            case "screen" -> describe(minecraft, out);
            case "click" -> {
                String label = line.substring(line.indexOf(' ') + 1).trim();
                AbstractWidget widget = screen == null ? null : find(screen, label);
                if (widget == null) {
                    out.append("No widget labelled ").append(label).append(".\n");
                } else {
                    click(minecraft, widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
                }
            }
            case "mouse" -> click(minecraft, Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            case "scroll" -> {
                minecraft.mouseHandler.onMove(0L, Double.parseDouble(words[1]) * window.getGuiScale(), Double.parseDouble(words[2]) * window.getGuiScale());
                minecraft.mouseHandler.onScroll(0L, 0.0, Double.parseDouble(words[3]));
            }
            case "tick" -> {
                int ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < ticks; i++) {
                    // Each tick waits 50 ms of real time first, so toasts, whose display time is
                    // measured by the clock, expire as the ticks go by.
                    Thread.sleep(50);
                    minecraft.tick();
                }
            }
            case "close" -> {
                if (screen != null) {
                    screen.onClose();
                }
            }
            default -> out.append("Unknown command.\n");
        }
        return out.toString();
    }

    private static void click(Minecraft minecraft, double x, double y) {
        int scale = minecraft.getWindow().getGuiScale();
        minecraft.mouseHandler.onMove(0L, x * scale, y * scale);
        minecraft.mouseHandler.onButton(0L, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_PRESS);
        minecraft.mouseHandler.onButton(0L, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_RELEASE);
    }

    /** The widget whose label is the given text, else the first whose label starts with it. */
    private static AbstractWidget find(Screen screen, String label) {
        for (AbstractWidget widget : screen.renderables()) {
            if (widget.getMessage().getString().equals(label)) {
                return widget;
            }
        }
        for (AbstractWidget widget : screen.renderables()) {
            if (widget.getMessage().getString().startsWith(label)) {
                return widget;
            }
        }
        return null;
    }

    private static void describe(Minecraft minecraft, StringBuilder out) {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            out.append("No screen open.\n");
        } else {
            GuiGraphicsExtractor graphics = minecraft.render();
            out.append("Screen: ").append(screen.getTitle().getString()).append(" (").append(screen.getClass().getSimpleName()).append(")\n");
            for (Identifier texture : graphics.textures()) {
                boolean found = minecraft.getResourceManager().getResource(texture).isPresent();
                out.append("  texture ").append(texture).append(found ? "" : " (missing)").append('\n');
            }
            for (String text : graphics.texts()) {
                out.append("  text ").append(text).append('\n');
            }
            for (AbstractWidget widget : screen.renderables()) {
                out.append("  [").append(widget.getMessage().getString()).append("] at ").append(widget.getX()).append(',').append(widget.getY())
                        .append(' ').append(widget.getWidth()).append('x').append(widget.getHeight()).append(widget.active ? "" : " (inactive)");
                if (widget.getTooltip() != null) {
                    out.append(" tooltip \"").append(widget.getTooltip().message().getString()).append('"');
                }
                out.append('\n');
            }
        }
        for (SystemToast toast : minecraft.gui.toastManager().visibleToasts()) {
            out.append("  toast ").append(toast.title().getString()).append(": ").append(toast.message().getString())
                    .append(" (").append(toast.width()).append('x').append(toast.height()).append(")\n");
        }
    }
}
