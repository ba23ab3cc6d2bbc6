/*
 * Adds inline renaming to the directory table. The action docks a find/replace form or a
 * special-options form at the bottom of the table panel, and running it again while a form is open
 * closes it. Each form rebuilds a map from current files to target files whenever its inputs or
 * the selection change, stores that map on the table as "RenameMapper" and repaints. On Apply the
 * map is rebuilt and queued for the file operation manager. Client properties "ReplacePanel",
 * "SelectionListener" and "PreviousColumnsWidth" hold what closePanel needs to undo.
 */
package com.quabelix.antcommander.plugins.directorytable.actions;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.actions.file.FileAction;
import com.quabelix.antcommander.actions.file.RenameFileAction;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileOperationManager;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.plugins.directorytable.DirectoryTablePanel;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.DesktopUtils;
import com.quabelix.ui.components.ParamComponentFactory;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.ui.components.table.AdvancedTable;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jiconfont.icons.google_material_design_icons.GoogleMaterialDesignIcons;
import jiconfont.swing.IconFontSwing;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

public final class RenameAction extends FileAction {
    /**
     * Fixed at construction; it selects both the action name passed to super and which form
     * perform builds.
     */
    private boolean special; // true for the RenameSpecial panel
    /**
     * Looked up on the first archiveEntry call and reused afterwards.
     */
    private RenameFileAction renameFileAction;

    public RenameAction(Model model, boolean special) {
        super(model, special ? "RenameFilesSpecial" : "RenameFiles", ActionTarget.CREATE_FILE);
        ActionUtils.setPanelClass(this, DirectoryTablePanel.class);
        this.special = special;
    }

    @Override
    protected final boolean perform(ActionEvent ae) throws Exception {
        DirectoryTablePanel directoryTablePanel = (DirectoryTablePanel) ActionUtils.getActionPanel(this);
        JPanel replacePanel = (JPanel) directoryTablePanel.getClientProperty("ReplacePanel");
        // An open panel turns this call into a close. The listener stored on the panel is passed
        // along so that it is detached from the model.
        if (replacePanel != null) {
            return closePanel(directoryTablePanel, replacePanel, (java.beans.PropertyChangeListener) replacePanel.getClientProperty("SelectionListener"));
        }
        AdvancedTable table = directoryTablePanel.getTable();
        // The widths are saved before column 4 is added, so closePanel can restore the exact
        // layout that was shown before opening.
        String previousColumnsWidth = StringUtils.toString(table.getColumnsWidth(), "_");
        table.putClientProperty("PreviousColumnsWidth", previousColumnsWidth);
        table.addColumn(4);
        table.moveColumn(4, 1);
        // Split the width of the first column between the first two columns
        int baseColumnWidth = Integer.parseInt(previousColumnsWidth.substring(0, previousColumnsWidth.indexOf("_")));
        String columnsWidth = baseColumnWidth / 2 + "_" + baseColumnWidth / 2 + previousColumnsWidth.substring(previousColumnsWidth.indexOf("_"));
        table.setColumnsWidth(columnsWidth.split("_"));
        table.sizeColumnsToFit(-2);
        JPanel panel;
        if (special) {
            panel = createRenameSpecialPanel(directoryTablePanel);
        } else {
            panel = createReplacePanel(directoryTablePanel);
        }
        // Docked at the south edge. revalidate lays out the table panel again so the new form
        // appears.
        directoryTablePanel.add(panel, "dock south");
        directoryTablePanel.revalidate();
        ((JComponent) panel.getClientProperty("Window.DefaultFocus")).requestFocus();
        // Set last; this marks the panel as open, so the next perform call closes it.
        directoryTablePanel.putClientProperty("ReplacePanel", panel);
        return true;
    }

