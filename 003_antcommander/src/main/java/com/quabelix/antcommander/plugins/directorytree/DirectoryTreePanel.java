/*
 * Shows a VFS location as a JTree of folders, and zip files unless they are hidden, inside a
 * scroll pane. initUI builds the tree once with a placeholder model, renderer, optional name
 * editor, selection mode and key shortcuts. Each setNewLocation replaces the whole FileTreeModel.
 * The new model is rooted either at the location or at its file system root, and in the latter
 * case the rows down to the location are expanded and selected. During that expansion the model's
 * "Expanding" parameter is set, so TreeSelectionHandler ignores the selection events it causes.
 */
package com.quabelix.antcommander.plugins.directorytree;

import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileSelectors;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.PanelCreationException;
import com.quabelix.antcommander.plugins.PanelViewUtils;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.antcommander.store.WildcardFilter;
import com.quabelix.io.LogManager;
import com.quabelix.ui.EventUtils;
import com.quabelix.util.NoObfuscationName;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.vfs2.FileObject;

@NoObfuscationName
public class DirectoryTreePanel extends ViewPanel {
    /**
     * Keys of LocationModel parameters; FILTER holds a wildcard pattern whose matches are shown
     * even when they are not folders.
     */
    public static final String FILTER = "Filter";
    public static final String HIDE_COMPRESSED_FILES = "HideCompressedFiles";
    public static final String USE_LOCATION_AS_ROOT = "UseLocationAsRoot";
    public static final String MULTIPLE_SELECTION = "MultipleSelection";
    public static final String FILE_NAME_EDITABLE = "FileNameEditable";

    private JTree tree;
    /**
     * Created in initUI and kept so close can detach it from both listener lists it was added to.
     */
    private TreeSelectionHandler treeListener;

    public DirectoryTreePanel(LocationModel model) throws PanelCreationException {
        super(model);
    }

    @Override
    public JComponent initUI() {
        tree = new JTree();
        PanelViewUtils.applyStyle(getModel(), tree);
        JScrollPane scrollPane = PanelViewUtils.wrapInScrollPane(getModel(), tree);
        try {
            FileTreeModel model = new FileTreeModel(VfsFileManager.resolveLocation("ram://", getModel()), file -> true);
            tree.setModel(model);
        } catch (Exception ex) {
            LogManager.logError(ex);
        }
        FileTreeCellRenderer cellRenderer = new FileTreeCellRenderer(getModel());
        tree.setCellRenderer(cellRenderer);
        // Editing and selection mode are read only here, so later changes to these parameters do
        // not affect a tree that already exists.
        if (getModel().getBoolParam(FILE_NAME_EDITABLE)) {
            FileNameCellEditor editor = new FileNameCellEditor(tree, cellRenderer);
            tree.setCellEditor(editor);
        }
        if (getModel().getBoolParam(MULTIPLE_SELECTION)) {
            tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        } else {
            tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        }

        // Add listeners
        treeListener = new TreeSelectionHandler(this);
        tree.addTreeSelectionListener(treeListener);
        tree.addMouseListener(treeListener);
        OpenSelectedAction openAction = new OpenSelectedAction(this);
        // Enter opens the selected node via OpenSelectedAction, and Alt+Up runs the action
        // context's shared "Up" action.
        EventUtils.addShortcut(tree, 1, KeyEvent.VK_ENTER, 0, "Open", openAction);
        Action upAction = getModel().getActionContext().getAction("Up");
        EventUtils.addShortcut(tree, 1, KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK, "Up", upAction);
        add(scrollPane, "center, push, grow");
        return scrollPane;
    }

    @Override
    public void setNewLocation(FileObject newLocation) {
        // With USE_LOCATION_AS_ROOT the location is the tree root and nothing is expanded;
        // otherwise the tree is rooted at the file system root and expanded down to the location,
        // falling back to the location as root if the root cannot be obtained.
        boolean forceRootAsLocation = getModel().getBoolParam(USE_LOCATION_AS_ROOT);
        FileObject rootFile;
        if (forceRootAsLocation) {
            rootFile = newLocation;
        } else {
            try {
                rootFile = newLocation.getFileSystem().getRoot();
            } catch (IOException ex) {
                rootFile = newLocation;
                forceRootAsLocation = false;
            }
        }
        // A fresh model is built for every location, which drops the previous model's cached child
        // listings and lets the row arithmetic in expandTree start from a tree with no expanded
        // nodes besides the root.
        FileTreeModel model = new FileTreeModel(rootFile, getChildrenFilter());
        tree.setModel(model);
        // Expansion failures from getPath are ignored; the tree still shows its root.
        try {
            if (!forceRootAsLocation) {
                expandTree();
            }
        } catch (IOException ex) {
        }
        super.setNewLocation(newLocation);
    }

