/*
 * Ant task that creates a DefaultAction subclass by reflection and runs it inside a build. execute
 * first applies the if/unless property tests and then sends taskStarted to every registered build
 * listener. It builds the class named by actionClass through its (Model, String) constructor,
 * passing the model and the arguments string. Each nested Parameter is copied into the action with
 * putValue, and then actionPerformed is called. Failures are logged and shown in an error dialog
 * rather than rethrown, and the finally block always sends taskFinished to the listeners.
 */
package com.quabelix.antcommander.ant;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.dialogs.DialogUtils2;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.util.NoObfuscation;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Parameter;

/**
 * Invoke an Action, must be a DefaultAction and have a constructor with the
 * Model and String parameters.
 *
 */
@NoObfuscation
public class AntCommanderActionTask extends Task {

  /**
   * Nested parameter elements, each passed to the action as a name/value pair in the order they
   * were added.
   */
  private List<Parameter> params = new ArrayList<Parameter>();
  private String name = "";
  private String actionClass;
  private String arguments = "";
  private Model model;
  private String ifProperty;
  private String unlessProperty;

  public void addParameter(Parameter param) {
    params.add(param);
  }

  public void setIf(String property) {
    ifProperty = property;
  }

  public void setUnless(String property) {
    unlessProperty = property;
  }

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
    // Events are fired directly from execute, so listeners get taskStarted only after the
    // if/unless tests pass; a skipped task produces no events.
    @SuppressWarnings("unchecked")
    Vector<BuildListener> listeners = getProject().getBuildListeners();
    for (BuildListener listener : listeners) {
      listener.taskStarted(buildEvent);
    }

    // Without an explicit model, the action is bound to Model.FIRST_MODEL, which is also the model
    // used for the error dialog.
    if (model == null) {
      model = Model.FIRST_MODEL;
    }
    try {
      Class<?> actionInstanceClass = Class.forName(actionClass);
      Class<?>[] argumentTypes = new Class[] {Model.class, String.class};
      Object[] arguments2 = new Object[] {model, arguments};
      // The class needs a public constructor taking exactly (Model, String); a missing one raises
      // NoSuchMethodException, and a class that is not a DefaultAction fails the cast, both
      // handled by the catch below.
      Constructor<?> constructor = actionInstanceClass.getConstructor(argumentTypes);
      DefaultAction actionInstance = (DefaultAction) constructor.newInstance(arguments2);
      for (Parameter parameter : params) {
        actionInstance.putValue(parameter.getName(), parameter.getValue());
      }
      // Called with a null event, so the action must work from its model, its arguments and the
      // values put into it.
      actionInstance.actionPerformed(null /*actionEvent*/);
    } catch (Exception e) {
      // Any failure, including reflection errors, ends here and is not rethrown, so the build
      // carries on.
      LogManager.logError(e);
      DialogUtils2.showError(e, model);
    } finally {
      for (BuildListener listener : listeners) {
        listener.taskFinished(buildEvent);
      }
    }
  }

  public List<Parameter> getParameters() {
    return params;
  }

  public void setActionClass(String actionClass) {
    this.actionClass = actionClass;
  }

  public String getActionClass() {
    return actionClass;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setArguments(String arguments) {
    this.arguments = arguments;
  }

  public void setModel(Model model) {
    this.model = model;
  }
}
