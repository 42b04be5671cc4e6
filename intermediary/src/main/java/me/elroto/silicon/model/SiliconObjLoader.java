/*
 * Loads OBJ meshes and resolves their textures from a mod owner id and a base name, and caches
 * each result in concurrent maps keyed by owner and base. A base name is first checked against
 * user files found by SiliconAssetScanner. If such a file exists, the mesh is read straight from
 * it, or the texture is registered with the client under a generated silicon:dynamic id. Otherwise
 * the name becomes a resource id under "<owner>_models", or under the namespace given before a
 * colon. parseObj turns OBJ text into flat position, UV, normal and index arrays, and emissive and
 * normal-map ids are derived from a base texture id by an "_e" or "_n" suffix.
 */
package me.elroto.silicon.model;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

public final class SiliconObjLoader {
    private SiliconObjLoader() {
    }

    /**
     * Keyed by "owner|base". ConcurrentHashMap.computeIfAbsent stores nothing when the loader
     * returns null, so a failed load is tried again on the next call.
     */
    private static final ConcurrentHashMap<String, SiliconObjMesh> MESH_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, class_2960> TEX_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, class_2960> EMISSIVE_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, class_2960> NORMAL_CACHE = new ConcurrentHashMap<>();
    /**
     * Maps each generated dynamic texture id to the user file it came from; isDynamic and
     * ensureDynamicTextureRegistered both read this map.
     */
    private static final ConcurrentHashMap<class_2960, Path> DYNAMIC_TEXTURE_FILES = new ConcurrentHashMap<>();
    /**
     * Records ids that have already been handed to ensureDynamicTextureRegistered, so each id is
     * registered at most once.
     */
    private static final ConcurrentHashMap<class_2960, Boolean> DYNAMIC_TEXTURE_REGISTERED = new ConcurrentHashMap<>();

    /**
     * Dedup key for a face corner: the zero-based position, UV and normal indices, each -1 when
     * absent or unparsable.
     */
    private static final class Key {
        final int v;
        final int t;
        final int n;

