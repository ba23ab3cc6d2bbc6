/*
 * Builds a Swing panel for picking a Commons VFS file or directory, which createBrowseButton shows
 * as a dialog and whose result it writes back into a text field. The typed directory and file
 * name, the directory tree, bookmarks, a location dropdown and, when the app reports pro, a
 * network form all feed one current FileObject held in file. setFile pushes a chosen file into
 * every view, and updateTree refreshes only the tree and path label. validateForm runs after each
 * change, recomputes file through getFile, and publishes errors and validity as client and bound
 * properties.
 */
package com.quabelix.antcommander.browse.cloud;

import com.quabelix.actions.NodeAction;
import com.quabelix.actions.QuickAction;
import com.quabelix.actions.ShowPopUpNodeAction;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.antcommander.store.WildcardFilter;
import com.quabelix.antcommander.browse.DirectoryTree;
import com.quabelix.antcommander.browse.LocationDropdownFactory;
import com.quabelix.io.LogManager;
import com.quabelix.model.Bookmark;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.FontUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.util.StringUtils;

import java.awt.CardLayout;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import jiconfont.icons.font_awesome.FontAwesome5;
import jiconfont.icons.font_awesome.FontAwesomeSolid5;
import jiconfont.icons.google_material_design_icons.GoogleMaterialDesignIcons;
import jiconfont.swing.IconFontSwing;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.provider.GenericFileName;

/**
 * File chooser for VFS file objects. In the professional version, network
 * locations (FTP, SFTP, WebDAV...) can also be entered.
 */
public final class VFSFileChooser extends JPanel {

    /**
     * Shared model used for resources, bookmarks, app flags and location resolution; it is passed
     * to every helper that resolves a path.
     */
    private Model model;
    /**
     * True for choosing an existing directory or file, false for saving; it selects the title,
     * button text and validation branch.
     */
    private boolean directory;
    /**
     * Current selection, reassigned by setFile, updateTree and getFile; validateForm reads it
     * after getFile has possibly replaced it.
     */
    private FileObject file;
    /**
     * Wildcard pattern such as "*.txt"; empty means directories only, and an empty pattern also
     * means no file name field is created.
     */
    private String filePattern;
    /**
     * Starts as the inverse of directory and is read only in the directory-mode branches of
     * validateForm.
     */
    private boolean checkWritable;

    private JLabel pathLabel;
    private AdvancedTextField directoryField;
    private AdvancedTextField fileNameField;
    /**
     * Created by buildTreePanel, which must run before the first setFile or updateTree call
     * because both dereference it.
     */
    private DirectoryTree tree;

    /**
     * The network fields stay null unless the app reports pro, so code that touches them checks
     * schemeBox for null or runs only in pro mode.
     */
    private JComboBox schemeBox;
    private AdvancedTextField serverField;
    private AdvancedTextField portField;
    private AdvancedTextField userField;
    private JPasswordField passwordField;

