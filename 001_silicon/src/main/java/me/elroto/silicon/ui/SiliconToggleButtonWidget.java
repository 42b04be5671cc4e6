package me.elroto.silicon.ui;

import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_4185;

public class SiliconToggleButtonWidget extends class_4185 {

    private final String label;
    private boolean value;
    private final Consumer<Boolean> onChange;

    public SiliconToggleButtonWidget(int x, int y, int w, int h,
                                     String label,
                                     boolean initial,
                                     Consumer<Boolean> onChange) {

        super(
                x, y, w, h,
                class_2561.method_30163(""),

                btn -> ((SiliconToggleButtonWidget) btn).handlePress(),

                field_40754
        );

        this.label = label;
        this.value = initial;
        this.onChange = onChange;
        updateText();
    }

    private void handlePress() {
        // The value is flipped before updating the label and firing the callback, so both see the
        // new state.
        value = !value;
        updateText();
        if (onChange != null) onChange.accept(value);
    }

    private void updateText() {
        // The label always shows ON or OFF after the given label text, including the initial state
        // set in the constructor.
        method_25355(class_2561.method_43470(label + ": " + (value ? "ON" : "OFF")));
    }
}
