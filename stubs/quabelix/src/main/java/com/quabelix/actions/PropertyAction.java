// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.actions;

import com.quabelix.model.Model;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;

/**
 * Toggle bound to the boolean parameter {@code property} (which is also its id): its selected
 * state follows the parameter, and toggling it writes "true" or "false".
 */
public class PropertyAction extends DefaultAction {
	private final String property;

	public PropertyAction(Model model, String property) {
		super(model, property);
		this.property = property;
		putValue(SELECTED_KEY, model.getBoolParam(property));
		model.getChangeListener().addPropertyChangeListener(property,
				evt -> putValue(SELECTED_KEY, getModel().getBoolParam(property)));
	}

	@Override
	protected boolean perform(ActionEvent e) throws Exception {
		// A toggle button or check box has already changed its state; anything else flips it.
		boolean selected = e != null && e.getSource() instanceof AbstractButton
				? ((AbstractButton) e.getSource()).isSelected()
				: !getModel().getBoolParam(property);
		getModel().setParam(property, String.valueOf(selected));
		return true;
	}
}