    /**
     * Builds the find/replace form. Every change to either field or the checkbox calls
     * refreshPreview with the current values of all three, so the preview always reflects the full
     * combination.
     */
    private JPanel createReplacePanel(DirectoryTablePanel directoryTablePanel) {
        JPanel panel = new JPanel(new MigLayout());
        panel.setName("FindReplace");
        JLabel findLabel = new JLabel(getModel().getRscString(panel, "Find"));
        AdvancedTextField findField = new AdvancedTextField(getModel(), "RenameFind");
        JLabel replaceWithLabel = new JLabel(getModel().getRscString(panel, "ReplaceWith"));
        AdvancedTextField replaceField = new AdvancedTextField(getModel(), "RenameReplace");
        JCheckBox regularCheck = new JCheckBox(getModel().getRscString(panel, "RegExp"));
        regularCheck.setToolTipText(getModel().getRscString(panel, "RegExp.Tooltip"));
        // The regular-expression choice persists as the model parameter "RenameRegExp". Toggling
        // sets it to "true" or clears it to null, so the checkbox reopens in its last state.
        boolean regExpSelected = directoryTablePanel.getModel().getBoolParam("RenameRegExp");
        regularCheck.setSelected(regExpSelected);
        findField.setRegularExpression(regExpSelected);
        JButton helpButton = new JButton(getModel().getRscString(panel, "Help"));
        JButton applyButton = new JButton(getModel().getRscString(panel, "Apply"));
        JButton closeButton = new JButton(getModel().getRscString(panel, "Close"));

        // Keyboard shortcuts and focus
        findField.setNextFocusableComponent(replaceField);
        panel.putClientProperty("Window.DefaultFocus", findField);
        TextComponentUtils.link(findField, text -> {
            refreshPreview(directoryTablePanel, text, replaceField.getText(), regularCheck.isSelected(), applyButton);
        });
        TextComponentUtils.link(replaceField, text -> {
            refreshPreview(directoryTablePanel, findField.getText(), text, regularCheck.isSelected(), applyButton);
        });
        regularCheck.addActionListener(ae -> {
            boolean selected = regularCheck.isSelected();
            findField.setRegularExpression(selected);
            directoryTablePanel.getModel().setParam("RenameRegExp", selected ? "true" : null);
            refreshPreview(directoryTablePanel, findField.getText(), replaceField.getText(), selected, applyButton);
        });

        // Refresh preview when selected files change
        java.beans.PropertyChangeListener selectionListener = evt -> {
            refreshPreview(directoryTablePanel, findField.getText(), replaceField.getText(), regularCheck.isSelected(), applyButton);
        };
        directoryTablePanel.getModel().getChangeListener().addPropertyChangeListener("SelectedFiles", selectionListener);
        panel.putClientProperty("SelectionListener", selectionListener);

        helpButton.addActionListener(ae -> DesktopUtils.browse("https://docs.example/rename-multiple-files.html"));
        closeButton.addActionListener(ae -> closePanel(directoryTablePanel, panel, selectionListener));
        // Both the Apply button and Enter in the replace field apply the rename. applyRename
        // rebuilds the map from the current texts instead of reusing the last preview.
        applyButton.addActionListener(ae -> applyRename(directoryTablePanel, findField.getText(), replaceField.getText(), regularCheck.isSelected()));
        replaceField.addActionListener(ae -> applyRename(directoryTablePanel, findField.getText(), replaceField.getText(), regularCheck.isSelected()));

        // Initial preview
        refreshPreview(directoryTablePanel, findField.getText(), replaceField.getText(), regExpSelected, applyButton);

        // Escape in either field can close the form; see bindEscapeKey for when it does.
        bindEscapeKey(findField, directoryTablePanel, panel, selectionListener);
        bindEscapeKey(replaceField, directoryTablePanel, panel, selectionListener);

        panel.add(findLabel);
        panel.add(findField, "pushx, growx");
        panel.add(regularCheck);
        panel.add(helpButton, "wrap");
        panel.add(replaceWithLabel);
        panel.add(replaceField, "pushx, growx");
        panel.add(applyButton);
        panel.add(closeButton);
        return panel;
    }

