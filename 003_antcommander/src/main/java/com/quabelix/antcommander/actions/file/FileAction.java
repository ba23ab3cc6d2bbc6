/*
 * Base class for file actions that keeps the action's enabled state in step with the panels it
 * serves and builds the FileQueue each action runs. A panel is registered either when it becomes
 * the selected panel or, for a fixed source panel, at construction; registration attaches property
 * listeners that call updateEnabled, which checks the ActionTarget flags. createRequest reads
 * action values such as Files, DestinationPanel, DestinationType and SourcePanel to fill a queue's
 * source, files and target, and execute passes it to the FileOperationManager. Subclasses
 * implement archiveEntry for each queued file and may override finish, which clears caches and
 * reloads the panels that show the changed directory.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.actions.LocationAction;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileOperationManager;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.FileSelectors;
import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.file.bookmark.BookmarkFileObject;
import com.quabelix.antcommander.browse.cloud.VFSFileChooser;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.MainFrame;
import com.quabelix.ui.WindowUtils;
import com.quabelix.util.NoObfuscationName;
import com.quabelix.util.UnsafeFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.provider.local.LocalFile;

/**
 * Common code for file actions.
 */
@NoObfuscationName
public abstract class FileAction extends DefaultAction {

    /**
     * Flags set once at construction that decide which checks updateEnabled applies; with no flags
     * the action is enabled on any panel that can show a directory or a file.
     */
    private List<ActionTarget>actionTypes;
    /**
     * Panels that already have listeners attached, so selecting a panel again does not add
     * duplicate listeners.
     */
    private List<ViewPanel> panels = new ArrayList<>();

    /**
     * No panel is registered here; the first one arrives with the next SelectedPanel change, whose
     * new value must be a ViewPanel.
     */
    public FileAction(Model model, String name, ActionTarget... actionTypes) {
        super(model, name);
        this.actionTypes = List.of(actionTypes);
        getModel().getChangeListener().addPropertyChangeListener("SelectedPanel", e -> registerPanel((ViewPanel) e.getNewValue()));
    }

    /**
     * Bound to one source panel: it is registered at once and no SelectedPanel listener is added,
     * so only this panel's state drives enabling.
     */
    public FileAction(Model model, String name, ViewPanel sourcePanel, ViewPanel destinationPanel, ActionUtils.Direction direction, ActionTarget... actionTypes) {
        super(model, name);
        this.actionTypes = List.of(actionTypes);
        ActionUtils.setDirectionIcon(this, sourcePanel, destinationPanel, direction);
        registerPanel(sourcePanel);
    }

    private void registerPanel(ViewPanel panel) {
        if (panels.contains(panel)) {
            // No need to re-register
            updateEnabled(panel);
            return;
        }
        // Clean-up closed panels
        panels.removeIf(ViewPanel::isClosed);
        panels.add(panel);
        boolean viewDirectory = panel.getCapabilities().contains(ViewPanel.ViewCapability.ViewDirectory);
        boolean viewFile = panel.getCapabilities().contains(ViewPanel.ViewCapability.ViewFile);
        // The panel was already added to the list, so selecting it again takes the early path into
        // updateEnabled and may enable the action there.
        if (!viewDirectory && !viewFile) {
            // Not a good panel for that action
            setEnabled(false);
            return;
        }
        // A file-view panel always counts as having a selection, so only directory views need to
        // follow selection changes.
        if (viewDirectory && actionTypes.contains(ActionTarget.SELECTION)) {
            panel.getModel().getChangeListener().addPropertyChangeListener("AreFilesSelected", e -> updateEnabled(panel));
        }
        // Read-only and local-file checks depend on the location, so they must be redone when the
        // panel navigates.
        if (actionTypes.contains(ActionTarget.CREATE_FILE) || actionTypes.contains(ActionTarget.LOCAL_FILE)) {
            panel.getModel().getChangeListener().addPropertyChangeListener("Location", e -> updateEnabled(panel));
        }
        updateEnabled(panel);
    }

