/*
 * Opens a dialog that compares two directories: the file selected in the model and the target file
 * derived from this action.
 */
package com.quabelix.antcommander.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.browse.DiffDirectoriesPanel;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;

import java.awt.event.ActionEvent;

import org.apache.commons.vfs2.FileObject;

/**
 * Action to compare full contents of two directories.
 */
public final class DiffDirectoriesAction extends DefaultAction {
    
    public DiffDirectoriesAction(Model model) {
        super(model, "DiffDirectories");
    }

    @Override
    protected boolean perform(ActionEvent evt) throws Exception {
        FileObject firstDir = ActionUtils.getSelectedFile(getModel());
        FileObject secondDir = ActionUtils.getTargetFile(this);
        // Display diff directory panel with two dirs
        DiffDirectoriesPanel diffPanel = new DiffDirectoriesPanel(getModel(), firstDir, secondDir);
        // The dialog result is ignored, so the action counts as performed even when the dialog is
        // cancelled.
        WindowUtils.showDialog(getModel(), diffPanel);
        return true;
    }

}
