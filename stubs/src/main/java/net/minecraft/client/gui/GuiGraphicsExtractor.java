// Stand-in for Minecraft's GuiGraphicsExtractor, written for this project. Nothing is drawn on a
// display: texts and textures are recorded so that the stand-in game can print them. A scissor
// drops the texts that fall outside it, as the real clip would hide them. Text colours are ARGB, and
// a text whose alpha is 0 is not drawn.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class GuiGraphicsExtractor {
    private final List<String> texts = new ArrayList<>();
    private final List<Identifier> textures = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    /** Each text drawn, as {@code "text" @x,y} with x at its centre. */
    public List<String> texts() {
        return texts;
    }

    public List<Identifier> textures() {
        return textures;
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        int[] clip = scissors.peek();
        if (color >>> 24 == 0 || clip != null && (y < clip[1] || y >= clip[3])) {
            return;
        }
        texts.add("\"" + text.getString() + "\" @" + x + "," + y);
    }

    /** Colours are not kept: the stand-in has no pixels to fill. */
    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void blit(Identifier texture, int x, int y, float u, float v, int width, int height) {
        textures.add(texture);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        scissors.push(new int[] {x0, y0, x1, y1});
    }

    public void disableScissor() {
        scissors.pop();
    }
}
