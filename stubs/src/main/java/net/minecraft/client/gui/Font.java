// Stand-in for Minecraft's Font, written for this project: a fixed-width font of 6 px a character.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public final class Font {
    public int width(Component text) {
        return text.getString().length() * 6;
    }
}