    /**
     * Starts enabled and narrows by each flag in turn. Example: with SELECTION and CREATE_FILE,
     * two files selected in a writable folder but a read-only destination panel gives false. The
     * result is also returned for subclasses.
     */
    protected boolean updateEnabled(ViewPanel panel) {
        boolean readOnly = FileObjectUtils.isReadOnly(panel.getModel().getLocation());
        boolean selected = panel.getModel().getSelectedFiles().length > 0 || panel.getCapabilities().contains(ViewPanel.ViewCapability.ViewFile);
        ViewPanel destinationPanel = (ViewPanel) getValue("DestinationPanel");
        // Without a destination panel the destination counts as writable.
        boolean destinationWriteable = (destinationPanel == null || !FileObjectUtils.isReadOnly(destinationPanel.getModel().getLocation()));
        boolean localFile = panel.getModel().getLocation() instanceof LocalFile;
        boolean needSelection = actionTypes.contains(ActionTarget.SELECTION);
        boolean needCreateFile = actionTypes.contains(ActionTarget.CREATE_FILE);
        boolean needLocalFile = actionTypes.contains(ActionTarget.LOCAL_FILE);
        boolean enabled = true;
        if (needSelection) {
            enabled = selected;
        }
        if (needCreateFile) {
            enabled = enabled && !readOnly && destinationWriteable;
        }
        if (needLocalFile) {
            enabled = enabled && localFile;
        }
        setEnabled(enabled);
        return enabled;
    }

    /**
     * Convenience method to get the directory of the first selected file (or the file itself).
     * @return the directory for the first selected file
     */
    protected final FileObject getTargetFile() {
        // A directory is returned as is; for a file its parent is used, and the file itself is the
        // fallback if the parent cannot be read.
        FileObject targetFile = ActionUtils.getSelectedFile(getModel());
        if (FileObjectUtils.isDirectory(targetFile)) {
            return targetFile;
        } else {
            try {
                return targetFile.getParent();
            } catch (IOException ex) {
                return targetFile;
            }
        }
    }

    /**
     * Check that the action directory can be written.
     *
     * @return true if the selected directory is writeable otherwise show an error message
     */
    protected final boolean checkDirectoryWritable() {
        // Checks the first selected file itself, not its parent; an IOException is logged and
        // gives false with no dialog.
        FileObject directory = ActionUtils.getSelectedFile(getModel());
        try {
            if (!directory.exists()) {
                DialogUtils.showMessage(getModel(), ActionUtils.getActionPanel(this), "Directory.NotExists", FileObjectNames.getDisplayName(directory));
                return false;
            } else if (!directory.isWriteable()) {
                DialogUtils.showMessage(getModel(), ActionUtils.getActionPanel(this), "Directory.NotWriteable", FileObjectNames.getDisplayName(directory));
                return false;
            } else {
                return true;
            }
        } catch (IOException ex) {
            LogManager.logError(ex);
            return false;
        }
    }

    /**
     * Create a request with default values taken from the panel model.
     *
     * The source is the panel location (or its parent when the location is a file), the files are the selected files
     * (directories expanded) and the target is the destination panel location or a chosen directory.
     *
     * @return a new request or null if no destination was chosen
     */
    protected final FileQueue createRequest() {
        // A Files value set on the action bypasses the panel-based building below entirely.
        List<FileObject> list = (List<FileObject>) getValue("Files");
        if (list != null) {
            return buildRequestFromList(list);
        }
        FileQueue request = new FileQueue();
        FileObject target = null;
        ViewPanel destinationPanel = (ViewPanel) getValue("DestinationPanel");
        String chooseDirectory = (String) getValue("DestinationType");
        // The destination panel takes precedence over a chooser; if neither is set the target
        // stays null, and finish then uses the source instead.
        if (destinationPanel != null) {
            target = destinationPanel.getModel().getLocation();
        } else if (chooseDirectory != null) {
            target = chooseDestination();
            // A cancelled chooser yields null, so every caller must check for it.
            if (target == null) {
                return null;
            }
        }
        request.setTarget(target);
        ViewPanel sourcePanel = (ViewPanel) getValue("SourcePanel");
        if (sourcePanel == null) {
            sourcePanel = ActionUtils.getActionPanel(this);
        }
        FileObject sourceFolder = sourcePanel.getModel().getLocation();
        if (FileObjectUtils.isDirectory(sourceFolder)) {
            request.setSource(sourceFolder);
            for (FileObject selectedFile : sourcePanel.getModel().getSelectedFiles()) {
                // A selected folder is replaced by everything inside it, unless the target is a
                // bookmark, which takes the folder itself. If listing fails, the folder itself is
                // added instead.
                if (FileObjectUtils.isDirectory(selectedFile) && !(target instanceof BookmarkFileObject)) {
                    try {
                        // Expand directory in source files
                        request.addFiles(true, selectedFile.findFiles(FileSelectors.ALL_SELECTOR));
                        continue;
                    } catch(IOException e) {
                        LogManager.logError(e);
                    }
                }
                request.addFiles(true, selectedFile);
            }
        } else {
            // Use file parent as source folder
            try {
                request.setSource(sourceFolder.getParent());
                request.addFiles(true, sourceFolder);
            } catch(IOException e) {
                LogManager.logError(e);
            }
        }
        // The Name value becomes the default operation name; callers may overwrite it afterwards.
        request.setOperationName((String)getValue("Name"));
        return request;
    }

