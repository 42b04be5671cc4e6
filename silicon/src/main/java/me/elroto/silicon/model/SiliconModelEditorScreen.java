/*
 * Builds a scrolling editor for one owner mod's model settings: it rescans the model list, reads
 * the saved config, then shows an enable toggle, a model picker and, once a model is selected,
 * scale, offset and rotation sliders for that model. Each control writes straight into the shared
 * config object and saves it at once, so there is no separate apply step. Picking a model or
 * pressing Rescan replaces this screen with a new instance, which runs the whole build again.
 */
package me.elroto.silicon.model;

import java.awt.Desktop;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import me.elroto.silicon.ui.SiliconCycleButtonWidget;
import me.elroto.silicon.ui.SiliconScrollingScreen;
import me.elroto.silicon.ui.SiliconToggleButtonWidget;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Generic model selector and editor screen.
 */
public final class SiliconModelEditorScreen extends SiliconScrollingScreen {

    /**
     * Keys the config, the model list and the user folder lookup, and is handed on unchanged to
     * every rebuilt instance.
     */
    private final String ownerModId;

    public SiliconModelEditorScreen(Screen parent, String ownerModId, Component title) {
        // A null title falls back to "Models", and that resolved title is the one reused whenever
        // the screen reopens itself.
        super(parent, title == null ? Component.literal("Models") : title);
        this.ownerModId = ownerModId;
    }

