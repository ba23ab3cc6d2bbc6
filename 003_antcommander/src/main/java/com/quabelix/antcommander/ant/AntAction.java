/*
 * Runs one target of an Ant build file inside the application. The action's values carry the build
 * file, the target and extra properties. perform loads the file into a fresh Ant Project and
 * copies those values into Ant properties. It derives source, destination and selection properties
 * from the active panel and its neighbour, and can ask for a differing destination and for
 * properties the target still lacks. The target then runs either on the calling thread or on a
 * background thread behind a non-modal Cancel dialog. The project field is replaced on each run
 * and read by the private helpers, so they only work after perform has created it.
 */
package com.quabelix.antcommander.ant;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.dialogs.AntConsoleDialog;
import com.quabelix.antcommander.dialogs.DialogUtils2;
import com.quabelix.antcommander.dialogs.InputDialog;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.antcommander.store.PropertyParser;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;
import com.quabelix.util.NoObfuscationName;
import com.quabelix.util.StringUtils;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.types.FileList;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.selectors.FilenameSelector;

/**
 * Manage an ant file and run a target.
 */
@NoObfuscationName
public class AntAction extends DefaultAction {
    Project project; // Current and last executed project
    /**
     * Listeners registered through addBuildListener; they are kept across runs and attached to
     * each new project.
     */
    private List<BuildListener> buildListeners = new ArrayList<>();

    /**
     * Create an ant task to be executed
     */
    public AntAction(Model model, String name, String antFile, String target) {
        // Delegates with an empty Properties, so only AntFile and Target are stored.
        this(model, name, antFile, target, new Properties());
    }

    /**
     * Create an ant task to be executed
     */
    public AntAction(Model model, String name, String antFile, String target, Properties properties) {
        super(model, name);
        putValue("AntFile", antFile);
        putValue("Target", target);
        // Every extra property becomes an action value; perform later turns these values into Ant
        // properties.
        properties.forEach((key, value) -> putValue((String) key, value));
    }

