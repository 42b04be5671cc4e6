package me.elroto.silicon.modmenu;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import me.elroto.silicon.screen.SiliconHubScreen;

public final class SiliconModMenuIntegration implements ModMenuApi {
	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		// Mod Menu passes its current screen, which the hub reopens on close.
		return SiliconHubScreen::new;
	}
}
