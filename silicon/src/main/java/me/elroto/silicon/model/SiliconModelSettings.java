package me.elroto.silicon.model;

/**
 * Per-model editor settings.
 */
public final class SiliconModelSettings {

    /** Multiplies the model size relative to its natural size. */
    public float scale = 1.0f;

    /** Position offset (x, y, z). */
    public float[] offset = new float[] {0.0f, 0.0f, 0.0f};

    /** Rotation in degrees. */
    public float[] rotation = new float[] {0.0f, 0.0f, 0.0f};

    /** Ensures arrays are present and sane. */
    public void normalize() {
        // Callers index 0 to 2 directly, so missing or wrong-length arrays from hand-edited files
        // are replaced.
        if (offset == null || offset.length != 3) offset = new float[] {0.0f, 0.0f, 0.0f};
        if (rotation == null || rotation.length != 3) rotation = new float[] {0.0f, 0.0f, 0.0f};
        // Zero or negative scale falls back to 1.
        if (scale <= 0.0f) scale = 1.0f;
    }
}