    /**
     * The chooser opens at the neighbour panel's location when the layout has one, otherwise at
     * the action panel's, and only writable locations are accepted. Returns null when the dialog
     * is cancelled.
     */
    protected final FileObject chooseDestination() {
        String chooseDirectory = (String) getValue("DestinationType");
        ViewPanel actionPanel = ActionUtils.getActionPanel(this);
        ViewPanel copyPanel = PanelLayout.forModel(getModel()).getNeighbourPanel(actionPanel);
        LocationModel locationModel = (copyPanel == null ? actionPanel.getModel() : copyPanel.getModel());
        VFSFileChooser chooser = new VFSFileChooser(locationModel.getParent(), true, locationModel.getLocation(), chooseDirectory);
        chooser.requireWritable(true);
        if (getValue("ChooseTitle") != null) {
            chooser.putClientProperty("Window.Title", getValue("ChooseTitle"));
        }
        if (getValue("ChooseButton") != null) {
            chooser.putClientProperty("Window.OKButtonText", getValue("ChooseButton"));
        }
        boolean ok = WindowUtils.showDialog(this, chooser);
        return (ok ? chooser.getFile() : null);
    }

    /**
     * Expects a non-empty list: without a SourceDirectory value, the first element's parent
     * becomes the source, and the element itself is used if the parent cannot be read.
     */
    private FileQueue buildRequestFromList(List<FileObject> list) {
        FileQueue request = new FileQueue();
        FileObject source = (FileObject) getValue("SourceDirectory");
        if (source == null) {
            try {
                source = list.get(0).getParent();
            } catch (IOException ex) {
                LogManager.logError(ex);
                source = list.get(0);
            }
        }
        request.setSource(source);
        // Folders in the list are expanded by FileObjectUtils2 before queuing, so files nested in
        // them are queued as well.
        request.addFiles(true, FileObjectUtils2.expandFolders(list.toArray(FileObject[]::new)));
        ViewPanel destinationPanel = (ViewPanel) getValue("DestinationPanel");
        if (destinationPanel == null) {
            destinationPanel = ActionUtils.getActionPanel(this);
        }
        request.setTarget(destinationPanel.getModel().getLocation());
        // Maps each source file to exactly one target file. FlatDestinationFiles is read each time
        // the lister runs; when true only the base name is kept, so nested files land directly in
        // the target folder.
        request.setChildLister((UnsafeFunction<FileObject, List<FileObject>>)(FileObject f) -> {
            String relativeFileName = (Boolean.TRUE.equals(getValue("FlatDestinationFiles")) ? f.getName().getBaseName()
                : FileObjectNames.getRelativePath(f, request.getSource()));
            return List.of(request.getTarget().resolveFile(relativeFileName));
        });
        return request;
    }

    /**
     * Same mapping as in buildRequestFromList, but for any queue; the queue's source and target
     * are read when the function runs, not when it is created.
     */
    protected final UnsafeFunction<FileObject, List<FileObject>> childLister(FileQueue queue) {
        return (FileObject f) -> {
            String relativeFileName = (Boolean.TRUE.equals(getValue("FlatDestinationFiles")) ? f.getName().getBaseName()
                    : FileObjectNames.getRelativePath(f, queue.getSource()));
            return List.of(queue.getTarget().resolveFile(relativeFileName));
        };
    }

