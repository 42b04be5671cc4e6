// Stand-in for Minecraft's AbstractSliderButton, written for this project: a click sets the value
// from the pointer's place on the track.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(double mouseX, double mouseY) {
        // The 4 px at each end are the handle's half width, so both ends can be reached.
        double next = Mth.clamp((mouseX - (getX() + 4)) / (double) (width - 8), 0.0, 1.0);
        if (next != value) {
            value = next;
            applyValue();
        }
        updateMessage();
    }
}
