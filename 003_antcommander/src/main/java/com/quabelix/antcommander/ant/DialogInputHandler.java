package com.quabelix.antcommander.ant;

import com.quabelix.antcommander.dialogs.InputDialog;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;
import com.quabelix.util.NoObfuscationName;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.input.InputHandler;
import org.apache.tools.ant.input.InputRequest;

/**
 * Input handler that show a dialog to get the answer from the user. This replace the default input handler that reads from System.in.
 *
 */
@NoObfuscationName
public class DialogInputHandler implements InputHandler {

  private Model model;

  public DialogInputHandler(Model model) {
    this.model = model;
  }

  @Override
  public void handleInput(InputRequest inputRequest) throws BuildException {
    InputField field = new InputField(inputRequest.getPrompt(), "answer");
    InputDialog dialog = new InputDialog(model, "Ant question", field);
    if (WindowUtils.showDialog(model, dialog)) {
      inputRequest.setInput(dialog.getValue("answer"));
    } else {
      throw new BuildException("Canceled by user.");
    }
  }
}
