/*
 * Copies each selected file's last-modified time onto its counterpart at a chosen destination.
 * perform builds the request and child lister in the same way as a copy, and archiveEntry sets the
 * target's time from the source's.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.model.Model;

import java.awt.event.ActionEvent;
import java.io.IOException;

import org.apache.commons.vfs2.FileObject;

/**
 * Copy last modification time from selected files
 *
 */
public final class CopyLastModifiedAction extends FileAction {

    public CopyLastModifiedAction(Model model) {
        super(model, "CopyLastModified", ActionTarget.CREATE_FILE, ActionTarget.SELECTION);
        putValue("DestinationType", "");
        putValue("ChooseButton", getText("Button"));
    }

    @Override
    protected boolean perform(ActionEvent e) throws Exception {
        FileQueue queue = createRequest();
        if (queue == null) {
            return false;
        }
        queue.setChildLister(childLister(queue));
        return execute(queue);
    }

    @Override
    public boolean archiveEntry(FileObject file, FileQueue queue) throws IOException {
        FileObject target = queue.getFirstMappedChild(file);
        // Files with no mapped target, or whose target does not exist, are skipped; no file is
        // ever created.
        if (target == null || !target.exists()) {
            return false;
        }
        FileObjectUtils2.setLastModifiedTime(target, FileObjectUtils2.getLastModifiedTime(file));
        return true;
    }
}
