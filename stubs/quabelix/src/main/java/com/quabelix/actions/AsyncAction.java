// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.actions;

import com.quabelix.io.LogManager;
import com.quabelix.model.Model;

import java.awt.event.ActionEvent;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * An action that computes in the background (a SwingWorker) and then hands the result to
 * computationDone on the event thread, where getActionEvent() is still the triggering event.
 */
public abstract class AsyncAction<T> extends DefaultAction {

	public AsyncAction(Model model, String id) {
		super(model, id);
	}

	protected abstract Object computeInBackground() throws Exception;

	protected abstract void computationDone(Object data);

	@Override
	protected boolean perform(ActionEvent e) throws Exception {
		new SwingWorker<Object, Void>() {
			@Override
			protected Object doInBackground() throws Exception {
				return computeInBackground();
			}

			@Override
			protected void done() {
				try {
					computationDone(get());
				} catch (ExecutionException ex) {
					LogManager.showError(getModel(), ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex);
				} catch (InterruptedException ex) {
					LogManager.logError(ex);
				}
			}
		}.execute();
		return true;
	}
}
