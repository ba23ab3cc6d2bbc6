package com.quabelix.antcommander.plugins.directorytable;

import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileProvider2;
import com.quabelix.antcommander.file.cluster.IndexFolderFileObject;
import com.quabelix.antcommander.store.FileIcon;
import com.quabelix.antcommander.plugins.FileColors;
import com.quabelix.antcommander.plugins.IconProvider;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.FontUtils;
import com.quabelix.ui.components.table.AdvancedTable;
import com.quabelix.ui.components.table.TableCellDecorator;
import com.quabelix.util.SmartDurationFormatter;
import com.quabelix.util.StringUtils;

import java.awt.Color;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

/**
 * Is used to render a file to be displayed in the panel
 */
public final class DirectoryCellRenderer extends DefaultTableCellRenderer implements TableCellDecorator {
    private boolean hideFileIcon;
    private FileColors pluginFactoryResult; // Provides the foreground color of the files
    private IconProvider iconProvider;
    private boolean preciseByte;
    private NumberFormat numberFormat;
    private boolean timeAgo;
    private DateTimeFormatter dateTimeFormatter;
    /**
     * Weak keys let the garbage collector drop entries, so a missing entry only costs a new format
     * call.
     */
    private Map<LocalDateTime, String> dateTimeTextCache = new WeakHashMap<>(100);
    private SmartDurationFormatter durationFormatter;
    private Map<LocalDateTime, String> durationTextCache = new WeakHashMap<>(100);
    private String subFolderMode;

    /**
     * Constructor
     * @param model the model
     */
    public DirectoryCellRenderer(Model model) {
        String tableBackground = model.getParam("TableBackground");
        if (tableBackground.equalsIgnoreCase("image")) {
            setOpaque(false); // Let the background image show through
        }
        hideFileIcon = model.getBoolParam("HideFileIcon");
        subFolderMode = model.getParamOrDefault("SubFolders", "All");
        preciseByte = model.getBoolParam("PreciseByte");
        
        numberFormat = NumberFormat.getInstance();

        timeAgo = model.getBoolParam("TimeAgo");
        String  dateTimePattern = model.getParam("DateTimeFormat");
        if (StringUtils.isNotBlank(dateTimePattern)) {
            try {
                dateTimeFormatter = DateTimeFormatter.ofPattern(dateTimePattern);
            } catch (IllegalArgumentException ex) {
                LogManager.logError(ex);
            }
        }
        // An unset or invalid pattern (the error is logged above) falls back to the short
        // localized date and time format.
        if (dateTimeFormatter == null) dateTimeFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT);
        durationFormatter = new SmartDurationFormatter(2, true);

