/*
 * Moves the selected files into subfolders of the current directory. Each folder is named either
 * by the first capture group of a regex applied to each file's decoded base name, or by a date
 * pattern applied to its last-modified time. While the dialog is open, every edit of the pattern
 * re-runs computeCategories to fill the preview table and mark the form valid or invalid. After
 * confirmation, perform recomputes the categories, maps each file to a path under its category
 * folder and queues the files. archiveEntry then moves each file to that mapped path, creating the
 * folder first.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.ParamComponentFactory;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.ui.components.table.AdvancedTable;
import com.quabelix.ui.components.table.AdvancedTableModel;
import com.quabelix.ui.components.table.RendererFactory;
import com.quabelix.ui.components.table.TableCellDecorator;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;

/**
 * Categorize files by name or date
 *
 */
public final class CategorizeFilesAction extends FileAction {

    /**
     * Rows of the preview table: each entry's key is a folder name and its value is the files that
     * would go into it. The whole list is replaced on each refresh.
     */
    private AdvancedTableModel<Map.Entry<String, List<FileObject>>> previewModel;
    /**
     * Kept as a field because updatePreview resets or reddens its colour and tooltip depending on
     * whether the pattern works.
     */
    private AdvancedTextField patternField;

    public CategorizeFilesAction(Model model) {
        super(model, "Categorize", ActionTarget.CREATE_FILE, ActionTarget.SELECTION);
    }

    @Override
    protected boolean perform(ActionEvent e) throws Exception {
        // Stop before any dialog when the current directory cannot be written, since the category
        // folders are created inside it.
        if (!checkDirectoryWritable()) {
            return false;
        }

        // Create dialog form to fill in requirements
        JPanel paramPanel = new JPanel(new MigLayout());
        JLabel categorizeLabel = new JLabel(getText("Header"));
        List<JRadioButton> rbs = ParamComponentFactory.getRadioButtons(getModel(), "Categorize", "ByName", "ByDate");
        JLabel patternLabel = new JLabel(getText("Pattern"));
        patternField = new AdvancedTextField(getModel(), "CategorizePattern");
        // Each change of the pattern text recomputes the categories, refreshes the preview and
        // updates the dialog's validity.
        TextComponentUtils.link(patternField, s -> updatePreview(s, paramPanel));
        JLabel previewLabel = new JLabel(getText("Preview"));
        previewModel = new AdvancedTableModel<>();
        // Each cell gets the whole category entry. Column 0 shows the folder name; column 1 shows
        // a count such as "3 files" with a tooltip listing the decoded base names one per line.
        // The tooltip is cleared first so column 0 never keeps one from an earlier cell.
        TableCellDecorator decorator = (cell, table, value, isSelected, hasFocus, row, col) -> {
            final Map.Entry<String, List<FileObject>> entry = (Map.Entry<String, List<FileObject>>) value;
            cell.setToolTipText(null);
            if (col == 0) {
                cell.setText(entry.getKey());
            }
            if (col == 1) {
                final List<FileObject> children = entry.getValue();
                cell.setText(children.size() + " files");
                cell.setToolTipText(children.stream().map(FileObjectNames::getDecodedBaseName).collect(Collectors.joining("\n")));
            }
        };
        TableCellRenderer biRenderer = RendererFactory.createBiColorTableCellRenderer(decorator);
        previewModel.setColumnNames(Arrays.asList("Folder", "Files count"));
        AdvancedTable previewTable = new AdvancedTable(previewModel);
        previewTable.setCellRenderer(biRenderer);
        // When the field already holds text, the preview is filled before the dialog opens instead
        // of waiting for the first edit.
        if (!patternField.getText().isEmpty()) {
            updatePreview(patternField.getText(), paramPanel);
        }

        // Assemble UI
        paramPanel.add(categorizeLabel, "wrap");
        rbs.forEach(rb -> paramPanel.add(rb, "wrap"));
        paramPanel.add(patternLabel, "wrap");
        paramPanel.add(patternField, "flowx, growx, wrap");
        paramPanel.add(previewLabel, "wrap");
        paramPanel.add(new JScrollPane(previewTable));
        paramPanel.putClientProperty("Window.ExtraActions", List.of(getModel().getActionContext().getBrowseAction(getText("Help"), "https://docs.example/help/files.html#Categorize")));

        if (!WindowUtils.showDialog(this, paramPanel)) {
            return false;
        }
        String pattern = patternField.getText();
        // An empty pattern cancels the action even after the dialog is confirmed.
        if (pattern.isEmpty()) {
            return false;
        }

        // Any value of the radio parameter other than "ByName" means categorising by date.
        boolean byName = "ByName".equals(getModel().getParam("Categorize"));
        // Categories are recomputed from the current selection rather than read back from the
        // preview table.
        Map<String, List<FileObject>> categories = computeCategories(ActionUtils.getSelectedFiles(getModel()), pattern, byName);
        FileQueue queue = new FileQueue();
        FileObject source = getTargetFile();
        // Each selected file is mapped to its destination across all categories; the child lister
        // reads this map later.
        Map<FileObject, FileObject> map = new LinkedHashMap<>();
        categories.forEach((c, files) -> {
            try {
                Map<FileObject, FileObject> mapping = new LinkedHashMap<>();
                // For example, category "2021" under /photos gives /photos/2021, and /photos/a.jpg
                // becomes /photos/2021/a.jpg because the path relative to the source is kept under
                // the category folder.
                FileObject categoryFolder = source.resolveFile(c);
                for (FileObject file : files) {
                    FileObject target = categoryFolder.resolveFile(FileObjectNames.getRelativePath(file, source));
                    mapping.put(file, target);
                }
                map.putAll(mapping);
                mapping.keySet().stream().forEach(f -> queue.addFiles(true, f));
            } catch (Exception ex) {
                LogManager.logError(ex);
            }
        });
        // Source and target are both the current directory, because files only move into its new
        // subfolders.
        queue.setSource(source);
        queue.setTarget(source);
        // Each queued file is listed as having exactly one child: its mapped destination.
        queue.setChildLister(f -> List.of(map.get(f)));
        return execute(queue);
    }

