package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.ui.components.ComponentFactory;
import com.quabelix.ui.components.ParamComponentFactory;

/**
 * Settings for the directory table.
 */
public final class DirectoryTableSettingsPanel extends PluginSettingPanel2 {
	public DirectoryTableSettingsPanel(LocationModel plugin, boolean showAllOptions) {
		super(plugin, showAllOptions);
	}

	@Override
	protected final void buildUI() {
		// Table Section
		add(ComponentFactory.createSeparator(plugin.getRscString("PlugInSetting.DirectoryTable.TableSection.text")), "span, growx, pushx, wrap");
		// Hidden files
		addOptionComponent("ShowHiddenFiles", false);
		// Hide file icon
		addOptionRow("HideFileIcon");
		// Subfolders
		add(createOptionLabel("SubFolders"), "split 2, span");
		add(ParamComponentFactory.getComboBox(plugin, "SubFolders", new String[] {"All", "FirstAndLast", "First", "Last", "Empty"}), "wrap");
		// Precise byte unit
		addOptionComponent("PreciseByte", false);
		// Time ago
		addOptionRow("TimeAgo");
		// Date time format
		addOption("DateTimeFormat");
		// Keep directory sorted by name
		addOptionComponent("KeepDirectoriesSortedByName", false);
		// Allow column to be unsorted
		addOptionRow("AllowColumnsUnsorted");
		// Show horizontal grid
		addOptionComponent("ShowHorizontalGrid", false);
		// Show vertical grid
		addOptionRow("ShowVerticalGrid");

		// Panel Section
		add(ComponentFactory.createSeparator(plugin.getRscString("PlugInSetting.PanelSection.text")), "span, growx, pushx, wrap");
		addBarOptions(true, true);

		addNotFocusableOption();
		addBackgroundOptions();
		
		addApplyButton();
	}
}
