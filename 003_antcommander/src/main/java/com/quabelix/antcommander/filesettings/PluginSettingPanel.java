/*
 * Builds the plugin settings UI from bar options, a non-focusable option and an apply button, in
 * that order.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.plugins.LocationModel;

public final class PluginSettingPanel extends PluginSettingPanel2 {

	public PluginSettingPanel(LocationModel model, boolean autoIDE) {
		super(model, autoIDE);
	}
	
	@Override
	protected void buildUI() {
		addBarOptions(true, true);
		addNotFocusableOption();
		addApplyButton();
	}
}
