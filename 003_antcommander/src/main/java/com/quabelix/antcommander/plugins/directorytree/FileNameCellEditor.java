/*
 * Starts editing a file node from its decoded base name instead of the FileObject's string form;
 * the text the user commits reaches FileTreeModel.valueForPathChanged through JTree.
 */
package com.quabelix.antcommander.plugins.directorytree;

import com.quabelix.antcommander.file.FileObjectNames;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;

import org.apache.commons.vfs2.FileObject;

public final class FileNameCellEditor extends DefaultTreeCellEditor {

    public FileNameCellEditor(JTree tree, FileTreeCellRenderer renderer) {
        super(tree, renderer);
    }

    @Override
    public final Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
        // Values that are not files are edited as passed.
        if (value instanceof FileObject) {
            value = FileObjectNames.getDecodedBaseName((FileObject) value);
        }
        return super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
    }

}
