/*
 * Shows a context menu for the file selected in a tree or table. For folders it uses the directory
 * menu, and for XML build files it adds a submenu that runs their Ant targets. maybePopup reads
 * the selected FileObject from the component and resets the inherited mapName to the value
 * captured at construction. It may then switch mapName to the directory map, builds the menu
 * through createMenu, appends the targets submenu and shows the result. runTargetsMenu is static,
 * so other callers can build the same submenu from a model and a file.
 */
package com.quabelix.antcommander.plugins;

import com.quabelix.antcommander.ant.AntAction;
import com.quabelix.antcommander.ant.TargetPropertyScanner;
import com.quabelix.antcommander.plugins.directorytable.DirectoryTableModel;
import com.quabelix.model.Model;
import com.quabelix.ui.components.PopupMenu;

import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import jiconfont.icons.font_awesome.FontAwesomeSolid5;
import jiconfont.swing.IconFontSwing;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.Selectors;

public final class FilePopupMenu extends PopupMenu {

    /**
     * Menu map name as set by the superclass at construction; kept so each popup starts from it
     * again, since maybePopup overwrites mapName.
     */
    private final String baseMapName;

    public FilePopupMenu(Model model, JComponent component, String id) {
        super(model, component, id);
        baseMapName = mapName;
    }

    @Override
    protected final void maybePopup(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        FileObject file = null;
        if (component instanceof JTree) {
            TreePath path = ((JTree) component).getSelectionPath();
            // In a tree the selected node itself is taken as the FileObject; with no selection the
            // file stays null, so neither the folder switch nor the targets submenu happens.
            file = path == null ? null : (FileObject) path.getLastPathComponent();
        } else if (component instanceof JTable && ((JTable) component).getModel() instanceof DirectoryTableModel) {
            JTable table = (JTable) component;
            DirectoryTableModel model = (DirectoryTableModel) table.getModel();
            int row = table.getSelectedRow();
            // A DirectoryTableModel maps a row to its element, so the whole row stands for one
            // file whichever column is selected.
            file = (FileObject) model.getElementAt(row);
        } else if (component instanceof JTable) {
            JTable table = (JTable) component;
            int row = table.getSelectedRow();
            int col = table.getSelectedColumn();
            // Other tables hold the FileObject in the cell itself, so both the selected row and
            // the selected column are needed.
            file = (FileObject) table.getValueAt(row, col);
        }
        // Reset before every popup; without it a folder popup would leave "Popup.Directory" in
        // place for the next plain file.
        mapName = baseMapName;
        try {
            // The switch happens only from "Popup.File" and applies to this popup only. If the type
            // lookup fails, the file menu is kept.
            if (file != null && file.getType() == FileType.FOLDER && mapName.equals("Popup.File")) {
                mapName = "Popup.Directory";
            }
        } catch (IOException ex) {
        }
        // mapName is settled before createMenu is called, and the targets submenu is appended to
        // jpmActions only afterwards.
        createMenu();
        boolean ctrl = e.isControlDown(), shift = e.isShiftDown();
        JMenu menu = runTargetsMenu(model, file);
        if (menu != null) {
            jpmActions.add(menu);
        }
        mouseLocation = e.getPoint();
        // A menu with no entries is not shown at all.
        if (jpmActions.getSubElements().length > 0) {
            jpmActions.show(component, e.getX(), e.getY());
        }
    }

    /**
     * The "Run targets" submenu of an XML file with Ant targets, or null.
     */
    public static JMenu runTargetsMenu(Model model, FileObject targetFile) {
        JMenu specialActions = null;
        // Only an extension exactly equal to "xml" is scanned; the check is case sensitive, so a
        // file named build.XML gets no submenu.
        if (targetFile != null && targetFile.getName().getExtension().equals("xml")) {
            String[] targets = TargetPropertyScanner.listTargets(targetFile);
            if (targets.length == 0) {
                // An XML file without targets yields no submenu rather than an empty one.
                specialActions = null;
            } else {
                specialActions = new JMenu("Run targets");
                specialActions.setIcon(IconFontSwing.buildIcon(FontAwesomeSolid5.PLAY));
                String buildFile;
                try {
                    // The file system replicates the file and its absolute path becomes the build
                    // file given to each action; if that fails, no submenu is returned even though
                    // targets were found.
                    buildFile = targetFile.getFileSystem().replicateFile(targetFile, Selectors.SELECT_SELF).getAbsolutePath();
                } catch (IOException ex) {
                    return null;
                }
                for (String targetName : targets) {
                    // Each action gets its own Properties, with ParseXML set to false and
                    // ShowAntConsole set to true.
                    Properties props = new Properties();
                    props.setProperty("ParseXML", "false");
                    props.setProperty("ShowAntConsole", "true");
                    AntAction action = new AntAction(model, "RunAnt", buildFile, targetName, props);
                    // The menu item is labelled with the bare target name.
                    action.putValue("Name", targetName);
                    specialActions.add(action);
                }
            }
        }
        return specialActions;
    }
}
