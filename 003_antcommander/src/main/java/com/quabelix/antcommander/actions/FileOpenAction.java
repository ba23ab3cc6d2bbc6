/*
 * Opens files, clipboard content or whole panels as new viewer panels inside the commander's panel
 * layout. perform picks one of five routes from the action's values: cloning every panel of the
 * current tab, reading files from the clipboard, opening selected or preset files, letting the
 * user choose a panel, or guessing a viewer for the PanelArguments location. Every route ends in
 * openPanel, which builds a "viewer args" string and puts it in a split, a new tab or a separate
 * window, then stores the "Panel" node back into the model. Modes such as TabMode and SplitMode
 * are read and written as values on the action itself, so values set during one call stay for
 * later calls.
 */
package com.quabelix.antcommander.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.dialogs.DialogUtils2;
import com.quabelix.antcommander.dialogs.PanelChooser;
import com.quabelix.antcommander.file.FileFormat;
import com.quabelix.antcommander.file.FileFormatRegistry;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectTransferable;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.PanelCreationException;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.antcommander.plugins.ViewFrame;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.antcommander.plugins.editor.BinaryEditorAction;
import com.quabelix.antcommander.plugins.editor.SaveTextAction;
import com.quabelix.antcommander.store.PropertyParser;
import com.quabelix.appletrunner.FileHandler;
import com.quabelix.io.IOUtils;
import com.quabelix.io.TransferableUtils;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.model.VectorProperties;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.DesktopUtils;
import com.quabelix.ui.components.ParamComponentFactory;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.StringUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.apache.commons.vfs2.FileObject;

/**
 * Open selected files.
 */
public final class FileOpenAction extends DefaultAction {
    /**
     * File format categories for which chooseViewer offers to open the file outside the
     * application rather than showing it in a binary editor.
     */
    private static final List<String> quickViewTypes = List.of("Document", "Video", "Music");

    public FileOpenAction(Model model, String name) {
        this(model, name, Map.of());
    }

    /**
     * Copies each preset key and value onto the action; the public constructor passes an empty
     * map, so it starts with no values.
     */
    private FileOpenAction(Model model, String name, Map<String, String> values) {
        super(model, name);
        values.forEach((key, value) -> putValue(key, value));
    }

    @Override
    protected boolean perform(ActionEvent ae) throws IOException {
        // Stays null unless the UseDefaultPanel route resolves a location below; openPanel then
        // builds the Location argument from it.
        FileObject location = null;
        String viewer = null;
        if (isTrue("CloneTab")) {
            PanelLayout panelManager = PanelLayout.forModel(getModel());
            int tab = panelManager.getSelectedIndex2();
            int panelCount = panelManager.getPanelCount();
            // The first panel of the tab is opened in a new tab and every later one is split into
            // that new tab, which rebuilds the tab's panels in order.
            for (int panelIndex = 0; panelIndex < panelCount; panelIndex++) {
                ViewPanel panel = panelManager.getNthPanel(panelIndex, tab);
                LocationModel panelModel = panel.getModel();
                String panelArgs = panelModel.getEffectiveArguments().toString();
                String name = panelModel.getName();
                String tabName = panelManager.getSelectedTitle();
                // A tab with no title is named after its location's decoded base name, or after
                // the panel's plug-in name when it has no location.
                if (StringUtils.isBlank(tabName)) {
                    FileObject loc = panelModel.getLocation();
                    if (loc != null) {
                        tabName = FileObjectNames.getDecodedBaseName(loc);
                    } else {
                        tabName = panelModel.getName();
                    }
                }
                if (panelIndex == 0) {
                    putValue("TabMode", "true");
                    putValue("SplitMode", "false");
                } else {
                    putValue("TabMode", "false");
                    putValue("SplitMode", "true");
                }
                // The viewer is the source panel's name and its effective arguments are passed
                // along, but openPanel replaces them when the action has its own PanelArguments
                // value.
                openPanel(null, name, panelArgs, tabName);
            }
            return true;
        } else if (isTrue("UseClipboard")) {
            try {
                List<FileObject> files = getClipboardFiles(getModel());
                // The clipboard files become DefineFiles, so the check below routes to openFiles;
                // an empty list yields an empty array, and openFiles then opens nothing and
                // returns true.
                putValue("DefineFiles", files.toArray(new FileObject[0]));
            } catch (UnsupportedFlavorException ex) {
                return false;
            }
        }
        // DefineFiles is tested again because it may have been preset, for example by openInTab,
        // and not only from the clipboard.
        if (isTrue("UseSelectedFile") || (getValue("DefineFiles") != null)) {
            return openFiles();
        } else if ((getValue("PanelPlugIn") == null) && !isTrue("UseDefaultPanel")) {
            return selectPanelAndOpen();
        } else if (isTrue("UseDefaultPanel") && (getValue("PanelPlugIn") == null)) {
            // Let's guess the viewer
            VectorProperties props = PropertyParser.parseProperties((String) getValue("PanelArguments"));
            // PanelArguments may be a property list holding a Location entry; when there is none,
            // the whole argument string is treated as the location.
            String loc = props.getParam("Location");
            if (StringUtils.isBlank(loc)) {
                loc = (String) getValue("PanelArguments");
            }
            if (StringUtils.isBlank(loc)) {
                return false;
            }
            location = VfsFileManager.resolveLocation(loc, getModel());
            viewer = chooseViewer(getModel(), location);
            // A null viewer means chooseViewer already handled the file itself or the user
            // cancelled, so nothing is opened.
            if (viewer == null) {
                return false;
            }
        }
        // TODO Maybe display a dialog when selection contains both files and folders?
        return openPanel(location, viewer, (String) getValue("PanelArguments"), (String) getValue("PanelTabName"));
    }

