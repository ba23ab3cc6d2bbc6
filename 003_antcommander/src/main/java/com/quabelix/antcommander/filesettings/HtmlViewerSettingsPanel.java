/*
 * Builds the HTML viewer's settings from the shared plugin options: bar options, the not-focusable
 * option and background, followed by the apply button.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.plugins.LocationModel;

/**
 * Settings for the HTML viewer.
 */
public final class HtmlViewerSettingsPanel extends PluginSettingPanel2 {
	public HtmlViewerSettingsPanel(LocationModel plugin, boolean showAllOptions) {
		super(plugin, showAllOptions);
	}

	@Override
	protected final void buildUI() {
		addBarOptions(true, false);

		addNotFocusableOption();
		addBackgroundOptions();

		addApplyButton();
	}
}