    public VFSFileChooser(Model model, boolean directory, FileObject file, String filePattern) {
        this.model = model;
        this.directory = directory;
        this.file = file;
        // With no starting file, the chooser opens on the location resolved from "<home>".
        if (this.file == null) {
            this.file = VfsFileManager.tryResolveFile("<home>", model);
        }
        this.filePattern = filePattern;
        this.checkWritable = !directory;
        VFSFileChooser window = this;
        window.setName(VFSFileChooser.class.getSimpleName());
        // Save mode keeps the save title; directory mode picks the directory or file title
        // depending on whether a pattern was given.
        String title = window.getLocalizedString("Title.Save");
        if (window.directory) {
            title = window.getLocalizedString(window.filePattern.isEmpty() ? "Title.Directory" : "Title.File");
        }
        window.putClientProperty("Window.Title", title);
        String okText = window.getLocalizedString("Button.Save");
        if (window.directory) {
            okText = window.getLocalizedString(window.filePattern.isEmpty() ? "Button.Directory" : "Button.File");
        }
        window.putClientProperty("Window.OKButtonText", okText);
        pathLabel = new JLabel();
        JLabel dirLabel = new JLabel(window.getLocalizedString("Directory"));
        directoryField = new AdvancedTextField(model, "VFSChooserDirectory");
        // Leaving the directory field re-resolves the typed path without rewriting the other
        // fields.
        EventUtils.onComponentExit(e -> updateLocation(), directoryField);
        JComponent locationButton = LocationDropdownFactory.createLocationButton(model, l -> setFile(l));
        JButton directoryUp = IconFontSwing.buildButton(FontAwesomeSolid5.LEVEL_UP_ALT);
        directoryUp.addActionListener(e -> {
            try {
                // Works from the current file, so a selected file and a selected directory move up
                // by different amounts.
                FileObject parentFile = this.file.getParent();
                if (parentFile == null) {
                    // Stay on the current dir
                    return;
                }
                // With no name typed, or in directory-only mode, the parent itself becomes the
                // selection.
                if (filePattern.isEmpty() || fileNameField.getText().isEmpty()) {
                    setFile(parentFile);
                } else {
                    // Keep the file name, one directory up
                    String dirName = this.file.getName().getBaseName();
                    if (parentFile.getParent() == null) {
                        // Stay on the current dir
                        return;
                    }
                    setFile(parentFile.getParent().resolveFile(dirName));
                }
            } catch (IOException ex) {
                LogManager.logError(ex);
            }
        });
        JButton bookmarkDropdown = IconFontSwing.buildButton(FontAwesomeSolid5.ANGLE_DOUBLE_UP);
        NodeAction nodeAction = new NodeAction(model, "PlugInBookmark", () -> {
            Node bookmarks = Bookmark.getBookmarks(model, "PlugInBookmark", FileObjectNames.shortNamer);
            if (bookmarks.isEmpty()) {
                // An empty local bookmark list falls back to the parent model's list when a parent
                // exists.
                if (model.getParent() != null) {
                    // Global bookmarks if no local bookmark defined
                    bookmarks = Bookmark.getBookmarks(model.getParent(), "PlugInBookmark", FileObjectNames.shortNamer);
                }
            }
            return bookmarks.transform(t -> bookmarkAction((Bookmark) t));
        });
        JButton bookmarkSelect = new JButton(new ShowPopUpNodeAction(model, "ShowPopUpPlugInBookmarks", nodeAction));
        bookmarkSelect.setHideActionText(true);
        bookmarkSelect.setMargin(directoryUp.getMargin());
        bookmarkSelect.setPreferredSize(directoryUp.getPreferredSize());
        JButton newFolderButton = IconFontSwing.buildButton(FontAwesomeSolid5.FOLDER_PLUS);
        newFolderButton.addActionListener(e -> {
            String newName;
            if (!StringUtils.isBlank(newName = DialogUtils.showInputDialog(model, this, "CreateDirectory", null))) {
                try {
                    // getFile may already rebuild file from the network form or append an
                    // extension before the file check below.
                    FileObject dir = getFile();
                    if (this.file.isFile()) {
                        dir = this.file.getParent();
                    }
                    FileObject newFolder = dir.resolveFile(newName);
                    // An existing folder is not recreated, only selected.
                    if (!newFolder.exists()) {
                        newFolder.createFolder();
                    }
                    setFile(newFolder);
                } catch (IOException ex) {
                    LogManager.logError(ex);
                }
            }
        });
        // With nogrid every add sits in one flowing row until a wrap or newline constraint starts
        // the next one.
        setLayout(new MigLayout("nogrid"));
        add(pathLabel, "growx, pushx, wrap");
        add(dirLabel);
        add(directoryField, "growx, pushx");
        add(locationButton);
        add(directoryUp);
        add(bookmarkDropdown);
        add(bookmarkSelect);
        // The new folder button appears only in save mode.
        if (!this.directory) {
            add(newFolderButton);
        }
        if (model.getApp().isPro()) {
            JToggleButton tree2 = new JToggleButton();
            FontUtils.makeSize(tree2, 16);
            IconFontSwing.decorateButton(tree2, GoogleMaterialDesignIcons.OPEN_IN_NEW);
            // The two toggle buttons act as a pair; each one's select handler deselects the other
            // and flips the CardLayout card.
            tree2.setSelected(true);
            JToggleButton network = new JToggleButton();
            FontUtils.makeSize(network, 16);
            IconFontSwing.decorateButton(network, FontAwesomeSolid5.LINK);
            network.setSelected(false);
            CardLayout cardLayout = new CardLayout();
            JPanel content = new JPanel(cardLayout);
            // Tree
            content.add(buildTreePanel(), "Tree");
            // Connect network resources
            schemeBox = new JComboBox(getProtocols());
            JLabel serverName = new JLabel(getLocalizedString("ServerName"));
            serverField = new AdvancedTextField(model, "GoToLocationServerName");
            JLabel port = new JLabel(getLocalizedString("Port"));
            portField = new AdvancedTextField(model, "GoToLocationPortNumber");
            JLabel user = new JLabel(getLocalizedString("UserName"));
            userField = new AdvancedTextField(model, "GoToLocationUserName");
            JLabel password = new JLabel(getLocalizedString("Password"));
            passwordField = new JPasswordField(15);
            EventUtils.onComponentExit(e -> updateLocation(), schemeBox, serverField, portField, userField, passwordField);
            // The port field accepts only digits, so buildUri can parse it directly, with blank
            // read as no port.
            TextComponentUtils.setRegExp(portField, "[0-9]*"); // For the port
            JPanel networkPanel = new JPanel(new MigLayout());
            networkPanel.add(schemeBox, "wrap");
            networkPanel.add(serverName);
            networkPanel.add(serverField, "growx, pushx, wrap");
            networkPanel.add(port);
            networkPanel.add(portField, "wrap");
            networkPanel.add(user);
            networkPanel.add(userField, "wrap");
            networkPanel.add(password);
            networkPanel.add(passwordField, "wrap");
            content.add(networkPanel, "Connect");
            EventUtils.onSelect(tree2, () -> {
                network.setSelected(false);
                cardLayout.show(content, "Tree");
            });
            EventUtils.onSelect(network, () -> {
                tree2.setSelected(false);
                cardLayout.show(content, "Connect");
            });
            add(tree2);
            add(network, "wrap");
            add(content, "grow, push, wrap");
        } else {
            add(buildTreePanel(), "newline, grow, push, wrap");
        }
        // Without a pattern, Enter in the directory field validates and accepts the window;
        // otherwise a file name row is added and Enter there does the same.
        if (filePattern.isEmpty()) {
            directoryField.addActionListener(e -> {
                validateForm();
                WindowUtils.acceptWindow(this);
            });
        } else {
            JLabel nameLabel = new JLabel(getLocalizedString("FileName"));
            fileNameField = new AdvancedTextField(model, "VFSChooserFileName");
            add(nameLabel);
            add(fileNameField);
            EventUtils.onComponentExit(e -> updateLocation(), fileNameField);
            // Each edit of the name revalidates so the OK state follows the typed text.
            TextComponentUtils.link(fileNameField, s -> validateForm());
            fileNameField.addActionListener(e -> {
                validateForm();
                WindowUtils.acceptWindow(this);
            });
        }
        // Set the initial file
        setFile(this.file);
    }

