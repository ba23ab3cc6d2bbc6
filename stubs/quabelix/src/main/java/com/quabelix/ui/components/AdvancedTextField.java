// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components;

import com.quabelix.model.Model;

import javax.swing.JTextField;

/** Text field named {@code id}, with the tooltip of the resource {@code TextField.<id>.Tooltip}. */
public class AdvancedTextField extends JTextField {

	public AdvancedTextField(Model model, String id) {
		setName(id);
		String tooltip = model.getRscString("TextField." + id + ".Tooltip");
		if (!tooltip.isEmpty()) {
			setToolTipText(tooltip);
		}
	}
}
