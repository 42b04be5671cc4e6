/*
 * Tests how model owners find, load, texture and draw OBJ models, and how their per-owner JSON
 * settings are repaired on load. start builds one test mod whose assets hold bundled models and
 * textures, adds user models under config, then starts the game once. Each test calls
 * SiliconModels, SiliconObjLoader or SiliconObjRenderer for owner garage, shapes or an owner with
 * only a config file. Rendered vertices are read back from BufferBuilder and rounded, so float
 * error and negative zero do not fail comparisons.
 */
package me.elroto.silicon.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import me.elroto.silicon.TestGame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Owners "garage" and "shapes" get bundled models from one test mod and user models from config. */
class ModelLibraryTest {
    /**
     * The smallest model that loads: three vertices and one face.
     */
    private static final String TRIANGLE = "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n";

    @TempDir
    static Path gameDir;
    static Path config;

    @BeforeAll
    static void start() {
        // TestGame.mod returns the mod's folder; bundled models and textures go under its assets.
        Path assets = TestGame.mod(gameDir, "model_assets", """
                {"id": "model_assets", "version": "1.0.0"}""").resolve("assets");
        config = gameDir.resolve("config");
        // Bundled garage models live in the garage_models namespace; a user car below shares its
        // name with the bundled car.
        write(assets.resolve("garage_models/models/custom/Wheel.obj"), TRIANGLE);
        write(assets.resolve("garage_models/models/custom/car.obj"), TRIANGLE);
        // Horn sits in the owner's own namespace instead, and is listed with a "garage:" prefix.
        write(assets.resolve("garage/models/custom/horn.obj"), TRIANGLE);
        write(config.resolve("garage_models/models/car.obj"), TRIANGLE);
        write(config.resolve("garage_models/models/sub/bike.obj"), TRIANGLE);
        // The upper-case extension is still found, while notes.txt on the next line is not a model
        // and is left out.
        write(config.resolve("garage_models/models/Van.OBJ"), TRIANGLE);
        write(config.resolve("garage_models/models/notes.txt"), "not a model");

        // The user's quad below wins over this bundled one; crate's textures sit in the owner's
        // own namespace, the second place looked in.
        write(assets.resolve("shapes_models/models/custom/quad.obj"), TRIANGLE);
        write(assets.resolve("shapes_models/models/custom/crate.obj"), TRIANGLE);
        png(assets.resolve("shapes/textures/custom/crate.png"));
        png(assets.resolve("shapes/textures/custom/crate_e.png"));
        // The first vertex is never used: -4 reaches the second one, as four more follow it.
        write(config.resolve("shapes_models/models/quad.obj"), """
                v 9 9 9
                v 0 0 0
                v 1 0 0
                v 1 1 0
                v 0 1 0
                vt 0 0
                vt 1 0
                vt 1 1
                vt 0 1
                vn 0 0 1
                f -4/-4/-1 -3/-3/-1 -2/-2/-1 -1/-1/-1
                f 2/1/1 4/3/1 5/4/1
                """);
        // The user texture sits beside quad.obj under the same base name.
        png(config.resolve("shapes_models/models/quad.png"));
        // Vertices but no face, so loading it gives null.
        write(config.resolve("shapes_models/models/points.obj"), "v 0 0 0\nv 1 0 0\nv 0 1 0\n");
        TestGame.start(gameDir);
    }

    @Test
    void findsBundledAndUserModelsSortedAndSelectsTheFirst() throws IOException {
        SiliconModels.rescanModels("garage");

        // The user and bundled car appear once, and the order ignores case: "Van" and "Wheel"
        // follow "car", though capitals sort first as plain text.
        assertEquals(List.of("car", "garage:horn", "sub/bike", "Van", "Wheel"), SiliconModels.getAvailableModels("garage"));
        assertNotNull(SiliconObjLoader.load("garage", "Van"));
        // With no earlier choice, the first listed model is selected and written to garage.json.
        assertEquals("car", SiliconModels.getConfig("garage").selectedModel);
        SiliconModelConfig saved = new Gson().fromJson(Files.readString(config.resolve("garage.json")), SiliconModelConfig.class);
        assertTrue(saved.enabled);
        assertEquals("car", saved.selectedModel);
    }

