// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.actions;

import com.quabelix.model.Model;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Toggle bound to the boolean parameter {@code property} (which is also its id): its selected
 * state follows the parameter, and toggling it writes "true" or "false". After
 * setPossibleValues it chooses among values instead: performing it pops up the labelled values
 * under the triggering component (or, without one, moves to the next value).
 */
public class PropertyAction extends DefaultAction {
	private final String property;
	private String[] values;
	private String[] labels;

	public PropertyAction(Model model, String property) {
		super(model, property);
		this.property = property;
		putValue(SELECTED_KEY, model.getBoolParam(property));
		model.getChangeListener().addPropertyChangeListener(property, evt -> {
			if (values == null) {
				putValue(SELECTED_KEY, getModel().getBoolParam(property));
			}
		});
	}

	/** The two flags of the maker's API are not used by this stand-in. */
	public PropertyAction(Model model, String property, boolean a, boolean b) {
		this(model, property);
	}

	/** Makes this a choice among {@code values}, shown with {@code labels}. */
	public void setPossibleValues(String[] values, String[] labels) {
		this.values = values;
		this.labels = labels;
		putValue(SELECTED_KEY, null);
	}

	@Override
	protected boolean perform(ActionEvent e) throws Exception {
		if (values != null) {
			return choose(e);
		}
		// A toggle button or check box has already changed its state; anything else flips it.
		boolean selected = e != null && e.getSource() instanceof AbstractButton
				? ((AbstractButton) e.getSource()).isSelected()
				: !getModel().getBoolParam(property);
		getModel().setParam(property, String.valueOf(selected));
		return true;
	}

	private boolean choose(ActionEvent e) {
		String current = getModel().getParam(property);
		if (e != null && e.getSource() instanceof Component && ((Component) e.getSource()).isShowing()) {
			JPopupMenu menu = new JPopupMenu();
			ButtonGroup group = new ButtonGroup();
			for (int i = 0; i < values.length; i++) {
				String value = values[i];
				JRadioButtonMenuItem item = new JRadioButtonMenuItem(labels[i].isEmpty() ? value : labels[i], value.equals(current));
				item.addActionListener(ev -> getModel().setParam(property, value));
				group.add(item);
				menu.add(item);
			}
			Component source = (Component) e.getSource();
			menu.show(source, 0, source.getHeight());
		} else {
			int index = java.util.Arrays.asList(values).indexOf(current);
			getModel().setParam(property, values[(index + 1) % values.length]);
		}
		return true;
	}
}
