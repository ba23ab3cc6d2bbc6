/*
 * Runs a FileAction over a FileQueue on a background SwingWorker and shows the queue's progress
 * panel in one shared internal frame on the main window's layered pane. execute does the checks on
 * the calling thread: it confirms mappings, rejects an empty queue, checks that the transfer is
 * allowed, then adds the panel and starts the worker. The worker calls runActions, which hands
 * each file to processFile and collects failures in the queue's "Errors" property. When the worker
 * ends, done() calls finish, which removes the panel, lets the action finish and shows any
 * collected errors in a table dialog.
 */
package com.quabelix.antcommander.file;

import com.quabelix.antcommander.actions.file.FileAction;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.table.AdvancedTable;
import com.quabelix.ui.components.table.AdvancedTableModel;
import com.quabelix.ui.components.table.RendererFactory;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.provider.local.LocalFile;

/**
 * Class managing asynchronized file actions
 * * Shows their progress panels in a JInternalFrame
 *
 */
public final class FileOperationManager {

    /**
     * Created by the first getInstance call and reused afterwards, so the model passed to later
     * calls is ignored.
     */
    private static FileOperationManager instance;

    private Model model;
    private JInternalFrame window;
    private JPanel panel;


    /**
     * The frame is resizable but not closable, maximizable or iconifiable, and stays hidden until
     * execute shows it.
     */
    private FileOperationManager(Model model) {
        this.model = model;
        String title = model.getRscString("FileOperationManager.Window.Title");
        window = new JInternalFrame(title, true, false, false, false);
        panel = new JPanel(new MigLayout());
        panel.putClientProperty("Window.Title", title);
        window.add(panel);
        window.setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
        window.setVisible(false);
        model.getApp().getMainFrame().getLayeredPane().add(window);
}


    /**
     * Only on the first call, a LocationModel is replaced by its parent before being stored, so
     * the manager keeps the parent model.
     */
    public static FileOperationManager getInstance(Model model) {
        if (instance == null) {
            Model parent = model;
            if (parent instanceof LocationModel) {
                parent = parent.getParent();
            }
            instance = new FileOperationManager(parent);
        }
        return instance;
    }

    /**
     * Performs the file action if the conditions are met
     * @return True if executed, false if not confirmed, queue is empty, or the transfer isn't allowed
     */
    public final boolean execute(final FileAction action, final FileQueue queue) {
        // Any early return happens before a panel is added or a worker started, so a refused
        // action leaves no trace in the window.
        boolean canBeProcessed;
        try {
            canBeProcessed = queue.confirmMappings(model);
            // Fails when the user declines the mappings, or when both the selected and the pending
            // lists are empty.
            if (!canBeProcessed ||
                    (queue.getSelectedFiles().isEmpty() && queue.getPendingFiles().isEmpty())) {
                return false;
            }
            canBeProcessed = FileSystemUtils.checkTransferAllowed(model, queue);
            if (!canBeProcessed) {
                return false;
            }
            JPanel fileActionPanel = queue.createProgressPanel();
            // The MigLayout constraints put each progress panel on its own row, stretched to the
            // window width.
            panel.add(fileActionPanel, "growx, pushx, wrap");
            window.pack();
            if (!window.isVisible()) {
                // Placed at the top right, 20 px from the right edge only when the window first
                // appears, e.g. main frame 1200 wide and window 300 wide gives x = 880; a window
                // already shown keeps its place.
                window.setLocation(model.getApp().getMainFrame().getWidth() - window.getWidth() - 20, 0);
                window.setVisible(true);
            }
        } catch (IOException e) {
            LogManager.logError(e);
            return false;
        }
        // doInBackground runs off the event thread, while done() runs on the event thread after
        // the background work ends.
        SwingWorker fileActionWorker = new SwingWorker() {

            @Override
            protected void done() {
                FileOperationManager.this.finish(action, queue);
            }

            @Override
            protected Object doInBackground() throws Exception {
                // Stores the running worker in the queue so code holding the queue can reach it.
                queue.setProperty("SwingWorker", this);
                runActions(action, queue);
                return null;
            }
        };
        fileActionWorker.execute();
        return true;
    }

    /**
     * Runs the actual actions on the files in a thread
     */
    final void runActions(FileAction action, FileQueue queue) {
        int runCount = 0;
        int successRunCount = 0;
        // A fresh list for each run; processFile appends to it and finish reads it, so it must
        // exist before the loop starts.
        queue.setProperty("Errors", new ArrayList());
        // When the queue has selected files, each file is checked again for existence and files
        // that vanished are skipped without being counted; queues with only pending files are
        // processed without the check.
        boolean uiAction = !queue.getSelectedFiles().isEmpty();
        for (FileObject file : queue) {
            // Ensure the file wasn't deleted...
            if (!uiAction || FileObjectUtils2.refreshExists(file)) {
                boolean runStatus = processFile(file, action, queue);
                if (runStatus) {
                    successRunCount++;
                }
                runCount++;
            }
        }
        // Logs a summary such as "Copy processed 3 files out of 4", using the action's "Name"
        // value.
        LogManager.logInfo(action.getValue("Name") + " processed " + successRunCount + " files out of " + runCount);
    }

