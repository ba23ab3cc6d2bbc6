/*
 * Supplies the pages of the main settings dialog: the inherited pages first, then four
 * file-related pages only in the pro edition, and the general page last in every edition.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.model.Model;
import com.quabelix.ui.settings.SettingsPanel;

import java.util.List;

import javax.swing.JPanel;

/**
 * The sub panels for the main Settings panel
 */

public final class MainSettingsPanel extends SettingsPanel {

	public MainSettingsPanel(Model model) {
		super(model);
	}
	
	@Override
	protected final java.util.List<JPanel> getSettingPanels() {
		List<JPanel> panels = super.getSettingPanels();
		if (model.getApp().isPro()) {
			panels.add(new FileFormatsSettingPanel(model));
			panels.add(new HiddenFilesPanel(model));
			panels.add(new SearchFilesPanel(model));
			panels.add(new FilesSettingPanel(model));
		}
		panels.add(new GeneralPanel(model));
		return panels;
	}
}