    protected boolean perform(ActionEvent ae) throws Exception {
        String antFileName = (String) getValue("AntFile");
        if (antFileName == null) {
            // Without an AntFile value the target name doubles as the file name, e.g. target
            // "deploy" gives "deploy.xml".
            antFileName = (String) getValue("Target") + ".xml";
        }
        // Strip the file:/// prefix (keeping the drive letter on Windows)
        if (antFileName.startsWith("file:///")  && SystemUtils.IS_OS_WINDOWS) {
            antFileName = antFileName.substring(8).replace('/', File.separatorChar);
        } else if (antFileName.startsWith("file:///")) {
            antFileName = antFileName.substring(7);
        }
        File antFile = TaskFileResolver.resolveTaskFile(getModel(), antFileName);

        project = new Project();
        // The input handler is set before init, so any input the build requests during
        // configuration or execution goes through application dialogs.
        project.setInputHandler(new DialogInputHandler(getModel()));
        project.init();
        // ant.home is the JVM working directory, and ant.file holds only the file's base name, not
        // its path.
        project.setProperty("ant.home", System.getProperty("user.dir"));
        project.setProperty("ant.file", antFile.getName());

        // Parses the build file into the project; the targets must exist before the properties
        // below are set and the target is executed.
        ProjectHelper.configureProject(project, antFile);

        project.addBuildListener(new ModelTaskListener(getModel()));

        // Local alias, so the background thread later runs this run's project even if the project
        // field is replaced.
        Project p = project;
        LocationModel model = ActionUtils.getActionPanel(this) .getModel();

        // For each property
        Object[] keys = getKeys();
        for (int i = 0; i < keys.length; i++) {
            String key = (String) keys[i];
            // These Swing keys hold an Icon, a KeyStroke and an Integer, which the String cast
            // below would reject.
            if (key.equals(SMALL_ICON) || key.equals(ACCELERATOR_KEY) || key.equals(MNEMONIC_KEY)) {
                continue;
            }
            if (key.equals("source") || key.equals("destination")) {
                if (key.equals("destination")) {
                    // When a differing destination was just chosen, its properties are already
                    // set, so the stored value is skipped.
                    if (promptIfSameDestination(model)) {
                        continue;
                    }
                }
                // source and destination may be a FileObject or a location string; a string that
                // cannot be resolved is reported, and the loop carries on with the other keys.
                Object value = getValue(key);
                if (value instanceof FileObject) {
                    setFileProperties(key, (FileObject) value);
                } else {
                    try {
                        setFileProperties(key, VfsFileManager.resolveLocation(value.toString(), getModel()));
                    } catch (IOException ioe) {
                        DialogUtils2.showError(ioe, getModel());
                    }
                }
            } else {
                String parameter = (String) getValue(key);
                // A value written as "${x}" is looked up as the application parameter x and
                // becomes an Ant property only when that parameter is set, non-empty and not
                // "false"; any other value is copied unchanged.
                if (parameter != null && parameter.startsWith("${") && parameter.endsWith("}")) {
                    String value = parameter.substring(2, parameter.length() - 1);
                    parameter = getModel().getParam(value);
                    if (parameter != null && !"".equals(parameter) && !"false".equals(parameter)) {
                        p.setProperty(key, parameter);
                    }
                } else {
                    p.setProperty(key, parameter);
                }
            }
        }
        // Runs after the explicit values so that stored source, destination and selected.files
        // values take precedence over ones derived from the panels.
        setupSelectionProperties(model);
        // Because && binds tighter than ||, the prompt runs when the action value is true, or when
        // it is not "false" and the global ParseXML parameter is true. ShowAntConsole and Parallel
        // follow the same rule.
        if (isTrue("ParseXML") || ! "false".equals(getValue("ParseXML")) && getModel().getBoolParam("ParseXML")) {
            // Ask values for missing properties
            promptForMissingProperties();
        }

        AntConsoleDialog console = null;
        // An already open console is reused even when neither setting asks for it.
        if (isTrue("ShowAntConsole") || ! "false".equals(getValue("ShowAntConsole")) && getModel().getBoolParam("ShowAntConsole") || AntConsoleDialog.isOpen()) {
            // show ant console when asked globally or locally or when enabled
            console = AntConsoleDialog.getInstance(getModel());
            project.addBuildListener(console);
            console.appendText("Executing " + project.getProperty("ant.file") + "[" + getValue("Target") + "]...\n");
            if (! console.isShowing()) {
                WindowUtils.showDialog(model, console);
                // A newly shown console is pushed behind other windows so it does not cover the
                // application.
                SwingUtilities.windowForComponent(console).toBack();
            }
        }

        // External listeners are attached after the console, on every run.
        for (int i = 0; i < buildListeners.size(); i++) {
            project.addBuildListener((BuildListener) buildListeners.get(i));
        }

        boolean parallel = isTrue("Parallel") || (! "false".equals(getValue("Parallel")) && getModel().getBoolParam("Parallel"));
        if (parallel) {
            // Show busy dialog with Cancel button
            AntAction action = this;
            JButton cancelButton = new JButton("Cancel");
            final JButton[] buttons = new JButton[] {cancelButton};
            final JProgressBar progressBar = new JProgressBar();
            progressBar.setIndeterminate(true);
            final JOptionPane optionPane = new JOptionPane();
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            optionPane.setOptions(buttons);
            optionPane.setMessage(progressBar);

            final JDialog window = optionPane.createDialog(action.getModel().getApp().getMainFrame(), (String) action.getValue("Target"));
            // Background build: errors are shown as dialogs instead of propagating, and the
            // finally block closes the busy dialog whatever the outcome.
            Thread thread = new Thread() {
                public void run() {
                    try {
                        // Execute ant thread
                        action.executeBuild(p);
                    } catch (Exception ex) {
                        DialogUtils2.showError(ex, action.getModel());
                    } finally {
                        window.setVisible(false);
                        window.dispose();
                    }
                }
            };
            // Cancel interrupts the build thread and closes the dialog without waiting for the
            // thread to end.
            cancelButton.addActionListener(event -> {
                thread.interrupt();
                window.setVisible(false);
                window.dispose();
            });
            // Non-modal, so setVisible returns and the thread can be started right after.
            window.setModal(false);
            window.pack();
            Container anchor = action.getModel().getApp().getMainFrame();
            if (anchor == null || ! anchor.isVisible()) {
                anchor = action.getModel().getApp().getMainFrame();
            }
            // Places the dialog at the top-right of the main frame, 20 pixels below its top edge.
            window.setLocation(anchor.getLocationOnScreen().x + anchor.getWidth() - window.getWidth(),
                    anchor.getLocationOnScreen().y + 20);
            window.setVisible(true);
            thread.start();
        } else {
            executeBuild();
        }
        return true;
    }

