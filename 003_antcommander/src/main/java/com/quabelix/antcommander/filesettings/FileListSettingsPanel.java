package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.plugins.LocationModel;

/**
 * Settings for the file list.
 */
public final class FileListSettingsPanel extends PluginSettingPanel2 {
	public FileListSettingsPanel(LocationModel plugin, boolean showAllOptions) {
		super(plugin, showAllOptions);
	}

	@Override
	protected final void buildUI() {
		addOptionRow("ShowHiddenFiles");
		addBarOptions(true, true);

		// Hide compressed files
		addOptionRow("HideCompressedFiles");
		// Use location as root
		addOptionRow("UseLocationAsRoot");
		// Allow file name editing
		addOptionRow("FileNameEditable");
		// File filter
		addOption("Filter");
		
		addNotFocusableOption();
		addBackgroundOptions();

		addApplyButton();
	}
}
