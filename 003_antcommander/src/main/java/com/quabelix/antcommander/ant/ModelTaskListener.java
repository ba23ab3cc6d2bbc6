/*
 * Connects an Ant build to the application. Error, warning and info messages go to the application
 * log, and tasks of the two model-aware types receive the model when they start. Every other build
 * event is ignored.
 */
package com.quabelix.antcommander.ant;

import com.quabelix.io.LogManager;
import com.quabelix.model.Model;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Build listener that logs the Ant messages and passes the model to the tasks that need it.
 */
public final class ModelTaskListener implements BuildListener {

	private Model model;

	public ModelTaskListener(Model model) {
		this.model = model;
	}

	public final void buildStarted(BuildEvent event) {
	}

	public final void buildFinished(BuildEvent event) {
	}

	public final void messageLogged(BuildEvent event) {
		// Ant priorities grow less urgent as the number rises, so this keeps error, warning and
		// info messages and drops verbose and debug ones.
		if (event.getPriority() <= Project.MSG_INFO) {
			LogManager.logInfo(event.getMessage());
		}
	}

	public final void targetStarted(BuildEvent event) {
	}

	public final void targetFinished(BuildEvent event) {
	}

	/**
	 * Ant fires this before the task executes, so the model is in place when the task runs. The
	 * two checks are independent, so a task of both types gets the model twice.
	 */
	public final void taskStarted(BuildEvent event) {
		Task task = event.getTask();
		if (task instanceof DialogInputTask) {
			DialogInputTask inputTask = (DialogInputTask) task;
			inputTask.setModel(model);
		}
		if (task instanceof AntCommanderActionTask) {
			((AntCommanderActionTask) task).setModel(model);
		}
	}

	public final void taskFinished(BuildEvent event) {
	}
}
