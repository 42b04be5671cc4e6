// Stand-in for Minecraft's RenderType, written for this project: a named layer drawing one texture.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
}
