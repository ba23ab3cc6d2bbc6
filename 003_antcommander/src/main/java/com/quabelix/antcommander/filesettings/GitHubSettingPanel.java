/*
 * Shows only a GitHub token panel from GitHubCreatePanel; it adds no host field, so it uses none
 * of the stored-value helpers.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.file.github.GitHubCreatePanel;
import com.quabelix.model.Model;

import javax.swing.JPasswordField;

public final class GitHubSettingPanel extends AbstractFileSystemSettingPanel {
	
	public GitHubSettingPanel(Model model) {
		super(model, "GitHub");
	}

	@Override
	protected void buildPanel() {
		var tokenPasswordField = new JPasswordField();
		var tokenPanel = GitHubCreatePanel.createTokenPanel(getModel(), tokenPasswordField);
		add(tokenPanel, "wrap");
	}
}