    @Test
    void loadsUserObjBeforeBundledOneWithFanTrianglesAndSharedVertices() {
        SiliconObjMesh quad = SiliconObjLoader.load("shapes", "quad");

        // The four-corner face fans into triangles 0 1 2 and 0 2 3; the second face's corners
        // 2/1/1, 4/3/1 and 5/4/1 carry the same position, UV and normal as corners 0, 2 and 3, so
        // they reuse those indices and only four vertices are stored.
        assertArrayEquals(new int[] {0, 1, 2, 0, 2, 3, 0, 2, 3}, quad.indices);
        assertArrayEquals(new float[] {0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0}, quad.positions);
        assertArrayEquals(new float[] {0, 0, 1, 0, 1, 1, 0, 1}, quad.uvs);
        assertArrayEquals(new float[] {0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1}, quad.normals);
        assertNull(SiliconObjLoader.load("shapes", "points"));
    }

    @Test
    void registersUserPngAsDynamicTextureAndFindsBundledOneWithItsGlow() {
        Identifier user = SiliconObjLoader.getTexture("shapes", "quad");
        DynamicTexture texture = Minecraft.getInstance().getTextureManager().getTexture(user);
        assertTrue(SiliconObjLoader.isDynamic(user));
        assertTrue(texture.isUploaded());
        // The test PNG is 2 x 1, so the uploaded pixels are 2 wide.
        assertEquals(2, texture.getPixels().getWidth());

        Identifier bundled = SiliconObjLoader.getTexture("shapes", "crate");
        // Crate has no user PNG, so its texture comes from the bundled shapes namespace, and the
        // _e file beside it is its emissive texture.
        assertEquals("shapes:textures/custom/crate.png", bundled.toString());
        assertEquals("shapes:textures/custom/crate_e.png", SiliconObjLoader.getEmissiveFor(bundled).toString());
    }

    @Test
    void rendersEachTriangleAsFourTransformedVerticesIntoBaseAndGlowLayers() {
        SiliconModelSettings settings = new SiliconModelSettings();
        settings.scale = 2;
        settings.offset = new float[] {0, 1, 0};
        settings.rotation = new float[] {0, 90, 0};
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();

        // The packed light 0x100010 is passed for the base layer.
        SiliconObjRenderer.renderWithSettings("shapes", "crate", settings, new PoseStack(), buffers, 0x100010);

        List<RenderType> layers = List.copyOf(buffers.buffers().keySet());
        // The base texture draws in an entity_cutout layer and the glow texture in an eyes layer.
        assertEquals("entity_cutout shapes:textures/custom/crate.png", name(layers.get(0)));
        assertEquals("eyes shapes:textures/custom/crate_e.png", name(layers.get(1)));
        // Yaw 90 turns +x to -z; then the scale of 2 and the offset of 1 up.
        List<Vector3f> expected = List.of(new Vector3f(0, 1, 0), new Vector3f(0, 1, -2), new Vector3f(0, 3, 0), new Vector3f(0, 3, 0));
        // The fourth vertex repeats the third, so each triangle is sent as a quad with two equal
        // corners.
        assertEquals(expected, positions(buffers.getBuffer(layers.get(0))));
        assertEquals(expected, positions(buffers.getBuffer(layers.get(1))));
        assertEquals(0x100010, buffers.getBuffer(layers.get(0)).vertices().get(0).light);
        // The glow layer ignores the passed light and draws at full brightness, 0xF000F0.
        assertEquals(0xF000F0, buffers.getBuffer(layers.get(1)).vertices().get(0).light);

        // The user quad has no _e texture beside it, so it draws in one layer only.
        MultiBufferSource.BufferSource quad = new MultiBufferSource.BufferSource();
        SiliconObjRenderer.renderWithSettings("shapes", "quad", new SiliconModelSettings(), new PoseStack(), quad, 0);
        assertEquals(1, quad.buffers().size());
        List<Vector3f> drawn = positions(quad.buffers().values().iterator().next());
        // Nine indices make three triangles, at four vertices each 12 vertices.
        assertEquals(12, drawn.size());
        // The first triangle, indices 0 1 2, is (0,0,0), (1,0,0) and (1,1,0), with its last corner
        // repeated.
        assertEquals(List.of(new Vector3f(0, 0, 0), new Vector3f(1, 0, 0), new Vector3f(1, 1, 0), new Vector3f(1, 1, 0)), drawn.subList(0, 4));
    }

