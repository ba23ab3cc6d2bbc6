// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.settings;

import com.quabelix.model.Model;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * One page of the settings dialog, named {@code id}; its tab title is the client property
 * "Title", else the resource {@code <id>.Title}. The settings dialog calls initUI() to fill it.
 * Its words are the resources {@code Settings.<id>.<key>.text} (and {@code .tooltip}).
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

	/** A label with the text and tooltip of {@code key}. */
	protected JLabel getLabel(String key) {
		JLabel label = new JLabel(getText(key));
		String tooltip = model.getRscString("Settings." + getName() + "." + key + ".tooltip");
		if (!tooltip.isEmpty()) {
			label.setToolTipText(tooltip);
		}
		return label;
	}

	/** The text of {@code key} ({@code key} itself when there is none). */
	protected String getText(String key) {
		String text = model.getRscString("Settings." + getName() + "." + key + ".text");
		return text.isEmpty() ? key : text;
	}
}
