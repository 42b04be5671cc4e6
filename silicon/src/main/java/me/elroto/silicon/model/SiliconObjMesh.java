/*
 * Holds a mesh as flat arrays: three floats per vertex for positions and normals, two for UVs, and
 * three indices per triangle. Empty uvs or normals mean the source lacked them, and the arrays are
 * stored as given.
 */
package me.elroto.silicon.model;

public final class SiliconObjMesh {
    public final float[] positions;
    public final float[] uvs;
    public final float[] normals;
    public final int[] indices;

    public SiliconObjMesh(float[] positions, float[] uvs, float[] normals, int[] indices) {
        this.positions = positions;
        this.uvs = uvs;
        this.normals = normals;
        this.indices = indices;
    }

    public boolean isEmpty() {
        return positions == null || uvs == null || normals == null || indices == null || indices.length == 0;
    }
}
