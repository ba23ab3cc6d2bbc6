/*
 * Builds the MegaToolbar settings form with the focus option, the background color, image and
 * brightness controls, and the apply button.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.plugins.LocationModel;

public final class MegaToolbarPanel extends PluginSettingPanel2 {

	public MegaToolbarPanel(LocationModel model, boolean isApplyPlugins) {
		super(model, isApplyPlugins);
	}
	
	@Override
	protected final void buildUI() {
		addNotFocusableOption();
		addBackgroundOptions();
		addApplyButton();
	}
}
