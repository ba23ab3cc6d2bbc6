/*
 * Holds the state of one view panel's location: the current FileObject, the selected files, the
 * panel, its frame and a history of visited locations. resolveLocation is the path every location
 * change takes. Through AsyncUIUtils with a progress bar, it narrows the file to one the panel
 * accepts and refreshes caches when the file changed. On success it stores the location, updates
 * the panel and the "Location" parameter. Requests made while the previous worker is still running
 * are dropped. getEffectiveArguments compares the settings with a freshly initialized model,
 * keeping only values that differ from the defaults.
 */
package com.quabelix.antcommander.plugins;

import com.quabelix.antcommander.actions.LocationAction;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.store.TopUsedTracker;
import com.quabelix.io.LogManager;
import com.quabelix.model.History;
import com.quabelix.model.Model;
import com.quabelix.model.VectorProperties;
import com.quabelix.ui.AsyncUIUtils;
import com.quabelix.util.DateUtils;

import java.awt.Window;
import java.time.LocalDateTime;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

public class LocationModel extends Model {

    private FileObject location;
    /**
     * Latest resolution worker; resolveLocation checks it to refuse overlapping requests.
     */
    private SwingWorker worker;
    /**
     * Starts as an empty array, not null, so setSelectedFiles can read the old length on its first
     * call.
     */
    private FileObject[] selectedFiles = new FileObject[0];
    /**
     * Frame set explicitly by a ViewFrame; when null, getFrame works one out from the panel.
     */
    private JFrame frame;
    private ViewPanel viewPanel;
    private History history;

    public LocationModel(Model parent, String id) {
        super(parent, id);
    }

    @Override
    public void init(String[] args) {
        super.init(args);
        history = new History("Location", 15);
        try {
            // The start location is resolved against the parent model; an empty path or any
            // exception simply leaves the history without an entry.
            String location = FileObjectNames.resolvePath(getParent(), getParam("Location"));
            if (!location.isEmpty()) {
                history.addHistory(location);
            }
        } catch (Exception ex) {
        }
        history.monitor(this, 1500);
    }

    public final FileObject getLocation() {
        return location;
    }

    public final SwingWorker getWorker() {
        return worker;
    }

    // The same location under the names the actions and panels use for it

    public final FileObject getFile() {
        return location;
    }

    public final FileObject getDirectory() {
        return location;
    }

    public final FileObject getCurrentFolder() {
        return location;
    }

    public final FileObject[] getFiles() {
        // Returns the selection with the viewer rule of getSelectedFiles applied, not the raw
        // field.
        return getSelectedFiles();
    }

    public final SwingWorker getLoadingWorker() {
        return worker;
    }

    /**
     * Like the other two setters, this goes through resolveLocation, so it takes effect only when
     * the worker completes and is ignored while another resolution is running.
     */
    public final void setFile(FileObject file) {
        resolveLocation(file);
    }

    public final void setDirectory(FileObject directory) {
        resolveLocation(directory);
    }

    public final void setCurrentFolder(FileObject folder) {
        resolveLocation(folder);
    }

    /**
     * Reloads the folder of the file in the panel; the panel selects the file once the folder is
     * listed again.
     */
    public final void selectFile(FileObject file) {
        try {
            // The file must have a parent; the parent is refreshed and its caches cleared so the
            // new listing is not served from stale data.
            FileObject folder = file.getParent();
            folder.refresh();
            FileObjectUtils.clearCaches(folder);
            // The selection is stored before the location changes, so it is in place when the
            // panel lists the folder; it is kept even if the resolution below is dropped as busy.
            setSelectedFiles(new FileObject[]{file});
            resolveLocation(folder);
        } catch (FileSystemException e) {
            LogManager.logError(e);
        }
    }

    /**
     * Resolve the given file to find an acceptable file for the current view panel, set/replace the model location and fire the change
     * listener event when it is the first location.
     *
     * @param file Requested file or directory
     */
    public final void resolveLocation(FileObject file) {
        // Ignore the request while a previous resolution is still running
        if (worker != null && !worker.isDone()) {
            return;
        }
        // The first lambda computes the file and its result is handed to the second; an error goes
        // to the third, which shows it.
        worker = AsyncUIUtils.executeWithProgressBar(() -> {
            FileObject cachedFile = file;
            if (viewPanel != null && file != null) {
                // With a panel, the request is narrowed to a file that panel can show; with no
                // panel or a null request it is used unchanged.
                cachedFile = PanelViewUtils.findAcceptableFile(file, viewPanel);
                if (cachedFile == null) {
                    cachedFile = file; // Keep original location
                }
            }
            // The previous FileObject is closed when a different file is requested; the comparison
            // is against the request, not against the narrowed file.
            if (location != null && !location.equals(file)) {
                location.close();
            }
            boolean refresh = false;
            if (cachedFile != null) {
                LocalDateTime lastModified = FileObjectUtils.readLastModified(cachedFile);
                long newTime = DateUtils.toEpoch(lastModified);
                // A refresh is needed when the file's time is later than LocationAction.startTime
                // and differs from what getLastModified returns; a file saved after start-up with
                // a new timestamp is therefore reloaded.
                if (newTime > LocationAction.startTime && !lastModified.equals(FileObjectUtils.getLastModified(cachedFile))) {
                    // File modified after the last refresh
                    refresh = true;
                } else if (viewPanel != null) {
                    // Check panel last update time
                    Long lastUpdateTime = (Long) viewPanel.getClientProperty("LastUpdateTime");
                    // Otherwise a LastUpdateTime client property older than the file time also
                    // forces a refresh; a panel without that property gets none.
                    if (lastUpdateTime != null && newTime > lastUpdateTime) {
                        refresh = true;
                    }
                }
            }
            if (refresh) {
                // Refresh caches after file changes
                cachedFile.refresh();
                FileObjectUtils.clearCaches(cachedFile);
            }
            return cachedFile;
        }, (result) -> {
            // Computed before location is overwritten: the change event fires only for the very
            // first location, and only when its encoded URI equals the current "Location"
            // parameter.
            boolean newLocation = location == null && getParam("Location").equals(FileObjectNames.getEncodedUri(result));
            location = result;
            if (viewPanel != null) {
                viewPanel.setNewLocation(location);
            }
            // setLocation stores the location again, writes its encoded URI as the "Location"
            // parameter and records the use with TopUsedTracker.
            setLocation(result);
            if (newLocation) {
                getChangeListener().firePropertyChange("Location", null, getParam("Location"));
            }
        }, (err) -> {
            LogManager.showError(err);
        }, () -> {
        }, getRscString("Progress.Resolving.text"));
    }

