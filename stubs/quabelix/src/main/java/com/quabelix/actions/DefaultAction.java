// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.actions;

import com.quabelix.io.LogManager;
import com.quabelix.model.Model;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * Base of the named actions. The constructor registers the action under its id in the model's
 * action context and reads its texts from the resources {@code Action.<id>.text},
 * {@code .tooltip} and {@code .accelerator}.
 */
public abstract class DefaultAction extends AbstractAction {
	private final Model<?> model;

	public DefaultAction(Model model, String id) {
		this.model = model;
		init(id);
		model.getActionContext().addAction(id, this);
	}

	protected void init(String id) {
		putValue(DEFAULT, id);
		String text = model.getRscString("Action." + id + ".text");
		putValue(NAME, text.isEmpty() ? id : text);
		String tooltip = model.getRscString("Action." + id + ".tooltip");
		if (!tooltip.isEmpty()) {
			putValue(SHORT_DESCRIPTION, tooltip);
		}
		String accelerator = model.getRscString("Action." + id + ".accelerator");
		if (!accelerator.isEmpty()) {
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(accelerator));
		}
	}

	public Model<?> getModel() {
		return model;
	}

	/** The action body; returns whether it succeeded. */
	protected abstract boolean perform(ActionEvent e) throws Exception;

	/** Called after perform with its result; fires "performed". */
	protected void afterAction(ActionEvent e, boolean success) {
		firePropertyChange("performed", !success, success);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		boolean success = false;
		try {
			success = perform(e);
		} catch (Exception ex) {
			LogManager.logError(ex);
		}
		afterAction(e, success);
	}
}