    @Test
    void mirroredPoseKeepsTheTriangleFacingOutward() {
        PoseStack pose = new PoseStack();
        // Scaling x by -1 mirrors the pose, which would turn the winding around.
        pose.scale(-1, 1, 1);
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();

        SiliconObjRenderer.renderWithSettings("shapes", "crate", new SiliconModelSettings(), pose, buffers, 0);

        // The triangle faces +z, and mirrored in x it still does: wound counter-clockwise about +z
        // (b and c swapped) with its normal on +z.
        BufferBuilder base = buffers.buffers().values().iterator().next();
        // The corners come out as a, c, b: (1,0,0) mirrors to (-1,0,0) and now goes last.
        assertEquals(List.of(new Vector3f(0, 0, 0), new Vector3f(0, 1, 0), new Vector3f(-1, 0, 0), new Vector3f(-1, 0, 0)), positions(base));
        BufferBuilder.Vertex first = base.vertices().get(0);
        // Rounding turns a -0 component into 0, so the normal compares equal to +z.
        assertEquals(new Vector3f(0, 0, 1), rounded(first.nx, first.ny, first.nz));

        // The same holds for a normal read from the file.
        MultiBufferSource.BufferSource withNormals = new MultiBufferSource.BufferSource();
        SiliconObjRenderer.renderWithSettings("shapes", "quad", new SiliconModelSettings(), pose, withNormals, 0);
        BufferBuilder.Vertex quad = withNormals.buffers().values().iterator().next().vertices().get(0);
        assertEquals(new Vector3f(0, 0, 1), rounded(quad.nx, quad.ny, quad.nz));
    }

    @Test
    void malformedSettingsAreNormalizedOnLoadAndWrittenBack() throws IOException {
        // Entry a has a zero scale, a two-item offset and a null rotation; b has a negative scale,
        // a good offset and a four-item rotation.
        write(config.resolve("odd.json"), """
                {"selectedModel": null, "perModel": {
                  "a": {"scale": 0, "offset": [1, 2], "rotation": null},
                  "b": {"scale": -2, "offset": [1, 2, 3], "rotation": [1, 2, 3, 4]}}}""");

        SiliconModelConfig cfg = SiliconModels.getConfig("odd");

        // A null selected model becomes the empty string.
        assertEquals("", cfg.selectedModel);
        SiliconModelConfig saved = new Gson().fromJson(Files.readString(config.resolve("odd.json")), SiliconModelConfig.class);
        for (SiliconModelConfig c : List.of(cfg, saved)) {
            SiliconModelSettings a = c.perModel.get("a");
            SiliconModelSettings b = c.perModel.get("b");
            // Scales of 0 and -2 both reset to 1, arrays of the wrong length reset to zeros, and
            // b's three-item offset is kept.
            assertEquals(1, a.scale);
            assertArrayEquals(new float[] {0, 0, 0}, a.offset);
            assertArrayEquals(new float[] {0, 0, 0}, a.rotation);
            assertEquals(1, b.scale);
            assertArrayEquals(new float[] {1, 2, 3}, b.offset);
            assertArrayEquals(new float[] {0, 0, 0}, b.rotation);
        }
    }

    @Test
    void corruptEmptyOrNullConfigFilesStartFromDefaultsAndOnlyTheCorruptOneIsKept() throws IOException {
        // Cut off mid-array, so it cannot be parsed; this file is left as it was, while the empty
        // and null ones are written again with defaults.
        String corrupt = "{\"enabled\": false, \"perModel\": [";
        write(config.resolve("corrupt.json"), corrupt);
        write(config.resolve("empty.json"), "");
        write(config.resolve("nulls.json"), "{\"perModel\": null}");

        for (String owner : List.of("corrupt", "empty", "nulls")) {
            SiliconModelConfig cfg = SiliconModels.getConfig(owner);
            assertTrue(cfg.enabled, owner);
            assertEquals(0, cfg.perModel.size(), owner);
        }
        assertEquals(corrupt, Files.readString(config.resolve("corrupt.json")));
        for (String owner : List.of("empty", "nulls")) {
            SiliconModelConfig saved = new Gson().fromJson(Files.readString(config.resolve(owner + ".json")), SiliconModelConfig.class);
            assertTrue(saved.enabled, owner);
            assertEquals("", saved.selectedModel, owner);
        }
    }

    private static String name(RenderType layer) {
        // Joins the layer name and its texture as "entity_cutout
        // shapes:textures/custom/crate.png", the form the tests compare.
        return layer.name() + " " + layer.texture();
    }

    private static List<Vector3f> positions(BufferBuilder buffer) {
        List<Vector3f> out = new ArrayList<>();
        for (BufferBuilder.Vertex v : buffer.vertices()) {
            out.add(rounded(v.x, v.y, v.z));
        }
        return out;
    }

    /** Rounded to 1/1000, so that float error and -0 do not count. */
    private static Vector3f rounded(float x, float y, float z) {
        return new Vector3f(Math.round(x * 1000) / 1000f, Math.round(y * 1000) / 1000f, Math.round(z * 1000) / 1000f);
    }

    private static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A 2 x 1 PNG. */
    private static void png(Path file) {
        try {
            Files.createDirectories(file.getParent());
            // A blank ARGB image, whose width of 2 the texture test checks.
            ImageIO.write(new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
