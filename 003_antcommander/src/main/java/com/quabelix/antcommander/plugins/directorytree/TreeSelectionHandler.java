/*
 * Mirrors the tree's selection into the LocationModel and reacts to mouse clicks on the tree. When
 * DynamicClick is 1, the default, each newly selected node is also shown as the location of
 * another view panel, normally this panel's neighbour. Ctrl-click adds the clicked row to the
 * selection, Alt-click expands the selected path, and a double-click runs OpenSelectedAction.
 */
package com.quabelix.antcommander.plugins.directorytree;

import com.quabelix.antcommander.dialogs.DialogUtils2;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.ViewPanel;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.apache.commons.vfs2.FileObject;

public final class TreeSelectionHandler extends MouseAdapter implements TreeSelectionListener {

    private LocationModel model;
    private DirectoryTreePanel panel;

    public TreeSelectionHandler(DirectoryTreePanel view) {
        super();
        this.panel = view;
        this.model = view.getModel();
    }

    @Override
    public final void valueChanged(TreeSelectionEvent tse) {
        // DirectoryTreePanel.expandTree sets this flag while it selects rows itself, and those
        // changes are not propagated.
        if (model.getBoolParam("Expanding")) {
            return;
        }
        TreePath[] paths = panel.getTree().getSelectionPaths();
        FileObject[] selectedFiles;
        // No selection is stored as an empty array, never null.
        if (paths == null || paths.length == 0) {
            selectedFiles = new FileObject[0];
        } else {
            selectedFiles = new FileObject[paths.length];
            for (int i = 0; i < paths.length; i++) {
                selectedFiles[i] = (FileObject) paths[i].getLastPathComponent();
            }
        }
        model.setSelectedFiles(selectedFiles);

        // A deselection only updates the selected files; the neighbour panel follows only added
        // paths.
        if (!tse.isAddedPath()) {
            return;
        }
        int panelOption = model.getIntParam("DynamicClick", 1);
        if (panelOption != 1) {
            return;
        }
        FileObject selectedFile = (FileObject) tse.getPath().getLastPathComponent();
        // If the event's source lies in no view panel or in this one, the panel manager's
        // neighbour is used; if there is none either, nothing happens.
        ViewPanel targetPanel = DialogUtils2.findViewPanel((JComponent) tse.getSource());
        if (targetPanel == null || targetPanel == this.panel) {
            targetPanel = ActionUtils.getPanelManager(model).getNeighbourPanel(panel);
        }
        if (targetPanel == null) {
            return;
        }
        try {
            // The file is passed through toArchiveLayer before it becomes the other panel's
            // location.
            FileObject resolvedFile = VfsFileManager.toArchiveLayer(selectedFile);
            targetPanel.getModel().resolveLocation(resolvedFile);
        } catch (Exception ex) {
            // The location can't be shown in the other panel; ignore
        }
    }

    @Override
    public final void mouseClicked(MouseEvent me) {
        // Alt-click falls through to the double-click check, while Ctrl-click returns early, so a
        // Ctrl double-click never opens anything.
        if (me.isAltDown()) {
            panel.getTree().expandPath(panel.getTree().getSelectionPath());
        } else if (me.isControlDown()) {
            TreePath currentPath = panel.getTree().getPathForLocation(me.getX(), me.getY());
            panel.getTree().addSelectionPath(currentPath);
            return;
        }
        if (me.getClickCount() != 2) {
            return;
        }
        OpenSelectedAction fileOpenAction = new OpenSelectedAction(panel);
        // The synthetic event keeps the mouse event's source, time and modifiers.
        fileOpenAction.actionPerformed(new ActionEvent(me.getSource(), me.getID() + 1, "Click", me.getWhen(), me.getModifiers()));
    }

}
