// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.actions;

import com.quabelix.model.Model;

import java.awt.event.ActionEvent;

/** "Repeat": performs again the last action that was performed with success. */
public class RepeatAction extends DefaultAction {

	public RepeatAction(Model model) {
		super(model, "Repeat");
	}

	@Override
	protected boolean perform(ActionEvent e) throws Exception {
		DefaultAction last = lastPerformed;
		if (last == null) {
			return false;
		}
		last.actionPerformed(e);
		return true;
	}
}
