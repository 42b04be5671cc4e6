// Stand-in for Minecraft's MouseButtonEvent, written for this project: a press at a point in GUI
// coordinates.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }
}
