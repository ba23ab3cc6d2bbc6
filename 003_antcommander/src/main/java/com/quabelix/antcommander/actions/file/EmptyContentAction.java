/*
 * Truncates each selected file to zero bytes in place. perform queues the createRequest result
 * with the target set to the source. archiveEntry writes an empty byte array and then clears the
 * file's cached data.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.model.Model;

import java.awt.event.ActionEvent;
import java.io.IOException;

import org.apache.commons.vfs2.FileObject;

/**
 * Empty content of files
 */
public final class EmptyContentAction extends FileAction {

    public EmptyContentAction(Model model) {
        super(model, "EmptyContent", ActionTarget.SELECTION, ActionTarget.CREATE_FILE);
    }

    protected boolean perform(ActionEvent ae) throws Exception {
        FileQueue fileQueue = createRequest();
        // The content is rewritten where it is, so the target is the source directory itself.
        fileQueue.setTarget(fileQueue.getSource());
        return execute(fileQueue);
    }

    @Override
    public boolean archiveEntry(FileObject source, FileQueue queue) throws IOException {
        VfsFileManager.writeBytes(source, new byte[0]);
        // remove cached data of the file
        FileObjectUtils.clearCaches(source);
        return true;
    }

}