    private void refreshPreview(DirectoryTablePanel directoryTablePanel, String find, String replaceWith,
            boolean regExp, JButton applyButton) {
        Map<FileObject, FileObject> renameMapper = buildFindReplaceMap(directoryTablePanel, find, replaceWith, regExp);
        // Only allow Apply when there are files to rename
        applyButton.setEnabled(!renameMapper.isEmpty());
        AdvancedTable table = directoryTablePanel.getTable();
        // The map is published on the table under "RenameMapper", and repaint redraws the table
        // with it.
        table.putClientProperty("RenameMapper", renameMapper);
        table.repaint();
    }

    /**
     * Maps each candidate file to its target in the panel's directory through
     * FileObjectNames.resolveTargetFile. Files whose name would not change are skipped. When two
     * files resolve to the same target name, only the first in list order is kept, so no target
     * appears twice.
     */
    private static Map<FileObject, FileObject> buildFindReplaceMap(DirectoryTablePanel directoryTablePanel,
            String find, String replaceWith, boolean regExp) {
        Map<FileObject, FileObject> renameMapper = new HashMap<>();
        List<FileName> newOnes = new ArrayList<>();
        AdvancedTable table = directoryTablePanel.getTable();
        List<FileObject> files = table.getSelectedElements();
        // With no selection, the visible rows are used, but only when some rows are hidden. If
        // every element is visible the map stays empty. For example, with 10 elements, 4 visible
        // and none selected, those 4 are candidates; with all 10 visible, the map is empty.
        if (files.isEmpty()) {
            files = table.getVisibleElements();
            if (files.size() == table.getTableModel().getElements().size()) {
                return renameMapper;
            }
        }
        for (FileObject file : files) {
            FileObject targetFile = FileObjectNames.resolveTargetFile(file, directoryTablePanel.getModel().getDirectory(), find, replaceWith, regExp);
            if (!file.getName().equals(targetFile.getName()) && !newOnes.contains(targetFile.getName())) {
                newOnes.add(targetFile.getName());
                renameMapper.put(file, targetFile);
            }
        }
        return renameMapper;
    }

    /**
     * Returns false when the directory is not writable or nothing would be renamed. Otherwise it
     * returns whatever the operation manager's execute returns.
     */
    private boolean applyRename(DirectoryTablePanel directoryTablePanel, String find, String replaceWith, boolean isRegExp) {
        if (!checkDirectoryWritable()) {
            return false;
        }
        Map<FileObject, FileObject> renameMapper = buildFindReplaceMap(directoryTablePanel, find, replaceWith, isRegExp);
        if (renameMapper.isEmpty()) {
            // No operations to perform — do nothing
            return false;
        }
        FileQueue fileQueue = buildRenameOperation(renameMapper);
        boolean continueOperation = FileOperationManager.getInstance(getModel()).execute(this, fileQueue);
        return continueOperation;
    }

