/*
 * Customises the icon and text of tree nodes after the default renderer has run, so nodes matching
 * no case keep the default look. A leaf holding a NameValue gets an icon from the "IconName"
 * property parsed from its value. A leaf holding a String is looked up as an action key and shows
 * that action's icon and name. Any node holding an Action shows that action's icon and name
 * directly.
 */
package com.quabelix.antcommander.browse;

import com.quabelix.antcommander.store.NameValue;
import com.quabelix.antcommander.store.PropertyParser;
import com.quabelix.model.Model;
import com.quabelix.model.VectorProperties;

import java.awt.Component;
import java.io.File;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public final class TreeNodeRenderer extends DefaultTreeCellRenderer {

    private final Model model;

    public TreeNodeRenderer(Model model) {
        this.model = model;
    }
    
    @Override
    public final Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
        if (!node.getAllowsChildren() && node.getUserObject() instanceof NameValue) {
            NameValue nameValue = (NameValue) node.getUserObject();
            // Text before the first space is dropped and the rest is parsed as properties.
            String iconName = nameValue.getValue().trim();
            // Keep only the part after the first space
            if (iconName.indexOf(' ') != -1) {
                iconName = iconName.substring(iconName.indexOf(' ') + 1);
            }
            VectorProperties properties = PropertyParser.parseProperties(iconName);
            iconName = properties.getProperty("IconName");
            Icon icon = resolveIcon(iconName);
            if (icon != null) {
                setIcon(icon);
            }
        } else if (!node.getAllowsChildren() && node.getUserObject() instanceof String) {
            String actionName = (String) node.getUserObject();
            // An empty action key gets the generic file icon.
            if (actionName == null || actionName.isEmpty()) {
                setIcon(model.getRscIcon("File16.gif", 16));
                return this;
            }
            Action action = model.getActionContext().getAction(actionName);
            // An unknown key leaves the default text and icon in place.
            if (action != null) {
                Icon icon = (Icon) action.getValue(Action.SMALL_ICON);
                if (icon != null) {
                    setIcon(icon);                    
                }
                setText((String) action.getValue(Action.NAME));
            }
        } else if (node.getUserObject() instanceof Action) {
            Action action = (Action) node.getUserObject();
            Icon icon = (Icon) action.getValue(Action.SMALL_ICON);
            if (icon != null) {
                setIcon(icon);
            }
            setText((String) action.getValue(Action.NAME));
        }
        return this;
    }
    
    /**
     * First tries a 16-pixel resource named from the icon name, e.g. "Folder" gives
     * "Folder16.gif". Otherwise it treats the name as a path, turning '/' into the system
     * separator, and uses the system icon of that file if it exists. Any failure returns null, so
     * the caller keeps the default icon.
     */
    private Icon resolveIcon(String iconName) {
        if (iconName == null || iconName.isEmpty()) {
            return null;
        }
        Icon icon = model.getRscIcon(iconName + "16" + ".gif", 16);
        if (icon == null) { // Fall back to the system icon of the file
            try {
                String fileName = iconName.replace('/', File.separatorChar);
                FileSystemView fsw = FileSystemView.getFileSystemView();
                if (new File(fileName).exists()) {
                    icon = fsw.getSystemIcon(new File(fileName));
                }
            } catch (Exception ex) {
                // Ignore if not found
            }
        }
        return icon;
    }

}
