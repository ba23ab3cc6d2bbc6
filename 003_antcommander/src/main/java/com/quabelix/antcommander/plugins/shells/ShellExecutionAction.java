/*
 * Runs the command typed on the last line of a ShellPanel. A drive letter such as "d:", a "cd"
 * argument or "cls" is handled here, either by moving the shared LocationModel or by clearing the
 * panel. Every other non-empty line goes to the panel's interpreter. Each accepted command is then
 * recorded in a most-recent-first history.
 */
package com.quabelix.antcommander.plugins.shells;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.dialogs.DialogUtils2;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.LocationModel;

import java.awt.event.ActionEvent;

import javax.swing.DefaultListModel;

import org.apache.commons.vfs2.FileObject;

public final class ShellExecutionAction extends DefaultAction {
    /**
     * The most recent command sits at index 0. Removing a command before inserting it keeps one
     * copy of each, so repeating an older command moves it to the front.
     */
    DefaultListModel history = new DefaultListModel();

    public ShellExecutionAction(LocationModel model) {
        super(model, "ShellExecution");
        ActionUtils.setPanelClass(this, ShellPanel.class);
    }

    protected boolean perform(ActionEvent ae) throws Exception {
        ShellPanel panel = (ShellPanel) ActionUtils.getActionPanel(this);
        String command = panel.getLastLine();
        panel.appendText("\n");
        // An empty line only echoes the newline and returns false. It is not recorded in the
        // history.
        if (command.equals("")) {
            return false;
        } else if (command.length() == 2 && command.charAt(1) == ':') {
            changeDirectory("file:///" + command.toUpperCase() + '/');
        } else if (command.startsWith("cd ")) {
            changeDirectory(command.substring(3));
        } else if (command.equals("cls")) {
            panel.clearScreen();
        } else {
            panel.getInterpreter().execute(command);
        }
        history.removeElement(command);
        history.add(0, command);
        return true;
    }

    private void changeDirectory(String directory) {
        // Move faster in the file system by changing directory from the shell
        LocationModel model = ActionUtils.getActionPanel(this).getModel();
        FileObject oldLocation = model.getLocation();
        try {
            // Try as a relative path first
            FileObject newDir = oldLocation.resolveFile(directory);
            if (newDir.exists()) {
                model.resolveLocation(newDir);
                return;
            }
            // Not a relative path, resolve it
            newDir = VfsFileManager.resolveLocation(directory, getModel());
            // If neither attempt finds an existing location, the view stays where it was and no
            // message is shown. Only exceptions reach the error dialog.
            if (newDir.exists()) {
                model.resolveLocation(newDir);
            }
        } catch (Exception ex) {
            DialogUtils2.showError(ex, getModel());
        }
    }
}
