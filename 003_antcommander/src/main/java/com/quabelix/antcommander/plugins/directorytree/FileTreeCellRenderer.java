/*
 * Renders VFS files as labels showing the decoded base name, a colour from FileColors and an icon
 * from IconProvider, both in JTree cells and, through renderLabel and its wrappers, in any
 * caller's JLabel. pathLabeler and bookmarkLabeler return functions that resolve a path string or
 * bookmark against the model before labelling, and fall back to plain text when resolution fails.
 * apply exposes renderLabel as an untyped BiFunction.
 */
package com.quabelix.antcommander.plugins.directorytree;

import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.FileColors;
import com.quabelix.antcommander.plugins.IconProvider;
import com.quabelix.antcommander.store.FileIcon;
import com.quabelix.model.Bookmark;
import com.quabelix.model.Model;

import java.awt.Component;
import java.util.function.BiFunction;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.apache.commons.vfs2.FileObject;

public final class FileTreeCellRenderer extends DefaultTreeCellRenderer implements BiFunction {

    private Model model;
    private FileColors colorProvider;
    private IconProvider iconProvider;

    public FileTreeCellRenderer(Model model) {
        this.model = model;
        colorProvider = FileColors.create(model, false);
        iconProvider = IconProvider.getInstance(false);
    }

    @Override
    public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The superclass sets selection colours, default text and default icons first; the lines
        // below only override what a file node needs.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        // Transparent with no background, so the label paints no background block of its own.
        setOpaque(false);
        setBackground(null);
        if (!(value instanceof FileObject)) {
            return this;
        }
        FileObject file = (FileObject) value;

        setText(FileObjectNames.getDecodedBaseName(file));
        // Selected or focused rows keep the foreground the superclass chose.
        if (!selected && !hasFocus) {
            setForeground(colorProvider.getColor(file));
        }
        Icon icon = iconProvider.getIcon(file);
        // A FileIcon may still be loading; once it is ready the node is reported changed so the
        // tree repaints this row with the final icon. The cast assumes the tree's model is a
        // FileTreeModel.
        if (icon instanceof FileIcon) {
            ((FileIcon) icon).whenIconReady((ic) -> {
                // Refresh the node once its icon is ready
                ((FileTreeModel) tree.getModel()).nodeChanged(file);
            });
        }
        // A null icon leaves the superclass's default icon in place.
        if (icon != null) {
            setIcon(icon);
        }
        return this;
    }

    /**
     * Fills the given label in place and returns it, adding the full display name as tooltip;
     * unlike the tree cell path, the icon comes from loadIcon.
     */
    public final JLabel renderLabel(FileObject file, JLabel renderer) {
        renderer.setText(FileObjectNames.getDecodedBaseName(file));
        renderer.setToolTipText(FileObjectNames.getDisplayName(file));
        renderer.setForeground(colorProvider.getColor(file));
        renderer.setIcon(iconProvider.loadIcon(file));
        return renderer;
    }

    public final BiFunction<String, JLabel, JLabel> pathLabeler() {
        return (path, renderer) -> {
            try {
                FileObject file = VfsFileManager.resolveLocation(path, model);
                return renderLabel(file, renderer);
            } catch (Exception ex) {
                // Any resolution failure leaves the label showing the raw path, with whatever icon
                // and colour it already had.
                renderer.setText(path);
            }
            return renderer;
        };
    }

    public final BiFunction<Bookmark, JLabel, JLabel> bookmarkLabeler() {
        return (bookmark, renderer) -> {
            // Remote bookmarks are labelled by name only, without resolving their URL; local ones
            // take the file's icon and colour but keep the bookmark name as text, also when
            // resolution fails.
            if (FileObjectNames.isRemoteUrl(bookmark.getRawValue())) {
                renderer.setText(bookmark.getName());
            } else {
                try {
                    FileObject file = VfsFileManager.resolveLocation(bookmark.getRawValue(), model);
                    renderer = renderLabel(file, renderer);
                    // Name can be overriden
                    renderer.setText(bookmark.getName());
                } catch (Exception ex) {
                    renderer.setText(bookmark.getName());
                }
            }
            return renderer;
        };
    }

    @Override
    public final Object apply(Object path, Object renderer) {
        return renderLabel((FileObject) path, (JLabel) renderer);
    }

}