    /**
     * Keeps the candidate schemes the VFS manager actually registers, in list order, and puts an
     * empty entry first for local paths. For example, if only ftp, sftp and https are registered
     * the result is "", "ftp", "sftp", "https"; if the manager cannot be obtained, the fallback is
     * "" and "ftp".
     */
    private static String[] getProtocols() {
        String[] p = {"", "ftp"};
        try {
            List<String> protocols = new ArrayList(Arrays.asList("ftp", "sftp", "ftps",
                "http", "https", "webdav", "webdavs"));
            protocols.retainAll(Arrays.asList(VFS.getManager().getSchemes()));
            protocols.add(0, "");
            p = protocols.toArray(new String[protocols.size()]);
        } catch (IOException e) {
            LogManager.logError(e);
        }
        return p;
    }

    /**
     * Scheme index 0 means a local path: the typed directory plus the optional name is resolved
     * and shown through updateTree, and resolution failures are ignored while typing. A network
     * scheme only builds the URI for the path label, replacing the first braced uppercase hex
     * block (the encrypted password) with "***".
     */
    private void updateLocation() {
        if (schemeBox == null || schemeBox.getSelectedIndex() == 0) {
            try {
                FileObject f = VfsFileManager.resolveLocation(FileObjectNames.resolvePath(model, directoryField.getText()), model);
                if (fileNameField != null) {
                    f = f.resolveFile(fileNameField.getText());
                }
                updateTree(f);
            } catch (IOException e) {
                // Do nothing, it will be none existing file
            }
        } else {
            try {
                String uri = buildUri();
                pathLabel.setText(uri.replaceFirst("\\{[A-F0-9]+\\}", "***"));
            } catch (IOException ex) {
                LogManager.logError(ex);
            }
        }
    }

