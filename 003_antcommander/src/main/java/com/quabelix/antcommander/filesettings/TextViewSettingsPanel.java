/*
 * Settings panel for the text viewer: a line-wrap option row, bar options with the second flag
 * false, then the focus option, foreground colour, background options and the apply button.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.plugins.LocationModel;

/**
 * Settings for the text viewer.
 */
public final class TextViewSettingsPanel extends PluginSettingPanel2 {
	public TextViewSettingsPanel(LocationModel plugin, boolean showAllOptions) {
		super(plugin, showAllOptions);
	}

	@Override
	protected final void buildUI() {
		addOptionRow("LineWrap");
		addBarOptions(true, false);

		addNotFocusableOption();
		addForegroundColorOption();
		addBackgroundOptions();
		
		addApplyButton();
	}
}