    @Override
    protected void buildContent() {
        // Ensure model list is fresh.
        SiliconModels.rescanModels(ownerModId);

        // The rescan above must come first so the list read here reflects the folder's current
        // files, and ensureSelected runs before any widget reads cfg.selectedModel.
        SiliconModelConfig cfg = SiliconModels.getConfig(ownerModId);
        List<String> models = SiliconModels.getAvailableModels(ownerModId);
        SiliconModels.ensureSelected(cfg, models);

        // Flipping the toggle changes only the enabled flag and saves, without rebuilding the
        // screen.
        SiliconToggleButtonWidget enabled = new SiliconToggleButtonWidget(0, 0, 10, 20,
                "Enabled", cfg.enabled, v -> {
            cfg.enabled = v;
            SiliconModels.saveConfig(ownerModId, cfg);
        });
        addRowCenter(enabled, SECTION_GAP);

        // Model picker.
        SiliconCycleButtonWidget modelPick = new SiliconCycleButtonWidget(0, 0, 10, 20,
                "Model", models, cfg.selectedModel, v -> {
            // Reopening rebuilds the sliders for the new model; the current sliders still write to
            // the previous model's settings object.
            cfg.selectedModel = (v == null) ? "" : v;
            // Saving before the screen reopens lets the new instance read the chosen model back
            // from the config.
            SiliconModels.saveConfig(ownerModId, cfg);
            if (this.minecraft != null) this.minecraft.setScreen(new SiliconModelEditorScreen(parent, ownerModId, title));
        });
        addRowCenter(modelPick, SECTION_GAP);

        // Without a selection there are no settings to edit, so only the folder actions and Done
        // are shown.
        if (cfg.selectedModel == null || cfg.selectedModel.isBlank()) {
            // This reduced row order mirrors the tail of the full layout below: open folder,
            // rescan, then Done.
            Button openFolder = Button.builder(Component.literal("Open Models Folder"), b -> openModelsFolder())
                    .bounds(0, 0, 10, 20).build();
            addRowCenter(openFolder, ROW_GAP);

            Button rescan = Button.builder(Component.literal("Rescan Models Folder"), b -> {
                if (this.minecraft != null) this.minecraft.setScreen(new SiliconModelEditorScreen(parent, ownerModId, title));
            }).bounds(0, 0, 10, 20).build();
            addRowCenter(rescan, SECTION_GAP);

            Button done = Button.builder(Component.literal("Done"), b -> this.onClose())
                    .bounds(0, 0, 10, 20).build();
            addRowCenter(done, 0);
            return;
        }

        // Creates and stores default settings the first time a model is selected.
        SiliconModelSettings s = cfg.getPerModel(cfg.selectedModel);

        // Editor sliders.
        SiliconScrollingScreen.SiliconSliderButton scale = floatSlider(0, 0, 10, s.scale, v -> {
            // Every slider change saves the whole config, not just this model's settings.
            s.scale = v;
            SiliconModels.saveConfig(ownerModId, cfg);
        }, val -> Component.literal("Scale: " + format2(val)), 0.01f, 20.0f);
        // Scale runs from 0.01 to 20 and shows two decimals, for example 1.5 displays as "Scale:
        // 1.50".
        addRowCenter(scale, SECTION_GAP);

        // Offsets run from -5 to 5 on each axis; X and Y share one row and Z sits alone.
        SiliconScrollingScreen.SiliconSliderButton ox = floatSlider(0, 0, 10, s.offset[0], v -> {
            s.offset[0] = v;
            SiliconModels.saveConfig(ownerModId, cfg);
        }, val -> Component.literal("Offset X: " + format2(val)), -5.0f, 5.0f);
        SiliconScrollingScreen.SiliconSliderButton oy = floatSlider(0, 0, 10, s.offset[1], v -> {
            s.offset[1] = v;
            SiliconModels.saveConfig(ownerModId, cfg);
        }, val -> Component.literal("Offset Y: " + format2(val)), -5.0f, 5.0f);
        // The row gap keeps X and Y together, while the section gap after Z sets the offsets apart
        // from the rotation sliders.
        addRowLR(ox, oy, ROW_GAP);

        SiliconScrollingScreen.SiliconSliderButton oz = floatSlider(0, 0, 10, s.offset[2], v -> {
            s.offset[2] = v;
            SiliconModels.saveConfig(ownerModId, cfg);
        }, val -> Component.literal("Offset Z: " + format2(val)), -5.0f, 5.0f);
        addRowCenter(oz, SECTION_GAP);

        // Degrees; index 0 is pitch, 1 yaw, 2 roll.
        SiliconScrollingScreen.SiliconSliderButton rx = floatSlider(0, 0, 10, s.rotation[0], v -> {
            // Each rotation slider covers a full turn from -180 to 180 and shows one decimal.
            s.rotation[0] = v;
            SiliconModels.saveConfig(ownerModId, cfg);
        }, val -> Component.literal("Pitch: " + format1(val)), -180.0f, 180.0f);
        SiliconScrollingScreen.SiliconSliderButton ry = floatSlider(0, 0, 10, s.rotation[1], v -> {
            s.rotation[1] = v;
            SiliconModels.saveConfig(ownerModId, cfg);
        }, val -> Component.literal("Yaw: " + format1(val)), -180.0f, 180.0f);
        addRowLR(rx, ry, ROW_GAP);

        SiliconScrollingScreen.SiliconSliderButton rz = floatSlider(0, 0, 10, s.rotation[2], v -> {
            s.rotation[2] = v;
            SiliconModels.saveConfig(ownerModId, cfg);
        }, val -> Component.literal("Roll: " + format1(val)), -180.0f, 180.0f);
        addRowCenter(rz, SECTION_GAP);

        // Shows the same per-mod user folder that the scanner walks for user models.
        Button openFolder = Button.builder(Component.literal("Open Models Folder"), b -> openModelsFolder())
            .bounds(0, 0, 10, 20).build();
        addRowCenter(openFolder, ROW_GAP);

        Button rescan = Button.builder(Component.literal("Rescan Models Folder"), b -> {
            // Reopening the screen triggers the rescan in buildContent.
            if (this.minecraft != null) this.minecraft.setScreen(new SiliconModelEditorScreen(parent, ownerModId, title));
        }).bounds(0, 0, 10, 20).build();
        addRowCenter(rescan, SECTION_GAP);

        Button done = Button.builder(Component.literal("Done"), b -> this.onClose())
            .bounds(0, 0, 10, 20).build();
        addRowCenter(done, 0);
    }

    /**
     * Uses the scanner's cached path for this mod, so a blank or null owner id gives no path and
     * the button does nothing.
     */
    private void openModelsFolder() {
        Path p = SiliconAssetScanner.getUserModelsDir(ownerModId);
        if (p == null) return;
        try {
            // Desktop may be unavailable, and failures are ignored, so the button can silently do
            // nothing. The folder normally exists because the rescan in buildContent creates it.
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(p.toUri());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Two decimals, for example 0.5 formats as "0.50" and -1.234 as "-1.23".
     */
    private static String format2(float v) {
        // Locale.ROOT keeps '.' as the decimal separator whatever the user's locale is.
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /**
     * One decimal for the rotation labels, for example 12.36 formats as "12.4".
     */
    private static String format1(float v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }
}
