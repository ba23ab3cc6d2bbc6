/*
 * Opens a non-modal files-share panel without OK/Cancel buttons and with its position and size
 * remembered. It shares the selected file through that panel and stops the panel's server once its
 * window is closed. archiveEntry has no per-file work.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.filesshare.ui.FilesSharePanel;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.SwingUtilities;

import org.apache.commons.vfs2.FileObject;

/**
 * Share a directory.
 */
public final class ShareDirectoryAction extends FileAction {

    public ShareDirectoryAction(Model model) {
        super(model, "ShareDirectory");
    }

    protected boolean perform(ActionEvent e) throws Exception {
        FilesSharePanel panel = new FilesSharePanel(getModel());
        panel.putClientProperty("Window.Modal", false);
        panel.putClientProperty("Window.OKCancelButtons", false);
        // Save position
        panel.putClientProperty("Window.RememberPopupsPositionAndSize", true);
        WindowUtils.showDialog(this, panel);
        panel.shareDirectory(ActionUtils.getSelectedFile(getModel()));
        // Now add listener on close => stop server
        SwingUtilities.windowForComponent(panel).addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                panel.stopServer();
            }
        });
        return true;
    }

    @Override
    public boolean archiveEntry(FileObject file, FileQueue fileQueue) throws IOException {
        // Nothing is processed per entry; each entry reports success.
        return true;
    }
}
