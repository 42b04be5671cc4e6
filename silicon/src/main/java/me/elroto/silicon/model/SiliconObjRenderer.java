/*
 * Draws a SiliconObjMesh into a MultiBufferSource as a textured base pass, plus a full-bright
 * second pass when a matching "_e" glow texture exists. renderWithSettings loads the mesh and
 * texture through SiliconObjLoader and maps the settings onto render's offset, scale and
 * rotations. emitMesh walks the triangles, restores winding under mirrored poses, and uses stored
 * normals or computes flat ones. Render types are cached per texture id, each built by trying
 * several factory methods in turn.
 */
package me.elroto.silicon.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3f;

public final class SiliconObjRenderer {
    /**
     * Keyed by texture id string. computeIfAbsent records nothing when the factory returns null,
     * so a texture with no usable layer is retried on the next call.
     */
    private static final ConcurrentHashMap<String, RenderType> BASE_LAYER_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, RenderType> EMISSIVE_LAYER_CACHE = new ConcurrentHashMap<>();

    private SiliconObjRenderer() {
    }

    /**
     * Early returns all happen before pushPose, so the caller's stack is always left balanced.
     * Vertices are rotated by roll, then pitch, then yaw, then scaled and finally translated,
     * because each PoseStack call applies to everything emitted after it.
     */
    public static void render(
            SiliconObjMesh mesh,
            Identifier texture,
            PoseStack matrices,
            MultiBufferSource provider,
            int light,
            float scale,
            float ox, float oy, float oz,
            float yaw, float pitch, float roll
    ) {
        if (mesh == null || mesh.isEmpty() || texture == null || matrices == null || provider == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }
        RenderType baseLayer = baseLayer(texture);
        if (baseLayer == null) {
            return;
        }
        matrices.pushPose();
        matrices.translate(ox, oy, oz);
        matrices.scale(scale, scale, scale);
        matrices.mulPose(Axis.YP.rotationDegrees(yaw));
        matrices.mulPose(Axis.XP.rotationDegrees(pitch));
        matrices.mulPose(Axis.ZP.rotationDegrees(roll));

        PoseStack.Pose entry = matrices.last();
        // A negative determinant means the pose mirrors geometry, which reverses triangle winding.
        // The flag swaps the winding back, and negates the flat normals worked out from that
        // swapped winding, so culling and lighting still face outward.
        boolean flip = isMirrored(entry);

        VertexConsumer vc = provider.getBuffer(baseLayer);
        emitMesh(mesh, vc, entry, light, flip);

        // getEmissiveFor can return a derived name that does not exist, so existence is checked
        // here on every call. Dynamic ids are known only to the texture manager, so they are
        // checked through isDynamic instead.
        Identifier glowTex = SiliconObjLoader.getEmissiveFor(texture);
        boolean glowExists = glowTex != null && (SiliconObjLoader.isDynamic(glowTex) || mc.getResourceManager().getResource(glowTex).isPresent());
        if (glowExists) {
            RenderType emissive = emissiveLayer(glowTex);
            if (emissive != null) {
                VertexConsumer glow = provider.getBuffer(emissive);
                // 0xF000F0 packs maximum block and sky light, so the glow pass ignores world
                // lighting.
                emitMesh(mesh, glow, entry, 0xF000F0, flip);
            }
        }
        matrices.popPose();
    }

    /**
     * Reads three entries each from offset and rotation. The rotation entries are stored as pitch,
     * yaw, roll (X, Y, Z) and are reordered into render's yaw, pitch, roll parameters. Does
     * nothing if the mesh or texture cannot be found.
     */
    public static void renderWithSettings(
            String ownerModId,
            String base,
            SiliconModelSettings s,
            PoseStack matrices,
            MultiBufferSource provider,
            int light
    ) {
        if (ownerModId == null || base == null || s == null) {
            return;
        }
        SiliconObjMesh mesh = SiliconObjLoader.load(ownerModId, base);
        Identifier tex = SiliconObjLoader.getTexture(ownerModId, base);
        if (mesh == null || tex == null) {
            return;
        }
        float sc = s.scale;
        float ox = s.offset[0];
        float oy = s.offset[1];
        float oz = s.offset[2];
        float pitch = s.rotation[0];
        float yaw = s.rotation[1];
        float roll = s.rotation[2];
        render(mesh, tex, matrices, provider, light, sc, ox, oy, oz, yaw, pitch, roll);
    }