    public final void setLocation(FileObject loc) {
        location = loc;
        setParam("Location", FileObjectNames.getEncodedUri(loc));
        TopUsedTracker.forName(getParent(), "SetLocation").recordSection(loc, viewPanel);
    }

    public final void createFile(String location) {
        // The string is resolved on a LocationFileWorker, which then calls resolveLocation; this
        // local worker is not stored in the worker field, so it does not block other requests.
        LocationFileWorker worker = new LocationFileWorker(this, location);
        worker.execute();
    }

    public final JFrame getFrame() {
        // Order of choice: an explicitly set frame, then the panel's window if it is a JFrame,
        // then the application's main frame, which is also used when there is no panel.
        if (frame != null) {
            return frame;
        }
        Window window = viewPanel == null ? null : SwingUtilities.windowForComponent(viewPanel);
        if (window instanceof JFrame) {
            return (JFrame) window;
        } else {
            return getApp().getMainFrame();
        }
    }

    public final void setFrame(JFrame frame) {
        this.frame = frame;
    }

    public final ViewPanel getViewPanel() {
        return viewPanel;
    }

    public final void setViewPanel(ViewPanel viewPanel) {
        this.viewPanel = viewPanel;
    }

    public final FileObject[] getSelectedFiles() {
        if (viewPanel == null) {
            return new FileObject[0];
        }

        // A panel viewing a single file reports that file as the selection, ignoring the stored
        // array.
        if (viewPanel.getCapabilities().contains(ViewPanel.ViewCapability.ViewFile) && location != null) {
            // Viewer, viewing a file
            return new FileObject[]{location};
        }
        return selectedFiles;
    }

    public final void setSelectedFiles(FileObject[] selectedFiles) {
        FileObject[] oldSelectedFiles = this.selectedFiles;
        this.selectedFiles = selectedFiles;
        // Both events fire on every call; AreFilesSelected carries booleans, so going from two
        // selected files to none sends old true and new false.
        getChangeListener().firePropertyChange("SelectedFiles", oldSelectedFiles, selectedFiles);
        getChangeListener().firePropertyChange("AreFilesSelected", oldSelectedFiles.length > 0, selectedFiles.length > 0);
    }

    public final History getHistory() {
        return history;
    }

    /**
     * Returns the arguments with the settings, the settings that have the same value as a freshly initialized model are removed, the
     * settings that were modified are kept.
     *
     * @return The arguments and the effective settings
     */
    public final VectorProperties getEffectiveArguments() {
        // A throwaway model with the same parent and name, initialized without arguments, supplies
        // the default value of every setting.
        LocationModel jvmModel = new LocationModel(getParent(), getName());
        jvmModel.init(new String[]{});
        VectorProperties effectiveArguments = getArguments().clone();
        getSettings().forEach((key, value) -> {
            String defaultSetting = jvmModel.getParam(key);
            // For a default of "Yes" and a setting of "true" the two match, so an argument "true"
            // for that key is removed; a setting of "false" does not match and is written into the
            // result.
            if (!isSettingMatch(defaultSetting, value)) {
                // Default setting does not match or not set: keep
                effectiveArguments.setProperty(key, value);
            } else if (effectiveArguments.containsKey(key)) {
                // Setting not modified from the default: remove from arguments
                String argument = (String) effectiveArguments.get(key);
                if (isSettingMatch(argument, value)) {
                    effectiveArguments.remove(key);
                }
            }
        });
        return effectiveArguments;
    }

    /**
     * Yes and No, in any letter case, are read as true and false on both sides; a null or empty
     * setting matches any parameter.
     */
    private static boolean isSettingMatch(String param, String setting) {
        // Settings that are not set are fine
        if (setting == null || setting.isEmpty()) {
            return true;
        }
        // Convert yes no when boolean
        if (param.equalsIgnoreCase("Yes")) {
            param = "true";
        } if (param.equalsIgnoreCase("No")) {
            param = "false";
        }
        if (setting.equalsIgnoreCase("Yes")) {
            setting = "true";
        } if (setting.equalsIgnoreCase("No")) {
            setting = "false";
        }
        return param.equals(setting);
    }

    @Override
    public String toString() {
        return getParam("Name");
    }

}
