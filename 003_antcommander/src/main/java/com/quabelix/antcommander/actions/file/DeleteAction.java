/*
 * Deletes the selected files, either permanently or by moving them to the desktop trash, depending
 * on the permanent flag. perform asks for confirmation and then queues the selection, with the
 * current directory as both source and target. archiveEntry removes one queued item and reports
 * whether anything was removed.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.io.IOUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.components.DesktopUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.provider.local.LocalFile;

/**
 * Delete or move to trash files
 */
public final class DeleteAction extends FileAction {

    /**
     * Chosen at construction; when set, confirmation is always asked and archiveEntry deletes
     * directly instead of moving to the trash.
     */
    private boolean permanent;

    public DeleteAction(Model model, String name, boolean permanent) {
        super(model, name, ActionTarget.SELECTION, ActionTarget.CREATE_FILE);
        this.permanent = permanent;
    }

    protected boolean perform(ActionEvent ae) throws Exception {
        if (!checkDirectoryWritable()) {
            return false;
        }
        Object choice;
        // Confirmation is always asked for permanent deletion, and for trashing only when the
        // AskDeleteFiles parameter is true, which is its default.
        if (permanent || getModel().getBoolParam("AskDeleteFiles", true)) {
            // Count the selected items
            int count = FileObjectUtils.countItems(ActionUtils.getSelectedFiles(getModel()));
            String message = permanent ? "DeletePermanentlyConfirm" : "DeleteConfirm";
            choice = DialogUtils.showMessage(getModel(), ActionUtils.getActionPanel(this), message, new String[]{String.valueOf(count)}).getValue();
        } else {
            // Skipping the dialog counts as a yes, so the check below passes.
            choice = JOptionPane.YES_OPTION;
        }
        // Any other dialog value, such as null from a closed dialog, leaves the files untouched.
        if (Integer.valueOf(JOptionPane.YES_OPTION).equals(choice)) {
            FileQueue fileQueue = new FileQueue();
            fileQueue.setSource(getTargetFile());
            fileQueue.setTarget(getTargetFile());
            fileQueue.addFiles(true, ActionUtils.getSelectedFiles(getModel()));
            return execute(fileQueue);
        }
        return false;
    }

    @Override
    public boolean archiveEntry(FileObject source, FileQueue queue) throws IOException {
        if (source.isFolder()) {
            // remove cached data
            FileObjectUtils.clearCaches(source);
        }
        boolean deleted;
        if (permanent) {
            // deleteAll returns how many files it removed; a result of 0 alone does not mean
            // failure, because the local fallback below may still succeed.
            int deletedFiles = source.deleteAll();
            // Remove the file from the file system cache
            source.getFileSystem().getFileSystemManager().getFilesCache().removeFile(source.getFileSystem(), source.getName());
            boolean fallbackDeleted = false;
            // For a local file that still exists after the VFS delete, the java.io file is removed
            // directly, and success is judged by refreshing and checking exists again.
            if (source.exists() && source instanceof LocalFile) {
                File f = VfsFileManager.toLocalFile(source, true);
                if (f.isDirectory()) {
                    IOUtils.deleteDirectory(f, false);
                } else {
                    f.delete();
                }
                source.refresh();
                fallbackDeleted = !source.exists();
            }
            deleted = deletedFiles > 0 || fallbackDeleted;
        } else {
            // Use the File API to move to the trash
            File file = VfsFileManager.toLocalFile(source, true);
            deleted = DesktopUtils.moveToTrash(file);
            // For objects that are not LocalFile, the trash result is replaced by deleteAll's
            // count, so those are deleted through VFS as well.
            if (!(source instanceof LocalFile)) {
                int deletedFiles = source.deleteAll();
                deleted = deletedFiles > 0;
            } else {
                // Local files are refreshed so the FileObject no longer reports the trashed file.
                source.refresh();
            }
        }
        return deleted;
    }

}