        Key(int v, int t, int n) {
            this.v = v;
            this.t = t;
            this.n = n;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof Key k))
                return false;
            return v == k.v && t == k.t && n == k.n;
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier hash; for example (1,2,3) gives (1*31+2)*31+3 = 1026.
            int h = v;
            h = 31 * h + t;
            h = 31 * h + n;
            return h;
        }
    }

    public static SiliconObjMesh load(String ownerModId, String base) {
        if (ownerModId == null || ownerModId.isBlank() || base == null || base.isBlank())
            return null;
        String key = ownerModId + "|" + base;
        // The lambda calls the other load overload, which does not touch MESH_CACHE, so this
        // computeIfAbsent does not recurse into the same map.
        return MESH_CACHE.computeIfAbsent(key, k -> load(ownerModId, resolveObjId(ownerModId, base)));
    }

    /**
     * A missing owner or base yields the minecraft white texture instead of null, so callers
     * always get some texture id back.
     */
    public static class_2960 getTexture(String ownerModId, String base) {
        if (ownerModId == null || ownerModId.isBlank())
            return class_2960.method_60655("minecraft", "textures/misc/white.png");
        if (base == null || base.isBlank())
            return class_2960.method_60655("minecraft", "textures/misc/white.png");
        String key = ownerModId + "|" + base;
        return TEX_CACHE.computeIfAbsent(key, k -> resolveTextureForBase(ownerModId, base));
    }

    public static class_2960 getEmissiveFor(class_2960 baseTexture) {
        if (baseTexture == null)
            return null;
        // Caching is keyed on the id's string form. For a dynamic base, the sibling id is rebuilt
        // from its owner and base even if no "_e" file was found.
        return EMISSIVE_CACHE.computeIfAbsent(baseTexture.toString(), k -> deriveSiblingTexture(baseTexture, "_e"));
    }

    public static class_2960 getNormalFor(class_2960 baseTexture) {
        if (baseTexture == null)
            return null;
        return NORMAL_CACHE.computeIfAbsent(baseTexture.toString(), k -> deriveSiblingTexture(baseTexture, "_n"));
    }

    /**
     * True only for ids recorded by resolveTextureForBase, so this is false until getTexture has
     * run for the matching owner and base.
     */
    public static boolean isDynamic(class_2960 id) {
        if (id == null)
            return false;
        return DYNAMIC_TEXTURE_FILES.containsKey(id);
    }

    /**
     * Tries a user OBJ file named after the id's base first, then the client resource of the same
     * id. Any exception from either source, including a parse error, ends in null.
     */
    public static SiliconObjMesh load(String ownerModId, class_2960 objId) {
        if (ownerModId == null || ownerModId.isBlank() || objId == null)
            return null;
        String base = baseFromObjId(objId);
        // baseFromObjId strips "models/custom/" and ".obj", so the user lookup uses the same base
        // name the caller passed to the String overload.
        Path userObj = base != null ? SiliconAssetScanner.resolveUserObj(ownerModId, base) : null;
        try {
            if (userObj != null) {
                try (InputStream in = Files.newInputStream(userObj)) {
                    return parseObj(in);
                }
            }
            // Fetches the resource through the client's method_1478().method_14486, which gives an
            // Optional; an empty result means there is no such resource and null is returned.
            class_3298 r = class_310.method_1551().method_1478().method_14486(objId).orElse(null);
            if (r == null)
                return null;
            try (InputStream in = r.method_14482()) {
                return parseObj(in);
            }
        } catch (Throwable t) {
            return null;
        }
    }

    private static class_2960 resolveObjId(String ownerModId, String base) {
        String b = base.replace('\\', '/');

        String defaultNs = ownerModId + "_models";

        // A colon means the caller chose the namespace. If method_12829 cannot parse the string,
        // null is returned, and load(String, class_2960) then returns null.
        if (b.contains(":")) {
            class_2960 id = class_2960.method_12829(b);
            if (id == null)
                return null;
            String p = id.method_12832();
            if (!p.startsWith("models/custom/"))
                p = "models/custom/" + p;
            // The ".obj" check ignores case, so "Chair.OBJ" keeps its extension and is not given a
            // second one.
            if (!p.toLowerCase(Locale.ROOT).endsWith(".obj"))
                p = p + ".obj";
            return class_2960.method_60655(id.method_12836(), p);
        }

        String p = b;
        if (!p.startsWith("models/custom/"))
            p = "models/custom/" + p;
        if (!p.toLowerCase(Locale.ROOT).endsWith(".obj"))
            p = p + ".obj";
        return class_2960.method_60655(defaultNs, p);
    }

    /**
     * Builds silicon:dynamic/<owner>/<base><suffix>.png. For example, owner "foo", base "a/b" and
     * suffix "_n" give silicon:dynamic/foo/a/b_n.png.
     */
    private static class_2960 dynamicIdFor(String ownerModId, String base, String suffix) {
        String suf = suffix == null ? "" : suffix;
        return class_2960.method_60655("silicon",
                "dynamic/" + ownerModId + "/" + sanitizeDynamicPath(base) + suf + ".png");
    }

    /**
     * A user texture takes priority. When one exists, its "_n" and "_e" siblings are registered in
     * the same pass, so getNormalFor and getEmissiveFor can later point at them.
     */
    private static class_2960 resolveTextureForBase(String ownerModId, String base) {
        String b = base.replace('\\', '/');

        Path userTex = SiliconAssetScanner.resolveUserTexture(ownerModId, b, "");
        if (userTex != null) {
            // The user file is stored before registration because ensureDynamicTextureRegistered
            // looks the path up in DYNAMIC_TEXTURE_FILES.
            class_2960 id = dynamicIdFor(ownerModId, b, "");
            DYNAMIC_TEXTURE_FILES.put(id, userTex);
            ensureDynamicTextureRegistered(id);

            Path userNorm = SiliconAssetScanner.resolveUserTexture(ownerModId, b, "_n");
            if (userNorm != null) {
                class_2960 nid = dynamicIdFor(ownerModId, b, "_n");
                DYNAMIC_TEXTURE_FILES.put(nid, userNorm);
                ensureDynamicTextureRegistered(nid);
            }

            Path userEmi = SiliconAssetScanner.resolveUserTexture(ownerModId, b, "_e");
            if (userEmi != null) {
                class_2960 eid = dynamicIdFor(ownerModId, b, "_e");
                DYNAMIC_TEXTURE_FILES.put(eid, userEmi);
                ensureDynamicTextureRegistered(eid);
            }

            return id;
        }

        String defaultNs = ownerModId + "_models";

        if (b.contains(":")) {
            class_2960 id = class_2960.method_12829(b);
            // If the colon form cannot be parsed, execution falls through and the whole string is
            // used as a path under the default namespace.
            if (id != null) {
                String p = id.method_12832();
                if (!p.startsWith("textures/models/"))
                    p = "textures/models/" + p;
                if (!p.toLowerCase(Locale.ROOT).endsWith(".png"))
                    p = p + ".png";
                return class_2960.method_60655(id.method_12836(), p);
            }
        }

        String p = b;
        if (!p.startsWith("textures/models/"))
            p = "textures/models/" + p;
        if (!p.toLowerCase(Locale.ROOT).endsWith(".png"))
            p = p + ".png";
        return class_2960.method_60655(defaultNs, p);
    }

    /**
     * Derives an "_e" or "_n" variant. For example, foo_models:textures/models/chair.png with "_e"
     * becomes foo_models:textures/models/chair_e.png, and a path without ".png" just gets the
     * suffix appended.
     */
    private static class_2960 deriveSiblingTexture(class_2960 baseTexture, String suffix) {
        if (baseTexture == null)
            return null;
        if (suffix == null)
            suffix = "";

        // A dynamic id is rebuilt from its owner and base so that the suffix goes before ".png" in
        // the generated form and does not depend on the path text.
        if (isDynamic(baseTexture)) {
            String[] b = baseFromDynamicId(baseTexture);
            if (b != null)
                return dynamicIdFor(b[0], b[1], suffix);
        }

        String p = baseTexture.method_12832();
        String lower = p.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) {
            String ep = p.substring(0, p.length() - 4) + suffix + ".png";
            return class_2960.method_60655(baseTexture.method_12836(), ep);
        }
        return class_2960.method_60655(baseTexture.method_12836(), p + suffix);
    }

    /**
     * Reverses dynamicIdFor and returns {owner, base}. For example, silicon:dynamic/foo/a/b_e.png
     * gives {"foo", "a/b"}. Ids outside that shape give null.
     */
    private static String[] baseFromDynamicId(class_2960 id) {
        if (id == null)
            return null;
        if (!"silicon".equals(id.method_12836()))
            return null;
        String p = id.method_12832().replace('\\', '/');
        if (!p.startsWith("dynamic/"))
            return null;
        String s = p.substring("dynamic/".length());
        int slash = s.indexOf('/');
        // A slash at position 0 or no slash means there is no owner segment.
        if (slash <= 0)
            return null;
        String owner = s.substring(0, slash);
        String rest = s.substring(slash + 1);
        String lower = rest.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png"))
            rest = rest.substring(0, rest.length() - 4);
        // The suffix is removed so that deriveSiblingTexture can add a different one to the plain
        // base.
        if (rest.endsWith("_e") || rest.endsWith("_n"))
            rest = rest.substring(0, rest.length() - 2);
        return new String[] { owner, rest };
    }

    private static String baseFromObjId(class_2960 objId) {
        String p = objId.method_12832().replace('\\', '/');
        if (p.startsWith("models/custom/"))
            p = p.substring("models/custom/".length());
        if (p.toLowerCase(Locale.ROOT).endsWith(".obj"))
            p = p.substring(0, p.length() - 4);
        return p;
    }

    private static String sanitizeDynamicPath(String base) {
        // Drops ".." sequences and leading slashes from the path.
        String s = base.replace('\\', '/');
        s = s.replace("..", "");
        while (s.startsWith("/"))
            s = s.substring(1);
        return s;
    }

    /**
     * Reads the recorded file into an image with class_1011.method_4309, wraps it in class_1043
     * and registers it with the client's method_1531() under the id. Failures are dropped
     * silently.
     */
    private static void ensureDynamicTextureRegistered(class_2960 id) {
        if (id == null)
            return;
        // The id is marked before anything is read. A later call for the same id returns here even
        // if the file was missing, no client existed or reading failed.
        if (DYNAMIC_TEXTURE_REGISTERED.putIfAbsent(id, Boolean.TRUE) != null)
            return;
        Path file = DYNAMIC_TEXTURE_FILES.get(id);
        if (file == null)
            return;

        class_310 client = class_310.method_1551();
        if (client == null)
            return;

        try (InputStream in = Files.newInputStream(file)) {
            class_1011 img = class_1011.method_4309(in);
            class_1043 tex = new class_1043(img);

            client.method_1531().method_4616(id, tex);
        } catch (Throwable t) {
        }
    }

    /**
     * Reads OBJ text line by line and handles only "v", "vt", "vn" and "f" records, ignoring blank
     * lines, "#" comments and every other record type. Face indices refer to the lists as filled
     * so far.
     */
    private static SiliconObjMesh parseObj(InputStream in) throws Exception {
        ArrayList<float[]> v = new ArrayList<>();
        ArrayList<float[]> vt = new ArrayList<>();
        ArrayList<float[]> vn = new ArrayList<>();

        ArrayList<Float> outPos = new ArrayList<>();
        ArrayList<Float> outUv = new ArrayList<>();
        ArrayList<Float> outN = new ArrayList<>();
        ArrayList<Integer> outIdx = new ArrayList<>();
        // Each distinct (position, UV, normal) triple gets exactly one output vertex. Corners
        // shared between faces with the same triple reuse that vertex's index.
        HashMap<Key, Integer> dedup = new HashMap<>();

        // Becomes true if any face corner carries a normal index. In that case smooth normals are
        // not generated, and corners without a normal keep the default (0,1,0).
        boolean sawNormals = false;
        // Bounds of the positions read so far. Only X and Z are used, for the planar fallback UVs
        // in emitVertex.
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;

        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.charAt(0) == '#')
                    continue;

                if (line.startsWith("v ")) {
                    String[] s = splitWs(line, 4);
                    float x = parseF(s, 1);
                    float y = parseF(s, 2);
                    float z = parseF(s, 3);
                    v.add(new float[] { x, y, z });

                    if (x < minX)
                        minX = x;
                    if (y < minY)
                        minY = y;
                    if (z < minZ)
                        minZ = z;
                    if (x > maxX)
                        maxX = x;
                    if (y > maxY)
                        maxY = y;
                    if (z > maxZ)
                        maxZ = z;
                    continue;
                }

                if (line.startsWith("vt ")) {
                    String[] s = splitWs(line, 3);
                    float u = parseF(s, 1);
                    float w = parseF(s, 2);
                    // V is flipped, so an OBJ v of 0.25 is stored as 0.75, matching a top-left
                    // texture origin.
                    vt.add(new float[] { u, 1.0f - w });
                    continue;
                }

                if (line.startsWith("vn ")) {
                    String[] s = splitWs(line, 4);
                    float nx = parseF(s, 1);
                    float ny = parseF(s, 2);
                    float nz = parseF(s, 3);

                    // Normals are normalised on read. A zero vector is kept as (0,0,0), because
                    // dividing it would give NaN.
                    float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                    if (len != 0.0f) {
                        nx /= len;
                        ny /= len;
                        nz /= len;
                    }
                    vn.add(new float[] { nx, ny, nz });
                    continue;
                }

                if (line.startsWith("f ")) {
                    // Faces with fewer than three corners are skipped, so their vertices are never
                    // emitted.
                    String[] parts = line.substring(2).trim().split("\\s+");
                    if (parts.length < 3)
                        continue;

                    int[] face = new int[parts.length];
                    for (int i = 0; i < parts.length; i++) {
                        int[] tri = parseFaceToken(parts[i], v.size(), vt.size(), vn.size());
                        int vi = tri[0];
                        int ti = tri[1];
                        int ni = tri[2];

                        if (ni >= 0)
                            sawNormals = true;

                        // The bounds passed in are the ones at the time this face is read, so
                        // vertex lines that come after it in the file do not affect its fallback
                        // UVs.
                        face[i] = emitVertex(vi, ti, ni, v, vt, vn,
                                outPos, outUv, outN,
                                dedup,
                                minX, minZ, maxX, maxZ);
                    }

                    // Fan triangulation. A quad whose corners map to output indices [0,1,2,3]
                    // gives the triangles 0,1,2 and 0,2,3; an n-gon gives n-2 triangles.
                    for (int i = 1; i + 1 < face.length; i++) {
                        outIdx.add(face[0]);
                        outIdx.add(face[i]);
                        outIdx.add(face[i + 1]);
                    }
                }
            }
        }

        float[] positions = new float[outPos.size()];
        for (int i = 0; i < outPos.size(); i++)
            positions[i] = outPos.get(i);

        float[] uvs = new float[outUv.size()];
        for (int i = 0; i < outUv.size(); i++)
            uvs[i] = outUv.get(i);

        float[] normals = new float[outN.size()];
        for (int i = 0; i < outN.size(); i++)
            normals[i] = outN.get(i);

        int[] indices = new int[outIdx.size()];
        for (int i = 0; i < outIdx.size(); i++)
            indices[i] = outIdx.get(i);

        // Runs after the flat arrays are built because it needs both the final indices and the
        // positions; it overwrites the placeholder (0,1,0) normals.
        if (!sawNormals)
            generateSmoothNormals(positions, normals, indices);

        return new SiliconObjMesh(positions, uvs, normals, indices);
    }

    /**
     * Splits a face corner in the forms "v", "v/t", "v//n" or "v/t/n" into zero-based indices. For
     * example, "3//-1" with 5 normals gives {2, -1, 4}.
     */
    private static int[] parseFaceToken(String token, int vCount, int vtCount, int vnCount) {
        int vi = -1, ti = -1, ni = -1;
        int s1 = token.indexOf('/');
        if (s1 < 0) {
            vi = parseIndex0(token, vCount);
            return new int[] { vi, ti, ni };
        }

        String a = token.substring(0, s1);
        int s2 = token.indexOf('/', s1 + 1);
        String b = (s2 < 0) ? token.substring(s1 + 1) : token.substring(s1 + 1, s2);
        String c = (s2 < 0) ? "" : token.substring(s2 + 1);

        if (!a.isEmpty())
            vi = parseIndex0(a, vCount);
        if (!b.isEmpty())
            ti = parseIndex0(b, vtCount);
        if (!c.isEmpty())
            ni = parseIndex0(c, vnCount);

        return new int[] { vi, ti, ni };
    }

    /**
     * Returns the output index for one face corner, appending a new vertex unless the same index
     * triple was already emitted. Indices out of range fall back to position (0,0,0), planar UVs
     * and normal (0,1,0).
     */
    private static int emitVertex(
            int vi, int ti, int ni,
            ArrayList<float[]> v,
            ArrayList<float[]> vt,
            ArrayList<float[]> vn,
            ArrayList<Float> outPos,
            ArrayList<Float> outUv,
            ArrayList<Float> outN,
            Map<Key, Integer> dedup,
            float minX, float minZ, float maxX, float maxZ) {
        Key key = new Key(vi, ti, ni);
        Integer existing = dedup.get(key);
        if (existing != null)
            return existing;

        float[] pv = (vi >= 0 && vi < v.size()) ? v.get(vi) : new float[] { 0, 0, 0 };

        float u, vv;
        if (ti >= 0 && ti < vt.size()) {
            float[] tuv = vt.get(ti);
            u = tuv[0];
            vv = tuv[1];
        } else {
            // Planar projection onto X/Z over the bounding box. With x from 0 to 2, a vertex at
            // x=1 gets u=0.5. A flat extent of zero is replaced by 1 to avoid dividing by zero.
            float dx = maxX - minX;
            float dz = maxZ - minZ;
            if (dx == 0.0f)
                dx = 1.0f;
            if (dz == 0.0f)
                dz = 1.0f;
            u = (pv[0] - minX) / dx;
            vv = 1.0f - ((pv[2] - minZ) / dz);
        }

        float[] pvn = (ni >= 0 && ni < vn.size()) ? vn.get(ni) : new float[] { 0, 1, 0 };

        // outPos always holds three floats per vertex, so this is the index the new vertex will
        // have.
        int outVertexIndex = outPos.size() / 3;

        outPos.add(pv[0]);
        outPos.add(pv[1]);
        outPos.add(pv[2]);

        outUv.add(u);
        outUv.add(vv);

        outN.add(pvn[0]);
        outN.add(pvn[1]);
        outN.add(pvn[2]);

        dedup.put(key, outVertexIndex);
        return outVertexIndex;
    }

    /**
     * Area-weighted vertex normals. Each triangle adds its unnormalised cross product, whose
     * length is twice its area, to its three vertices, and then each sum is normalised.
     */
    private static void generateSmoothNormals(float[] pos, float[] nrm, int[] idx) {
        Arrays.fill(nrm, 0.0f);

        // nrm has the same length as pos because emitVertex appends three normal floats for every
        // three position floats, so every index from idx is valid in both arrays.
        for (int i = 0; i + 2 < idx.length; i += 3) {
            int ia = idx[i], ib = idx[i + 1], ic = idx[i + 2];
            int pa = ia * 3, pb = ib * 3, pc = ic * 3;

            float ax = pos[pa], ay = pos[pa + 1], az = pos[pa + 2];
            float bx = pos[pb], by = pos[pb + 1], bz = pos[pb + 2];
            float cx = pos[pc], cy = pos[pc + 1], cz = pos[pc + 2];

            float ux = bx - ax, uy = by - ay, uz = bz - az;
            float vx = cx - ax, vy = cy - ay, vz = cz - az;

            // (b-a) x (c-a) points along the side from which a, b and c run counter-clockwise.
            float nx = uy * vz - uz * vy;
            float ny = uz * vx - ux * vz;
            float nz = ux * vy - uy * vx;

            int na = ia * 3, nb = ib * 3, nc = ic * 3;
            nrm[na] += nx;
            nrm[na + 1] += ny;
            nrm[na + 2] += nz;
            nrm[nb] += nx;
            nrm[nb + 1] += ny;
            nrm[nb + 2] += nz;
            nrm[nc] += nx;
            nrm[nc + 1] += ny;
            nrm[nc + 2] += nz;
        }

        for (int i = 0; i + 2 < nrm.length; i += 3) {
            float nx = nrm[i], ny = nrm[i + 1], nz = nrm[i + 2];
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (len != 0.0f) {
                nrm[i] = nx / len;
                nrm[i + 1] = ny / len;
                nrm[i + 2] = nz / len;
            } else {
                nrm[i] = 0;
                nrm[i + 1] = 1;
                nrm[i + 2] = 0;
            }
        }
    }

    /**
     * Converts a 1-based OBJ index to 0-based; a negative index counts back from the current
     * count. For example, "3" gives 2, and "-1" with count 10 gives 9. "0" and unparsable text
     * both give -1.
     */
    private static int parseIndex0(String s, int count) {
        int i;
        try {
            i = Integer.parseInt(s);
        } catch (Throwable t) {
            return -1;
        }
        if (i < 0)
            return count + i;
        return i - 1;
    }

    /**
     * Splits on characters up to and including space, and keeps at most maxParts tokens. For
     * example, "v 1 2 3 1.0" with maxParts 4 gives [v,1,2,3], and the extra value is ignored.
     */
    private static String[] splitWs(String line, int maxParts) {
        String[] out = new String[maxParts];
        int o = 0;
        int i = 0;
        int n = line.length();
        while (i < n && o < maxParts) {
            while (i < n && line.charAt(i) <= ' ')
                i++;
            if (i >= n)
                break;
            int j = i;
            while (j < n && line.charAt(j) > ' ')
                j++;
            out[o++] = line.substring(i, j);
            i = j;
        }
        // With fewer tokens than maxParts, the array is shortened to the tokens found, so parseF
        // sees the real length.
        if (o < maxParts) {
            String[] trimmed = new String[o];
            System.arraycopy(out, 0, trimmed, 0, o);
            return trimmed;
        }
        return out;
    }

    /**
     * A missing index, null token or unparsable number all read as 0, so malformed coordinates
     * become zeros instead of failing the whole parse.
     */
    private static float parseF(String[] s, int idx) {
        if (s == null || idx >= s.length || s[idx] == null)
            return 0.0f;
        try {
            return Float.parseFloat(s[idx]);
        } catch (Throwable t) {
            return 0.0f;
        }
    }
}
