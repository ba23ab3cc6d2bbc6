/*
 * Settings panel for a directory filter: two option rows, FilesOnly and DirectoriesOnly, followed
 * by the not-focusable option and the apply button.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.plugins.LocationModel;

/**
 * Settings for the directory filter.
 */
public final class DirectoryFilterSettingsPanel extends PluginSettingPanel2 {
	public DirectoryFilterSettingsPanel(LocationModel plugin, boolean showAllOptions) {
		super(plugin, showAllOptions);
	}

	@Override
	protected final void buildUI() {
		addOptionRow("FilesOnly");
		addOptionRow("DirectoriesOnly");
		addNotFocusableOption();
		
		addApplyButton();
	}
}