    /**
     * Entity render types take quads, so each triangle is sent as a degenerate quad with its third
     * vertex repeated. Stored normals are used only when there is at least one normal per
     * position; an empty normals array switches to flat normals.
     */
    private static void emitMesh(
            SiliconObjMesh mesh,
            VertexConsumer vc,
            PoseStack.Pose entry,
            int light,
            boolean flip
    ) {
        int[] idx = mesh.indices;
        float[] pos = mesh.positions;
        float[] uv = mesh.uvs;
        float[] nrm = mesh.normals;

        boolean hasNormals = nrm != null && nrm.length >= pos.length;
        // Trailing indices that do not fill a whole triangle are ignored.
        for (int i = 0; i + 2 < idx.length; i += 3) {
            int ia = idx[i], ib = idx[i + 1], ic = idx[i + 2];
            if (flip) {
                int t = ib;
                ib = ic;
                ic = t;
            }
            if (hasNormals) {
                emit(vc, entry, ia, pos, uv, nrm, light);
                emit(vc, entry, ib, pos, uv, nrm, light);
                emit(vc, entry, ic, pos, uv, nrm, light);
                emit(vc, entry, ic, pos, uv, nrm, light);
            } else {
                int pa = ia * 3, pb = ib * 3, pc = ic * 3;
                // Triangles with an out-of-range index are skipped whole.
                if (pa + 2 >= pos.length || pb + 2 >= pos.length || pc + 2 >= pos.length) {
                    continue;
                }
                float ax = pos[pa], ay = pos[pa + 1], az = pos[pa + 2];
                float bx = pos[pb], by = pos[pb + 1], bz = pos[pb + 2];
                float cx = pos[pc], cy = pos[pc + 1], cz = pos[pc + 2];
                // The flat normal is (b-a) cross (c-a), normalized. For a=(0,0,0), b=(1,0,0) and
                // c=(0,1,0), this gives (0,0,1). A degenerate triangle has length 0 and keeps the
                // zero vector.
                float ux = bx - ax, uy = by - ay, uz = bz - az;
                float vx = cx - ax, vy = cy - ay, vz = cz - az;
                float nx = uy * vz - uz * vy;
                float ny = uz * vx - ux * vz;
                float nz = ux * vy - uy * vx;
                float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                if (len != 0.0f) {
                    nx /= len;
                    ny /= len;
                    nz /= len;
                }
                if (flip) {
                    nx = -nx;
                    ny = -ny;
                    nz = -nz;
                }
                emitNoNrm(vc, entry, ia, pos, uv, nx, ny, nz, light);
                emitNoNrm(vc, entry, ib, pos, uv, nx, ny, nz, light);
                emitNoNrm(vc, entry, ic, pos, uv, nx, ny, nz, light);
                emitNoNrm(vc, entry, ic, pos, uv, nx, ny, nz, light);
            }
        }
    }

    /**
     * Writes one vertex with its own stored normal, in white with no overlay. A missing UV becomes
     * (0,0) and a missing normal becomes straight up (0,1,0). A vertex whose position is out of
     * range is not written.
     */
    private static void emit(
            VertexConsumer vc,
            PoseStack.Pose entry,
            int i,
            float[] pos,
            float[] uv,
            float[] nrm,
            int light
    ) {
        int p = i * 3;
        int t = i * 2;
        int n = i * 3;
        if (p + 2 >= pos.length) {
            return;
        }
        float u = t + 1 < uv.length ? uv[t] : 0.0f;
        float v = t + 1 < uv.length ? uv[t + 1] : 0.0f;
        float nx = n + 2 < nrm.length ? nrm[n] : 0.0f;
        float ny = n + 2 < nrm.length ? nrm[n + 1] : 1.0f;
        float nz = n + 2 < nrm.length ? nrm[n + 2] : 0.0f;
        vc.addVertex(entry, pos[p], pos[p + 1], pos[p + 2])
                .setColor(1.0f, 1.0f, 1.0f, 1.0f)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(entry, nx, ny, nz);
    }

    /**
     * Same as emit, except that the whole triangle shares one computed normal.
     */
    private static void emitNoNrm(
            VertexConsumer vc,
            PoseStack.Pose entry,
            int i,
            float[] pos,
            float[] uv,
            float nx,
            float ny,
            float nz,
            int light
    ) {
        int p = i * 3;
        int t = i * 2;
        if (p + 2 >= pos.length) {
            return;
        }
        float u = t + 1 < uv.length ? uv[t] : 0.0f;
        float v = t + 1 < uv.length ? uv[t + 1] : 0.0f;
        vc.addVertex(entry, pos[p], pos[p + 1], pos[p + 2])
                .setColor(1.0f, 1.0f, 1.0f, 1.0f)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(entry, nx, ny, nz);
    }

    /**
     * Takes the determinant of a copy of the pose's normal matrix. Any failure counts as not
     * mirrored.
     */
    private static boolean isMirrored(PoseStack.Pose entry) {
        if (entry == null) {
            return false;
        }
        try {
            Matrix3f nm = new Matrix3f(entry.normal());
            return nm.determinant() < 0.0f;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Prefers the cutout entity layer and falls back to the translucent one when the first factory
     * throws or returns null.
     */
    private static RenderType baseLayer(Identifier tex) {
        if (tex == null) {
            return null;
        }
        return BASE_LAYER_CACHE.computeIfAbsent(tex.toString(), k -> {
            RenderType layer = null;
            try {
                layer = RenderTypes.entityCutout(tex);
            } catch (Throwable ignored) {
            }
            if (layer == null) {
                try {
                    layer = RenderTypes.entityTranslucent(tex);
                } catch (Throwable ignored) {
                }
            }
            return layer;
        });
    }

    /**
     * Tries the eyes layer first, then the emissive translucent layer, then plain translucent,
     * taking the first that succeeds.
     */
    private static RenderType emissiveLayer(Identifier tex) {
        if (tex == null) {
            return null;
        }
        return EMISSIVE_LAYER_CACHE.computeIfAbsent(tex.toString(), k -> {
            RenderType layer = null;
            try {
                layer = RenderTypes.eyes(tex);
            } catch (Throwable ignored) {
            }
            if (layer == null) {
                try {
                    layer = RenderTypes.entityTranslucentEmissive(tex);
                } catch (Throwable ignored) {
                }
            }
            if (layer == null) {
                try {
                    layer = RenderTypes.entityTranslucent(tex);
                } catch (Throwable ignored) {
                }
            }
            return layer;
        });
    }
}