    /**
     * Builds the special-options form. Five radio buttons, tied to the "RenameSpecial" parameter,
     * choose one rule, and each rule's control sits on the same row as its button. buildSpecialMap
     * reads the same parameter names from the model, and every change here calls it to refresh the
     * preview.
     */
    private JPanel createRenameSpecialPanel(DirectoryTablePanel directoryTablePanel) {
        JPanel panel = new JPanel(new MigLayout("nogrid"));
        panel.setName("RenameSpecial");
        List<JRadioButton> radioButtons = ParamComponentFactory.getRadioButtons(getModel(), "RenameSpecial",
                new String[]{"RenameTruncate", "RenameCase", "RenameCounter", "RenameAccent", "RenameMapping"}
        );
        // The defaults 50 and 1 match the fallbacks buildSpecialMap uses when reading
        // "RenameTruncate" and "RenameCounter".
        JSpinner truncateSpinner = ParamComponentFactory.getNumberComponent(getModel(), "RenameTruncate", 50);
        JLabel characterLabel = new JLabel(getModel().getRscString(panel, "Characters"));
        JComboBox caseCombo = ParamComponentFactory.getComboBox(getModel(), "RenameCase", new String[]{"Lowercase", "Uppercase", "CamelCase", "FirstUppercase"});
        JSpinner counterSpinner = ParamComponentFactory.getNumberComponent(getModel(), "RenameCounter", 1);
        AdvancedTextField mappingField = new AdvancedTextField(getModel(), "RenameMapping");
        JButton mappingEditButton = IconFontSwing.buildButton(GoogleMaterialDesignIcons.EDIT);
        // Opens a text-area dialog with one mapping per line, seeded from the field by turning ';'
        // into line breaks. The seed parameter is cleared right after the dialog returns so it
        // does not carry over. Returned lines are joined with ';' and tabs become "->", so a line
        // "old<TAB>new" yields "old->new". An empty result leaves the field unchanged.
        mappingEditButton.addActionListener(ae -> {
            String initText = mappingField.getText();
            String defaultText = initText.replaceAll(";", "\n");
            getModel().setParam("TextArea.RenameMappingTextArea.DefaultValue", defaultText);
            List<String> lines = DialogUtils.showTextAreaDialog(getModel(), "RenameMappingTextArea", null, new Action[0]);
            getModel().setParam("TextArea.RenameMappingTextArea.DefaultValue", null);
            if (!lines.isEmpty()) {
                String text = StringUtils.join(lines, ';');
                mappingField.setText(text.replace("\t", "->"));
            }
        });
        // Rows follow the order of the name array: truncate, case, counter, accent, mapping.
        panel.add(radioButtons.get(0));
        panel.add(truncateSpinner);
        panel.add(characterLabel, "wrap");
        panel.add(radioButtons.get(1));
        panel.add(caseCombo, "wrap");
        panel.add(radioButtons.get(2));
        panel.add(counterSpinner, "wrap");
        panel.add(radioButtons.get(3), "wrap");
        panel.add(radioButtons.get(4));
        panel.add(mappingField);
        panel.add(mappingEditButton, "wrap");
        // Only a selected radio button is stored as the focus target that perform requests.
        for (JRadioButton radioButton : radioButtons) {
            if (radioButton.isSelected()) {
                panel.putClientProperty("Window.DefaultFocus", radioButton);
            }
        }

        // Rebuild preview when options change
        EventUtils.onValueChanged((value) -> {
            buildSpecialMap(directoryTablePanel);
        }, radioButtons.toArray(new JRadioButton[0]));
        EventUtils.onValueChanged((value) -> {
            buildSpecialMap(directoryTablePanel);
        }, new JComponent[]{truncateSpinner, caseCombo, counterSpinner});
        // The text is written to "RenameMapping" before rebuilding, because buildSpecialMap reads
        // the mapping from the panel model rather than from this field.
        TextComponentUtils.link(mappingField, (text) -> {
            directoryTablePanel.getModel().setParam("RenameMapping", text);
            buildSpecialMap(directoryTablePanel);
        });
        // Same role as in the find/replace form; closePanel removes it.
        java.beans.PropertyChangeListener selectionListener = evt -> {
            buildSpecialMap(directoryTablePanel);
        };
        directoryTablePanel.getModel().getChangeListener().addPropertyChangeListener("SelectedFiles", selectionListener);
        panel.putClientProperty("SelectionListener", selectionListener);

        JButton applyButton = new JButton("Apply");
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(ae -> closePanel(directoryTablePanel, panel, selectionListener));
        // Apply rebuilds the map so the queue matches the current options, and does nothing when
        // checkDirectoryWritable fails. The result of execute is not used here.
        applyButton.addActionListener(ae -> {
            if (checkDirectoryWritable()) {
                Map<FileObject, FileObject> newMap = buildSpecialMap(directoryTablePanel);
                // Apply rename using the standard rename operation
                FileQueue fileQueue = buildRenameOperation(newMap);
                FileOperationManager.getInstance(getModel()).execute(this, fileQueue);
            }
        });
        panel.add(applyButton, "tag apply");
        panel.add(closeButton, "tag finish");
        // Build preview initially
        buildSpecialMap(directoryTablePanel);
        return panel;
    }

