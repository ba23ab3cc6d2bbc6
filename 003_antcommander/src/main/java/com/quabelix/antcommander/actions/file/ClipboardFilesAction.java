/*
 * One class serves three actions selected by the action name. "CutFiles" and
 * "CopyFilesToClipboard" put the selected files on the system clipboard as a
 * FileObjectTransferable flagged as a cut or a copy. "PasteFiles" hands the clipboard contents to
 * the directory table's transfer handler. perform builds no file queue, and archiveEntry returns
 * true without touching the file.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectTransferable;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.plugins.directorytable.DirectoryTablePanel;
import com.quabelix.io.TransferableUtils;
import com.quabelix.model.Model;

import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.JTable;
import javax.swing.TransferHandler;

import org.apache.commons.vfs2.FileObject;

/**
 * Cut, copy and paste files
 *
 */
public final class ClipboardFilesAction extends FileAction {

    public ClipboardFilesAction(Model model, String action) {
        // Paste needs only CREATE_FILE, cut needs SELECTION and CREATE_FILE, and any other name
        // needs SELECTION only.
        super(model, action, action.equals("PasteFiles") ? new ActionTarget[]{ActionTarget.CREATE_FILE} : action.equals("CutFiles") ? new ActionTarget[]{ActionTarget.SELECTION, ActionTarget.CREATE_FILE} : new ActionTarget[]{ActionTarget.SELECTION});
    }

    @Override
    protected boolean perform(ActionEvent e) throws Exception {
        // The "Default" value holds the action name; any name other than the three makes perform
        // do nothing and return false.
        boolean cut = getValue("Default").equals("CutFiles");
        boolean copy = getValue("Default").equals("CopyFilesToClipboard");
        boolean paste = getValue("Default").equals("PasteFiles");
        if (cut || copy) {
            FileObject[] selectedFiles = ActionUtils.getSelectedFiles(getModel());
            Transferable tr = new FileObjectTransferable(getTargetFile(), selectedFiles, cut);
            TransferableUtils.copyToClipboard(tr);
        }
        if (paste) {
            if (!checkDirectoryWritable()) {
                return false;
            }
            // Assumes the action's panel is a DirectoryTablePanel. Pasting goes through the
            // table's import path, so it is handled like dropping the clipboard contents onto the
            // table.
            DirectoryTablePanel dtPanel = (DirectoryTablePanel) ActionUtils.getActionPanel(this);
            JTable table = dtPanel.getTable();
            Transferable cb = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            table.getTransferHandler().importData(new TransferHandler.TransferSupport(table, cb));
        }
        return cut || copy || paste;
    }

    @Override
    public boolean archiveEntry(FileObject file, FileQueue queue) throws IOException {
        return true;
    }
}
