// Stand-in for Minecraft's SystemToast, written for this project: a title and a one-line message
// sized by the stand-in font.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class SystemToast {
    private final SystemToastId id;
    private final Component title;
    private final Component message;

    public SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public SystemToastId id() {
        return id;
    }

    public Component title() {
        return title;
    }

    public Component message() {
        return message;
    }

    /** At least 160 px, wider when a line needs it, with 30 px for the margins. */
    public int width() {
        var font = Minecraft.getInstance().font;
        return Math.max(160, 30 + Math.max(font.width(title), font.width(message)));
    }

    /** One title line and one message line. */
    public int height() {
        return 32;
    }

    public static final class SystemToastId {
        final long displayTime;

        public SystemToastId(long displayTime) {
            this.displayTime = displayTime;
        }
    }
}
