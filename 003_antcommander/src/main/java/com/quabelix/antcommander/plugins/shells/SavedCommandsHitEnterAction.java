/*
 * Toggle action that copies its button's selected state into the list's HitEnter client property.
 * SavedCommandsAction.runCommand reads that property to choose between executing a command and
 * only inserting it.
 */
package com.quabelix.antcommander.plugins.shells;

import com.quabelix.actions.QuickAction;
import com.quabelix.model.Model;
import com.quabelix.ui.components.AdvancedList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;

final class SavedCommandsHitEnterAction extends QuickAction {

	private AdvancedList list;

	SavedCommandsHitEnterAction(SavedCommandsAction savedCommandsAction, Model model, String value, ActionListener listener,
			AdvancedList list) {
		super(model, value, listener);
		this.list = list;
	}

	@Override
	protected final boolean perform(ActionEvent ae) throws Exception {
		// The event source must be the toggle button, or the cast fails.
		var toggle = (AbstractButton)ae.getSource();
		list.putClientProperty("HitEnter", toggle.isSelected());
		return true;
	}
}
