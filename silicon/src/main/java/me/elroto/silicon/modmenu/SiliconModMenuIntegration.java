/*
 * Registers with ModMenu so this mod's config entry opens SiliconHubScreen, taking ModMenu's
 * screen as the parent.
 */
package me.elroto.silicon.modmenu;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import me.elroto.silicon.screen.SiliconHubScreen;

public final class SiliconModMenuIntegration implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return SiliconHubScreen::new;
    }
}