    /**
     * Runs the target between the build started and finished events, as Ant's launcher does.
     */
    private void executeBuild() {
        executeBuild(project);
    }

    private void executeBuild(Project project) {
        // Brackets the target with build-started and build-finished events; on a RuntimeException
        // the finished event carries the exception, which is then rethrown to the caller.
        project.fireBuildStarted();
        try {
            project.executeTarget((String) getValue("Target"));
            project.fireBuildFinished(null);
        } catch (RuntimeException e) {
            project.fireBuildFinished(e);
            throw e;
        }
    }

    /**
     * Add listener for the progression of the ant tasks.
     */
    public final void addBuildListener(BuildListener listener) {
        // Only affects runs that start after this call, since listeners are attached inside
        // perform.
        buildListeners.add(listener);
    }

    /**
     * Show dialog to input values for missing properties
     */
    private void promptForMissingProperties() {
        List<String> paramList = new ArrayList<String>();
        TargetPropertyScanner scanner = new TargetPropertyScanner(project, (String) getValue("Target"));
        // Candidates are the properties the scanner reports as used by the configured target.
        List<String> usedProperties = scanner.getUsedProperties();

        for (String usedProperty : usedProperties) {
            // A property counts as missing only if neither an action value nor an Ant property
            // supplies it.
            if ((getValue(usedProperty) == null) && (project.getProperty(usedProperty) == null)) {
                paramList.add(usedProperty);
            }
        }
        if (paramList.isEmpty()) {
            return;
        }
        InputField[] inputFields = new InputField[paramList.size()];
        for (int i = 0; i < paramList.size(); i++) {
            String usedProperty = (String) paramList.get(i);
            inputFields[i] = new InputField(usedProperty, usedProperty);
        }
        InputDialog dialog = new InputDialog(getModel(), "Set values", inputFields);
        boolean ok = WindowUtils.showDialog(getModel(), dialog);
        if (ok) {
            // Entered values overwrite project properties; cancelling throws BuildException, which
            // aborts perform before the build starts.
            Hashtable<String, String> values = dialog.closeWindow();
            Enumeration inputKeys = values.keys();
            while (inputKeys.hasMoreElements()) {
                String key = (String) inputKeys.nextElement();
                project.setProperty(key, (String) values.get(key));
            }
        } else {
            throw new BuildException("Operation canceled by user.");
        }
    }

