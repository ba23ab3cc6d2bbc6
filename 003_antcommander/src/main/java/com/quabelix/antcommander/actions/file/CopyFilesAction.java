/*
 * Copies selected files to a chosen destination, or to the opposite panel when built with two
 * panels. perform gets the request from createRequest and attaches the child lister. archiveEntry
 * copies each file to its first mapped child through copyFile. copyFile uses java.nio for
 * local-to-local copies outside UNC shares, uses VFS copyFrom otherwise, and then copies the
 * timestamps.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.model.Model;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.provider.local.LocalFile;

/**
 * Copy selected files to a new target destination
 *
 */
public final class CopyFilesAction extends FileAction {

    public CopyFilesAction(Model model) {
        this(model, "CopyFiles");
    }

    public CopyFilesAction(Model model, String name) {
        super(model, name, ActionTarget.SELECTION);
        putValue("DestinationType", "");
        putValue("ChooseTitle", getText("Title"));
        putValue("ChooseButton", getText("Button"));
    }

    public CopyFilesAction(Model model, ViewPanel leftPanel, ViewPanel rightPanel, ActionUtils.Direction direction) {
        super(model, "CopyFiles", leftPanel, rightPanel, direction, ActionTarget.SELECTION);
        // Whenever the right panel changes location, the action is re-enabled or disabled
        // depending on whether a transfer between the two panels is possible.
        rightPanel.getModel().getChangeListener().addPropertyChangeListener("Location", ev -> this.setEnabled(ActionUtils.canTransfer(leftPanel, rightPanel, true)));
    }

    @Override
    protected boolean perform(ActionEvent e) throws Exception {
        FileQueue queue = createRequest();
        // A null request means the destination choice was cancelled.
        if (queue == null) {
            return false;
        }
        queue.setChildLister(childLister(queue));
        return execute(queue);
    }

    @Override
    public boolean archiveEntry(FileObject file, FileQueue queue) throws IOException {
        FileObject target = queue.getFirstMappedChild(file);
        return copyFile(file, target);
    }

    static boolean copyFile(FileObject source, FileObject target) throws IOException {
        // A missing target, or one with the same name as the source, returns false without writing
        // anything.
        if (target == null || target.getName().equals(source.getName())) {
            return false; // avoid copy to self
        }
        // An existing folder at the target is never overwritten by a file copy.
        if (target.exists() && target.isFolder()) {
            return false;
        }
        if ((source instanceof LocalFile) && (target instanceof LocalFile)) {
            if (!target.getName().getRootURI().startsWith("file:////")) { // avoid UNC folder
                Path sourcePath = VfsFileManager.toLocalFile(source, true).toPath();
                Path targetPath = VfsFileManager.toLocalFile(target, true).toPath();
                // For a directory only the folder itself is created here; its contents are not
                // copied by this call.
                if (FileObjectUtils.isDirectory(source)) {
                    Files.createDirectories(targetPath);
                } else {
                    Files.createDirectories(targetPath.getParent());
                    // Missing parent folders are created first; an existing target file is
                    // replaced and file attributes are copied along with it.
                    Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
                // Refresh so VFS sees the file that java.nio wrote behind its back.
                target.refresh();
            } else {
                // SELECT_SELF copies only this file, not its descendants.
                target.copyFrom(source, Selectors.SELECT_SELF);
                target.setExecutable(source.isExecutable(), false);
            }
        } else {
            if (target.getClass().getSimpleName().equals("S3FileObject")) {
                // S3 targets get the content length set before the copy
                target.getContent().setAttribute("Content-Length", FileObjectUtils.getFilesSize(source));
            }
            target.copyFrom(source, Selectors.SELECT_SELF);
            target.setExecutable(source.isExecutable(), false);
        }
        // Timestamps are copied after every successful copy, whichever branch performed it.
        FileObjectUtils2.copyTimestamps(source, target);
        return true;
    }
}
