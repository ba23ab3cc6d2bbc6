/*
 * Builds the ImageViewer settings form with toolbar and status bar toggles, a zoom text field, the
 * focus option and the apply button.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.plugins.LocationModel;

public final class ImageViewerPanel extends PluginSettingPanel2 {

	public ImageViewerPanel(LocationModel model, boolean isApplyPlugins) {
		super(model, isApplyPlugins);
	}

	@Override
	protected final void buildUI() {
		addBarOptions(true, true);
		addOption("Zoom");
		addNotFocusableOption();
		addApplyButton();
	}
}
