/*
 * Renames the first selected file through a one-field input dialog and runs the rename through the
 * shared file-queue machinery. perform collects the new name, resolves it beside the file and
 * installs a child lister that maps the file to that single target. archiveEntry then reads that
 * mapping back and moves the file, and finish reselects the renamed file in the panel.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.FileSystemUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.Action;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;

/**
 * Rename files.
 */
public final class RenameFileAction extends FileAction {

    public RenameFileAction(Model model) {
        super(model, "RenameFile", ActionTarget.SELECTION, ActionTarget.CREATE_FILE);
    }

    protected boolean perform(ActionEvent e) throws Exception {
        if (!checkDirectoryWritable()) {
            return false;
        }
        // Only the first selected file is renamed, even when several are selected.
        FileObject file = ActionUtils.getSelectedFiles(getModel())[0];
        String baseName = FileObjectNames.getDecodedBaseName(file);
        // The dialog field is prefilled with the current decoded base name through this model
        // param.
        getModel().setParam("TextField.RenameFileName.Value", baseName);
        String newName = DialogUtils.showInputDialog(getModel(), ActionUtils.getActionPanel(this), "RenameFileName", null, new Action[0]);
        if (StringUtils.isBlank(newName)) {
            return false;
        }
        FileQueue fileQueue = new FileQueue();
        fileQueue.setSource(getTargetFile());
        fileQueue.addFiles(true, new FileObject[]{file});
        fileQueue.setTarget(getTargetFile());
        // The name is resolved against the file's parent, and the lister below returns this one
        // object for any queued file, which archiveEntry reads back through getFirstMappedChild.
        FileObject newFile = file.getParent().resolveFile(newName);
        fileQueue.setChildLister(f -> List.of(newFile));
        return execute(fileQueue);
    }

    @Override
    public boolean archiveEntry(FileObject file, FileQueue fileQueue) throws IOException {
        FileObject newFile = fileQueue.getFirstMappedChild(file);
        if (FileSystemUtils.canRenameFile(file, newFile)) {
            // Creates the target's parent when the new name resolves into a folder that does not
            // exist yet.
            if (!newFile.getParent().exists()) {
                newFile.getParent().createFolder();
            }
            file.moveTo(newFile);
            FileObjectUtils.clearCaches(file);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void finish(FileQueue fileQueue) {
        List<FileName> fileNames = CollectionUtils.convert(fileQueue.getSelectedFiles(), FileObject::getName);
        FileObject selectedFile = ActionUtils.getSelectedFile(getModel());
        // When the panel's current file was part of the rename, selection moves to its new object;
        // otherwise the default finish runs.
        if (fileNames.contains(selectedFile.getName())) {
            FileObject newFile = fileQueue.getFirstMappedChild(selectedFile);
            ActionUtils.getActionPanel(this).getModel().selectFile(newFile);
        } else {
            super.finish(fileQueue);
        }
    }
}
