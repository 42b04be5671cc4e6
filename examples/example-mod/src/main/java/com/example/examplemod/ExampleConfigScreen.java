/*
 * Builds the example mod's settings screen from three 200-pixel-wide buttons in one centered
 * column: Models opens Silicon's model editor for MOD_ID with this screen as its parent, the
 * second comes from SiliconUpdaterButtons, and Done returns to the screen that opened this one.
 * Closing the editor sets its parent back, so it returns here.
 */
package com.example.examplemod;

import me.elroto.silicon.api.SiliconUpdaterButtons;
import me.elroto.silicon.model.SiliconModelEditorScreen;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The example mod's settings: its models in Silicon's editor, and its updates. */
public final class ExampleConfigScreen extends Screen {
    /**
     * Also keys Silicon's per-mod storage, e.g. the user models folder becomes <config
     * dir>/example_models/models.
     */
    public static final String MOD_ID = "example";

    private final Screen parent;

    public ExampleConfigScreen(Screen parent) {
        super(Component.literal("Example Mod"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Centers a 200-pixel button, e.g. width 400 gives x 100.
        int x = this.width / 2 - 100;
        addRenderableWidget(Button.builder(Component.literal("Models"),
                button -> this.minecraft.setScreen(new SiliconModelEditorScreen(this, MOD_ID, Component.literal("Example Models"))))
                .bounds(x, 60, 200, 20).build());
        addRenderableWidget(SiliconUpdaterButtons.create(this, MOD_ID, x, 84, 200, 20));
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
                .bounds(x, this.height - 30, 200, 20).build());
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(this.parent);
    }
}
