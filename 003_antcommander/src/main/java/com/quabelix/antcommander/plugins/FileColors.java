package com.quabelix.antcommander.plugins;

import com.quabelix.antcommander.file.FileFormat;
import com.quabelix.antcommander.file.FileFormatRegistry;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.cluster.ClusterFileObject;
import com.quabelix.antcommander.file.cluster.ClusterFileSystem;
import com.quabelix.antcommander.store.WildcardFilter;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.model.VectorProperties;
import com.quabelix.ui.ColorUtils;
import com.quabelix.ui.LookAndFeelManager;
import com.quabelix.util.CollectionUtils;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.UIManager;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;

/**
 * FileColors use the FileFormat to compute the rendering color of a FileObject.
 */
public final class FileColors implements PropertyChangeListener {

    /**
     * Maps wildcard patterns from the FileColor settings to colors.
     */
    private Map<WildcardFilter, Color> colorsByType = new HashMap<>(); // For custom types

    private Color defaultColor;

    /**
     * Cache of the colors by file name.
     */
    private Map<String, Color> colorsByName = CollectionUtils.createCache(500);

    /**
     * Private constructor
     */
    private FileColors(final Model model, final Color foreground) {
        // defaultColor must be set before loadFileColors(), which blends dark theme colors with
        // it.
        this.defaultColor = foreground;
        loadFileColors(model.getParamNode("FileColor", true));
        model.getChangeListener().addPropertyChangeListener("FileColor", this);
        // Listen to theme changes to refresh the color
        model.getChangeListener().addPropertyChangeListener("LookAndFeelChanged",
                e -> model.getChangeListener().firePropertyChange("FileColor",
                        null, model.getParamNode("FileColor", true)));
    }

    /**
     * Create a FileColors with the model and the component.
     *
     * @param model the model from where filters are read first
     * @param isTable is the component is a table (otherwise considered a tree)
     * @return new FileColors to use for file color rendering
     */
    public static FileColors create(final Model model, final boolean isTable) {
        FileColors fileColors;
        if (isTable) {
            Color foreground = readForeground(model, "Table");
            fileColors = new FileColors(model, foreground);
        } else {
            Color foreground = readForeground(model, "Tree");
            fileColors = new FileColors(model, foreground);
        }
        return fileColors;
    }

    private static Color readForeground(final Model model, final String prefix) {
        Color foreground = UIManager.getColor(prefix + ".foreground");
        if (!model.getParam("ForegroundColor").isEmpty()) {
            try {
                foreground = Color.decode(model.getParam("ForegroundColor"));
            } catch (Exception ex) {
                LogManager.logInfo("Invalid color : " + model.getParam("ForegroundColor"));
            }
        }
        return foreground;
    }

    private void loadFileColors(final Node<String> fileTypeColor) {
        VectorProperties colors = CollectionUtils.toVectorProperties(fileTypeColor);
        // Each entry maps a color code to a wildcard pattern; an entry that fails to parse is
        // logged and skipped.
        colors.forEach((colorCode, extension) -> {
            try {
                WildcardFilter filter = new WildcardFilter(extension);
                Color c = Color.decode(colorCode);
                if (LookAndFeelManager.isDarkTheme()) {
                    c = toDarkThemeColor(c);
                }
                colorsByType.put(filter, c);
            } catch (Exception ex) {
                LogManager.logInfo("Error in file color : " + ex.getMessage());
            }
        });
    }

    /**
     * Get the color associated to this file object.
     *
     * @param file the file for which color is wanted
     * @return the color to be used to show that file in the VFS
     */
    public final Color getColor(final FileObject file) {
        FileName fileName = file.getName();
        String name = fileName.getBaseName();
        Color color = colorsByName.get(name);
        if (color == null) {
            FileFormat fileFormat = FileFormatRegistry.getInstance().getFormat(file);
            // The hidden format is only used when no other format matched the file.
            if (fileFormat == null && FileObjectUtils.isHiddenFile(file)) {
                // Check if there is a hidden format to be used
                fileFormat = FileFormatRegistry.getInstance().findFormatMatching(FileFormat::getHidden).orElse(null);
            }
            // A custom color whose pattern matches the name comes before the format's color.
            Color customColor = colorsByType.entrySet().stream().filter(entry -> entry.getKey().matchesName(name))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
            if (customColor != null) {
                color = customColor;
            } else if (fileFormat != null && fileFormat.getColor() != null) {
                Color c = fileFormat.getColor();
                if (LookAndFeelManager.isDarkTheme()) {
                    c = toDarkThemeColor(c);
                }
                color = c;
            } else {
                color = defaultColor;
            }
            // The cached color does not include the cluster transparency below, which is worked
            // out on every call.
            colorsByName.put(name, color);
        }
        // Set a transparency when not all files of the cluster exist
        if (file instanceof ClusterFileObject) {
            // Example: 1 of 4 cluster files existing gives rate 0.25 and alpha 63; none existing
            // is kept at 0.1, which gives alpha 25.
            double rate = (double) ((ClusterFileObject) file).getExistingFiles().size() /
                    ((ClusterFileSystem) file.getFileSystem()).getFiles().size();
            if (rate != 1) {
                // Avoid too much transparency to be seen
                int transparency = (int) (255 * Math.max(0.1, rate));
                color = ColorUtils.withTransparency(color, transparency);
            }
        }
        return color;
    }

    @Override
    public final void propertyChange(final PropertyChangeEvent evt) {
        // Reload colors
        colorsByType.clear();
        colorsByName.clear();
        // The new value is expected to be the FileColor parameter node.
        Node<String> model = (Node<String>) evt.getNewValue();
        loadFileColors(model);
    }

    /**
     * Convert a color designed for a bright theme to a dark theme, i.e. lighten the colors.
     * @param color the color to lighten
     * @return the resulting lighter color
     */
    private Color toDarkThemeColor(Color color) {
        return new Color(
                blend(defaultColor.getRed(), color.getRed()),
                blend(defaultColor.getGreen(), color.getGreen()),
                blend(defaultColor.getBlue(), color.getBlue()));
    }

    /**
     * Moves the color toward bg; example: bg 255 and fg 0 give 170, bg 200 and fg 100 give 200.
     * The result is capped at 255.
     */
    private static int blend(int bg, int fg) {
        if (bg == fg) {
            return bg;
        }
        return Math.min(255, (int) ((bg + fg) / 1.5f));
    }
}
