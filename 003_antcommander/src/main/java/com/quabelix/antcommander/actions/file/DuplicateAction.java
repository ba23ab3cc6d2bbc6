/*
 * Copies files under new names. perform asks for names in a text-area dialog and sets a child
 * lister that maps each queued file to its copies. With one file selected, each entered name plus
 * the original extension becomes a file in the current directory. With several selected, each
 * entered string is inserted between every file's name stem and its extension, in that file's
 * parent. archiveEntry copies the source to every mapped target.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.FileSelectors;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.util.CollectionUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import org.apache.commons.vfs2.FileObject;

/**
 * Duplicate file to new names
 */
public final class DuplicateAction extends FileAction {

    public DuplicateAction(Model model) {
        super(model, "DuplicateFiles", ActionTarget.CREATE_FILE, ActionTarget.SELECTION);
    }

    protected boolean perform(ActionEvent ae) throws Exception {
        if (!checkDirectoryWritable()) {
            return false;
        }
        FileQueue fileQueue = new FileQueue();
        fileQueue.setSource(getTargetFile());
        fileQueue.setTarget(getTargetFile());
        // The single-file mode applies only when exactly one file is selected.
        boolean oneFile = ActionUtils.getSelectedFiles(getModel()).length == 1;
        if (oneFile) {
            // duplicate one single file to different names
            FileObject source = ActionUtils.getSelectedFiles(getModel())[0];
            String basename = source.getName().getBaseName();
            // A leading dot, as in ".bashrc", is not treated as an extension, so dotIndex 0
            // becomes -1 and the extension is empty; "report.pdf" gives ".pdf".
            int dotIndex = basename.lastIndexOf(".");
            if (dotIndex == 0) {
                dotIndex = -1;
            }
            String extension = dotIndex == -1 ? "" : basename.substring(dotIndex);
            List<String> newNames = DialogUtils.showTextAreaDialog(getModel(), ActionUtils.getActionPanel(this), "DuplicateFile", null, new Action[0]);
            if (newNames.isEmpty()) {
                return false;
            }
            // Names resolve against the queue source, which is the current directory: "copy1" for
            // report.pdf gives copy1.pdf there.
            List<FileObject> targetFiles = CollectionUtils.safeConvert(newNames, name -> fileQueue.getSource().resolveFile(name + extension));
            // The targets are computed once, so the lister returns the same list for any argument.
            fileQueue.setChildLister(src -> targetFiles);
            fileQueue.addFiles(true, new FileObject[]{source});
        } else {
            // duplicate several files into several new names
            List<String> newNames = DialogUtils.showTextAreaDialog(getModel(), ActionUtils.getActionPanel(this), "DuplicateFiles", null, new Action[0]);
            if (newNames.isEmpty()) {
                return false;
            }
            fileQueue.addFiles(true, ActionUtils.getSelectedFiles(getModel()));
            // The targets are computed per file: "a.txt" with names "_1" and "_2" gives a_1.txt
            // and a_2.txt, and ".env" gives .env_1.
            fileQueue.setChildLister(src -> {
                List<FileObject> targetFiles = new ArrayList<>();
                String basename = src.getName().getBaseName();
                int dotIndex = basename.lastIndexOf(".");
                if (dotIndex == 0) {
                    dotIndex = -1;
                }
                String name = basename.substring(0, dotIndex == -1 ? basename.length() : dotIndex);
                String extension = dotIndex == -1 ? "" : basename.substring(dotIndex);
                FileObject parent = src.getParent();
                for (String newName : newNames) {
                    targetFiles.add(parent.resolveFile(name + newName + extension));
                }
                return targetFiles;
            });
        }
        return execute(fileQueue);
    }

    @Override
    public boolean archiveEntry(FileObject source, FileQueue queue) throws IOException {
        List<FileObject> targetFiles = queue.getMappedChildren(source);
        for (FileObject targetFile : targetFiles) {
            // Each target is copied from the source separately, and ALL_SELECTOR copies a folder's
            // whole tree; failures propagate as IOException rather than false.
            targetFile.copyFrom(source, FileSelectors.ALL_SELECTOR);
        }
        return true;
    }

}
