/*
 * Full-screen notice that shows a title and an optional message over a translucent dark fill. A
 * single centered Back button returns to the screen it was opened from.
 */
package me.elroto.silicon.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class SiliconMessageScreen extends Screen {
    private final Screen parent;
    private final Component message;

    public SiliconMessageScreen(Screen parent, Component title, Component message) {
        super(title);
        this.parent = parent;
        this.message = message;
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        // The Back button sits 40 pixels above the bottom edge, is 200 wide and is centered
        // horizontally.
        int by = this.height - 40;
        Button back = Button.builder(Component.literal("Back"), b -> this.onClose())
                .bounds(cx - 100, by, 200, 20).build();
        this.addRenderableWidget(back);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // The fill and text are issued before the superclass call, which handles the added
        // widgets.
        ctx.fill(0, 0, this.width, this.height, 0xB0000000);
        ctx.centeredText(this.font, this.title, this.width / 2, 20, 0xFFFFFFFF);
        if (message != null) {
            int y = this.height / 2 - 10;
            ctx.centeredText(this.font, message, this.width / 2, y, 0xFFFFFFFF);
        }
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        // Any close, including through the Back button, goes to the parent screen instead of
        // clearing it.
        this.minecraft.setScreen(this.parent);
    }
}
