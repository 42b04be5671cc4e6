/*
 * Builds the model settings screen for one mod. On each build it rescans, loads the cached config
 * and repairs the selection, then adds an enabled toggle and a model picker. With nothing selected
 * it shows only the folder, rescan and done buttons; otherwise it adds scale, offset and rotation
 * sliders for the selected model. Every control writes into the config and saves it to disk at
 * once, and changing the model or rescanning builds a new instance of this screen.
 */
package me.elroto.silicon.model;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import me.elroto.silicon.ui.SiliconCycleButtonWidget;
import me.elroto.silicon.ui.SiliconScrollingScreen;
import me.elroto.silicon.ui.SiliconToggleButtonWidget;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class SiliconModelEditorScreen extends SiliconScrollingScreen {
    /**
     * Mod id passed to every config, scan and folder call; a null or blank id leaves the screen
     * working on a throwaway default config.
     */
    private final String ownerModId;

    public SiliconModelEditorScreen(class_437 parent, String ownerModId, class_2561 title) {
        // A null title falls back to the literal "Models".
        super(parent, title == null ? class_2561.method_43470("Models") : title);
        this.ownerModId = ownerModId;
    }

    @Override
    protected void buildContent() {
        // Rescanning here means each rebuild also picks up files added to the folder since the
        // screen was last shown.
        SiliconModels.rescanModels(ownerModId);
        SiliconModelConfig cfg = SiliconModels.getConfig(ownerModId);
        List<String> models = SiliconModels.getAvailableModels(ownerModId);
        // Points the config at the first listed model when its selection is blank or no longer
        // listed; with no models found, the selection is left as is.
        SiliconModels.ensureSelected(cfg, models);

        SiliconToggleButtonWidget enabled = new SiliconToggleButtonWidget(0, 0, 10, 20, "Enabled", cfg.enabled,
                v -> {
                    cfg.enabled = v;
                    SiliconModels.saveConfig(ownerModId, cfg);
                }
        );
        addRowCenter(enabled, SECTION_GAP);

        SiliconCycleButtonWidget modelPick = new SiliconCycleButtonWidget(0, 0, 10, 20, "Model", models,
                cfg.selectedModel, v -> {
            // A null choice is stored as an empty string; on the rebuild, ensureSelected replaces
            // it with the first model if any exist.
            cfg.selectedModel = v == null ? "" : v;
            SiliconModels.saveConfig(ownerModId, cfg);
            // Rebuild so sliders load new selected model values.
            field_22787.method_1507(new SiliconModelEditorScreen(parent, ownerModId, field_22785));
        }
        );
        addRowCenter(modelPick, SECTION_GAP);

        // This branch is normally reached only when the scan found no models, since ensureSelected
        // fills a blank selection otherwise.
        if (cfg.selectedModel == null || cfg.selectedModel.isBlank()) {
            class_4185 openFolder = class_4185.method_46430(class_2561.method_43470("Open Models Folder"),
                    b -> openModelsFolder()).method_46434(0, 0, 10, 20).method_46431();
            addRowCenter(openFolder, ROW_GAP);

            // Rescanning works by building a new instance of this screen, whose buildContent calls
            // rescanModels again.
            class_4185 rescan = class_4185.method_46430(class_2561.method_43470("Rescan Models Folder"),
                    b -> field_22787.method_1507(new SiliconModelEditorScreen(parent, ownerModId, field_22785))
            ).method_46434(0, 0, 10, 20).method_46431();
            addRowCenter(rescan, SECTION_GAP);

            class_4185 done = class_4185.method_46430(class_2561.method_43470("Done"),
                    b -> this.method_25419()).method_46434(0, 0, 10, 20).method_46431();
            addRowCenter(done, 0);
            return;
        }

        // Every slider below edits the settings stored under the selected model name.
        SiliconModelSettings s = cfg.getPerModel(cfg.selectedModel);

        // Each slider writes its value into s and saves the whole config on every change, not only
        // when the screen closes.
        class_357 scale = floatSlider(0, 0, 10, s.scale, v -> {
            s.scale = v;
            SiliconModels.saveConfig(ownerModId, cfg);
        }, v -> class_2561.method_43470("Scale: " + format2(v)), 0.01f, 20.0f);

        // offset holds X, Y and Z at indexes 0, 1 and 2, matching the slider labels.
        class_357 ox = floatSlider(0, 0, 10, s.offset[0], v -> {
            s.offset[0] = v;
            SiliconModels.saveConfig(ownerModId, cfg);
        }, v -> class_2561.method_43470("Offset X: " + format2(v)), -5.0f, 5.0f);

        class_357 oy = floatSlider(0, 0, 10, s.offset[1], v -> {
            s.offset[1] = v;
            SiliconModels.saveConfig(ownerModId, cfg);
        }, v -> class_2561.method_43470("Offset Y: " + format2(v)), -5.0f, 5.0f);

        class_357 oz = floatSlider(0, 0, 10, s.offset[2], v -> {
            s.offset[2] = v;
            SiliconModels.saveConfig(ownerModId, cfg);
        }, v -> class_2561.method_43470("Offset Z: " + format2(v)), -5.0f, 5.0f);

        // rotation uses index 0 for pitch, 1 for yaw and 2 for roll, each shown with one decimal.
        class_357 rx = floatSlider(0, 0, 10, s.rotation[0], v -> {
            s.rotation[0] = v;
            SiliconModels.saveConfig(ownerModId, cfg);
        }, v -> class_2561.method_43470("Pitch: " + format1(v)), -180.0f, 180.0f);

        class_357 ry = floatSlider(0, 0, 10, s.rotation[1], v -> {
            s.rotation[1] = v;
            SiliconModels.saveConfig(ownerModId, cfg);
        }, v -> class_2561.method_43470("Yaw: " + format1(v)), -180.0f, 180.0f);

        class_357 rz = floatSlider(0, 0, 10, s.rotation[2], v -> {
            s.rotation[2] = v;
            SiliconModels.saveConfig(ownerModId, cfg);
        }, v -> class_2561.method_43470("Roll: " + format1(v)), -180.0f, 180.0f);

        // Row order: scale alone, X and Y offsets side by side, Z alone, pitch and yaw side by
        // side, then roll alone.
        addRowCenter(scale, SECTION_GAP);
        addRowLR(ox, oy, ROW_GAP);
        addRowCenter(oz, SECTION_GAP);
        addRowLR(rx, ry, ROW_GAP);
        addRowCenter(rz, SECTION_GAP);

        class_4185 openFolder = class_4185.method_46430(class_2561.method_43470("Open Models Folder"),
                b -> openModelsFolder()).method_46434(0, 0, 10, 20).method_46431();
        addRowCenter(openFolder, ROW_GAP);

        class_4185 rescan = class_4185.method_46430(class_2561.method_43470("Rescan Models Folder"),
                b -> field_22787.method_1507(new SiliconModelEditorScreen(parent, ownerModId, field_22785))
        ).method_46434(0, 0, 10, 20).method_46431();
        addRowCenter(rescan, SECTION_GAP);

        class_4185 done = class_4185.method_46430(class_2561.method_43470("Done"),
                b -> this.method_25419()).method_46434(0, 0, 10, 20).method_46431();
        addRowCenter(done, 0);
    }

    private void openModelsFolder() {
        Path p = SiliconAssetScanner.getUserModelsDir(ownerModId);
        if (p == null) {
            return;
        }
        // Opens the same user folder that rescan walks; a blank mod id gives no path, and the
        // method returned above.
        class_156.method_668().method_672(p.toFile());
    }

    private static String format2(float v) {
        // Locale.ROOT keeps a dot as the decimal separator in any default locale, so 1.5f shows as
        // "1.50".
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static String format1(float v) {
        // For example, -90f shows as "-90.0".
        return String.format(Locale.ROOT, "%.1f", v);
    }
}
