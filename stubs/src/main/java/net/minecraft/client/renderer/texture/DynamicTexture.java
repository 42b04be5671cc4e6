// Stand-in for Minecraft's DynamicTexture, written for this project: a texture made from an image
// in memory. There is no graphics card, so uploading only marks it ready.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public final class DynamicTexture {
    private final Supplier<String> label;
    private final NativeImage pixels;
    private boolean uploaded;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public void upload() {
        uploaded = true;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public String toString() {
        return label.get();
    }
}
