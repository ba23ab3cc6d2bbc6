// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.actions;

import com.quabelix.model.Model;

import java.awt.event.ActionEvent;

/** A named action around a lambda, registered in the model's action context. */
public class QuickAction extends DefaultAction {
	private final ActionFunction function;

	public QuickAction(Model model, String id, ActionFunction function) {
		super(model, id);
		this.function = function;
	}

	@Override
	protected boolean perform(ActionEvent e) throws Exception {
		return function.execute();
	}
}