    private String buildUri() throws IOException {
        String protocol = (String) schemeBox.getSelectedItem();
        String un = URLEncoder.encode(userField.getText(), StandardCharsets.UTF_8);
        String pwd = URLEncoder.encode(passwordField.getText(), StandardCharsets.UTF_8);
        if (!pwd.isEmpty()) {
            pwd = '{' + FileObjectUtils2.encrypt2(pwd) + '}';
        }
        String userinfo = "";
        if (un.length() > 0) {
            userinfo = un;
            if (!pwd.isEmpty()) {
                userinfo += ":" + pwd;
            }
            userinfo += "@";
        }
        String server = serverField.getText();
        // A blank port gives 0, and 0 leaves the port out of the URI.
        int port = portField.getText().isBlank() ? 0 : Integer.parseInt(portField.getText());
        String fileName = protocol + "://" + userinfo + server;
        if (port > 0) {
            fileName += ":" + port;
        }
        // A directory not starting with a slash is replaced by "/" in the field itself, not
        // prefixed, so the URI always has an absolute path.
        if (!directoryField.getText().startsWith("/")) {
            directoryField.setText("/");
        }
        String path = FileObjectNames.resolvePath(model, directoryField.getText());
        fileName += path;
        if (fileNameField != null) {
            // Only one separator is added before the name, so a path already ending in "/" is not
            // doubled.
            if (!fileName.endsWith("/")) {
                fileName += "/";
            }
            fileName += fileNameField.getText();
        }
        return fileName;
    }

    /**
     * Makes l the selection and rewrites every view from it: the network form in pro mode, then
     * the tree and path label, then the directory field, then the name field. It is also the
     * tree's selection listener and the target of bookmarks, the location dropdown and the up
     * button.
     */
    private void setFile(FileObject l) {
        file = l;
        validateForm(); // To update the status
        if (model.getApp().isPro()) {
            FileObject f = l;
            VFSFileChooser gotoLocationDialog = this;
            String scheme = f.getName().getScheme();
            // A scheme in the dropdown list is selected; any other scheme switches back to local
            // and clears the connection fields.
            if (Arrays.asList(getProtocols()).contains(scheme)) {
                gotoLocationDialog.schemeBox.setSelectedItem(scheme);
            } else {
                gotoLocationDialog.schemeBox.setSelectedIndex(0);
                gotoLocationDialog.serverField.setText("");
                gotoLocationDialog.userField.setText("");
                gotoLocationDialog.passwordField.setText("");
            }
            // Names carrying host and user info, such as those of network providers, refill
            // server, user and password from the file itself.
            if (f.getName() instanceof GenericFileName) {
                GenericFileName fileName = (GenericFileName) f.getName();
                gotoLocationDialog.serverField.setText(fileName.getHostName());
                gotoLocationDialog.userField.setText(fileName.getUserName());
                gotoLocationDialog.passwordField.setText(fileName.getPassword());
            }
        }
        updateTree(l);
        try {
            directoryField.setToolTipText(null);
            FileObject dir = l;
            // For a file, the directory field shows its parent; a root has no parent and is shown
            // as is.
            if (!FileObjectUtils.isDirectory(l) && l.getParent() != null) {
                dir = l.getParent();
            }
            // Local files use the display name, remote ones the decoded path without scheme and
            // host.
            if (FileObjectUtils.isOnLocalFileSystem(dir)) {
                directoryField.setText(FileObjectNames.getDisplayName(dir));
            } else {
                directoryField.setText(dir.getName().getPathDecoded());
            }
        } catch (IOException e) {
            // A failure is shown as the directory field's tooltip instead of a dialog.
            directoryField.setToolTipText(e.getMessage());
        }
        if (fileNameField != null) {
            String name;
            // A directory selection empties the name field, so in save mode the user must still
            // type a name.
            if (FileObjectUtils.isDirectory(l)) {
                name = "";
            } else {
                name = FileObjectNames.getDecodedBaseName(l);
            }
            fileNameField.setText(name);
        }
    }

