/*
 * Scans the panel's current folder as a queued file operation and then shows a dashboard for it.
 * perform queues the folder as a single entry; archiveEntry stores the files found under it and
 * their modification times, keyed by file name, as queue properties; finish reads them back and
 * opens the dashboard.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.ExcludingFileSelector;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.browse.ProjectDashboard;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.WindowUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileType;

/**
 * Open the Project dashboard for the current directory.
 */
public final class ProjectDashboardAction extends FileAction {

    public ProjectDashboardAction(Model model) {
        // No targets are given, so the action is enabled on any panel that can show a directory or
        // a file.
        super(model, "ProjectDashboard");
    }

    protected final boolean perform(ActionEvent ae) throws Exception {
        ViewPanel panel = ActionUtils.getActionPanel(this);
        FileObject file = panel.getModel().getLocation();
        // Only an existing folder can be scanned; a file view or missing location shows a message
        // instead.
        if (file == null || !file.exists() || file.getType() != FileType.FOLDER) {
            DialogUtils.showMessage(getModel(), "ProjectDashboardNoDirectory");
            return false;
        }
        FileQueue request = new FileQueue();
        request.setSource(file);
        request.setOperationName("Project Scanning");
        request.addFiles(true, file);
        return execute(request);
    }

    @Override
    public final boolean archiveEntry(FileObject sourceFile, FileQueue queue) throws IOException {
        FileObject[] files = sourceFile.findFiles(new ExcludingFileSelector(getModel(), "*/"));
        queue.setProperty("ProjectFiles", files);
        queue.setProperty("ProjectFileTimes", Stream.of(files).collect(Collectors.toMap(FileObject::getName, FileObjectUtils::readLastModified)));
        return true;
    }

    @Override
    public final void finish(FileQueue queue) {
        // The base finish is not called, so no caches are cleared and no panels are reloaded.
        FileObject[] files = (FileObject[]) queue.getProperty("ProjectFiles");
        Map fileTime = (Map) queue.getProperty("ProjectFileTimes");
        WindowUtils.showDialog(this, new ProjectDashboard(getModel(), queue.getSource(), files, fileTime));
    }
}
