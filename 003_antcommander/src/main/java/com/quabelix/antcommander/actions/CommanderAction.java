/*
 * Runs one of many commander commands, chosen by the enum value fixed at construction, from a
 * single perform method built as a chain of type checks. The action's name is the constant's name
 * in camel case. Some branches read extra input from the action's own values (Url, ParamName,
 * ParamValue, PopupMap, PopupFromPlugIn) or from the triggering event's source and action command.
 * Branches open dialogs or viewers, change model parameters, copy text or images to the clipboard,
 * or start external programs through runCommand in a chosen working directory. Private helpers
 * reorder tab panels, find a local folder for the system file explorer, and build GitHub web
 * links.
 */
package com.quabelix.antcommander.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.browse.BaseDialogPanel;
import com.quabelix.antcommander.browse.cloud.BookmarkChooser;
import com.quabelix.antcommander.dialogs.AntConsoleDialog;
import com.quabelix.antcommander.dialogs.DialogUtils2;
import com.quabelix.antcommander.filesettings.PluginsSettingsPanel;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.GitUtils;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.FilePopupMenu;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.antcommander.plugins.PanelViewUtils;
import com.quabelix.antcommander.plugins.shells.JBTerminalPanel;
import com.quabelix.antcommander.store.TopUsedTracker;
import com.quabelix.antcommander.file.github.GitHubFileSystem;
import com.quabelix.io.ConnectionManager;
import com.quabelix.io.IOUtils;
import com.quabelix.io.LogManager;
import com.quabelix.io.TransferableUtils;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.UIUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.DesktopUtils;
import com.quabelix.util.StringUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.text.JTextComponent;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.provider.local.LocalFileSystem;
import org.eclipse.jgit.lib.Repository;

public final class CommanderAction extends DefaultAction {

    /**
     * Each constant selects one branch of perform.
     */
    public enum CommanderActionType {
        HELP_ACTION, HELP_ONLINE_ACTION, SHOW_CONSOLE_ACTION, CLONE_ACTION, COPY_FILE_LOCATION, POPUP_MENU_ACTION,
        BROWSE, ADD_PARAM, REMOVE_PARAM, SHIFT_TAB_PANEL_LEFT, SHIFT_TAB_PANEL_RIGHT, SET_TEXT_ACTION,
        ALWAYS_ON_TOP_ACTION, CLOSE_CONNECTION, SAVE_SETTINGS, OPEN_FILE_EXPLORER, PANEL_IMAGE_TO_CLIPBOARD,
        VIEW_PANEL_IMAGE_TO_CLIPBOARD, VIEWPORT_IMAGE_TO_CLIPBOARD, SHOW_TOP_USED_EXECUTION, SHOW_TOP_USED_SET_LOCATION,
        SHOW_QUICK_BOOKMARKS, SHOW_PLUG_IN_SETTINGS, SHOW_PANEL_SETTINGS, SHOW_SEARCH_HELP, TERMINAL,
        CONTROL_PANEL, MAP_DRIVE, UN_MAP_DRIVE, SHUTDOWN, LOCK_STATION, TASK_MANAGER, SEND_LOGS,
        VIEW_IN_GITHUB};

    private final CommanderActionType actionType;

    public CommanderAction(Model model, CommanderActionType type) {
        // The name derives from the constant, so renaming a constant changes the action's name.
        super(model, StringUtils.toCamelCase(type.name(), true));
        this.actionType = type;
    }