    /**
     * Processes a single file after resolving the targets of its mapped files
     */
    private boolean processFile(FileObject file, FileAction action, FileQueue queue) {
        // A target that resolves to null aborts this file with false and adds no error entry; a
        // target that differs is recorded as a mapping and replaces the entry in the list.
        List<FileObject> mappedSelectedFiles = queue.getMappedChildren(file);
        // Resolve the target of each mapped file
        for (int i = 0; i < mappedSelectedFiles.size(); i++) {
            FileObject selectedFile = mappedSelectedFiles.get(i);
            FileObject target = queue.resolveTarget(model, file, selectedFile);
            if (target == null) {
                return false;
            } else if (!target.equals(selectedFile)) {
                queue.addMapping(selectedFile, target);
                mappedSelectedFiles.set(i, target);
            }
        }

        try {
            long beginTime = System.currentTimeMillis();
            // Size and existence are read before the action runs because the action may move,
            // create or delete the file.
            long actualBytesTransferred = FileObjectUtils.getSize2(file);
            // The total size is set from the value last stored under the queue's cache key, or 0
            // if none.
            queue.setTotalSize(model.getIntParam(queue.buildCacheKey(), 0));
            boolean exists = file.exists();
            boolean running = action.archiveEntry(file, queue);
            if (!running) {
                return false;
            } else {
                // Only record the speed for runs of at least a second and files of at least 1000 bytes
                long endTime = System.currentTimeMillis();
                // Short runs and small files are skipped; e.g. 5,000,000 bytes in 2,500 ms gives
                // 5,000,000 × 1000 / 2500 = 2,000,000 bytes per second, stored as text.
                if (endTime - beginTime >= 1000 && actualBytesTransferred >= 1000) {
                    long time = endTime - beginTime;
                    long bytesPerSecond = actualBytesTransferred * 1000L / time;
                    model.setParam(queue.buildCacheKey(), bytesPerSecond + "");
                }
            }
            // Git bookkeeping runs only when the application reports isPro.
            if (model.getApp().isPro()) {
                // Version control management (add / remove)...
                if (file instanceof LocalFile && !exists && queue.getSelectedFiles().isEmpty() && file.exists() && FileObjectUtils.isInGitRepo(file)) { // was added?
                    if (GitUtils.isVersioned(file.getParent())) {
                        GitUtils.add(file);
                    }
                }
                // A local versioned file that existed before the action and is gone after it is
                // removed from Git.
                if (file instanceof LocalFile && exists && !file.exists() && FileObjectUtils.isInGitRepo(file) && GitUtils.isVersioned(file)) {
                    GitUtils.remove(file);
                }
                // When the queue's target is a versioned local path, every mapped child that now
                // exists is added.
                FileObject targetFor = queue.getTarget();
                if (targetFor instanceof LocalFile && FileObjectUtils.isInGitRepo(targetFor) && GitUtils.isVersioned(targetFor)) { // was added or modified?
                    List<FileObject> descendants = queue.getMappedChildren(file);
                    for (FileObject addedFile : descendants) {
                        if (addedFile.exists()) {
                            GitUtils.add(addedFile);
                        }
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            LogManager.logError(ex);
            ((List<FileErrorEntry>) queue.getProperty("Errors")).add(new FileErrorEntry(file, ex));
            return false;
        } catch (Throwable ex) {
            LogManager.logInfo("Error while processing file: " + ex.getClass().getName() + "; message: " + ex.getMessage());
            ((List<FileErrorEntry>) queue.getProperty("Errors")).add(new FileErrorEntry(file, ex));
            return false;
        }

    }

    /**
     * Called from done() on the event thread once the background work ends.
     */
    final void finish(FileAction action, FileQueue queue) {
        panel.remove(queue.createProgressPanel());
        // Hides the window when no progress panel remains, otherwise repacks it to the remaining
        // panels.
        if (panel.getComponentCount() == 0) {
            window.setVisible(false);
        } else {
            window.pack();
        }
        action.finish(queue);
        List<FileErrorEntry> errors = (List<FileErrorEntry>) queue.getProperty("Errors");
        // Errors are shown in a two-column table dialog with no OK/Cancel buttons.
        if (!errors.isEmpty()) {
            JPanel errorPanel = new JPanel(new BorderLayout());
            errorPanel.setName("FileErrors");
            errorPanel.putClientProperty("Window.OKCancelButtons", Boolean.FALSE);
            AdvancedTableModel<FileErrorEntry> errorTableModel = new AdvancedTableModel<FileErrorEntry>(errors) {
                // Column 0 gives the file and column 1 the throwable; any other column gives null.
                protected Object getValue(FileErrorEntry t, int i) {
                    if (i == 0) {
                        return t.file;
                    } else if (i == 1) {
                        return t.error;
                    }
                    return null;
                }
            };
            errorTableModel.setColumnNames(new String[]{"File", "Error"});
            AdvancedTable errorTable = new AdvancedTable(errorTableModel);
            // Files are shown by name without extension, with the full display name as tooltip;
            // throwables show their simple class name and message.
            errorTable.setCellRenderer(RendererFactory.createBiColorTableCellRenderer((label, value) -> {
                if (value instanceof FileObject) {
                    label.setText(FileObjectNames.getNameWithoutExtension((FileObject) value));
                    label.setToolTipText(FileObjectNames.getDisplayName((FileObject) value));
                } else if (value instanceof Throwable) {
                    Throwable ex = (Throwable) value;
                    label.setText(ex.getClass().getSimpleName() + ": " + ex.getMessage());
                    label.setToolTipText("See Help -> About -> System Infos -> Logs for more details");
                } else {
                    label.setText("");
                    label.setToolTipText(null);
                }
                return null;
            }));
            errorPanel.add(new JScrollPane(errorTable), BorderLayout.CENTER);
            WindowUtils.showDialog(model, errorPanel);
        }

    }

    /**
     * Pairs a failed file with its throwable; the package-private fields are read directly by the
     * error table model.
     */
    final static class FileErrorEntry {

        Throwable error;
        FileObject file;

        private FileErrorEntry(FileObject file, Throwable error) {
            this.file = file;
            this.error = error;
        }
    }

}
