/*
 * Settings page for file search: help lines about the search keys, an editable list of excluded
 * files and a GitIgnore toggle bound to the UseGitIgnore parameter.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.file.FileSelectors;
import com.quabelix.model.Model;
import com.quabelix.ui.components.ParamComponentFactory;
import com.quabelix.ui.settings.SettingPanel;
import com.quabelix.util.StringUtils;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class SearchFilesPanel extends SettingPanel {

	public SearchFilesPanel(Model model) {
		super(model, "SearchFiles");
	}

	@Override
	protected final void initUI() {
		JLabel helpLabel = getLabel("ShowHelp");
		JLabel enterLabel = getLabel("HitEnter");
		JLabel controlLabel = getLabel("HitControlEnter");
		JLabel altALabel = getLabel("HitAltA");
		JLabel clickLabel = getLabel("RightClick");
		String excludeFiles = model.getParam("SearchExcludeFiles");
		// When the exclusion list is empty it is seeded with the default excluded directories
		// joined by '¦' and stored before the list panel is built, so the panel opens with those
		// defaults; a list emptied by the user gets them back the next time the page is built.
		if (excludeFiles.isEmpty()) {
			excludeFiles = StringUtils.toString(FileSelectors.EXCLUDED_DIRS, "¦");
			model.setParam("SearchExcludeFiles", excludeFiles);
		}
		JPanel excludeButtonPanel = ParamComponentFactory.createListPanel(model, "SearchExcludeFiles");
		AbstractButton gitIgonoreButton = ParamComponentFactory.getYesNoComponent(model, "Settings.SearchFiles.GitIgnore.text", "UseGitIgnore", null, true);
		add(helpLabel, "wrap");
		add(enterLabel, "wrap");
		add(controlLabel, "wrap");
		add(altALabel, "wrap");
		add(clickLabel, "wrap");
		add(excludeButtonPanel, "width 250, wrap");
		add(gitIgonoreButton, "wrap");
	}
}
