// Stand-in for Minecraft's MouseButtonInfo, written for this project.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
