/*
 * Replaces the extension of each selected file by moving it to a renamed sibling. perform checks
 * the first selected file for write access, asks for the new extension and queues the selection
 * with a child lister that maps each file to its new name. archiveEntry then moves each file to
 * that mapped name, but only within the same file system.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.FileSystemUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.util.UnsafeFunction;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.Action;

import org.apache.commons.vfs2.FileObject;

/**
 * Capture a file name extension to replace the current one.
 */
public final class RenameExtensionAction extends FileAction {

    public RenameExtensionAction(Model model) {
        // Enabled only with a selection in a writable location.
        super(model, "RenameExtension", ActionTarget.SELECTION, ActionTarget.CREATE_FILE);
    }

    protected final boolean perform(ActionEvent ae) throws Exception {
        if (!checkDirectoryWritable()) {
            return false;
        }
        // An empty answer is accepted and strips the extension; only null means cancel.
        String newExtension = DialogUtils.showInputDialog(getModel(), ActionUtils.getActionPanel(this), "RenameExtensionName", null, new Action[0]);
        if (newExtension == null) { // Special null value means canceled
            return false;
        }
        FileQueue queue = new FileQueue();
        // The source and target are both the folder of the first selected file.
        queue.setSource(getTargetFile());
        queue.addFiles(true, ActionUtils.getSelectedFiles(getModel()));
        queue.setTarget(getTargetFile());
        queue.setChildLister((UnsafeFunction<FileObject, List<FileObject>>) (FileObject f) -> List.of(renamedFile(f, newExtension)));
        return execute(queue);
    }

    /**
     * Example: "a.tar.gz" with "zip" becomes "a.tar.zip", and "a.txt" with an empty extension
     * becomes "a". A leading dot is not an extension, so ".bashrc" becomes ".bashrc.zip". If the
     * parent cannot be read, the file itself is returned.
     */
    private static FileObject renamedFile(FileObject file, String newExtension) {
        try {
            String baseName = file.getName().getBaseName();
            int extensionIndex = baseName.lastIndexOf(".");
            String currentName = extensionIndex > 0 ? baseName.substring(0, extensionIndex) : baseName;
            String destinationBaseName = newExtension.isEmpty() ? currentName : currentName + "." + newExtension;
            return file.getParent().resolveFile(destinationBaseName);
        } catch(IOException e) {
            return file;
        }
    }

    @Override
    public final boolean archiveEntry(FileObject sourceFile, FileQueue queue) throws IOException {
        // The target is the queue's mapping for this file, which comes from the child lister set
        // in perform.
        FileObject targetFile = queue.getFirstMappedChild(sourceFile);
        // Do not rename across file systems
        if(FileSystemUtils.isSameFileSystem(sourceFile, targetFile)) {
            sourceFile.moveTo(targetFile);
            FileObjectUtils.clearCaches(sourceFile);
            return true;
        } else {
            // A false result reports the file as not processed; the file stays where it is.
            return false;
        }
    }
}