        pluginFactoryResult = FileColors.create(model, true);
        iconProvider = IconProvider.getInstance(true);
    }
    
    /**
     * Render the cell value
     */
    @Override
    public final void applyToTableCellRendererComponent(JLabel jlCell, JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The same label renders every cell, so the tooltip, icon and bold font left by the
        // previous cell are cleared first.
        jlCell.setToolTipText(null);
        jlCell.setIcon(null);
        FontUtils.makePlain(jlCell);
    
        FileObject file = (FileObject) value;
        // Selected rows keep the foreground already set for the selection; only unselected rows
        // get the file color.
        if (!isSelected) {
            Color color = pluginFactoryResult.getColor(file);
            jlCell.setForeground(color);
        }
        
        // The switch works on model columns, so the right content is shown even after the user
        // reorders the columns.
        int modelIndex = table.convertColumnIndexToModel(column);
        FileObject selectedFolder = ((DirectoryTableModel) table.getModel()).getCurrentFolder();
        switch (modelIndex) {
            case 0: // Name
                renderFile(jlCell, file, selectedFolder, false, table, row);
                break;
            case 1: // Ext
                String ext = FileObjectUtils.isDirectory(file) ? "" : file.getName().getExtension();
                jlCell.setText(ext);
                jlCell.setHorizontalAlignment(LEADING);
                break;
            case 2: // Size
                renderSize(jlCell, file);
                break;
            case 3: // Date
                renderDate(jlCell, file);
                break;
            case 4: // Rename To
                jlCell.setHorizontalAlignment(LEADING);
                // Maps each original file to its rename target; a missing map or a missing entry
                // means the file is shown under its current name.
                Map<FileObject, FileObject> renameMapper = (Map<FileObject, FileObject>) table.getClientProperty("RenameMapper");
                if (renameMapper == null) {
                    // no mapping to rename, just show the file name
                    jlCell.setText(FileObjectNames.getNameWithoutExtension(file));
                    break;
                } else {
                    FileObject renamedFile = renameMapper.get(file);
                    if (renamedFile == null) {
                        // no value means no rename
                        jlCell.setText(FileObjectNames.getNameWithoutExtension(file));
                        break;
                    }
                    try {
                        // A target in the same folder shows just its base name; a target elsewhere
                        // shows a path relative to the old parent, with the full name in the
                        // tooltip.
                        if (renamedFile.getParent().getName().equals(file.getParent().getName())) {
                            jlCell.setText(FileObjectNames.getNameWithoutExtension(renamedFile));
                        } else {
                            jlCell.setText(FileObjectNames.getRelativeBaseName(renamedFile, file.getParent()));
                            jlCell.setToolTipText(FileObjectNames.getDisplayName(renamedFile));
                        }
                        // rename state and color of name field
                        FileName oldName = file.getName();
                        FileName newName = renamedFile.getName();
                        // An unchanged name uses the default color. A new name that doesn't exist
                        // yet, or differs only in case, is shown bold. A new name that already
                        // exists is shown red.
                        if (oldName.equals(newName)) {
                            jlCell.setForeground(isSelected ? table.getSelectionForeground() : UIManager.getColor("Table.foreground"));
                        } else if (!renamedFile.exists()
                                || oldName.getBaseName().equalsIgnoreCase(newName.getBaseName())) { // ignore change of case
                            // no duplicate name so we add a rename marker
                            FontUtils.makeBold(jlCell);
                        } else {
                            jlCell.setForeground(Color.RED);
                        }
                    } catch (FileSystemException ex) {
                        // keep the rendering done so far
                    }
                }
                break;
        }
    }

    /**
     * Render the file and path
     * @param jlCell the cell 
     * @param file the file
     * @param selectedFolder the root folder
     * @param showFullPath whether to show the relative path instead of the relative base name
     * @param table the table
     * @param row the view row
     */
    public final void renderFile(JLabel jlCell, FileObject file, FileObject selectedFolder, boolean showFullPath, JTable table, int row) {
        String fullPathText = showFullPath ? FileObjectNames.getRelativePath(file, selectedFolder) : FileObjectNames.getRelativeBaseName(file, selectedFolder);
        String pathText = abbreviatePath(fullPathText);
        jlCell.setText(pathText);
        
        if (!hideFileIcon) {
            applyFileIcon(jlCell, file, table, row);
        }
        jlCell.setHorizontalAlignment(LEADING);
        // Add tooltip if necessary
        setFileTooltip(jlCell, file, selectedFolder, pathText, fullPathText);
    }

    /**
     * Set the tooltip text for a file
     */
    private static void setFileTooltip(JLabel jlCell, FileObject file, FileObject selectedFolder, String pathText, String fullPath) {
        // The order matters. An index folder always gets the full display name, then a linked file
        // gets its target's name, and only then is a long path text given a tooltip.
        if (selectedFolder instanceof IndexFolderFileObject) {
            // We have a relative path, best to add tooltip with full path
            jlCell.setToolTipText(FileObjectNames.getDisplayName(file));
        } else if (file instanceof FileProvider2) {
            // Object pointing to another file
            FileObject linkFile = ((FileProvider2) file).getFile();
            if (linkFile!=null) {
                jlCell.setToolTipText(FileObjectNames.getDisplayName(linkFile));
            }
        } else if (pathText.length() > 35) {
            // Set the full text 
            jlCell.setToolTipText(fullPath);
        }
    }
    
    /**
     * Shortens the path according to the sub folder mode. For "a/b/c/f.txt": None gives "f.txt",
     * Empty gives ".../f.txt", First gives "a/.../f.txt", Last gives ".../c/f.txt", FirstAndLast
     * gives "a/.../c/f.txt". All, an unknown mode, or a path without "/" is returned unchanged.
     */
    private String abbreviatePath(String pathText) {
        if ("All".equals(subFolderMode) || !pathText.contains("/")) {
            return pathText;
        }
        
        int lastSlashIdx = pathText.lastIndexOf("/");
        if ("None".equals(subFolderMode)) {
            // Only show the file name, no path
            return pathText.substring(lastSlashIdx + 1);
        } else if ("Empty".equals(subFolderMode)) {
            // Show only the file name, with ellipsis before the slash
            return "..." + pathText.substring(lastSlashIdx);
        }
        int firstSlashIdx = pathText.indexOf("/");
        if (firstSlashIdx == lastSlashIdx) {
            // no change since there is only one slash
            return pathText;
        }
        // At least two slashes exist here, so this search always finds one.
        int secondToLastSlashIdx = pathText.lastIndexOf("/", lastSlashIdx - 1);
        if ("First".equals(subFolderMode)) {
            // Show only the file name and the first folder
            return pathText.substring(0, firstSlashIdx + 1) + "..." + pathText.substring(lastSlashIdx);
        } else if ("Last".equals(subFolderMode)) {
            // Show only the file name and the folder above 
            return "..." + pathText.substring(secondToLastSlashIdx);
        } else if ("FirstAndLast".equals(subFolderMode)) {
            // With exactly two slashes, e.g. "a/b/f.txt", the first and second-to-last slash are
            // the same, so the path is left unchanged.
            if (firstSlashIdx != secondToLastSlashIdx) {
                // Show first and last folders
                return pathText.substring(0, firstSlashIdx + 1) + "..." + pathText.substring(secondToLastSlashIdx);
            }
        }
        return pathText;
    }

    private void applyFileIcon(JLabel jlCell, FileObject file, JTable table, int row) {
        Icon fileIcon = iconProvider.getIcon(file);
        if (fileIcon instanceof FileIcon) {
            // fireTableCellUpdated takes model indices, so the view row is converted before the
            // callback captures it. Column 0 is the model's name column.
            row = ((AdvancedTable) table).getRowSorter().convertRowIndexToModel(row);
            int index = row;
            ((FileIcon) fileIcon).whenIconReady(image -> {
                try {
                    ((AbstractTableModel) table.getModel()).fireTableCellUpdated(index, 0);
                } catch (IndexOutOfBoundsException ex) {
                    // the folder has probably changed while the icon is retrieved
                }
            });
        }
        // The icon is set at once even if its image is still loading; the callback repaints the
        // cell when it is ready.
        jlCell.setIcon(fileIcon);
    }

    /**
     * Render the file size
     * @param jlCell the cell 
     * @param file the file
     */
    public final void renderSize(JLabel jlCell, FileObject file) {
        long size = FileObjectUtils.getSize2(file);
        String sizeText ;
        // An unknown size is how folders are reported, so it is shown as a folder marker.
        if (size==FileObjectUtils.SIZE_UNKNOWN) { 
            sizeText = "<DIR>" ;
        } else {
            if (preciseByte) {
                sizeText = numberFormat.format(size) + " B" ;
            } else {
                sizeText = FileObjectUtils.formatSize(size);
                // The short format only loses precision above 1 KB, so exact bytes go in the
                // tooltip, for example 1536 shows "1,536 B" with an English locale.
                if (size > 1024) {
                    jlCell.setToolTipText(numberFormat.format(size) + " B");
                }
            }
        }
        jlCell.setText(sizeText);
        jlCell.setHorizontalAlignment(TRAILING);
    }

    /**
     * Render the file modification date
     * @param jlCell the cell 
     * @param file the file
     */
    public final void renderDate(JLabel jlCell, FileObject file) {
        LocalDateTime dt = FileObjectUtils.getLastModified(file);
        // Any date in 1970 or earlier is shown as blank, not only the epoch itself.
        if (dt == null || dt.getYear() <= 1970) {
            // No date or a date not after 1970
            jlCell.setText("");
        } else {
            // The cached text is computed once per timestamp, so a "time ago" text is not
            // refreshed while its entry stays in the cache.
            String timeAgoText = durationTextCache.computeIfAbsent(dt, lt -> durationFormatter.format(lt));
            String dateTimeText = dateTimeTextCache.computeIfAbsent(dt, lt -> dateTimeFormatter.format(lt));
            if (timeAgo) {
                jlCell.setText(timeAgoText);
                jlCell.setToolTipText(dateTimeText);
            } else {
                jlCell.setText(dateTimeText);
                jlCell.setToolTipText(timeAgoText);
            }
            jlCell.setHorizontalAlignment(TRAILING);
        }
    }

    /**
     * @param subFolderMode the sub folder mode to set
     */
    public final void setSubFolderMode(String subFolderMode) {
        this.subFolderMode = subFolderMode;
    }
}
