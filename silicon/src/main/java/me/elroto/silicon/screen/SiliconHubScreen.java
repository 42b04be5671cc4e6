/*
 * Screen listing each mod that SiliconDependentMods reports as depending on this client's mod id,
 * one button per mod laid out two to a row between a Reload List button and a Done button. A mod's
 * button asks SiliconModMenuBridge for that mod's config screen with this hub as parent, and shows
 * a message screen instead when null comes back. Reload clears the bridge cache and swaps in a
 * fresh hub, so the mod list is gathered again and the factory map is rebuilt on the next open.
 * Row placement and scrolling come from SiliconScrollingScreen, which runs buildContent on every
 * init.
 */
package me.elroto.silicon.screen;

import java.util.ArrayList;
import java.util.List;

import me.elroto.silicon.SiliconClient;
import me.elroto.silicon.modmenu.SiliconModMenuBridge;
import me.elroto.silicon.ui.SiliconScrollingScreen;
import me.elroto.silicon.util.SiliconDependentMods;

import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class SiliconHubScreen extends SiliconScrollingScreen {

    public SiliconHubScreen(Screen parent) {
        super(parent, Component.literal("Silicon"));
    }

    @Override
    protected void buildContent() {
        List<ModContainer> mods = SiliconDependentMods.listModsDependingOn(SiliconClient.MOD_ID);

        // Position and width given here are overwritten by the base layout; only the height of 20
        // feeds row height.
        Button reload = Button.builder(Component.literal("Reload List"), b -> {
            SiliconModMenuBridge.invalidate();
            if (minecraft != null) {
                minecraft.setScreen(new SiliconHubScreen(parent));
            }
        }).bounds(0, 0, 10, 20).build();
        addRowCenter(reload, SiliconScrollingScreen.SECTION_GAP);

        List<Button> buttons = new ArrayList<>();
        for (ModContainer m : mods) {
            // Captured per iteration so each button's lambda opens its own mod.
            final String modId = m.getMetadata().getId();
            String name = m.getMetadata().getName();
            // A missing or blank display name falls back to the mod id as the button label.
            if (name == null || name.isBlank()) {
                name = modId;
            }
            Button btn = Button.builder(Component.literal(name), b -> openMod(modId))
                    .bounds(0, 0, 10, 20)
                    .build();
            buttons.add(btn);
        }

        // Pairs buttons by index: with 5 mods the rows are (0,1), (2,3), (4,null), and addRowLR
        // skips the null right side.
        for (int i = 0; i < buttons.size(); i += 2) {
            Button left = buttons.get(i);
            Button right = (i + 1 < buttons.size()) ? buttons.get(i + 1) : null;
            addRowLR(left, right, SiliconScrollingScreen.ROW_GAP);
        }

        Button done = Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(0, 0, 10, 20)
                .build();
        // Zero gap after the last row, so no trailing space is added to the content height.
        addRowCenter(done, 0);
    }

    private void openMod(String modId) {
        // Null here covers a mod with no factory, a factory that threw, and a blank id.
        Screen s = SiliconModMenuBridge.createConfigScreen(modId, this);
        if (s == null) {
            if (minecraft != null) {
                minecraft.setScreen(new SiliconMessageScreen(this,
                        Component.literal("Silicon"),
                        Component.literal("No ModMenu config screen for: " + modId)));
            }
            return;
        }
        if (minecraft != null) {
            minecraft.setScreen(s);
        }
    }
}
