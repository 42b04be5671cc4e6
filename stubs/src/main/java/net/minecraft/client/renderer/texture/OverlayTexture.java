// Stand-in for Minecraft's OverlayTexture, written for this project.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** Packed overlay coordinates for "no hurt or flash tint". */
    public static final int NO_OVERLAY = 0;

    private OverlayTexture() {
    }
}
