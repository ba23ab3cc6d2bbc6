package com.quabelix.antcommander.store;

import com.quabelix.util.CollectionUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

/**
 * System icons of local files, kept by path.
 */
final class IconCache {

    private static final Map<String, ImageIcon> icons = CollectionUtils.createCache(500);

    private IconCache() {
    }

    /**
     * The 16x16 icon the system shows for the file; the look and feel's file icon when the system
     * has none.
     */
    static synchronized ImageIcon iconForPath(Path path) {
        return icons.computeIfAbsent(path.toString(), key -> {
            Icon icon = FileSystemView.getFileSystemView().getSystemIcon(path.toFile(), 16, 16);
            if (icon == null) {
                icon = UIManager.getIcon("FileView.fileIcon");
            }
            if (icon == null || icon instanceof ImageIcon) {
                return (ImageIcon) icon;
            }
            BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            icon.paintIcon(null, g, 0, 0);
            g.dispose();
            return new ImageIcon(image);
        });
    }
}