    /**
     * Set the source and destination properties and,
     * if at least one file is selected, the selected.files property
     */
    private void setupSelectionProperties(LocationModel model) throws IOException {
        FileObject defaultBaseDir = model.getLocation();
        // When the panel's location is a file, its parent folder becomes the base for source and
        // for relative selection paths.
        if (defaultBaseDir.getType() == FileType.FILE) {
        	defaultBaseDir = defaultBaseDir.getParent();
        }
        if (defaultBaseDir != null && getValue("source") == null) {
            setFileProperties("source", defaultBaseDir);
        }
        ViewPanel oppositePanel = ActionUtils.getPanelManager(getModel()).getNeighbourPanel(model.getViewPanel());
        if (oppositePanel != null) {
            FileObject opposite = oppositePanel.getModel().getLocation();
            if (opposite != null && getValue("destination") == null) {
                // A differing destination picked in the prompt has already been written, so the
                // neighbour's location is used only when no prompt changed it.
                if (! promptIfSameDestination(model)) {
                    setFileProperties("destination", opposite);
                }
            }
        }
        // Return if explicitly set
        if (getValue("selected.files") != null) {
            // An explicit selected.files action value was already copied into the project, so
            // nothing is derived.
            return;
        }
        FileObject[] files = model.getSelectedFiles();
        // A location that is itself a file gives a single pattern; when files are also selected,
        // the assignment below overwrites it.
        if (model.getLocation().getType() == FileType.FILE) {
            project.setProperty("selected.files", toPathPattern(model.getLocation(), defaultBaseDir));
        }
        if (files.length > 0) {
            String[] patterns = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                try {
                    patterns[i] = toPathPattern(files[i], defaultBaseDir);
                } catch (IOException ioe) {
                    // Leave this entry empty
                }
            }
            // Patterns are joined with commas; an entry left empty by a failed conversion stays in
            // the array passed to the join.
            String patternList = StringUtils.toString(patterns, ",");
            project.setProperty("selected.files", patternList);
            // Besides the pattern string, the selection is exposed as a FileList and a FileSet
            // rooted at the base folder, referenced by the ids selected.filelist and
            // selected.fileset.
            FileList fileList = new FileList();
            fileList.setDir(VfsFileManager.toLocalFile(defaultBaseDir, true));
            fileList.setProject(project);
            FileSet fileSet = new FileSet();
            fileSet.setDir(VfsFileManager.toLocalFile(defaultBaseDir, true));
            fileSet.setProject(project);
            for (FileObject file : files) {
                FileList.FileName fileName = new FileList.FileName();
                // For local paths the relative path is URI-decoded, e.g. "my%20notes.txt" becomes
                // "my notes.txt".
                final String relativePath = defaultBaseDir.getName().getScheme().equals("file")
                        ? UriParser.decode(FileObjectNames.getRelativePath(file, defaultBaseDir))
                        : FileObjectNames.getRelativePath(file, defaultBaseDir);
                fileName.setName(relativePath);
                fileList.addConfiguredFile(fileName);
                FilenameSelector selector = new FilenameSelector();
                selector.setName(relativePath + (FileObjectUtils.isDirectory(file) ? "/**" : ""));
                fileSet.add(selector);
            }
            project.addIdReference("selected.filelist",  fileList);
            project.addIdReference("selected.fileset", fileSet);
        }
    }

    private static String toPathPattern(FileObject file, FileObject baseFolder) throws FileSystemException {
        String result = FileObjectNames.getRelativePath(file, baseFolder);
        if (baseFolder.getName().getScheme().equals("file")) {
            result = UriParser.decode(result);
        }
        if (file.getType() == FileType.FOLDER) {
            result += "/**";
        }
        return result;
    }

    /**
     * Set properties for a file: <prefix>.filename,
     * <prefix>.url, properties from the URL, <prefix>.type (vfs scheme), <prefix>.dir
     */
    private void setFileProperties(String name, FileObject file) {
        try {
            // setNewProperty leaves an existing Ant property unchanged, so the first value written
            // under a name wins.
            project.setNewProperty(name + ".filename", file.getName().getBaseName());
            project.setNewProperty(name + ".url", file.getURL().toString());
            // Parts of the URL become further properties under the same prefix.
            Properties subProperties = PropertyParser.urlToProperties(file.getURL());
            for (Enumeration<?> e = subProperties.keys(); e.hasMoreElements();) {
                String subKey = (String) e.nextElement();
                project.setNewProperty(name + "." + subKey, subProperties
                        .getProperty(subKey));
            }
            // For a file, the type and dir properties describe its parent folder.
            FileObject dir = file.getType() == FileType.FILE ? file.getParent() : file;
            // For a local directory, name.type.file is set to "true" and name.type to "file",
            // which lets build files test the scheme with a plain property check.
            project.setNewProperty(name + ".type." + dir.getName().getScheme(), "true");
            project.setNewProperty(name + ".type", dir.getName().getScheme());
            if (dir.getName().getScheme().equals("file")) {
                project.setNewProperty(name + ".dir", FileObjectNames.getDisplayName(dir));
            } else {
                // Inside a layered file system, such as a folder within an archive, dir is the
                // layer URI and path is the path without its leading slash, e.g. "/docs" gives
                // "docs". The file that holds the layer is then described again under the prefix
                // "parent.".
                if (dir.getFileSystem().getParentLayer() != null) {
                    project.setNewProperty(name + ".dir", dir.getName().getURI());
                    project.setNewProperty(name + ".path", dir.getName().getPath().substring(1));
                    dir = dir.getFileSystem().getParentLayer();
                    setFileProperties("parent." + name, dir);
                } else {
                    project.setNewProperty(name + ".dir", dir.getName().getURI());
                }
            }
        } catch (IOException ioe) {
            DialogUtils2.showError(ioe, getModel());
        }
    }

    /**
     * Stops task if the destination has same destination as source and if the property is set.
     * In that case, a dialog proposes a destination that is compared again to the source.
     * It returns when a different destination has been set or no property.
     * It returns true when a different destination has been set.
     */
    private boolean promptIfSameDestination(LocationModel model) throws IOException {
        // Nothing is checked unless RequireOtherDestination is true, and in that case the method
        // returns false.
        if (isTrue("RequireOtherDestination")) {
            FileObject src = null;
            // Each side can be stored as a location string or a FileObject; missing ones fall back
            // to the panel's location and the neighbour panel's location.
            if (getValue("source") instanceof String) {
                src = VfsFileManager.resolveLocation((String) getValue("source"), getModel());
            } else {
                src = (FileObject) getValue("source");
            }
            FileObject dest = null;
            if (getValue("destination") instanceof String) {
                dest = VfsFileManager.resolveLocation((String) getValue("destination"), getModel());
            } else {
                dest = (FileObject) getValue("destination");
            }
            if (src == null) {
                src = model.getLocation();
            }
            if (dest == null) {
                ViewPanel oppositePanel = ActionUtils.getPanelManager(getModel()).getNeighbourPanel(model.getViewPanel());
                if (oppositePanel != null) {
                    dest = oppositePanel.getModel().getLocation();
                }
            }
            if (dest != null && dest.equals(src)) {
                // The prompt is prefilled with the source's display name.
                InputField dirField = new InputField("Choose the destination", "destination", "path", FileObjectNames.getDisplayName(src));
                InputDialog dialog = InputDialog.show(getModel(), "Destination", dirField);
                if (dialog.isCancelled()) {
                    // Cancelling ends the check with an IOException, which perform and
                    // setupSelectionProperties pass to their callers.
                    throw new IOException("Canceled by user.");
                } else {
                    String destDirString = dialog.getValue("destination");
                    dest = VfsFileManager.resolveLocation(destDirString, getModel());
                    // Choosing the source again opens another prompt; the answer from this call is
                    // still written below.
                    if (dest.equals(src)) {
                        promptIfSameDestination(model);
                    }
                    // Writing the destination properties here is why callers skip their own
                    // destination handling when true is returned.
                    setFileProperties("destination", dest);
                    return true;
                }
            }
        }
        return false;
    }

}
