/*
 * Settings panel that lays out, in order, the bar options with both flags true, the not-focusable
 * option, the background options and the apply button.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.plugins.LocationModel;

/**
 * Settings panel with the bar, focus and background options.
 */
public final class GeneralSettingsPanel extends PluginSettingPanel2 {
	public GeneralSettingsPanel(LocationModel plugin, boolean showAllOptions) {
		super(plugin, showAllOptions);
	}

	@Override
	protected final void buildUI() {
		addBarOptions(true, true);
		addNotFocusableOption();

		addBackgroundOptions();

		addApplyButton();
	}
}
