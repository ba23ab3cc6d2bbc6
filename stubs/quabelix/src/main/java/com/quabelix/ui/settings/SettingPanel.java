// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.settings;

import com.quabelix.model.Model;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * One page of the settings dialog, named {@code id}; its title is the resource {@code <id>.Title}.
 * The settings dialog calls initUI() to fill it.
 */
public abstract class SettingPanel extends JPanel {
	protected Model model;

	public SettingPanel(Model model, String id) {
		super(new MigLayout());
		this.model = model;
		setName(id);
	}

	/** Adds the page's components. */
	protected void initUI() {
	}
}
