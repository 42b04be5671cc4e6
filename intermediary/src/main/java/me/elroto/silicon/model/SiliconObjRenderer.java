/*
 * Draws an OBJ mesh into a vertex consumer provider, then optionally draws it again with a
 * matching emissive texture. renderWithSettings gets the mesh and texture from SiliconObjLoader
 * and passes the offset, scale and rotations to render. render transforms the matrix stack, checks
 * whether the transform is mirrored, and calls emitMesh once for each pass. emitMesh walks the
 * index array in triangles and hands each vertex to emit or emitNoNrm. Render layers are built
 * once per texture and kept in two shared concurrent caches keyed by the texture's string form.
 */
package me.elroto.silicon.model;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_7833;

import org.joml.Matrix3f;

/**
 * Immediate renderer for loaded OBJ meshes.
 */
public final class SiliconObjRenderer {

    private static final ConcurrentHashMap<String, class_1921> BASE_LAYER_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, class_1921> EMISSIVE_LAYER_CACHE = new ConcurrentHashMap<>();

    private SiliconObjRenderer() {}

    /** Render a single mesh at the current matrix stack, then draw its emissive companion if present. */
    public static void render(
            SiliconObjMesh mesh,
            class_2960 texture,
            class_4587 matrices,
            class_4597 provider,
            int light,
            float scale,
            float ox, float oy, float oz,
            float yaw, float pitch, float roll
    ) {
        // Nothing is drawn when an input is missing or the mesh is empty. These checks and the
        // layer check below all run before the matrix stack is touched, so an early return leaves
        // nothing to undo.
        if (mesh == null || mesh.isEmpty() || texture == null || matrices == null || provider == null) return;

        class_310 mc = class_310.method_1551();
        if (mc == null) return;

        class_1921 baseLayer = baseLayer(texture);
        if (baseLayer == null) return;

        matrices.method_22903();

        matrices.method_46416(ox, oy, oz);

        matrices.method_22905(scale, scale, scale);

        // After the offset and scale, the rotations are applied in the order yaw, then pitch, then
        // roll.
        matrices.method_22907(class_7833.field_40716.rotationDegrees(yaw));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(pitch));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(roll));

        class_4587.class_4665 entry = matrices.method_23760();

        // A mirrored transform makes both passes reverse triangle winding and negate normals.
        final boolean flip = isMirrored(entry);

        class_4588 vc = provider.getBuffer(baseLayer);
        emitMesh(mesh, vc, entry, light, flip);

        // optional emissive pass, drawn at full brightness
        class_2960 glowTex = SiliconObjLoader.getEmissiveFor(texture);
        // The emissive pass runs only when SiliconObjLoader maps the texture to a glow texture.
        // That glow texture must also be registered as dynamic or be found by the client's
        // resource lookup.
        boolean glowExists = glowTex != null && (
                SiliconObjLoader.isDynamic(glowTex) ||
                        mc.method_1478().method_14486(glowTex).isPresent()
        );

        if (glowExists) {
            class_1921 emissive = emissiveLayer(glowTex);
            if (emissive != null) {
                class_4588 glow = provider.getBuffer(emissive);
                // The glow pass reuses the same entry and flip as the base pass, so it covers the
                // same geometry, but it uses a fixed light value instead of the caller's light.
                emitMesh(mesh, glow, entry, 15728880, flip);
            }
        }

        matrices.method_22909();
    }

    /** Render a single mesh using a unified settings object (offset/rotation/scale). */
    public static void renderWithSettings(
            String ownerModId,
            String base,
            SiliconModelSettings settings,
            class_4587 matrices,
            class_4597 provider,
            int light
    ) {
        if (ownerModId == null || base == null || settings == null) return;
        SiliconObjMesh mesh = SiliconObjLoader.load(ownerModId, base);
        class_2960 tex = SiliconObjLoader.getTexture(ownerModId, base);
        if (mesh == null || tex == null) return;

        float scale = settings.scale;
        float ox = settings.offset[0];
        float oy = settings.offset[1];
        float oz = settings.offset[2];
        // The rotation array is read as pitch, yaw, roll, while render applies yaw first. For
        // rotation {10, 90, 0} the mesh turns 90 degrees about the yaw axis, then 10 about the
        // pitch axis.
        float pitch = settings.rotation[0];
        float yaw = settings.rotation[1];
        float roll = settings.rotation[2];

        render(mesh, tex, matrices, provider, light, scale, ox, oy, oz, yaw, pitch, roll);
    }

    // ---- helpers ----

    private static void emitMesh(SiliconObjMesh mesh, class_4588 vc,
                                 class_4587.class_4665 entry, int light, boolean flip) {
        int[] idx = mesh.indices;
        float[] pos = mesh.positions;
        float[] uv = mesh.uvs;
        float[] nrm = mesh.normals;

        // Stored normals are used only when there are at least as many normal floats as position
        // floats. Otherwise a flat normal is computed for each triangle.
        boolean hasNormals = (nrm != null) && (nrm.length >= pos.length);

        // Indices are read three at a time, and one or two trailing indices that do not make a
        // full triangle are ignored.
        for (int i = 0; i + 2 < idx.length; i += 3) {
            int ia = idx[i];
            int ib = idx[i + 1];
            int ic = idx[i + 2];

            // Swapping the second and third vertices reverses the winding order for a mirrored
            // transform.
            if (flip) { int tmp = ib; ib = ic; ic = tmp; }

            if (hasNormals) {
                emit(vc, entry, ia, pos, uv, nrm, light, flip);
                emit(vc, entry, ib, pos, uv, nrm, light, flip);
                emit(vc, entry, ic, pos, uv, nrm, light, flip);
                // Each triangle is written as four vertices with the third one repeated, so every
                // face takes four vertex slots in the buffer.
                emit(vc, entry, ic, pos, uv, nrm, light, flip);
            } else {
                int pa = ia * 3, pb = ib * 3, pc = ic * 3;
                // The triangle is skipped when any of its vertices lies past the position array.
                if (pa + 2 >= pos.length || pb + 2 >= pos.length || pc + 2 >= pos.length) continue;

                float ax = pos[pa], ay = pos[pa + 1], az = pos[pa + 2];
                float bx = pos[pb], by = pos[pb + 1], bz = pos[pb + 2];
                float cx = pos[pc], cy = pos[pc + 1], cz = pos[pc + 2];

                float ux = bx - ax, uy = by - ay, uz = bz - az;
                float vx = cx - ax, vy = cy - ay, vz = cz - az;

                // The face normal is the cross product of edges a→b and a→c. For a=(0,0,0),
                // b=(1,0,0) and c=(0,1,0) it is (0,0,1), with length 1.
                float nx = uy * vz - uz * vy;
                float ny = uz * vx - ux * vz;
                float nz = ux * vy - uy * vx;

                float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                // A degenerate triangle has zero length, so it keeps the zero normal instead of
                // dividing by zero.
                if (len != 0) { nx /= len; ny /= len; nz /= len; }

                if (flip) { nx = -nx; ny = -ny; nz = -nz; }

                emitNoNrm(vc, entry, ia, pos, uv, nx, ny, nz, light);
                emitNoNrm(vc, entry, ib, pos, uv, nx, ny, nz, light);
                emitNoNrm(vc, entry, ic, pos, uv, nx, ny, nz, light);
                emitNoNrm(vc, entry, ic, pos, uv, nx, ny, nz, light);
            }
        }
    }

    private static void emit(class_4588 vc, class_4587.class_4665 entry,
                             int i, float[] pos, float[] uv, float[] nrm,
                             int light, boolean flip) {
        int posBase = i * 3;
        int uvBase = i * 2;
        int normalBase = i * 3;

        // A vertex whose position triple runs past the array is dropped. Missing UVs fall back to
        // (0,0) and a missing normal to (0,1,0). For example, index 5 reads positions 15–17, UVs
        // 10–11 and normals 15–17.
        if (posBase + 2 >= pos.length) return;

        float u = uvBase + 1 < uv.length ? uv[uvBase] : 0f;
        float v = uvBase + 1 < uv.length ? uv[uvBase + 1] : 0f;

        float nx = normalBase + 2 < nrm.length ? nrm[normalBase] : 0f;
        float ny = normalBase + 2 < nrm.length ? nrm[normalBase + 1] : 1f;
        float nz = normalBase + 2 < nrm.length ? nrm[normalBase + 2] : 0f;
        if (flip) { nx = -nx; ny = -ny; nz = -nz; }

        // Every vertex gets white color, the same overlay constant and the given light, and its
        // normal is passed along with the entry.
        vc.method_56824(entry, pos[posBase], pos[posBase + 1], pos[posBase + 2])
                .method_22915(1f, 1f, 1f, 1f)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(light)
                .method_60831(entry, nx, ny, nz);
    }

    private static void emitNoNrm(class_4588 vc, class_4587.class_4665 entry,
                                  int i, float[] pos, float[] uv,
                                  float nx, float ny, float nz,
                                  int light) {
        int posBase = i * 3;
        int uvBase = i * 2;

        // This follows the same bounds rule as emit, but the normal comes from the caller and is
        // shared by all vertices of the triangle.
        if (posBase + 2 >= pos.length) return;

        float u = uvBase + 1 < uv.length ? uv[uvBase] : 0f;
        float v = uvBase + 1 < uv.length ? uv[uvBase + 1] : 0f;

        vc.method_56824(entry, pos[posBase], pos[posBase + 1], pos[posBase + 2])
                .method_22915(1f, 1f, 1f, 1f)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(light)
                .method_60831(entry, nx, ny, nz);
    }

    private static boolean isMirrored(class_4587.class_4665 entry) {
        if (entry == null) return false;
        try {
            // The entry's normal matrix is copied into a Matrix3f. A negative determinant means an
            // odd number of axes are reflected; for example, scale (-1, 1, 1) gives determinant
            // -1. Any exception counts as not mirrored.
            Matrix3f normalMatrix = new Matrix3f(entry.method_23762());
            return normalMatrix.determinant() < 0;
        } catch (Throwable ignored) { return false; }
    }

    private static class_1921 baseLayer(class_2960 tex) {
        if (tex == null) return null;
        final String key = tex.toString();
        // computeIfAbsent stores nothing when the factory returns null, so a texture for which
        // both layer factories fail is tried again on every call.
        return BASE_LAYER_CACHE.computeIfAbsent(key, k -> {
            class_1921 rl = null;
            try { rl = class_1921.method_23578(tex); } catch (Throwable ignored) {}
            // Fallback if the first layer could not be created
            if (rl == null) {
                try { rl = class_1921.method_23580(tex); } catch (Throwable ignored) {}
            }
            return rl;
        });
    }

    private static class_1921 emissiveLayer(class_2960 tex) {
        if (tex == null) return null;
        return EMISSIVE_LAYER_CACHE.computeIfAbsent(tex.toString(), key -> {
            class_1921 rl = null;
            // Three layer factories are tried in order and the first non-null result is cached.
            // The last one is the same fallback that baseLayer uses.
            try { rl = class_1921.method_23026(tex); } catch (Throwable ignored) {}
            if (rl == null) { try { rl = class_1921.method_42600(tex); } catch (Throwable ignored) {} }
            if (rl == null) { try { rl = class_1921.method_23580(tex); } catch (Throwable ignored) {} }
            return rl;
        });
    }
}
