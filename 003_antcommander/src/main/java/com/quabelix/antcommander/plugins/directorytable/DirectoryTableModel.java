package com.quabelix.antcommander.plugins.directorytable;

import com.quabelix.antcommander.file.ExcludingFileSelector;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.AsyncUIUtils;
import com.quabelix.ui.components.table.AdvancedTableModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingWorker;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelector;

/**
 * Is used as model for saving the files and their elements to be displayed
 */
public final class DirectoryTableModel extends AdvancedTableModel<FileObject> {
    /**
     * Static, so any instance asking for the same folder, selector and compressed flag joins the
     * running scan instead of starting another.
     */
    private static final Map<String, SwingWorker<FileObject[], ?>> workersByKey = new ConcurrentHashMap<>();
    
    private List<String> columnNames = new ArrayList<>(Arrays.asList("Name", "Ext", "Size", "Date", "Rename To"));

    private FileObject currentFolder;
    private volatile boolean cancelled;
    private volatile boolean loading;
    private int loads;

    /**
     * Constructor
     */
    public DirectoryTableModel() {
        setColumnNames(columnNames);
    }

    public final FileObject getCurrentFolder() {
        return currentFolder;
    }

    public final void setCurrentFolder(FileObject selectedFolder) {
        this.currentFolder = selectedFolder;
    }

    /**
     * Load the files for a specific folder and save them to the model.
     * The model is emptied first; if an error occurs, it stays empty.
     * @param selectedFolder The folder
     * @param fs the file selector
     * @param compressed if true, also list the files inside the found files recursively
     * @throws java.io.IOException if an I/O error occurs
     */
    public final void loadFiles(FileObject selectedFolder, ExcludingFileSelector fs, boolean compressed) throws IOException {
        currentFolder = selectedFolder;
        // Emptied before any check, so an unbrowsable folder or a failed scan leaves an empty
        // model rather than the old listing.
        setElements(new ArrayList<>());
        if (!FileObjectUtils.isBrowsable(selectedFolder)) {
            return;
        }
        FileObject folder = selectedFolder;
        ExcludingFileSelector fileSelector = fs;
        // The selector is part of the key through its text form, so selectors with the same text
        // share a worker.
        String key = folder.getName().getFriendlyURI() + "-" + fileSelector + (compressed ? "-compressed" : "-");
        SwingWorker<FileObject[], ?> worker = workersByKey.get(key);
        if (worker != null) {
            // Joins the running worker as the latest load, so only it shows its files.
            loading = true;
            int joined = ++loads;
            AsyncUIUtils.whenDone(worker, files -> {
                if (joined == loads) {
                    setElements(files);
                    loading = false;
                }
            });
            return;
        }
        loading = true;
        // Only the latest load shows its files: the listing of a folder left meanwhile is dropped
        int load = ++loads;

        worker = AsyncUIUtils.executeWithProgressBar(() -> {
            cancelled = false;
            FileObject[] files = folder.findFiles(fileSelector);
            if (compressed) {
                List<FileObject> found = new ArrayList<>();
                for (FileObject file: files) {
                    if (cancelled) break;

                    found.add(file);
                    List<FileObject> subFiles = findAllFiles(file, fileSelector);
                    if (!subFiles.isEmpty()) found.addAll(subFiles);
                }
                // Reset so the next scan is not stopped straight away.
                cancelled = false;
                return found.toArray(FileObject[]::new);
            }
            return files;
        },
                files -> {
                    if (load == loads) {
                        setElements(files);
                        loading = false;
                    }
                    // The key is removed on success and on failure, so a later load of the same
                    // folder scans again.
                    workersByKey.remove(key);
                },
                exception -> {
                    LogManager.logError((Exception) exception);
                    if (load == loads) {
                        loading = false;
                    }
                    workersByKey.remove(key);
                },
                () -> {
                    loading = false;
                    // Interrupting the selector stops the running findFiles; the cancelled flag
                    // stops the archive recursion.
                    fileSelector.interrupt();
                    cancelled = true;
                },
                Model.FIRST_MODEL.getRscString("Progress.Scanning.text"));

        workersByKey.put(key, worker);
    }

    private List<FileObject> findAllFiles(FileObject folder, FileSelector selector) {
        List<FileObject> found = new ArrayList<>();
        try {
            // The same object coming back means there is no archive layer, so there is nothing to
            // recurse into.
            FileObject f = VfsFileManager.toArchiveLayer(folder);
            if (f == folder || cancelled) return found; // no archive layer, it could be a simple file
            for (FileObject file: f.findFiles(selector)) {
                if (cancelled) return found;
                
                found.add(file);
                found.addAll(findAllFiles(file, selector));
            }
        } catch (Exception ex) {
            // files that can't be browsed are skipped
        }
        return found;
    }

    public final boolean isLoading() {
        return loading;
    }

}
