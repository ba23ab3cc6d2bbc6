/*
 * Opens the selected files. perform calls the public execute directly; archiveEntry does nothing
 * and returns true. In open mode with a single selection, a folder is entered, an archive is
 * entered through its archive layer, and a cluster file is opened under the clusterfile scheme.
 * Otherwise each file is handed to the OS, and folders are replaced by the files they contain. A
 * successful OS open is recorded in the "Execution" top-used tracker and counted on its bookmark.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.FileSelectors;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.file.bookmark.BookmarkFileObject;
import com.quabelix.antcommander.file.bookmark.ModelFileObject;
import com.quabelix.antcommander.file.cluster.ClusterFileObject;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.store.TopUsedTracker;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.UIUtils;
import com.quabelix.ui.components.DesktopUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.apache.commons.vfs2.FileObject;

/**
 * Execute actions, like opening files
 */
public final class ExecuteAction extends FileAction {

    /**
     * Chosen at construction; when false, every selection, including a single folder or archive,
     * goes straight to executeAll.
     */
    private boolean openMode;

    public ExecuteAction(Model model, boolean openMode) {
        super(model, openMode ? "OpenExecute" : "Execute", ActionTarget.SELECTION);
        this.openMode = openMode;
    }

    protected boolean perform(ActionEvent ev) throws IOException {
        LocationModel model = ActionUtils.getActionPanel(this).getModel();
        FileObject[] selectedFiles = model.getSelectedFiles();
        if (selectedFiles.length == 0) {
            return false;
        }
        // The "altClick" action command turns on shortenPath.
        execute(selectedFiles, model, ev.getActionCommand().equals("altClick"));
        return true;
    }

    @Override
    public boolean archiveEntry(FileObject source, FileQueue queue) throws IOException {
        return true;
    }

    /**
     * Open or execute a location or the content of a directory
     * 
     * @param selectedFiles
     * @param model         LocationModel
     * @param shortenPath   pass over single child directories
     */
    public void execute(FileObject[] selectedFiles, LocationModel model, boolean shortenPath) throws IOException {
        // Enter a folder
        if (openMode && selectedFiles.length == 1 && canExpand(selectedFiles[0])) {
            FileObject dir = selectedFiles[0];
            // Browse into the first folder child if it's alone
            while (shortenPath && FileObjectUtils.isDirectory(dir) && (!UIUtils.IS_WINDOWS || !FileObjectUtils.isSymbolicLink(dir))
                    && dir.getChildren().length == 1 && FileObjectUtils.isDirectory(dir.getChildren()[0])) {
                dir = dir.getChildren()[0];
            }
            model.resolveLocation(dir);
            return;
        }
        // Enter an archive
        if (openMode && selectedFiles.length == 1 && VfsFileManager.getSchemeOf(selectedFiles[0]) != null) {
            // A non-null scheme marks the file as an archive; the file is closed before its
            // archive layer is resolved.
            FileObject layer = VfsFileManager.toArchiveLayer(selectedFiles[0]);
            selectedFiles[0].close();
            model.resolveLocation(layer);
            return;
        }
        // Open the cluster file
        if (openMode && selectedFiles.length == 1 && selectedFiles[0] instanceof ClusterFileObject) {
            // The location is the file's encoded URI wrapped as "clusterfile:" + uri + "!/".
            model.createFile("clusterfile:" + FileObjectNames.getEncodedUri(selectedFiles[0]) + "!/");
            return;
        }
        // Open the file or the directory content in the OS
        executeAll(selectedFiles);
    }
    
    /**
     * Only types that can have children can expand; on macOS an ".app" folder is not expanded, so
     * it is opened by the OS instead.
     */
    private static boolean canExpand(FileObject fo) throws IOException {
        if (!fo.getType().hasChildren()) {
            return false;
        }
        return !UIUtils.IS_MAC_OS || !fo.getName().getBaseName().endsWith(".app");
    }

    private void executeAll(FileObject[] selectedFiles) {
        // Each file's IOException is logged, and the remaining files are still opened.
        for (FileObject selectedFile : selectedFiles) {
            try {
                executeFile(selectedFile);
            } catch (IOException e) {
                LogManager.logError(e);
            }
        }
    }

    /**
     * Open or execute a file, or the files of a directory
     *
     * @param selectedFile
     * @throws IOException
     */
    private void executeFile(FileObject selectedFile) throws IOException {
        if (!selectedFile.exists()) {
            DialogUtils.showMessage(getModel(), "LocationNotFound", new String[]{FileObjectNames.getDisplayName(selectedFile)});
            return;
        }
        // Open the files of folders, asking first when there are many
        if (canExpand(selectedFile)) {
            FileObject[] files = selectedFile.findFiles(FileSelectors.FILES_SELECTOR);
            // More than 10 files needs confirmation; 10 or fewer are opened at once. A null dialog
            // value, from a closed dialog, or the value 1 aborts.
            if (files.length > 10) {
                JOptionPane pane = DialogUtils.showMessage(getModel(), ActionUtils.getActionPanel(this), "ExecuteOpenFiles",
                        new String[]{String.valueOf(files.length), FileObjectNames.getDecodedBaseName(selectedFile)});
                if (pane.getValue() == null || pane.getValue().equals(1)) {
                    return;
                }
            }
            executeAll(files);
            return;
        }
        // Ask OS to open the file
        if (DesktopUtils.open(VfsFileManager.toLocalFile(selectedFile, true))) {
            TopUsedTracker.forName(getModel(), "Execution").recordFile(selectedFile);
            if (selectedFile instanceof ModelFileObject) {
                ((ModelFileObject) selectedFile).getBookmark().countAccess();
            }
            if (selectedFile instanceof BookmarkFileObject) {
                ((BookmarkFileObject) selectedFile).getBookmark().countAccess();
            }
        }
    }

}
