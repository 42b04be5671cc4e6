/*
 * Builds a scrolling hub that lists each mod SiliconDependentMods reports as depending on
 * "silicon". Each mod gets a button that opens its Mod Menu config screen through
 * SiliconModMenuBridge. A reload button at the top clears the bridge cache and opens a fresh hub
 * with the same parent, so the factory map is rebuilt on next use. A Done button closes the hub.
 */
package me.elroto.silicon.screen;

import java.util.ArrayList;
import java.util.List;

import me.elroto.silicon.modmenu.SiliconModMenuBridge;
import me.elroto.silicon.ui.SiliconScrollingScreen;
import me.elroto.silicon.util.SiliconDependentMods;

import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Displays mods that depend on Silicon and routes to their configs. */
public final class SiliconHubScreen extends SiliconScrollingScreen {

    public SiliconHubScreen(class_437 parent) {
        super(parent, class_2561.method_43470("Silicon"));
    }

    @Override
    protected void buildContent() {
        List<ModContainer> mods = SiliconDependentMods.listModsDependingOn("silicon");

        // Top row
        class_4185 reload = class_4185.method_46430(class_2561.method_43470("Reload List"), b -> {
            SiliconModMenuBridge.invalidate();
            this.field_22787.method_1507(new SiliconHubScreen(this.parent));
        }).method_46434(0, 0, 10, 20).method_46431();
        addRowCenter(reload, SECTION_GAP);

        // Rows: two mods per row
        List<class_4185> buttons = new ArrayList<>();
        for (ModContainer mod : mods) {
            String modId = mod.getMetadata().getId();
            String name = mod.getMetadata().getName();
            // A missing or blank display name falls back to the mod id.
            if (name == null || name.isBlank()) name = modId;
            class_4185 btn = class_4185.method_46430(class_2561.method_43470(name), b -> openMod(modId))
                    .method_46434(0, 0, 10, 20).method_46431();
            buttons.add(btn);
        }
        // Buttons are paired left and right. With five mods the rows are (0,1), (2,3), then (4)
        // with an empty right slot.
        for (int i = 0; i < buttons.size(); i += 2) {
            class_4185 left = buttons.get(i);
            class_4185 right = (i + 1 < buttons.size()) ? buttons.get(i + 1) : null;
            addRowLR(left, right, ROW_GAP);
        }

        class_4185 done = class_4185.method_46430(class_2561.method_43470("Done"), b -> this.method_25419())
                .method_46434(0, 0, 10, 20).method_46431();
        addRowCenter(done, 0);
    }

    private void openMod(String modId) {
        class_437 screen = SiliconModMenuBridge.createConfigScreen(modId, this);
        // A mod with no factory, or whose factory throws, gets a message screen instead, and its
        // Back button returns here.
        if (screen == null) {
            this.field_22787.method_1507(new SiliconMessageScreen(this, class_2561.method_43470("Silicon"), class_2561.method_43470("No ModMenu config screen for: " + modId)));
            return;
        }
        this.field_22787.method_1507(screen);
    }
}