    @Override
    protected boolean perform(ActionEvent e) throws Exception {
        if (actionType == CommanderActionType.SHOW_CONSOLE_ACTION) {
            try {
                // The console panel is reached through its getInstance method. Any failure to
                // invoke it is only logged, and the action still returns true.
                Class<?> consoleClass = AntConsoleDialog.class;
                Class<?>[] paramTypes = {Model.class};
                Object[] args = {getModel()};
                BaseDialogPanel panel = (BaseDialogPanel) consoleClass.getDeclaredMethod("getInstance", paramTypes).invoke(null, args);
                // A console that is already showing is not shown again, since getInstance hands
                // back a panel whose showing state is checked first.
                if (!panel.isShowing()) {
                    WindowUtils.showDialog(getModel(), panel);
                }
            } catch (Exception ex) {
                LogManager.logError(ex);
            }
        } else if (actionType == CommanderActionType.HELP_ACTION) {
            // The help page is addressed inside the application jar through the <antcommander.jar>
            // location prefix. It is passed to FileOpenAction as a PanelArguments string that
            // opens it in the HTMLViewer plugin in window mode.
            String files = "PanelArguments=\"Location=" + "<antcommander.jar>com/quabelix/antcommander/help/index.html"
                    + "\",WindowMode=true,PanelPlugIn=HTMLViewer";
            FileOpenAction action = new FileOpenAction(getModel(), files);
            action.actionPerformed(e);
        } else if (actionType == CommanderActionType.HELP_ONLINE_ACTION) {
            // UseInterneBrowser chooses between an in-application HTMLViewer window and the system
            // browser through DesktopUtils.browse.
            if (getModel().getBoolParam("UseInterneBrowser")) {
                String files = "PanelArguments=\"Location=http://www.product-site.example/\",WindowMode=true,PanelClass=HTMLViewer";
                FileOpenAction action = new FileOpenAction(getModel(), files);
                action.actionPerformed(e);
            } else {
                DesktopUtils.browse("https://www.product-site.example/");
            }
        } else if (actionType == CommanderActionType.COPY_FILE_LOCATION) {
            FileObject fo = ActionUtils.getSelectedFile(getModel());
            // The clipboard receives the display name from FileObjectNames as text.
            TransferableUtils.copyToClipboard(FileObjectNames.getDisplayName(fo));
        } else if (actionType == CommanderActionType.BROWSE) {
            String url = (String) getValue("Url");
            // Url is set on the action from outside. The placeholder <current.page> is replaced by
            // the product home page, or by the literal text error when the app runs as an applet.
            if ("<current.page>".equals(url)) {
                url = getModel().getApp().isApplet() ? "error" : "https://www.product-site.example/";
            }
            DesktopUtils.browse(url);
        } else if (actionType == CommanderActionType.ADD_PARAM) {
            String paramName = (String) getValue("ParamName");
            String paramValue = (String) getValue("ParamValue");
            // Both parameter branches act on the model parameter named by ParamName; removal works
            // by setting that parameter to null.
            getModel().setParam(paramName, paramValue);
        } else if (actionType == CommanderActionType.REMOVE_PARAM) {
            String paramName = (String) getValue("ParamName");
            getModel().setParam(paramName, null);
        } else if (actionType == CommanderActionType.SHIFT_TAB_PANEL_LEFT) {
            return shiftTabPanel(-1);
        } else if (actionType == CommanderActionType.SHIFT_TAB_PANEL_RIGHT) {
            return shiftTabPanel(1);
        } else if (actionType == CommanderActionType.POPUP_MENU_ACTION) {
            String popupMap = (String) getValue("PopupMap");
            // The event source must be a JComponent. PopupFromPlugIn makes the menu use the parent
            // model instead of this action's model. The menu opens at the source's left edge just
            // below it: x 0 and y equal to its height, e.g. y 24 for a 24 px button.
            JComponent source = (JComponent) e.getSource();
            FilePopupMenu popupMenu = new FilePopupMenu(isTrue("PopupFromPlugIn") ? getModel().getParent() : getModel(),
                    source, popupMap);
            JPopupMenu menu = popupMenu.createMenu();
            menu.show(source, 0, source.getHeight());
        } else if (actionType == CommanderActionType.SET_TEXT_ACTION) {
            // The search for a text component starts at the event source. The text written is the
            // event's action command, so the trigger must carry the text to set.
            JTextComponent textComponent = DialogUtils2.findTextComponent((JComponent) e.getSource());
            if (textComponent == null) {
                return false;
            }
            textComponent.setText(e.getActionCommand());
        } else if (actionType == CommanderActionType.ALWAYS_ON_TOP_ACTION) {
            JComponent source = (JComponent) e.getSource();
            // The frame to toggle is found by climbing parents to a JRootPane and taking that root
            // pane's parent as the frame. For a menu item, the climb starts at the invoker of its
            // popup menu, the component the menu was opened on, so the item must sit directly in a
            // JPopupMenu.
            JFrame topFrame;
            if (source == null) {
                topFrame = new JFrame();
            } else if (source instanceof JMenuItem) {
                JComponent menuItem = source;
                JComponent popupMenu = (JComponent) menuItem.getParent();
                JComponent invoker = (JComponent) ((JPopupMenu) popupMenu).getInvoker();
                while (invoker != null && !(invoker instanceof JRootPane)) {
                    invoker = (JComponent) invoker.getParent();
                }
                topFrame = (JFrame) invoker.getParent();
            } else {
                JComponent current = source;
                while (current != null && !(current instanceof JRootPane)) {
                    current = (JComponent) current.getParent();
                }
                // When no root pane is found on the path, topFrame stays null and the toggle is
                // skipped.
                topFrame = current == null ? null : (JFrame) current.getParent();
            }
            if (topFrame != null) {
                topFrame.setAlwaysOnTop(!topFrame.isAlwaysOnTop());
            }
        } else if (actionType == CommanderActionType.CLOSE_CONNECTION) {
            ViewPanel viewPanel = ActionUtils.getActionPanel(this);
            // The whole VFS file system behind the action panel's location is closed through its
            // own manager, so the connection ends for that file system rather than for one folder.
            FileObject file = viewPanel.getModel().getLocation();
            FileSystem fs = file.getFileSystem();
            fs.getFileSystemManager().closeFileSystem(fs);
        } else if (actionType == CommanderActionType.SAVE_SETTINGS) {
            getModel().saveSettings();
        } else if (actionType == CommanderActionType.OPEN_FILE_EXPLORER) {
            openFileExplorer();
        } else if (actionType == CommanderActionType.VIEW_PANEL_IMAGE_TO_CLIPBOARD
                || actionType == CommanderActionType.PANEL_IMAGE_TO_CLIPBOARD
                || actionType == CommanderActionType.VIEWPORT_IMAGE_TO_CLIPBOARD) {
            ViewPanel viewPanel = ActionUtils.getActionPanel(this);
            Component component;
            // There are three capture scopes: the whole ViewPanel, its view component from
            // PanelViewUtils, or its main component.
            if (actionType == CommanderActionType.VIEW_PANEL_IMAGE_TO_CLIPBOARD) {
                component = viewPanel;
            } else if (actionType == CommanderActionType.PANEL_IMAGE_TO_CLIPBOARD) {
                component = PanelViewUtils.getViewComponent(viewPanel);
            } else {
                // viewport image to clipboard
                component = viewPanel.getMainComponent();
                if (component instanceof JScrollPane) {
                    JViewport viewport = ((JScrollPane) component).getViewport();
                    // If the viewport is taller than its view (e.g. a 600 px viewport over 400 px
                    // of content), the view itself is captured so the image has no blank area
                    // below the content. Otherwise the viewport, the visible part, is captured.
                    component = (viewport.getHeight() > viewport.getView().getHeight()) ? viewport.getView() : viewport;
                }
            }
            TransferableUtils.copyToClipboard(component);
            DialogUtils.showMessage(getModel(), viewPanel, "PanelCopiedToClipboard");
        } else if (actionType == CommanderActionType.SHOW_TOP_USED_EXECUTION) {
            showNamedPanel("Execution");
        } else if (actionType == CommanderActionType.SHOW_TOP_USED_SET_LOCATION) {
            showNamedPanel("SetLocation");
        } else if (actionType == CommanderActionType.SHOW_QUICK_BOOKMARKS) {
            // QuickBookmarksModal defaults to true. In that case the dialog gets the action panel
            // as its Window.RelativeComponent; otherwise it is marked non-modal.
            Node bookmarksNode = TopUsedTracker.bookmarks(getModel());
            JPanel panel = new BookmarkChooser(getModel(), "QuickBookmarks", bookmarksNode);
            if (getModel().getBoolParam("QuickBookmarksModal", true)) {
                panel.putClientProperty("Window.RelativeComponent", ActionUtils.getActionPanel(this));
            } else {
                panel.putClientProperty("Window.Modal", Boolean.FALSE);
            }
            WindowUtils.showDialog(getModel(), panel);
        } else if (actionType == CommanderActionType.SHOW_PANEL_SETTINGS) {
            // Panel state is stored with updatePanelAndSave before the settings panel is built
            // from the active panel's LocationModel.
            ActionUtils.updatePanelAndSave(getModel(), false);
            LocationModel panelModel = ActionUtils.getActivePanel(this).getModel();
            WindowUtils.showDialog(this, PluginsSettingsPanel.createPanel(panelModel, true));
        } else if (actionType == CommanderActionType.SHOW_SEARCH_HELP) {
            String files = "AddPanelSearchHelp";
            FileOpenAction action = new FileOpenAction(getModel(), files);
            action.putValue("WindowMode", "true");
            action.putValue("PanelPlugIn", "HTMLViewer");
            // The search help page is resolved from the jar and handed over as DefineFiles. If
            // resolving throws IOException, the action still runs with only the AddPanelSearchHelp
            // string and the window options.
            try {
                FileObject file = VfsFileManager.resolveLocation("<antcommander.jar>com/quabelix/antcommander/resources/search.html", getModel());
                action.putValue("DefineFiles", new FileObject[]{file});
            } catch (IOException ex) {
                // ignore
            }
            action.actionPerformed(e);
        } else if (actionType == CommanderActionType.TERMINAL) {
            // The working directory is chosen as follows. A selection with no existing local file
            // falls back to the user home, a file is replaced by its parent folder, and a
            // directory is used as is.
            FileObject selectedFile = ActionUtils.getSelectedFile(getModel());
            File localFile = VfsFileManager.findLocalFile(selectedFile);
            if (localFile == null || !localFile.exists()) {
                localFile = IOUtils.getHome();
            } else if (!FileObjectUtils.isDirectory(selectedFile)) {
                localFile = localFile.getParentFile();
            }
            if (UIUtils.IS_WINDOWS) {
                // On Windows the terminal kind follows the action panel. CommandLinePro runs a
                // bare start, Powershell starts PowerShell kept open with -NoExit, a
                // JBTerminalPanel uses its own Windows executable, and anything else starts a new
                // cmd.exe.
                ViewPanel viewPanel = ActionUtils.getActionPanel(this);
                String panelName = viewPanel.getModel().getName();
                if (panelName.equals("CommandLinePro")) {
                    runCommand(localFile, "cmd.exe", "/c", "start");
                } else if (panelName.equals("Powershell")) {
                    runCommand(localFile, "cmd.exe", "/c", "start", "powershell.exe", "-NoExit");
                } else if (viewPanel instanceof JBTerminalPanel) {
                    String windowsExec = ((JBTerminalPanel) viewPanel).getWindowsExecutable();
                    runCommand(localFile, "cmd.exe", "/c", "start", windowsExec);
                } else {
                    runCommand(localFile, "cmd.exe", "/c", "start", "cmd.exe");
                }
            } else if (UIUtils.IS_MAC_OS) {
                // On macOS the app bundle checked under /Applications is preferred over the
                // built-in Terminal, and either is launched with open -a.
                String terminalName = new File("/Applications/iTerm.app").exists() ? "iTerm" : "Terminal";
                runCommand(localFile, "/usr/bin/open", "-a", terminalName);
            } else {
                if (new File("/usr/bin/x-terminal-emulator").exists()) {
                    // Debian's x-terminal-emulator (xterm, for one) takes no options but -e and -T; it starts in the working directory
                    runCommand(localFile, "/usr/bin/x-terminal-emulator");
                } else if (new File("/usr/bin/xterm").exists()) {
                    // xterm is the second choice when the generic terminal link is absent.
                    runCommand(localFile, "/usr/bin/xterm");
                } else {
                    // Try with a shell
                    File shellFile = firstExistingFile(System.getenv("SHELL"), "/usr/local/bin/bash", "/bin/bash", "/bin/zsh", "/bin/sh");
                    if (shellFile != null) {
                        String fileName = FileObjectNames.quotedAbsolutePath(localFile);
                        runCommand(localFile, shellFile.getAbsolutePath(), "-c", "cd " + fileName);
                    }
                }
            }
        } else if (actionType == CommanderActionType.CONTROL_PANEL) {
            // These Windows programs run from the home directory with no platform check here. On
            // other systems exec fails, and runCommand only logs the IOException.
            runCommand(IOUtils.getHome(), "control.exe");
        } else if (actionType == CommanderActionType.MAP_DRIVE) {
            runCommand(IOUtils.getHome(), "RUNDLL32.exe", "USER,wnetconnectdialog");
        } else if (actionType == CommanderActionType.UN_MAP_DRIVE) {
            runCommand(IOUtils.getHome(), "RUNDLL32.exe", "user,wnetdisconnectdialog");
        } else if (actionType == CommanderActionType.SHUTDOWN) {
            runCommand(IOUtils.getHome(), "RUNDLL32.exe", "SHELL32.DLL,SHExitWindowsEx", "1");
        } else if (actionType == CommanderActionType.LOCK_STATION) {
            runCommand(IOUtils.getHome(), "RunDLL32.EXE", "user32.dll,LockWorkStation");
        } else if (actionType == CommanderActionType.TASK_MANAGER) {
            runCommand(IOUtils.getHome(), "taskmgr.exe");
        } else if (actionType == CommanderActionType.SEND_LOGS) {
            new ConnectionManager(getModel()).sendAnonymousData(true);
        } else if (actionType == CommanderActionType.VIEW_IN_GITHUB) {
            browseGitHub();
        }
        return true;
    }

