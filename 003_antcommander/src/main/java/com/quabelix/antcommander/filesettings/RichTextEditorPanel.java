/*
 * Builds the rich text editor settings form: five toggles for wrapping, highlighting, hyperlinks,
 * whitespace and spell checking, an encoding field, the focus option, background controls and the
 * apply button.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.plugins.LocationModel;

public final class RichTextEditorPanel extends PluginSettingPanel2 {

	public RichTextEditorPanel(LocationModel model, boolean isApplyPlugins) {
		super(model, isApplyPlugins);
	}

	@Override
	protected final void buildUI() {
		addOptionRow("LineWrap");
		addOptionRow("SyntaxHighlight");
		addOptionRow("ShowHyperlink");
		addOptionRow("ShowWhitespaces");
		addOptionRow("CheckSpell");
		addOption("Encoding");
		addNotFocusableOption();
		addBackgroundOptions();
		addApplyButton();
	}
}