    /**
     * Sets the selection and path label without touching the text fields, which is why
     * updateLocation calls it while the user types.
     */
    private void updateTree(FileObject l) {
        file = l;
        validateForm(); // To update the status
        // If the tree already selects a file with this name it is left alone, so a selection that
        // came from the tree through setFile is not pushed back into it.
        if (tree.getSelectedFile() != null && tree.getSelectedFile().getName().equals(file.getName())) {
            // Not change tree selection
        } else {
            tree.setFolder(l);
        }
        pathLabel.setText(FileObjectNames.getDisplayName(l));
    }

    private JPanel buildTreePanel() {
        // The tree is built from the current file and pattern, so file must already be set, which
        // the constructor ensures before building it.
        tree = new DirectoryTree(model, file, filePattern);
        JPanel panel = new JPanel(new MigLayout("fill"));
        JScrollPane scrollPane = new JScrollPane(tree);
        panel.add(scrollPane, "grow, push");
        tree.scrollPathToVisible(tree.getSelectionPath());
        // Update the views when selection changes
        tree.addPropertyChangeListener("FileObject", p -> setFile((FileObject) p.getNewValue()));
        return panel;
    }

    /**
     * Returns the effective choice: in network mode the selection is first rebuilt from the form
     * URI. In save mode with a single-extension pattern, a missing file whose name does not match
     * gets the extension appended, e.g. pattern "*.txt" and name "notes" give notes.txt in the
     * same parent. A pattern like "*.tar.gz" does not match the extension regex, so nothing is
     * appended.
     */
    public final FileObject getFile() {
        try {
            if (schemeBox != null && schemeBox.getSelectedIndex() > 0) {
                file = VfsFileManager.resolveLocation(buildUri(), model);
            }
            // Existing files, directory-only choosers and directory mode are returned unchanged.
            if (file.exists() || filePattern.isEmpty() || directory) {
                return file;
            }
            String fileName = fileNameField.getText();
            boolean nameMatches = new WildcardFilter(filePattern).matchesName(fileName);
            Pattern typedExtensionPattern = Pattern.compile("\\*\\.([A-Za-z0-9]+)");
            Matcher matcher;
            if ((matcher = typedExtensionPattern.matcher(filePattern)).matches()
                && !file.exists() && !directory && !nameMatches) {
                // Add the wildcard extension automatically
                String ext = matcher.group(1);
                file = file.getParent().resolveFile(fileName + '.' + ext);
            }
        } catch (IOException e) {
            // Resolution errors are shown to the user, and the previous file is returned.
            LogManager.showSimpleError(model, e);
        }
        return file;
    }

    /**
     * If required then the dir must be writable.
     */
    public final void requireWritable(boolean writable) {
        // Only affects directory mode; validateForm is rerun so the status reflects the new rule
        // at once.
        checkWritable = writable;
        validateForm(); // Update status
    }