    /**
     * Try to recognise categories for the folder based on the same pattern
     *
     * @param children children of the folder
     * @return map of categories as key and list of children for each one
     */
    private Map<String, List<FileObject>> computeCategories(FileObject[] children, String pattern, boolean byName) throws Exception {
        // Insertion order keeps categories in the order they were first found, which is also the
        // preview row order.
        Map<String, List<FileObject>> foundCategories = new LinkedHashMap<>();
        if (byName) {
            // An invalid regex throws PatternSyntaxException out of this method; updatePreview
            // then shows the message on the field.
            Pattern regex = Pattern.compile(pattern);
            for (FileObject child : children) {
                // find matches anywhere in the name and group(1) becomes the folder, e.g. pattern
                // "^(\d{4})-" on "2021-05-trip.jpg" gives "2021".
                Matcher matcher = regex.matcher(FileObjectNames.getDecodedBaseName(child));
                // Exceptions from group(1), such as a pattern without a capture group, skip that
                // file silently; if every file is skipped the result is empty.
                try {
                    if (matcher.find()) {
                        String category = matcher.group(1);
                        List<FileObject> files = getOrCreateCategory(category, foundCategories);
                        files.add(child);
                    }
                } catch (Exception e) {
                    // ignore exception
                }
            }
        } else {
            // In date mode the pattern is a DateTimeFormatter pattern, e.g. "yyyy-MM" puts a file
            // modified on 3 May 2021 into "2021-05". An invalid pattern throws and the whole
            // computation fails.
            DateTimeFormatter format = DateTimeFormatter.ofPattern(pattern);
            for (FileObject child : children) {
                String category = format.format(FileObjectUtils.readLastModified(child));
                // A pattern that formats to an empty string leaves the file uncategorised.
                if (!category.isEmpty()) {
                    List<FileObject> files = getOrCreateCategory(category, foundCategories);
                    files.add(child);
                }
            }
        }
        return foundCategories;
    }

    /**
     * Returns the category's list, adding an empty one on first use, so callers append to the list
     * stored in the map.
     */
    private static List<FileObject> getOrCreateCategory(String category, Map<String, List<FileObject>> categories) {
        List<FileObject> files = categories.get(category);
        if (files == null) {
            files = new ArrayList<>();
            categories.put(category, files);
        }
        return files;
    }

    private void updatePreview(String pattern, JPanel paramPanel) {
        FileObject[] files = ActionUtils.getSelectedFiles(getModel());
        try {
            // Tooltip and colour are reset to their defaults first, so an error shown for an
            // earlier pattern disappears once the pattern works.
            patternField.setToolTipText(getModel().getRscString("TextField.CategorizePattern.Tooltip"));
            patternField.setForeground(new JTextField().getForeground());
            Map<String, List<FileObject>> results = computeCategories(files, pattern, "ByName".equals(getModel().getParam("Categorize")));
            // A pattern that matches nothing counts as invalid and shows the NoCategories error.
            boolean valid = !results.isEmpty();
            paramPanel.putClientProperty("Window.FormErrors", valid ? null : Arrays.asList(getText("NoCategories")));
            // Passing the opposite of the new value as the old value makes sure the property
            // change is actually fired.
            paramPanel.firePropertyChange("Window.ValidForm", !valid, valid);
            refreshPreview(results);
        } catch (Exception e) {
            // On any error the preview is emptied, the field turns red with the exception message
            // as tooltip, and the form is marked invalid.
            previewModel.setElements(Collections.emptyList());
            patternField.setToolTipText(e.getMessage());
            patternField.setForeground(Color.RED);
            paramPanel.putClientProperty("Window.FormErrors", Arrays.asList(e.getMessage()));
            paramPanel.firePropertyChange("Window.ValidForm", true, false);
        }
    }

    private void refreshPreview(Map<String, List<FileObject>> results) {
        List<Map.Entry<String, List<FileObject>>> entries = new ArrayList<>(results.entrySet());
        previewModel.setElements(entries);
        previewModel.fireTableDataChanged();
    }

    @Override
    public boolean archiveEntry(FileObject file, FileQueue queue) throws IOException {
        // A null target means the file was never mapped, so it is skipped.
        FileObject target = queue.getFirstMappedChild(file);
        if (target == null) {
            return false;
        }
        // The category folder is created when the first file moves into it.
        if (!target.getParent().exists()) {
            target.getParent().createFolder();
        }
        file.moveTo(target);
        return true;
    }
}