    /**
     * Collects the selected files, or all visible files when none are selected. It applies the
     * single rule chosen by "RenameSpecial" to each name without its extension, then re-attaches
     * the extension. The map is published as the preview and also returned for Apply.
     */
    private Map<FileObject, FileObject> buildSpecialMap(DirectoryTablePanel directoryTablePanel) {
        Map<FileObject, FileObject> renameMapper = new HashMap<>();
        List<FileName> newOnes = new ArrayList<>();
        AdvancedTable table = directoryTablePanel.getTable();
        List<FileObject> files = table.getSelectedElements();
        if (files.isEmpty()) {
            files = table.getVisibleElements();
        }
        String selectedOption = getModel().getParam("RenameSpecial");
        // Only the chosen option gets a live value; the others get -1, "" or false. As a result,
        // the else-if chain below runs at most one branch per file.
        int truncateMaxCharacters = "RenameTruncate".equals(selectedOption) ? getModel().getIntParam("RenameTruncate", 50) : -1;
        String caseOption = "RenameCase".equals(selectedOption) ? getModel().getParam("RenameCase") : "";
        int counter = "RenameCounter".equals(selectedOption) ? getModel().getIntParam("RenameCounter", 1) : -1;
        boolean onlyAccentCount = "RenameAccent".equals(selectedOption);
        String mappingText = "RenameMapping".equals(selectedOption) ? directoryTablePanel.getModel().getParam("RenameMapping") : "";
        // The mapping text has the form "key->value;key->value", so "a->b;c->d" pairs a with b and
        // c with d.
        Map<String, String> mapping = StringUtils.toMap(mappingText, "->", ";");
        for (FileObject file : files) {
            String escapedBase = FileObjectNames.getNameWithoutExtension(file);
            String extension = file.getName().getExtension();
            FileObject parent;
            try {
                parent = file.getParent();
            } catch (FileSystemException ex) {
                // Files whose parent cannot be read are skipped entirely.
                continue;
            }
            String base = escapedBase;
            // Keeps the first N characters. For example, "holiday_photo" truncated to 7 becomes
            // "holiday"; names that are already shorter stay as they are.
            if (truncateMaxCharacters > 0) {
                base = base.substring(0, Math.min(base.length(), truncateMaxCharacters));
            } else if (caseOption.equals("Lowercase")) {
                base = base.toLowerCase();
            } else if (caseOption.equals("Uppercase")) {
                base = base.toUpperCase();
            } else if (caseOption.equals("CamelCase")) {
                base = StringUtils.toCamelCase(base, true, true);
            } else if (caseOption.equals("FirstUppercase")) {
                // Uppercases only the first character and keeps the rest unchanged, so "report"
                // becomes "Report".
                base = Character.toString(base.charAt(0)).toUpperCase();
                if (escapedBase.length() > 1) {
                    base += escapedBase.substring(1);
                }
            } else if (counter >= 0) {
                // The counter is appended and then incremented for each file, in list order.
                // Starting at 1, files a and b become a1 and b2.
                base += counter;
                counter++;
            } else if (onlyAccentCount) {
                base = StringUtils.removeDiacritics(base);
            } else if (StringUtils.isNotBlank(mappingText)) {
                // The key is first looked up as the path relative to the panel's directory. A
                // match there also places the target directly in that directory. Otherwise the
                // plain base name is looked up, and a name with no entry is left unchanged.
                FileObject rootFolder = directoryTablePanel.getModel().getDirectory();
                String path = FileObjectNames.getRelativeBaseName(file, rootFolder);
                if (mapping.containsKey(path)) {
                    base = mapping.get(path);
                    parent = rootFolder;
                } else {
                    base = mapping.getOrDefault(escapedBase, escapedBase);
                }
            }
            // The dot is added only when there is an extension, so base "Report" with extension
            // "txt" gives "Report.txt".
            String newName = base + (extension.isEmpty() ? "" : "." + extension);
            // Compared against the decoded base name; files whose name would not change are not
            // mapped.
            if (!newName.equals(FileObjectNames.getDecodedBaseName(file))) {
                try {
                    FileObject targetFile = parent.resolveFile(newName);
                    // When two files would get the same target, only the first in list order is
                    // kept.
                    if (!newOnes.contains(targetFile.getName())) {
                        newOnes.add(targetFile.getName());
                        renameMapper.put(file, targetFile);
                    }
                } catch (FileSystemException ex) {
                    // Files that can't be resolved are left out
                }
            }
        }
        table.putClientProperty("RenameMapper", renameMapper);
        table.repaint();
        return renameMapper;
    }

