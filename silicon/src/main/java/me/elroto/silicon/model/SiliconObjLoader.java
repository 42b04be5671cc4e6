/*
 * Loads Wavefront OBJ meshes and their textures for an owner mod id and a base name, caching
 * results in static concurrent maps. Both load and getTexture first try a user file located by
 * SiliconAssetScanner, then fall back to resource-pack ids built from the owner id or an explicit
 * "namespace:path" base. parse turns OBJ text into flat vertex arrays with one entry per distinct
 * v/vt/vn triple, plus fan-triangulated indices. User texture files are uploaded as
 * DynamicTextures under generated ids, which are recorded so isDynamic can vouch for them without
 * a resource lookup. EMISSIVE_CACHE is filled only by getTexture, so getEmissiveFor gives a
 * checked result only after getTexture has run for that base.
 */
package me.elroto.silicon.model;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.elroto.silicon.SiliconClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public final class SiliconObjLoader {
    /**
     * Sentinel stored in MESH_CACHE for failed loads, because ConcurrentHashMap cannot hold null
     * values. load compares against it by identity and turns it back into null, so a missing model
     * is not searched for again.
     */
    private static final SiliconObjMesh EMPTY_MESH = new SiliconObjMesh(new float[0], new float[0], new float[0], new int[0]);
    /**
     * Keyed by "owner|base", for example "mymod|hat".
     */
    private static final ConcurrentHashMap<String, SiliconObjMesh> MESH_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Identifier> TEXTURE_CACHE = new ConcurrentHashMap<>();
    /**
     * Maps a base texture id string to the "_e" texture id found for it. Only getTexture writes
     * here.
     */
    private static final ConcurrentHashMap<String, Identifier> EMISSIVE_CACHE = new ConcurrentHashMap<>();
    /**
     * Keyed by owner, name and the absolute normalized file path, so the same name read from two
     * different files gets two separate textures.
     */
    private static final ConcurrentHashMap<String, Identifier> DYNAMIC_TEXTURE_CACHE = new ConcurrentHashMap<>();
    /**
     * String forms of every id registered by registerDynamicTexture. Those textures exist only in
     * the texture manager, not in any resource pack.
     */
    private static final Set<String> DYNAMIC_TEXTURE_IDS = ConcurrentHashMap.newKeySet();

    private SiliconObjLoader() {
    }

    /**
     * Returns null for null or blank arguments. Failures are cached as EMPTY_MESH and nothing in
     * this class clears MESH_CACHE, so a model added later is not picked up for a key that already
     * failed. Two threads missing at the same time may both parse the file, and the last put wins.
     */
    public static SiliconObjMesh load(String ownerModId, String base) {
        if (ownerModId == null || ownerModId.isBlank() || base == null || base.isBlank()) {
            return null;
        }
        String key = ownerModId + "|" + base;
        SiliconObjMesh cached = MESH_CACHE.get(key);
        if (cached != null) {
            return cached == EMPTY_MESH ? null : cached;
        }
        SiliconObjMesh loaded = loadUncached(ownerModId, base);
        MESH_CACHE.put(key, loaded == null ? EMPTY_MESH : loaded);
        return loaded;
    }

    public static Identifier getTexture(String ownerModId, String base) {
        if (ownerModId == null || ownerModId.isBlank() || base == null || base.isBlank()) {
            return null;
        }
        String key = ownerModId + "|" + base;
        Identifier cached = TEXTURE_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        // Only a successful result is cached, so a missing texture is searched for again on every
        // call. The emissive variant is looked up only once a base texture has been found.
        Identifier texture = resolveTexture(ownerModId, base, "");
        if (texture != null) {
            TEXTURE_CACHE.put(key, texture);
            Identifier emissive = resolveTexture(ownerModId, base, "_e");
            if (emissive != null) {
                EMISSIVE_CACHE.put(texture.toString(), emissive);
            }
        }
        return texture;
    }

    /**
     * On a cache miss, derives the "_e" name without checking that it exists, so callers must
     * check it themselves. The renderer does this through isDynamic or the resource manager. Paths
     * that do not end in ".png" get the suffix appended to the end of the path.
     */
    public static Identifier getEmissiveFor(Identifier texture) {
        if (texture == null) {
            return null;
        }
        Identifier cached = EMISSIVE_CACHE.get(texture.toString());
        if (cached != null) {
            return cached;
        }
        // The suffix goes before ".png", as in candidateTextureIds: hat.png gives hat_e.png.
        String path = texture.getPath();
        if (path.endsWith(".png")) {
            return Identifier.fromNamespaceAndPath(texture.getNamespace(), path.substring(0, path.length() - 4) + "_e.png");
        }
        return texture.withSuffix("_e");
    }

    /**
     * The renderer uses this for dynamic ids, because a getResource check would report them as
     * missing.
     */
    public static boolean isDynamic(Identifier texture) {
        return texture != null && DYNAMIC_TEXTURE_IDS.contains(texture.toString());
    }

    /**
     * Tries the user file first and then each resource candidate in order. Read or parse errors
     * are swallowed and the next source is tried. If a source parses but has no faces, parse
     * returns null and that null is returned immediately, so later candidates are not tried.
     */
    private static SiliconObjMesh loadUncached(String ownerModId, String base) {
        Path userObj = SiliconAssetScanner.resolveUserObj(ownerModId, base);
        if (userObj != null) {
            try (BufferedReader reader = Files.newBufferedReader(userObj, StandardCharsets.UTF_8)) {
                return parse(reader);
            } catch (Throwable ignored) {
            }
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return null;
        }
        ResourceManager rm = mc.getResourceManager();
        if (rm == null) {
            return null;
        }

        for (Identifier id : candidateModelIds(ownerModId, base)) {
            // rm.open throws for a missing id. The exception is caught and the loop moves to the
            // next candidate.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(rm.open(id), StandardCharsets.UTF_8))) {
                return parse(reader);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * suffix is "" for the base texture or "_e" for the emissive one. A user file wins if it can
     * be uploaded; otherwise the first pack id that exists is returned. Pack textures are not
     * loaded here, only checked for existence.
     */
    private static Identifier resolveTexture(String ownerModId, String base, String suffix) {
        Path userTexture = SiliconAssetScanner.resolveUserTexture(ownerModId, base, suffix);
        if (userTexture != null) {
            Identifier dynamicId = registerDynamicTexture(ownerModId, base + suffix, userTexture);
            if (dynamicId != null) {
                return dynamicId;
            }
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return null;
        }
        ResourceManager rm = mc.getResourceManager();
        if (rm == null) {
            return null;
        }
        for (Identifier id : candidateTextureIds(ownerModId, base, suffix)) {
            try {
                if (rm.getResource(id).isPresent()) {
                    return id;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Decodes the file into a NativeImage, uploads it, and registers it with the texture manager
     * under a generated id in the mod's own namespace. Any failure returns null and caches
     * nothing, so the next call tries again.
     */
    private static Identifier registerDynamicTexture(String ownerModId, String name, Path path) {
        String cacheKey = ownerModId + "|" + name + "|" + path.toAbsolutePath().normalize();
        Identifier cached = DYNAMIC_TEXTURE_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return null;
        }

        String safeOwner = sanitize(ownerModId);
        String safeName = sanitize(name);
        // The hash of the full key keeps ids apart when sanitize maps different owners or names to
        // the same string. For owner "MyMod" and name "hat_e" the path is "dynamic/mymod/hat_e_"
        // followed by the hash and ".png".
        int hash = Math.abs(cacheKey.hashCode());
        Identifier id = Identifier.fromNamespaceAndPath(SiliconClient.MOD_ID, "dynamic/" + safeOwner + "/" + safeName + "_" + hash + ".png");

        try (InputStream in = Files.newInputStream(path)) {
            NativeImage image = NativeImage.read(in);
            DynamicTexture texture = new DynamicTexture(id::toString, image);
            texture.upload();
            mc.getTextureManager().register(id, texture);
            DYNAMIC_TEXTURE_CACHE.put(cacheKey, id);
            // Registered only after upload and register both succeed, so isDynamic never reports
            // an id that failed to load.
            DYNAMIC_TEXTURE_IDS.add(id.toString());
            return id;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A base such as "other:hats/top" is split at its first colon and gives only
     * other:models/custom/hats/top.obj. Base "hat" with owner "mymod" gives
     * mymod_models:models/custom/hat.obj first, then mymod:models/custom/hat.obj.
     */
    private static List<Identifier> candidateModelIds(String ownerModId, String base) {
        List<Identifier> ids = new ArrayList<>();
        if (base.contains(":")) {
            int split = base.indexOf(':');
            String ns = base.substring(0, split);
            String path = base.substring(split + 1);
            ids.add(Identifier.fromNamespaceAndPath(ns, "models/custom/" + path + ".obj"));
            return ids;
        }
        ids.add(Identifier.fromNamespaceAndPath(ownerModId + "_models", "models/custom/" + base + ".obj"));
        ids.add(Identifier.fromNamespaceAndPath(ownerModId, "models/custom/" + base + ".obj"));
        return ids;
    }

    /**
     * Same lookup order as candidateModelIds, with the suffix placed before ".png". Owner "mymod",
     * base "hat" and suffix "_e" give mymod_models:textures/custom/hat_e.png, then
     * mymod:textures/custom/hat_e.png.
     */
    private static List<Identifier> candidateTextureIds(String ownerModId, String base, String suffix) {
        List<Identifier> ids = new ArrayList<>();
        String suf = suffix == null ? "" : suffix;
        if (base.contains(":")) {
            int split = base.indexOf(':');
            String ns = base.substring(0, split);
            String path = base.substring(split + 1);
            ids.add(Identifier.fromNamespaceAndPath(ns, "textures/custom/" + path + suf + ".png"));
            return ids;
        }
        ids.add(Identifier.fromNamespaceAndPath(ownerModId + "_models", "textures/custom/" + base + suf + ".png"));
        ids.add(Identifier.fromNamespaceAndPath(ownerModId, "textures/custom/" + base + suf + ".png"));
        return ids;
    }

    /**
     * Reads v, vt, vn and f records and ignores comments and all other keywords. Face indices are
     * resolved against the counts read so far, so negative indices point back at earlier records.
     * Number-format and index errors propagate to loadUncached.
     */
    private static SiliconObjMesh parse(BufferedReader reader) throws Exception {
        List<float[]> srcPositions = new ArrayList<>();
        List<float[]> srcUvs = new ArrayList<>();
        List<float[]> srcNormals = new ArrayList<>();
        Map<String, Integer> remap = new HashMap<>();

        List<Float> outPositions = new ArrayList<>();
        List<Float> outUvs = new ArrayList<>();
        List<Float> outNormals = new ArrayList<>();
        List<Integer> outIndices = new ArrayList<>();
        boolean anyUv = false;
        boolean allNormals = true;

        String line;
        while ((line = reader.readLine()) != null) {
            String s = line.trim();
            if (s.isEmpty() || s.startsWith("#")) {
                continue;
            }
            String[] parts = s.split("\\s+");
            if (parts.length == 0) {
                continue;
            }
            switch (parts[0]) {
                case "v" -> {
                    // Records with too few components are dropped and do not count towards later
                    // indices.
                    if (parts.length >= 4) {
                        srcPositions.add(new float[]{parseFloat(parts[1]), parseFloat(parts[2]), parseFloat(parts[3])});
                    }
                }
                case "vt" -> {
                    if (parts.length >= 3) {
                        srcUvs.add(new float[]{parseFloat(parts[1]), parseFloat(parts[2])});
                    }
                }
                case "vn" -> {
                    if (parts.length >= 4) {
                        srcNormals.add(new float[]{parseFloat(parts[1]), parseFloat(parts[2]), parseFloat(parts[3])});
                    }
                }
                case "f" -> {
                    // A face needs at least three vertex tokens after "f".
                    if (parts.length < 4) {
                        continue;
                    }
                    FaceVertex[] face = new FaceVertex[parts.length - 1];
                    for (int i = 1; i < parts.length; i++) {
                        face[i - 1] = parseFaceVertex(parts[i], srcPositions.size(), srcUvs.size(), srcNormals.size());
                        // anyUv turns true if any face vertex names a vt. allNormals turns false
                        // as soon as one face vertex lacks a vn.
                        if (face[i - 1].vt >= 0) {
                            anyUv = true;
                        }
                        if (face[i - 1].vn < 0) {
                            allNormals = false;
                        }
                    }
                    // Fans the polygon around its first vertex, so n corners give n-2 triangles. A
                    // quad "f 1 2 3 4" becomes (0,1,2) and (0,2,3) in zero-based terms.
                    for (int i = 1; i < face.length - 1; i++) {
                        outIndices.add(remap(face[0], srcPositions, srcUvs, srcNormals, remap, outPositions, outUvs, outNormals));
                        outIndices.add(remap(face[i], srcPositions, srcUvs, srcNormals, remap, outPositions, outUvs, outNormals));
                        outIndices.add(remap(face[i + 1], srcPositions, srcUvs, srcNormals, remap, outPositions, outUvs, outNormals));
                    }
                }
                default -> {
                }
            }
        }

        // No triangles means no usable mesh, which load caches as EMPTY_MESH.
        if (outIndices.isEmpty() || outPositions.isEmpty()) {
            return null;
        }
        float[] positions = toFloatArray(outPositions);
        // If no face names a UV, the zero-filled UV list is dropped and an empty array is kept. If
        // any face vertex lacks a normal, all normals are dropped, and the renderer then computes
        // flat per-triangle normals.
        float[] uvs = anyUv ? toFloatArray(outUvs) : new float[0];
        float[] normals = allNormals ? toFloatArray(outNormals) : new float[0];
        int[] indices = toIntArray(outIndices);
        return new SiliconObjMesh(positions, uvs, normals, indices);
    }

    /**
     * Returns the output index for one face corner, appending a new vertex the first time a triple
     * is seen. It always appends to all three output lists together, so output vertex i sits at
     * positions[3i], uvs[2i] and normals[3i]. A missing UV or normal is filled with zeros.
     */
    private static int remap(
            FaceVertex fv,
            List<float[]> srcPositions,
            List<float[]> srcUvs,
            List<float[]> srcNormals,
            Map<String, Integer> remap,
            List<Float> outPositions,
            List<Float> outUvs,
            List<Float> outNormals
    ) {
        // The key uses resolved zero-based indices, so "-1" and its absolute equivalent share one
        // output vertex. For example, "1/2/3" gives the key "0/1/2".
        String key = fv.v + "/" + fv.vt + "/" + fv.vn;
        Integer cached = remap.get(key);
        if (cached != null) {
            return cached;
        }
        int index = outPositions.size() / 3;
        remap.put(key, index);

        // The position index is not range-checked. An out-of-range index throws here, and
        // loadUncached swallows it.
        float[] pos = srcPositions.get(fv.v);
        outPositions.add(pos[0]);
        outPositions.add(pos[1]);
        outPositions.add(pos[2]);

        if (fv.vt >= 0 && fv.vt < srcUvs.size()) {
            float[] uv = srcUvs.get(fv.vt);
            outUvs.add(uv[0]);
            outUvs.add(uv[1]);
        } else {
            outUvs.add(0.0f);
            outUvs.add(0.0f);
        }

        if (fv.vn >= 0 && fv.vn < srcNormals.size()) {
            float[] normal = srcNormals.get(fv.vn);
            outNormals.add(normal[0]);
            outNormals.add(normal[1]);
            outNormals.add(normal[2]);
        } else {
            outNormals.add(0.0f);
            outNormals.add(0.0f);
            outNormals.add(0.0f);
        }
        return index;
    }

    /**
     * Splitting with -1 keeps empty fields. So "3//5" gives v 2, vt -1 and vn 4, while a bare "7"
     * gives v 6 with no UV or normal.
     */
    private static FaceVertex parseFaceVertex(String token, int positionCount, int uvCount, int normalCount) {
        String[] parts = token.split("/", -1);
        int v = resolveObjIndex(parts.length > 0 ? parts[0] : "", positionCount);
        int vt = resolveObjIndex(parts.length > 1 ? parts[1] : "", uvCount);
        int vn = resolveObjIndex(parts.length > 2 ? parts[2] : "", normalCount);
        return new FaceVertex(v, vt, vn);
    }

    /**
     * OBJ indices are one-based when positive and relative to the current count when negative.
     * With size 10, "4" gives 3 and "-1" gives 9. Blank or zero gives -1, meaning absent, and
     * non-numeric text throws NumberFormatException.
     */
    private static int resolveObjIndex(String s, int size) {
        if (s == null || s.isBlank()) {
            return -1;
        }
        int raw = Integer.parseInt(s);
        if (raw > 0) {
            return raw - 1;
        }
        if (raw < 0) {
            return size + raw;
        }
        return -1;
    }

    private static float parseFloat(String s) {
        return Float.parseFloat(s);
    }

    private static float[] toFloatArray(List<Float> list) {
        float[] out = new float[list.size()];
        for (int i = 0; i < list.size(); i++) {
            out[i] = list.get(i);
        }
        return out;
    }

    private static int[] toIntArray(List<Integer> list) {
        int[] out = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            out[i] = list.get(i);
        }
        return out;
    }

    /**
     * Lowercases the text, turns backslashes and colons into slashes, and replaces any other
     * disallowed character with an underscore. It then collapses repeated slashes and trims a
     * leading or trailing slash. "My Mod:Hat" becomes "my_mod/hat", and an empty result becomes
     * "dynamic".
     */
    private static String sanitize(String s) {
        String out = s.toLowerCase(Locale.ROOT).replace('\\', '/');
        out = out.replace(':', '/');
        out = out.replaceAll("[^a-z0-9/_\\-.]", "_");
        while (out.contains("//")) {
            out = out.replace("//", "/");
        }
        if (out.startsWith("/")) {
            out = out.substring(1);
        }
        if (out.endsWith("/")) {
            out = out.substring(0, out.length() - 1);
        }
        return out.isBlank() ? "dynamic" : out;
    }

    /**
     * Zero-based indices into the source lists, with -1 meaning the field was absent.
     */
    private record FaceVertex(int v, int vt, int vn) {
    }
}
