/*
 * Hands ModMenu a factory that builds the mod's config screen from the parent screen ModMenu
 * passes in.
 */
package dev.beldavik;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** ModMenu's config-screen entry point. */
public final class ModMenuIntegration implements ModMenuApi {
	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		return ConfigScreen::new;
	}
}
