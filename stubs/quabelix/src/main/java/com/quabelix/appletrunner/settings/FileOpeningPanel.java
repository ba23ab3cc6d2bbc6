// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.appletrunner.settings;

import com.quabelix.model.Model;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.ui.settings.SettingPanel;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Edits which applet opens which extension (parameter AppletFileHandlers), one "ext=applet" per line. */
public class FileOpeningPanel extends SettingPanel {

	public FileOpeningPanel(Model model) {
		super(model, "FileOpening");
		JTextArea handlers = new JTextArea(model.getParam("AppletFileHandlers").replace(';', '\n'), 5, 30);
		TextComponentUtils.link(handlers, text -> model.setParam("AppletFileHandlers", text.trim().replaceAll("\\s*\\R\\s*", ";")));
		add(getLabel("Handlers"), "wrap");
		add(new JScrollPane(handlers), "growx, pushx, wrap");
	}
}
