/*
 * Button that reads "label: value" and, on each press, steps to the next string in its list,
 * wrapping to the first, then hands the new value to onChange. With a null or empty list it is
 * inactive and reads "label: (none)".
 */
package me.elroto.silicon.ui;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class SiliconCycleButtonWidget extends Button.Plain {
    private final String label;
    private final List<String> values;
    private int index;
    private final Consumer<String> onChange;

    public SiliconCycleButtonWidget(int x, int y, int w, int h,
                                    String label,
                                    List<String> values,
                                    String initial,
                                    Consumer<String> onChange) {
        super(
                x,
                y,
                w,
                h,
                Component.empty(),
                b -> ((SiliconCycleButtonWidget) b).handlePress(),
                DEFAULT_NARRATION);

        this.label = label;
        this.values = values;
        // An initial value not in the list gives indexOf -1, which Math.max turns into index 0.
        this.index = values == null ? 0 : Math.max(0, values.indexOf(initial));
        this.onChange = onChange;

        this.active = (values != null && !values.isEmpty());
        updateText();
    }

    private void handlePress() {
        if (values == null || values.isEmpty()) {
            return;
        }
        // Example: with 3 values at index 2, (2 + 1) % 3 = 0 wraps back to the first value.
        index = (index + 1) % values.size();
        updateText();
        // Runs only on presses, after the label is updated, so the starting value is never
        // reported.
        if (onChange != null) {
            onChange.accept(values.get(index));
        }
    }

    private void updateText() {
        if (values == null || values.isEmpty()) {
            setMessage(Component.literal(label + ": (none)"));
            return;
        }
        // The list is kept as passed in, so if it shrinks later this clamp keeps the lookup in
        // range.
        final String v = values.get(Math.max(0, Math.min(index, values.size() - 1)));
        setMessage(Component.literal(label + ": " + v));
    }
}