    @Override
    protected List<Supplier<String>> getStatusBarInfosSuppliers() {
        // The suppliers are evaluated lazily, so the status bar reflects whatever location the
        // model holds at the moment it asks.
        Supplier<String> freeSpaceSupplier = () -> FileObjectUtils.getFreeSpace(getModel().getLocation()) + " Free";
        Supplier<String> usedSpaceSupplier = () -> FileObjectUtils.getUsedSpacePercent(getModel().getLocation()) + " Used";
        return List.of(freeSpaceSupplier, usedSpaceSupplier);
    }

    /**
     * Expands the tree down to the current location and selects it.
     */
    private void expandTree() throws IOException {
        // Nothing to expand when the only selected file is the location itself
        if (getModel().getSelectedFiles().length == 1 &&
                getModel().getSelectedFiles()[0].getName().equals(getModel().getLocation().getName())) {
            return;
        }
        // TreeSelectionHandler.valueChanged reads this flag, so the expansions and setSelectionRow
        // below neither push selections nor navigate a neighbour panel; it is cleared at the end.
        getModel().setParam("Expanding", "yes");
        try {
            FileObject[] path = getPath();
            int skipFolders = 0;
            // Each child's row is the parent's row plus its index plus 1, which holds because only
            // nodes on this path are expanded. For path [root, a, b] with a at index 2 under root
            // and b at index 1 under a, a is row 0+2+1 = 3, b is row 3+1+1 = 5, and row 5 is
            // selected.
            for (int i = 0; i < path.length - 1; i++) {
                FileTreeModel model = (FileTreeModel) tree.getModel();
                int index = model.getIndexOfChild(path[i], path[i + 1]);
                tree.expandRow(skipFolders + index + 1);
                skipFolders = skipFolders + index + 1;
            }
            tree.setSelectionRow(skipFolders);
            // Scroll to show the row
            Rectangle r = tree.getPathBounds(tree.getPathForRow(skipFolders));
            // The tree sits in the scroll pane's viewport, so moving the view position puts the
            // selected row at the top-left.
            JViewport parent = (JViewport) tree.getParent();
            if (parent != null && r != null) {
                parent.setViewPosition(new Point(r.x, r.y));
            }
        } catch (IOException ex) {
            LogManager.logError(ex);
        }
        getModel().setParam("Expanding", null);
    }

    /**
     * Returns the chain from the file system root down to the current location, root first.
     * Walking /a/b upward collects [b, a], root is appended, and the reversal gives [root, a, b].
     * Names are compared by FileName, and if the parent chain ends before reaching the root, the
     * root is still placed first.
     */
    private FileObject[] getPath() throws IOException {
        FileObject location = getModel().getLocation();
        FileObject root = location.getFileSystem().getRoot();
        List<FileObject> path = new ArrayList<>();
        FileObject current = location;
        while (current != null && !current.getName().equals(root.getName())) {
            path.add(current);
            current = current.getParent();
        }
        path.add(root);
        FileObject[] fo = new FileObject[path.size()];
        for (int i = path.size() - 1; i >= 0; --i) {
            fo[path.size() - 1 - i] = path.get(i);
        }
        return fo;

    }

    public JTree getTree() {
        return tree;
    }

    /**
     * A child is kept when it passes accept or matches the FILTER wildcard, and in both cases also
     * passes the hidden-files filter.
     */
    public Predicate<FileObject> getChildrenFilter() {
        String filterParam = getModel().getParam(FILTER);
        Predicate<FileObject> filesFilter = this::accept;
        Predicate<FileObject> hiddenFilter = FileSelectors.hiddenFilesFilter(getModel());
        WildcardFilter wildcardFilter = new WildcardFilter(filterParam);
        return fo -> (filesFilter.test(fo) || wildcardFilter.accepts(fo)) && hiddenFilter.test(fo);
    }

    @Override
    public boolean accept(FileObject file) {
        // With HIDE_COMPRESSED_FILES only directories count; otherwise FileObjectUtils.isDirOrZip
        // decides, which admits directories and zip files.
        if (getModel().getBoolParam(HIDE_COMPRESSED_FILES)) {
            return FileObjectUtils.isDirectory(file);
        }
        return FileObjectUtils.isDirOrZip(file);
    }

    @Override
    public EnumSet<ViewPanel.ViewCapability> getCapabilities() {
        return EnumSet.of(ViewPanel.ViewCapability.ViewDirectory, ViewPanel.ViewCapability.CopyTo,
                ViewPanel.ViewCapability.SelectFiles);
    }

    @Override
    public void close() {
        // Detaches the handler added in initUI so it no longer receives events for this panel.
        tree.removeTreeSelectionListener(treeListener);
        tree.removeMouseListener(treeListener);
        super.close();
    }

}