    /**
     * Get top queue property or use action default value. Top queue properties always take precedence.
     *
     * @param queue the queue request to look for property
     * @param name the name of the property
     * @return the value or an empty string (not null)
     */
    protected final String getOption(FileQueue queue, String name) {
        // Only a missing (null) queue property falls back to the action value; if both are missing
        // the result is the empty string.
        Object value = queue.getProperty(name);
        if (value == null) {
            value = getValue(name);
        }
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * The result is whatever the operation manager reports for this action and request.
     */
    public final boolean execute(FileQueue request) {
        return FileOperationManager.getInstance(getModel()).execute(this, request);
    }

    /**
     * Flags read by updateEnabled: CREATE_FILE needs writable source and destination locations,
     * SELECTION needs selected files, and LOCAL_FILE needs a location on the local file system.
     */
    public static enum ActionTarget {
        CREATE_FILE,
        SELECTION,
        LOCAL_FILE,
    }

    /**
     * To be overridden by the specific action job and be performed on each selected file
     *
     * @param sourceFile file currently processed (can be a folder)
     * @param queue to retrieve information like target
     * @return true if successful
     * @throws java.io.IOException can be thrown
     */
    public abstract boolean archiveEntry(FileObject sourceFile, FileQueue queue) throws IOException;

    /**
     * Clear cache of the target and refresh the current view.
     */
    public void finish(FileQueue queue) {
        // Remove cache of target since we just created or copied files
        if (actionTypes.contains(ActionTarget.CREATE_FILE)) {
            // With no target, the source is taken as the changed directory.
            FileObject changed = queue.getTarget() == null ? queue.getSource() : queue.getTarget();
            FileObjectUtils.clearCaches(changed);
        }
        // The source panel's own location always matches itself, so the panel reloads whenever its
        // location is non-null.
        ViewPanel sourcePanel = (ViewPanel) getValue("SourcePanel");
        if (sourcePanel != null) {
            reloadIfShowing(sourcePanel.getModel().getLocation(), sourcePanel);
        }
        // An explicit destination panel is refreshed directly; otherwise every panel showing the
        // changed directory is reloaded.
        if (getValue("DestinationPanel") != null) {
            ActionUtils.refreshPanel((ViewPanel) getValue("DestinationPanel"));
        } else {
            refreshPanels(queue.getTarget() == null ? queue.getSource() : queue.getTarget());
        }
    }

    protected final void refreshPanels(FileObject changedDirectory) {
        PanelLayout.forModel(getModel()).forEachPanel(p -> {
            reloadIfShowing(changedDirectory, p);
            return false;
        });
        // Also reload the action panel when it is not shown in the main frame
        ViewPanel panel = ActionUtils.getActionPanel(this);
        // Panels in other frames are not reached by the layout scan above.
        if (!(panel.getModel().getFrame() instanceof MainFrame)) {
            reloadIfShowing(changedDirectory, panel);
        }
    }

    /**
     * Reloads when the panel shows the changed directory, or shows the parent of a changed file.
     * Example: after writing /a/b.txt, a panel at /a reloads. File system errors while checking
     * are ignored.
     */
    private static void reloadIfShowing(FileObject changedDirectory, ViewPanel panel) {
        FileObject location = panel.getModel().getLocation();
        try {
            if (location != null && ((location.getName().equals(changedDirectory.getName())) ||
                    (changedDirectory.isFile() && location.getName().equals(changedDirectory.getParent().getName())))) {
                LocationAction reloadAction = new LocationAction(panel.getModel(), LocationAction.LocationType.RELOAD);
                reloadAction.perform(null);
            }
        } catch(FileSystemException ex) {
            // Ignore
        }
    }

    /**
     * Survival for action not supported by Bookmark File system
     *
     * @return true if the selected file is a bookmark
     */
    protected final boolean isBookmarkForbidden() {
        // Shows a message before returning true, so callers only need to stop.
        if (ActionUtils.getSelectedFile(getModel()) instanceof BookmarkFileObject) {
            DialogUtils.showMessage(getModel(), "ForbiddenForBookmarkFS");
            return true;
        } else {
            return false;
        }
    }
}
