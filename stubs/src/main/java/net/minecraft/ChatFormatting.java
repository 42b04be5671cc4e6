// Stand-in for Minecraft's ChatFormatting, written for this project: the colours that Silicon names.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY,
    GRAY,
    GREEN,
    RED,
    YELLOW,
    GOLD,
    WHITE
}
