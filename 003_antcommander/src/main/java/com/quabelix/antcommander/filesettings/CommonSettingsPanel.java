/*
 * Settings panel with only the common options: the bar options called with true and false, the
 * not-focusable option and the apply button.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.plugins.LocationModel;

/**
 * Settings panel with the common options.
 */
public final class CommonSettingsPanel extends PluginSettingPanel2 {
	public CommonSettingsPanel(LocationModel plugin, boolean showAllOptions) {
		super(plugin, showAllOptions);
	}

	@Override
	protected final void buildUI() {
		addBarOptions(true, false);
		addNotFocusableOption();
		
		addApplyButton();
	}
}
