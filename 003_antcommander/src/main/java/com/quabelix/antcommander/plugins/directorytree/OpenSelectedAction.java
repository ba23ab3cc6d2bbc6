/*
 * Opens the tree's selected node, triggered by Enter and by double-clicks from
 * TreeSelectionHandler. A folder or zip becomes the panel's new location. Any other file is opened
 * in a new panel by a FileOpenAction whose PanelArguments name the file's encoded URI.
 */
package com.quabelix.antcommander.plugins.directorytree;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.FileOpenAction;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.tree.TreePath;

import org.apache.commons.vfs2.FileObject;

public final class OpenSelectedAction extends DefaultAction {

    private final DirectoryTreePanel panel;

    public OpenSelectedAction(DirectoryTreePanel panel) {
        super(panel.getModel(), "TreeExecute");
        this.panel = panel;
    }

    protected final boolean perform(ActionEvent ae) throws IOException {
        // Only the first selected path is used; with nothing selected the action reports false.
        TreePath selectedPath = panel.getTree().getSelectionPath();
        if (selectedPath == null) {
            return false;
        }
        FileObject selectedFile = (FileObject) selectedPath.getLastPathComponent();
        if (FileObjectUtils.isDirOrZip(selectedFile)) {
            panel.getModel().resolveLocation(selectedFile);
        } else {
            // Not a directory: open it in a new panel
            String encodedFileUri = FileObjectNames.getEncodedUri(selectedFile);
            FileOpenAction fileOpenAction = new FileOpenAction(getModel(), "AddPanel");
            fileOpenAction.putValue("PanelArguments", "Location=" + encodedFileUri);
            fileOpenAction.actionPerformed(ae);
        }
        return true;
    }

}
