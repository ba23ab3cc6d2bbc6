/*
 * Shows four general file settings: asking before deleting, hiding same files, never storing
 * passwords, and linking the selection to the preview. Each control is bound through
 * ParamComponentFactory to a model param of the same name.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.model.Model;
import com.quabelix.ui.components.ParamComponentFactory;
import com.quabelix.ui.settings.SettingPanel;

import java.util.function.Consumer;

/**
 * Settings panel allowing to edit files settings
 */
public final class FilesSettingPanel extends SettingPanel {

	public FilesSettingPanel(Model model) {
		super(model, "Files");
	}

	@Override
	protected void initUI() {
		// The callback is empty, so toggling a switch triggers no extra action from this panel.
		Consumer<Boolean> saveAgain = selected -> { // Do nothing
		};
		var askDeleteFilesLabel = getLabel("AskDeleteFiles");
		var askDeleteFilesSwitch = ParamComponentFactory.getYesNoSwitchComponent(model, "AskDeleteFiles", saveAgain, true);
		var hideSameFilesLabel = getLabel("HideSameFiles");
		var hideSameFilesSwitch = ParamComponentFactory.getYesNoSwitchComponent(model, "HideSameFiles", saveAgain, false);
		var neverStorePasswordLabel = getLabel("NeverStorePassword");
		var neverStorePasswordSwitch = ParamComponentFactory.getYesNoSwitchComponent(model, "NeverStorePassword", saveAgain, false);
		// The switch reuses the label's tooltip, so hovering over either shows the same text.
		neverStorePasswordSwitch.setToolTipText(neverStorePasswordLabel.getToolTipText());
		var selectionPreviewLabel = getLabel("LinkSelectionToPreview");
		// The link setting offers three choices: Ask, Always and Never.
		var selectionPreviewCombo = ParamComponentFactory.getComboBox(model, "LinkSelectionToPreview", new String[] {"Ask", "Always", "Never"});

		add(askDeleteFilesLabel);
		add(askDeleteFilesSwitch, "wrap");
		add(hideSameFilesLabel);
		add(hideSameFilesSwitch, "wrap");
		add(neverStorePasswordLabel);
		add(neverStorePasswordSwitch, "wrap");
		add(selectionPreviewLabel);
		add(selectionPreviewCombo, "wrap");
	}
}