    /**
     * Moves the selected tab by one place within the Panel parameter node. saveLayout runs first
     * so the node read next reflects the current layout. The element is removed at the selected
     * index and reinserted at index plus add. Example: with [A,B,C], selected 1 and add 1, removal
     * gives [A,C] and insertion at 2 gives [A,C,B]. With selected 2 and add 1, the new index 3 is
     * out of range, so nothing changes, nothing is stored, and false is returned.
     */
    private boolean shiftTabPanel(int add) {
        PanelLayout panelManager = ActionUtils.getPanelManager(getModel());
        panelManager.saveLayout();
        Node panelNode = getModel().getParamNode("Panel", true);
        int selectedIndex = panelManager.getSelectedIndex2();
        int newIndex = selectedIndex + add;
        if (newIndex >= 0 && newIndex < panelNode.getElements().size()) {
            Node elementNode = (Node) panelNode.getElements().remove(selectedIndex);
            panelNode.getElements().add(newIndex, elementNode);
            getModel().setParamNode(panelNode, true);
            return true;
        }
        return false;
    }

    /**
     * Finds a local folder to open in the system file explorer. If the selection has no local
     * file, the loop climbs VFS parent layers, e.g. from an entry inside an archive to the archive
     * file on disk. It stops at the first layer that maps to a local file or when no layer
     * remains. An IOException ends the climb silently, and nothing opens if no local file is
     * found.
     */
    private void openFileExplorer() {
        FileObject selectedFile = ActionUtils.getSelectedFile(getModel());
        File localFile = VfsFileManager.toLocalFile(selectedFile, false);
        try {
            while (localFile == null && selectedFile.getFileSystem().getParentLayer() != null) {
                selectedFile = selectedFile.getFileSystem().getParentLayer();
                localFile = VfsFileManager.toLocalFile(selectedFile, false);
            }
        } catch (IOException ex) {
            // ignore
        }
        if (localFile != null) {
            DesktopUtils.explore(localFile);
        }
    }

