// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.actions;

import com.quabelix.model.Model;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A named action around a lambda: a function returning its success, or a listener. With a model
 * it is registered in the model's action context; without one it only carries its id.
 */
public class QuickAction extends DefaultAction {
	private final ActionFunction function;
	private final ActionListener listener;

	public QuickAction(Model model, String id, ActionFunction function) {
		super(model, id);
		this.function = function;
		this.listener = null;
	}

	public QuickAction(Model model, String id, ActionListener listener) {
		super(model, id);
		this.function = null;
		this.listener = listener;
	}

	public QuickAction(String id, ActionFunction function) {
		this(null, id, function);
	}

	public QuickAction(String id, ActionListener listener) {
		this(null, id, listener);
	}

	@Override
	protected boolean perform(ActionEvent e) throws Exception {
		if (function != null) {
			return function.execute();
		}
		listener.actionPerformed(e);
		return true;
	}
}
