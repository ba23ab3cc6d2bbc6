/*
 * Builds the ImageProViewer settings form: toolbar and status bar toggles, an auto-rotate toggle,
 * a zoom field, the focus option and the apply button.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.plugins.LocationModel;

public final class ImageProViewerPanel extends PluginSettingPanel2 {

	public ImageProViewerPanel(LocationModel model, boolean isApplyPlugins) {
		super(model, isApplyPlugins);
	}

	@Override
	protected final void buildUI() {
		addBarOptions(true, true);
		addOptionRow("AutoRotate");
		addTextOption("PlugInSetting.ImageViewer.ZoomFactor.text", "Zoom");
		addNotFocusableOption();
		addApplyButton();
	}
}