    /**
     * Shows the TopUsedTracker list for the given name in a dialog; perform passes Execution or
     * SetLocation.
     */
    private void showNamedPanel(String name) {
        JPanel panel = TopUsedTracker.forName(getModel(), name).toPanel();
        WindowUtils.showDialog(getModel(), panel);
    }

    /**
     * Returns the first name, in argument order, that exists on disk, skipping nulls such as an
     * unset environment variable. Returns null when none exists.
     */
    private static File firstExistingFile(String... names) {
        for (String name : names) {
            if (name == null) {
                continue;
            }
            File file = new File(name);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Starts the process without waiting, with the parent's environment (null envp). A plain file
     * passed as dir is replaced by its parent so exec gets a directory. Start failures are logged
     * rather than thrown, so callers continue.
     */
    private static void runCommand(File dir, String... command) {
        try {
            File localFile = dir;
            if (localFile.isFile()) {
                localFile = localFile.getParentFile();
            }
            Runtime.getRuntime().exec(command, null, localFile);
        } catch (IOException ex) {
            LogManager.logError(ex);
        }
    }

    /**
     * There are two sources for the link. A file on the local file system uses the origin remote
     * URL of its Git repository, and a file on GitHubFileSystem uses its own path. Any other file
     * system only gets a message.
     */
    private void browseGitHub() {
        FileObject selectedFile = ActionUtils.getSelectedFile(getModel());
        FileSystem fileSystem = selectedFile.getFileSystem();
        if (fileSystem instanceof LocalFileSystem) {
            Repository repository = GitUtils.getRepository(selectedFile);
            // url is null when there is no repository or the repository has no origin url entry.
            String url = (repository == null || repository.getConfig().getString("remote", "origin", "url") == null)
                    ? null : repository.getConfig().getString("remote", "origin", "url");
            if (url != null && url.contains("github.com")) {
                // Example: for a remote ending in github.com:owner/repo.git, the .git suffix is
                // cut. Skipping github.com and one separator character (the colon here, or the
                // slash of an https remote) leaves owner/repo. Then tree or blob, the branch name,
                // a slash and the path relative to the repository root follow, with backslashes
                // turned into forward slashes.
                if (url.endsWith(".git")) {
                    url = url.substring(0, url.length() - 4);
                }
                StringBuilder result = new StringBuilder("https://github.com/");
                result.append(url.substring(url.indexOf("github.com") + "github.com".length() + 1));
                result.append(FileObjectUtils.isDirectory(selectedFile) ? "/tree/" : "/blob/");
                result.append(FileObjectUtils.getBranchName(selectedFile)).append("/");
                String path = FileObjectNames.getRelativePath(selectedFile, GitUtils.findRepositoryRoot(selectedFile)).replace("\\", "/");
                // The repository root itself has the relative path ".", which becomes empty so the
                // link ends at the branch root.
                if (path.equals(".")) {
                    path = "";
                }
                result.append(path);
                DesktopUtils.browse(result.toString());
                return;
            }
            // A local file with no usable GitHub origin, or outside any repository, gets this
            // message.
            DialogUtils.showMessage(getModel(), "NotGitHubLocalFile");
        } else if (!(fileSystem instanceof GitHubFileSystem)) {
            DialogUtils.showMessage(getModel(), "NotGitHubFileSystem");
        } else {
            // The first two path segments are taken as owner and repository. Right after the
            // second one (i == 1), tree or blob and the branch name are inserted before the
            // remaining segments.
            List<String> paths = StringUtils.toList(selectedFile.getName().getPath(), "/", false);
            StringBuilder sb = new StringBuilder("https://github.com");
            for (int i = 0; i < paths.size(); i++) {
                sb.append("/").append(paths.get(i));
                // Add branch
                if (i == 1) {
                    sb.append(FileObjectUtils.isDirectory(selectedFile) ? "/tree/" : "/blob/");
                    sb.append(FileObjectUtils.getBranchName(selectedFile));
                }
            }
            DesktopUtils.browse(sb.toString());
        }
    }
}
