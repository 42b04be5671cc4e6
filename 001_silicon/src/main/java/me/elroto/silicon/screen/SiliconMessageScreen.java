package me.elroto.silicon.screen;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * This is a single-message screen with a Back button that returns to the given parent.
 */
public final class SiliconMessageScreen extends class_437 {
    private final class_437 parent;
    private final class_2561 message;

    public SiliconMessageScreen(class_437 parent, class_2561 title, class_2561 message) {
        super(title);
        this.parent = parent;
        this.message = message;
    }

    @Override
    protected void method_25426() {
        int cx = this.field_22789 / 2;
        int by = this.field_22790 - 40;
        class_4185 back = class_4185.method_46430(class_2561.method_43470("Back"), b -> this.method_25419())
                .method_46434(cx - 100, by, 200, 20).method_46431();
        this.method_37063(back);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xB0000000);
        ctx.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 20, 0xFFFFFF);
        if (message != null) {
            // The message sits 10 pixels above the vertical centre.
            int y = this.field_22790 / 2 - 10;
            ctx.method_27534(this.field_22793, message, this.field_22789 / 2, y, 0xFFFFFF);
        }
        // This is called last, so whatever the superclass draws lands over the background and
        // text.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        // Closing always returns to the parent given at construction.
        this.field_22787.method_1507(this.parent);
    }
}