    /**
     * Recomputes file through getFile and checks it for the current mode, publishing any message
     * as the "Window.FormErrors" list and validity as the "Window.ValidForm" property. The old
     * value is always !valid, so listeners get an event on every call. Exceptions become the
     * message only when no earlier message was set, and also go into the active field's tooltip.
     */
    private boolean validateForm() {
        boolean valid = false;
        // Clearing first keeps a stale error from outliving the state that produced it.
        putClientProperty("Window.FormErrors", null);
        String error = null;
        try {
            if (fileNameField == null) {
                directoryField.setToolTipText(null);
            } else {
                fileNameField.setToolTipText(null);
            }
            file = getFile();
            if (directory) {
                if (filePattern.isEmpty()) {
                    // Zip files count as valid directories here. A read-only directory keeps valid
                    // true but still reports an error when checkWritable is set.
                    valid = file.exists() && FileObjectUtils.isDirOrZip(file);
                    if (!valid) {
                        error = String.format(getLocalizedString("NoDirectory"), FileObjectNames.getDisplayName(file));
                    } else if (checkWritable && !file.isWriteable()) {
                        error = getLocalizedString("NotWritableDirectory");
                    }
                } else {
                    // An existing file must be selected
                    if (!file.exists()) {
                        valid = false;
                        error = String.format(getLocalizedString("NoFile"), FileObjectNames.getDisplayName(file));
                    } else if (checkWritable && !file.isWriteable()) {
                        error = getLocalizedString("NotWritableFile");
                    } else if (!(valid = new WildcardFilter(filePattern).matchesName(FileObjectNames.getDecodedBaseName(file)))) {
                        error = String.format(getLocalizedString("NoMatchFile"), FileObjectNames.getDisplayName(file), filePattern);
                    }
                }
            } else {
                // Saving: a file name must be given
                valid = !fileNameField.getText().isEmpty();
                if (!valid) {
                    error = getLocalizedString("NoFileSpecified");
                }
                if (file.exists() && !file.isWriteable()) {
                    error = getLocalizedString("NotWritableFile");
                }
                // The parent directory is checked only if it exists, so saving into a folder that
                // does not exist yet raises no error here.
                if (file.getParent().exists() && !file.getParent().isWriteable()) {
                    error = getLocalizedString("NotWritableDirectory");
                }
            }
        } catch (Exception ex) {
            if (error == null) {
                error = ex.getMessage();
            }
            if (fileNameField == null) {
                directoryField.setToolTipText(ex.getMessage());
            } else {
                fileNameField.setToolTipText(ex.getMessage());
            }
        }
        if (error != null) {
            putClientProperty("Window.FormErrors", Arrays.asList(error));
        }
        firePropertyChange("Window.ValidForm", !valid, valid);
        return valid;
    }

    private Action bookmarkAction(Bookmark bookmark) {
        // Null bookmarks map to a null action.
        if (bookmark == null) {
            return null;
        }
        QuickAction action = new QuickAction("SelectBookmark", (ActionListener) e -> {
            try {
                setFile(VfsFileManager.resolveLocation(bookmark.getValue(), model));
            } catch (IOException ex) {
                LogManager.logError(ex);
            }
        });
        // The bookmark name labels the menu item and its raw value becomes the tooltip, while
        // selection resolves the processed value.
        action.putValue(Action.NAME, bookmark.getName());
        action.putValue(Action.SHORT_DESCRIPTION, bookmark.getRawValue());
        return action;
    }

    private String getLocalizedString(String key) {
        // Resources are looked up for this component, so keys are scoped to the chooser.
        return model.getRscString(this, key);
    }

    /**
     * Create a button that when pressed shows the file/directory chooser and
     * when chosen set the given JTextField value. If the filePattern is present
     * then a file must be set.
     *
     * @param filePattern wildcard pattern of the file to choose, empty to choose a directory
     * @return the browse button
     */
    public static JButton createBrowseButton(Model model, JTextField fileText, boolean directory, String filePattern) {
        JButton browseButton = new JButton(IconFontSwing.buildIcon(FontAwesome5.FOLDER_OPEN));
        browseButton.addActionListener(e -> {
            FileObject file;
            try {
                // An unresolvable text falls back to the file of the active panel as the starting
                // point.
                file = VfsFileManager.resolveLocation(fileText.getText(), model);
            } catch (IOException ex) {
                file = PanelLayout.forModel(model).getActivePanel().getModel().getFile();
            }
            VFSFileChooser chooser = new VFSFileChooser(model, directory, file, filePattern);
            // Gives the dialog the text field as its anchor component.
            chooser.putClientProperty("Window.RelativeComponent", fileText);
            if (WindowUtils.showDialog(model, chooser)) {
                // Only an accepted dialog writes back, using getFile so network URIs and appended
                // extensions are included.
                fileText.setText(FileObjectNames.getDisplayName(chooser.getFile()));
            }
        });
        return browseButton;
    }
}
