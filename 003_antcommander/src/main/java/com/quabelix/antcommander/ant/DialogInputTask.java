/*
 * Ant task that asks the user for several property values in one dialog. At execute time, the
 * fields declared in initInputs are narrowed to those whose property is absent or not yet defined.
 * This narrowed list is exposed through getInputs to the dialog, which receives the task itself.
 * Confirmed values become new project properties, while cancelling fails the build. Build
 * listeners are notified before and after the dialog.
 */
package com.quabelix.antcommander.ant;

import com.quabelix.antcommander.dialogs.InputDialog;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;
import com.quabelix.util.NoObfuscation;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Task;

/**
 * Display a dialog with several input fields and put the result in the corresponding properties.
 *
 */
@NoObfuscation
public class DialogInputTask extends Task {

	/**
	 * Every field declared in the build file, in declaration order.
	 */
	private Vector initInputs = new Vector();
	/**
	 * Fields still needing an answer, filled during execute.
	 */
	private Vector inputs = new Vector();
	private String name = "";
	private Model model;
	private String ifProperty;
	private String unlessProperty;

	public void addInputField(InputField input) {
		initInputs.addElement(input);
	}

	public void setIf(String property) {
		ifProperty = property;
	}

	public void setUnless(String property) {
		unlessProperty = property;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute() throws BuildException {
		// Check if and unless conditions
		if (ifProperty != null && !ifProperty.equals("") && getProject().getProperty(ifProperty) == null) {
			return; // if specified and not defined, don't execute
		}
		if (unlessProperty != null && !unlessProperty.equals("") && getProject().getProperty(unlessProperty) != null) {
			return; // if specified and defined, don't execute
		}

		// Fire Start of Event
		BuildEvent buildEvent = new BuildEvent(this);
		Vector<BuildListener> listeners = getProject().getBuildListeners();
		for (BuildListener listener : listeners) {
			listener.taskStarted(buildEvent);
		}
		
		try {
			for (int i = 0; i < initInputs.size(); i++) {
				InputField inputField = (InputField) initInputs.elementAt(i);
				// A field with no property is always kept; one whose property is already defined
				// is skipped, so values set earlier are not asked again.
				if (inputField.getProperty() == null || getProject().getProperty(inputField.getProperty()) == null) {
					inputs.addElement(inputField);
				}
			}
			// Nothing left to ask, so the task returns without a dialog; the finally block still
			// fires taskFinished.
			if (inputs.isEmpty()) {
				return;
			}
			InputDialog dialog = new InputDialog(model, this);
			if (WindowUtils.showDialog(model, dialog)) {
				Hashtable values = dialog.closeWindow();
				Enumeration keys = values.keys();
				while (keys.hasMoreElements()) {
					String property = (String) keys.nextElement();
					// setNewProperty leaves an already defined property untouched, following Ant's
					// rule that properties do not change once set.
					getProject().setNewProperty(property, (String) values.get(property));
				}
			} else {
				// Cancelling aborts the build; listeners still receive taskFinished.
				throw new BuildException("Canceled by user.");
			}
		} finally {
			// Fire End of Event
			for (BuildListener listener : listeners) {
				listener.taskFinished(buildEvent);
			}
		}
	}

	public Vector getInputs() {
		return inputs;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setModel(Model model) {
		this.model = model;
	}
}
