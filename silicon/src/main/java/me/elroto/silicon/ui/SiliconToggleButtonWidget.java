/*
 * A button that shows its label with ON or OFF, flips a boolean on each press, refreshes its text
 * and passes the new value to onChange when one is given.
 */
package me.elroto.silicon.ui;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class SiliconToggleButtonWidget extends Button.Plain {

    private final String label;
    private boolean value;
    private final Consumer<Boolean> onChange;

    public SiliconToggleButtonWidget(int x, int y, int w, int h,
                                     String label,
                                     boolean initial,
                                     Consumer<Boolean> onChange) {

        // The press callback casts the button back to this class. The empty message is replaced by
        // updateText at the end of the constructor.
        super(
                x, y, w, h,
                Component.empty(),

                btn -> ((SiliconToggleButtonWidget) btn).handlePress(),

                DEFAULT_NARRATION
        );

        this.label = label;
        this.value = initial;
        this.onChange = onChange;
        updateText();
    }

    private void handlePress() {
        // The text is refreshed before the callback runs, so onChange sees the button already
        // showing the new state.
        value = !value;
        updateText();
        if (onChange != null) onChange.accept(value);
    }

    private void updateText() {
        setMessage(Component.literal(label + ": " + (value ? "ON" : "OFF")));
    }
}
