/*
 * Ant task that refreshes the source panel, the destination panel or both, through ActionUtils. It
 * uses the model it was given, or the first model when none was set. The static reloadPanel
 * configures and runs one directly from Java.
 */
package com.quabelix.antcommander.ant;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.model.Model;
import com.quabelix.util.NoObfuscation;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant Task to reload the source and/or destination panel.
 */
@NoObfuscation
public class ReloadPanelTask extends Task {
	/**
	 * By default only the source panel is refreshed.
	 */
	private boolean source = true;
	private boolean destination = false;
	private Model model;
	
	@Override
	public void execute() throws BuildException {
		// Used when no listener or caller supplied a model. The fallback is then kept for later
		// runs of the same instance.
		if (model == null) {
			model = Model.FIRST_MODEL;
		}
		ActionUtils.refreshPanels(model, source, destination);
	}
	
	/**
	 * Runs the task outside any Ant build, with the three values set explicitly.
	 */
	public static void reloadPanel(Model model, boolean source, boolean destination) {
		ReloadPanelTask task = new ReloadPanelTask();
		task.setModel(model);
		task.setSource(source);
		task.setDestination(destination);
		task.execute();
	}

	public boolean isSource() {
		return source;
	}

	public void setSource(boolean source) {
		this.source = source;
	}

	public boolean isDestination() {
		return destination;
	}

	public void setDestination(boolean destination) {
		this.destination = destination;
	}
	
	public void setModel(Model model) {
		this.model = model;
	}
}
