// Stand-in for Minecraft's GuiEventListener, written for this project: what a screen can focus.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