    /**
     * Escape closes the form only when the field is empty and no earlier handler has consumed the
     * key. With text present, Escape is left to the field.
     */
    private static void bindEscapeKey(JTextField findField, DirectoryTablePanel directoryTablePanel, JPanel panel, java.beans.PropertyChangeListener selectionListener) {
        EventUtils.onKeyTyped(findField, KeyEvent.VK_ESCAPE, 0, e -> {
            if (findField.getText().isEmpty() && !e.isConsumed()) {
                closePanel(directoryTablePanel, panel, selectionListener);
            }
        });
    }

    /**
     * Public and static so perform and the Close buttons share it. It detaches the listener,
     * removes column 4, resets "ShowColumns" to "0_1_2_3", removes the panel and clears the
     * preview map.
     */
    public static boolean closePanel(DirectoryTablePanel directoryTablePanel, JPanel panel, java.beans.PropertyChangeListener selectionListener) {
        // Remove selection listener
        if (selectionListener != null) {
            directoryTablePanel.getModel().getChangeListener().removePropertyChangeListener("SelectedFiles", selectionListener);
        }
        AdvancedTable table = directoryTablePanel.getTable();
        table.removeColumn(4);
        // Restore the default columns
        directoryTablePanel.getModel().setParam("ShowColumns", "0_1_2_3");
        directoryTablePanel.remove(panel);
        table.putClientProperty("RenameMapper", null);
        String columnsWidth = (String) table.getClientProperty("PreviousColumnsWidth");
        directoryTablePanel.revalidate();
        // The saved widths are written to "ColumnsWidth" immediately. They are applied to the
        // table on a later event-queue turn, after the revalidate above has been queued, and
        // written to "ColumnsWidth" again at that point.
        if (StringUtils.isNotBlank(columnsWidth)) {
            directoryTablePanel.getModel().setParam("ColumnsWidth", columnsWidth);
            SwingUtilities.invokeLater(() -> {
                table.setColumnsWidth(StringUtils.toStringArray(columnsWidth, "_"));
                table.sizeColumnsToFit(-2);
                directoryTablePanel.getModel().setParam("ColumnsWidth", columnsWidth);
            });
        }
        table.requestFocus();
        // Clearing the marker lets the next perform call open a new form. The "RenameMapping"
        // parameter is also cleared, so the mapping text is not kept after closing.
        directoryTablePanel.putClientProperty("ReplacePanel", null);
        directoryTablePanel.getModel().setParam("RenameMapping", null);
        return true;
    }

    /**
     * The queue's source and target are both this action's target file. The map's keys become the
     * queued files, and the child lister answers each key with a one-element list holding its
     * mapped target.
     */
    private FileQueue buildRenameOperation(Map<FileObject, FileObject> mapper) {
        FileQueue fileQueue = new FileQueue();
        fileQueue.setSource(getTargetFile());
        fileQueue.setTarget(getTargetFile());
        fileQueue.addFiles(true, (FileObject[]) mapper.keySet().toArray(new FileObject[]{}));
        fileQueue.setChildLister((file) -> {
            return List.of(mapper.get(file));
        });
        return fileQueue;
    }

    @Override
    public final boolean archiveEntry(FileObject rootFolder, FileQueue queue) throws IOException {
        if (renameFileAction == null) {
            renameFileAction = (RenameFileAction) getModel().getActionContext().getAction("RenameFile");
        }
        return renameFileAction.archiveEntry(rootFolder, queue);
    }
}
