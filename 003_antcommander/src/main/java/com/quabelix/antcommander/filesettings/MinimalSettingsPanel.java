/*
 * The smallest settings panel. It shows only the background options and the apply button, with no
 * bar or focus options.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.plugins.LocationModel;

/**
 * Settings panel with only the background options.
 */
public final class MinimalSettingsPanel extends PluginSettingPanel2 {
	public MinimalSettingsPanel(LocationModel plugin, boolean showAllOptions) {
		super(plugin, showAllOptions);
	}

	@Override
	protected final void buildUI() {
		addBackgroundOptions();
		
		addApplyButton();
	}
}
