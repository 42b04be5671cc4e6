/*
 * Shows a button whose text is the label plus the current entry of a list of strings. Each press
 * steps to the next entry, wrapping around, and passes that entry to onChange. With a null or
 * empty list the button shows "(none)" and field_22763 is false.
 */
package me.elroto.silicon.ui;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_4185;

public class SiliconCycleButtonWidget extends class_4185 {

    private final String label;
    private final List<String> values;
    private int index;
    private final Consumer<String> onChange;

    public SiliconCycleButtonWidget(int x, int y, int w, int h,
                                    String label,
                                    List<String> values,
                                    String initial,
                                    Consumer<String> onChange) {

        // The press callback casts the button back to this class and calls handlePress. The empty
        // initial text is replaced by updateText at the end of the constructor.
        super(
                x, y, w, h,
                class_2561.method_30163(""),

                btn -> ((SiliconCycleButtonWidget) btn).handlePress(),

                field_40754
        );

        this.label = label;
        this.values = values;
        // indexOf gives -1 when initial is not in the list, and Math.max turns that into 0, so an
        // unknown initial value starts at the first entry.
        this.index = (values == null) ? 0 : Math.max(0, values.indexOf(initial));
        this.onChange = onChange;
        this.field_22763 = values != null && !values.isEmpty();

        updateText();
    }

    private void handlePress() {
        if (values == null || values.isEmpty()) return;
        // Wraps around: with three values, index 2 becomes 0.
        index = (index + 1) % values.size();
        updateText();
        if (onChange != null) onChange.accept(values.get(index));
    }

    private void updateText() {
        if (values == null || values.isEmpty()) {
            method_25355(class_2561.method_43470(label + ": (none)"));
            return;
        }

        // Clamps the index as well, so the entry shown always exists in the list.
        String v = values.get(Math.max(0, Math.min(index, values.size() - 1)));
        method_25355(class_2561.method_43470(label + ": " + v));
    }
}
