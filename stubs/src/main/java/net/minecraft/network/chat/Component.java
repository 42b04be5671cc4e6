// Stand-in for Minecraft's Component, written for this project: plain text with appended parts.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    /** The text of this component and of everything appended to it. */
    String getString();

    MutableComponent copy();
}