    /**
     * Gets the files from the clipboard, text and images are stored in temporary files.
     */
    @SuppressWarnings("unchecked")
    private static List<FileObject> getClipboardFiles(Model model) throws IOException, UnsupportedFlavorException {
        // Flavors are tried in a fixed order: application file objects, then local file lists,
        // then text, then images; each later flavor is only used while the list is still empty.
        List<FileObject> files = new ArrayList<>();
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        if (clipboard.getAvailableDataFlavors().length == 0) {
            DialogUtils.showMessage(model, "NoClipboardContent");
            // An empty clipboard shows a message and returns an empty list, which the caller
            // treats as files to open.
            return Collections.emptyList();
        }
        if (clipboard.isDataFlavorAvailable(FileObjectTransferable.objectsFlavor)) {
            files = (List<FileObject>) clipboard.getData(FileObjectTransferable.objectsFlavor);
        }
        if (files.isEmpty() && clipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor)) {
            List<?> localFiles = (List<?>) clipboard.getData(DataFlavor.javaFileListFlavor);
            for (int i = 0; i < localFiles.size(); i++) {
                files.add(VfsFileManager.toFileObject((File) localFiles.get(i)));
            }
        }
        File tempDirectory = IOUtils.getTempDirectory(model);
        if (files.isEmpty() && clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
            String text = TransferableUtils.getStringClipboardContent();
            // The text goes into a temporary file whose extension comes from
            // SaveTextAction.guessExtension, so chooseViewer can later pick a viewer from that
            // extension; it is removed when the JVM exits.
            File textFile = new File(tempDirectory, "clipboard-content." + SaveTextAction.guessExtension(text));
            textFile.deleteOnExit();
            Files.writeString(textFile.toPath(), text, StandardCharsets.UTF_8);
            files.add(VfsFileManager.toFileObject(textFile));
        }
        if (files.isEmpty() && clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
            BufferedImage image = TransferableUtils.getBufferedImageClipboardContent();
            // Image content is saved as PNG under a fixed name, so a later paste overwrites the
            // previous temporary image.
            File imageFile = new File(tempDirectory, "clipboard-image.png");
            imageFile.deleteOnExit();
            ImageIO.write(image, "PNG", imageFile);
            files.add(VfsFileManager.toFileObject(imageFile));
        }
        return files;
    }

    /**
     * Utility method to choose the viewer or editor based the file
     *
     * @param model the Model
     * @param file the file to view
     * @return the ID of the viewer or editor
     * @throws IOException in case the file cannot be opened
     */
    public static String chooseViewer(Model model, FileObject file) throws IOException {
        // The default is a text editor, used for any file that none of the rules below matches,
        // including every non-image file when the app is not the pro edition.
        String viewer = model.getApp().isPro() ? "RichTextEditor" : "TextEditor";
        String extension = file.getName().getExtension().toLowerCase();
        if (FileObjectUtils.isDirOrZip(file)) {
            // Directories and zip archives get a thumbnail view when isImageFolder finds them
            // mostly made of images, and a table view otherwise.
            if (isImageFolder(file)) {
                viewer = "Thumbnails";
            } else {
                viewer = "DirectoryTable";
            }
        } else if (StringUtils.equalsAny(extension, "jpg", "gif", "jpeg", "png", "bmp")) {
            viewer = model.getApp().isPro() ? "ImageProViewer" : "ImageViewer";
        } else if (model.getApp().isPro()) {
            FileFormat fileFormat = FileFormatRegistry.getInstance().getFormat(file);
            // In the pro edition the file stays on the editor path when its registered format is
            // text or no applet is known for its extension; otherwise it goes to AppletRunner.
            if ((fileFormat != null && fileFormat.getText()) ||
                    FileHandler.getInstance(model).getAppletForExtension(file.getURL()).isBlank()) {
                // Binary files in a quick-view category that exist are not opened in the
                // application; the user is told so, and choosing the first option (index 0) opens
                // a local copy with the desktop's default program.
                if (fileFormat != null && fileFormat.getCategory() != null &&
                        fileFormat.getBinary() && quickViewTypes.contains(fileFormat.getCategory()) &&
                        file.exists()) {
                    // TODO Add an option to the dialog to remember the answer
                    JOptionPane message = DialogUtils.showMessage(model, "NoQuickView", FileObjectNames.getDecodedBaseName(file));
                    if (Integer.valueOf(0).equals(message.getValue())) {
                        DesktopUtils.open(VfsFileManager.toLocalFile(file, true));
                    }
                    // Returning null cancels the action
                    return null;
                } else if (fileFormat != null && fileFormat.getBinary()) {
                    // Other binary formats go to the binary editor; files of unknown format keep
                    // the text editor default.
                    viewer = "BinaryEditor";
                }
            } else {
                viewer = "AppletRunner";
            }
        }
        return viewer;
    }

    /**
     * Builds the plug-in string and places the new panel; returns false when the user cancels the
     * position dialog or the panel cannot be created.
     */
    private boolean openPanel(FileObject location, String viewer, String args, String tabName) {
        if (viewer == null) {
            viewer = (String) getValue("PanelPlugIn");
        }
        // use selected file if needed
        if ((getValue("PanelArguments") == null) && (location != null)) {
            // The action's own PanelArguments take priority over both the given args and the
            // location; the location is only used when no PanelArguments value is set.
            args = "Location=" + FileObjectNames.getEncodedUri(location);
        } else if (getValue("PanelArguments") != null) {
            args = (String) getValue("PanelArguments");
        }
        if (args != null && args.contains("<selection>")) {
            FileObject[] files = ActionUtils.getSelectedFiles(getModel());
            // Each <selection> placeholder becomes the display names of the selected files joined
            // by ';', for example "a.txt;b.txt".
            String tmpArgs = StringUtils.join(CollectionUtils.convert(FileObjectNames::getDisplayName, files), ';');
            args = args.replace("<selection>", tmpArgs);
        }
        String viewerPlugin = viewer;
        if (StringUtils.isNotBlank(args)) {
            viewerPlugin += " " + args;
        }
        String position = "";
        
        // With no mode value set to true, the user picks the position; the chooser's position
        // string is compared below against the same mode names.
        if (!isTrue("SplitMode") && !isTrue("VerticalSplitMode") && !isTrue("TabMode") && 
                !isTrue("WindowMode") && !isTrue("ReplaceMode")) {
            // Panel position not enabled, let's ask user
            PanelChooser panelChooser = new PanelChooser(getModel(), false, true, false);
            panelChooser.putClientProperty("Window.Title", "Where do you want to add the panel?");
            if (!WindowUtils.showDialog(this, panelChooser)) {
                return false;
            }
            position = panelChooser.getPosition();
            if (tabName == null) {
                tabName = panelChooser.getTabName();
            }
        }

        PanelLayout panelManager = ActionUtils.getPanelManager(getModel());
        // The current layout is saved before the "Panel" node is changed in place; window mode
        // leaves the layout untouched and skips this.
        if (!isTrue("WindowMode") && !position.equals("WindowMode")) {
            // Save the current layout
            panelManager.saveLayout();
        }
        Node rootPanel = getModel().getParamNode("Panel", true);
        if (isTrue("SplitMode") || isTrue("VerticalSplitMode") || position.equals("SplitMode") || position.equals("VerticalSplitMode")) {
            int tabIndex = panelManager.getSelectedIndex2();
            // Index -1 means no tab exists, so a new "Commander" tab holding only the new panel is
            // added instead of a split.
            if (tabIndex == -1) {
                // In case there is no panel, create a tab panel
                Node tabPanelNode = new Node("Commander");
                tabPanelNode.addElement(viewerPlugin);
                rootPanel.addNode(tabPanelNode);
            } else {
                Node splitPanel = (Node) rootPanel.getElements().get(tabIndex);
                int selectedPanel = panelManager.getFocusedIndex();
                // The new panel goes right after the focused one, so with panels 0 and 1 and panel
                // 0 focused it lands at index 1.
                selectedPanel++; // Add after the focused panel
                splitPanel.addElement(viewerPlugin, selectedPanel);
            }
        } else if (isTrue("TabMode") || position.equals("TabMode")) {
            int tabIndex = panelManager.getSelectedIndex2();
            // A taken tab name gets the lowest free numeric suffix: if "Docs" and "Docs 1" exist,
            // the new tab is named "Docs 2".
            if (rootPanel.findNode(tabName).isPresent()) {
                // The tab with the tab name exists
                int unique = 1;
                String newTabName = tabName + " " + unique;
                while (rootPanel.findNode(newTabName).isPresent()) {
                    unique++;
                    newTabName = tabName + " " + unique;
                }
                tabName = newTabName;
            }
            Node tabPanelNode = new Node(tabName);
            tabPanelNode.addElement(viewerPlugin);
            // The tab goes just after the selected tab and is then selected; with tab 2 selected
            // it becomes tab 3 and SelectedTab is set to "3".
            rootPanel.getElements().add(tabIndex + 1, tabPanelNode);
            getModel().setParam("SelectedTab", "" + (tabIndex + 1));
        } else { // Show the panel in its own window
            try {
                ViewPanel panel = panelManager.createPanel(viewerPlugin);
                ViewFrame frame = new ViewFrame(panel);
                frame.setVisible(true);
                // Only pro panels opened for a file are offered a link to the source panel, so
                // selecting files there updates this window.
                if (getModel().getApp().isPro() &&
                        (isTrue("UseDefaultPanel") || isTrue("UseSelectedFile"))) {
                    String param = getModel().getParam("LinkSelectionToPreview");
                    // "never" skips linking, "always" links without asking, and any other value
                    // shows a dialog whose combo box changes the same parameter; the link is made
                    // only on OK when the new value is not "no".
                    if (!param.equalsIgnoreCase("never")) {
                        boolean link = true;
                        if (!param.equalsIgnoreCase("always")) {
                            String title = getModel().getRscString("LinkSelectionToPreview.Window.Title");
                            JLabel label = new JLabel(getModel().getRscString("LinkSelectionToPreview.LinkLabel.text"));
                            JComboBox combo = ParamComponentFactory.getComboBox(getModel(), "LinkSelectionToPreview",
                                    new String[] {"Yes", "No", "Always", "Never"});
                            link = DialogUtils.showOkCancelDialog(panel, title, label, combo) &&
                                    !getModel().getParam("LinkSelectionToPreview").equalsIgnoreCase("no");
                        }
                        if (link) {
                            ViewPanel actionPanel = ActionUtils.getActionPanel(this);
                            boolean linked = LinkPanelAction.linkPanels(actionPanel, panel);
                            if (linked) {
                                // Once linked, closing the window unlinks the source panel so it
                                // no longer points to the closed panel.
                                frame.addWindowListener(new WindowAdapter() {
                                    @Override
                                    public void windowClosed(WindowEvent e) {
                                        LinkPanelAction.unlinkPanel(actionPanel.getModel());
                                    }
                                });
                            }
                        }
                    }
                }
            } catch (PanelCreationException e) {
                DialogUtils2.showErrorDialog("Cannot create " + viewerPlugin, e, getModel());
                return false;
            }
        }
        // The edited node is written back so the model holds the new layout; window mode did not
        // change it.
        if (!isTrue("WindowMode") && !position.equals("WindowMode")) {
            // Update the panel model to ensure all is stored
            getModel().setParamNode(rootPanel, true);
        }
        return true;
    }

    private boolean openFiles() throws IOException {
        String tabName = (String) getValue("PanelTabName");
        String viewer = (String) getValue("PanelPlugIn");
        FileObject[] files = null;
        // Preset DefineFiles win over the selection; when the action has PanelArguments and no
        // DefineFiles, no files are used and those arguments are opened directly.
        if (getValue("DefineFiles") != null) {
            files = (FileObject[]) getValue("DefineFiles");
        } else if (getValue("PanelArguments") == null) {
            // use selected files
            files = ActionUtils.getSelectedFiles(getModel());
            if (files.length == 0) {
                return false;
            }
        } else {
            return openPanel(null, viewer, null, tabName);
        }
        // If there are more than 1 file, we create one viewer for each
        String tmpTabName = tabName;
        // Each file gets its own panel through openPanel, so with no mode value set the position
        // dialog appears once per file.
        for (int i = 0; i < files.length; i++) {
            if (tabName == null) {
                // Without a preset tab name, each tab is named after its own file.
                tmpTabName = FileObjectNames.getDecodedBaseName(files[i]);
            }
            if (getModel().getApp().isPro()) {
                // Let the user choose between decompiling and the binary editor for class files
                String extension = files[i].getName().getExtension();
                if (getModel().getApp().isPro() && extension.equals("class")) {
                    JOptionPane msg = DialogUtils.showMessage(getModel(), "DecompileOrBinaryEditor");
                    if (msg.getValue() != null && ((Integer) msg.getValue()) == 0) {
                        BinaryEditorAction decompileAction = (BinaryEditorAction) getModel().getActionContext()
                                .getAction("BinaryEditorDecompile");
                        if (decompileAction.canDecompile(files[i], ActionUtils.getActionPanel(this))) {
                            files[i] = BinaryEditorAction.decompileClass(getModel(), files[i]);
                        }
                    }
                }
            }
            // The viewer is chosen again for each file unless a PanelPlugIn is preset, so mixed
            // files get fitting viewers.
            if (getValue("PanelPlugIn") == null) {
                viewer = chooseViewer(getModel(), files[i]);
            }
            // A null viewer stops the loop and returns false, but panels already opened for
            // earlier files stay open.
            if (viewer == null) {
                return false;
            }
            // The result for the last file is the one returned; results for earlier files are
            // ignored.
            if (i == files.length - 1) {
                return openPanel(files[i], viewer, null, tmpTabName);
            } else {
                openPanel(files[i], viewer, null, tmpTabName);
            }
        }
        return true;
    }

    private boolean selectPanelAndOpen() {
        LocationModel model;
        PanelChooser panelChooser;
        LocationModel destPanel;
        // Loops until the user picks a panel type or clone mode is on; cancelling the dialog at
        // any point returns false.
        while (true) {
            ViewPanel actionPanel = ActionUtils.getActionPanel(this);
            if (actionPanel == null) {
                // With no panel behind the action, a fresh DirectoryTable model supplies the
                // selection and the location used below.
                model = new LocationModel(getModel(), "DirectoryTable");
            } else {
                model = actionPanel.getModel();
            }
            // In clone mode the chooser omits panel selection, since the source panel's own name
            // and arguments are reused.
            panelChooser = new PanelChooser(getModel(), !isTrue("CloneMode"), !isTrue("ReplaceMode"), !isTrue("CloneMode"));
            FileObject[] files = model.getSelectedFiles();
            // The chooser starts at the first selected file, or at the panel's location when
            // nothing is selected.
            panelChooser.setInitialFile(files.length > 0 ? files[0] : model.getLocation());
            String rscTitle = isTrue("CloneMode") ? "Select Position" : "Select Panel";
            panelChooser.putClientProperty("Window.Title", rscTitle);
            if (!WindowUtils.showDialog(this, panelChooser)) {
                return false;
            }
            destPanel = isTrue("CloneMode") ? null : panelChooser.getSelectedPanel();
            if ((destPanel != null) || isTrue("CloneMode")) {
                // Clone mode or panel selected
                break;
            } else {
                DialogUtils.showMessage(getModel(), actionPanel, "NoPanelSelected");
            }
        }
        String viewer = isTrue("CloneMode") ? model.getName() : destPanel.getName();
        String args = isTrue("CloneMode") ? model.getEffectiveArguments().toString() : panelChooser.getPanelArguments();
        // All mode values are cleared and only the chosen position's mode is set, so openPanel
        // places the panel without asking again and earlier modes on this action do not carry
        // over.
        putValue("SplitMode", "false");
        putValue("VerticalSplitMode", "false");
        putValue("TabMode", "false");
        putValue("WindowMode", "false");
        putValue(panelChooser.getPosition(), "true");
        // Only tab mode uses the chooser's tab name; the empty string for other modes is passed on
        // as the tab name.
        String tabName = isTrue("TabMode") ? panelChooser.getTabName() : "";
        if (isTrue("SplitMode")) {
            // The split direction is stored on the source panel's model: no value for the default
            // split, "true" for a vertical one.
            model.setParam("SplitVertical", null);
        } else if (isTrue("VerticalSplitMode")) {
            model.setParam("SplitVertical", "true");
        }
        return openPanel(null, viewer, args, tabName);
    }

    /**
     * Counts image files and subfolders among the direct children to decide whether a folder
     * should show as thumbnails.
     */
    private static boolean isImageFolder(FileObject file) {
        try {
            FileObject[] children = file.getChildren();
            int images = 0;
            int folders = 0;
            for (FileObject child : children) {
                if (FileObjectUtils.isDirectory(child)) {
                    folders++;
                } else {
                    String fileName = FileObjectNames.getDecodedBaseName(child).toLowerCase();
                    if (StringUtils.endsWithAny(fileName, ".png", ".jpg", ".jpeg", ".gif", ".bmp")) {
                        images++;
                    }
                }
            }
            // More than five images, images above 80% of the non-folder children, and folders
            // under half of all children; e.g. 10 children with 2 folders and 7 images gives 7 >
            // 5, 7 > 6.4 and 2 < 5, so true.
            if ((images > 5) && (images > (children.length - folders) * 0.8) && (folders < children.length / 2)) {
                return true;
            }
            return false;
        } catch (IOException ex) {
            // Cannot get children => not image folder
            return false;
        }
    }

    /**
     * Opens one file in a new tab through a new action with TabMode and DefineFiles preset, so
     * perform takes the openFiles route and openPanel does not ask for a position.
     */
    public static void openInTab(FileObject file, Model model) {
        FileOpenAction action = new FileOpenAction(model, "FileInTab");
        action.putValue("TabMode", "true");
        action.putValue("DefineFiles", new FileObject[]{file});
        action.actionPerformed(null);
    }
}
