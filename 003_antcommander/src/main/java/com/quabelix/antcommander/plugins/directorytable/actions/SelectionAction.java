/*
 * Changes which rows of the directory table are selected, with one instance per SelectionMode. It
 * can select by a wildcard name pattern, clear, invert, select all, or open a file's parent folder
 * and select the file there. The pattern comes from the "SelectionPattern" action value when one
 * is set, otherwise from an input dialog.
 */
package com.quabelix.antcommander.plugins.directorytable.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.antcommander.plugins.directorytable.DirectoryTableModel;
import com.quabelix.antcommander.plugins.directorytable.DirectoryTablePanel;
import com.quabelix.antcommander.store.WildcardFilter;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.AsyncUIUtils;
import com.quabelix.ui.DialogUtils;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.apache.commons.vfs2.FileObject;

public final class SelectionAction extends DefaultAction {

    private final SelectionMode type;

    public enum SelectionMode {
        SELECT, CLEAR_SELECTION, INVERT_SELECTION, SELECT_ALL, SELECT_IN_DIRECTORY
    }

    public SelectionAction(Model model, SelectionMode type) {
        super(model, StringUtils.toCamelCase(type.name(), true));
        ActionUtils.setPanelClass(this, DirectoryTablePanel.class);
        this.type = type;
    }

    @Override
    protected final boolean perform(ActionEvent ae) {
        DirectoryTablePanel directoryTablePanel = (DirectoryTablePanel) ActionUtils.getActionPanel(this);
        JTable table = directoryTablePanel.getTable();
        // When a "SelectionPattern" value is preset, the dialog is skipped and the final else
        // branch handles the selection.
        if (type == SelectionMode.SELECT && getValue("SelectionPattern") == null) {
            // Ask the user for the selection pattern
            String pattern = DialogUtils.showInputDialog(getModel(), directoryTablePanel, "SelectionPattern", null, new Action[0]);
            // Cancelling the dialog leaves the selection untouched and returns false.
            if (pattern == null) {
                return false;
            }
            // The selection is cleared first because selectByPattern only adds rows.
            table.clearSelection();
            selectByPattern(table, pattern);
        } else if (type == SelectionMode.CLEAR_SELECTION) {
            table.clearSelection();
        } else if (type == SelectionMode.INVERT_SELECTION) {
            // Toggles each row on its own. For example, with rows 0 and 2 of 3 selected, only row
            // 1 ends up selected.
            for (int i = 0; i < table.getRowCount(); i++) {
                if (table.isRowSelected(i)) {
                    table.removeRowSelectionInterval(i, i);
                } else {
                    table.addRowSelectionInterval(i, i);
                }
            }
        } else if (type == SelectionMode.SELECT_ALL) {
            table.selectAll();
        } else if (type == SelectionMode.SELECT_IN_DIRECTORY) {
            // When the action comes from a text field, the first visible element is revealed.
            // Otherwise the selected element is revealed, if there is one.
            if (getActionEvent().getSource() instanceof JTextField) {
                List<FileObject> filesOfDirectory = directoryTablePanel.getTable().getVisibleElements();
                if (!filesOfDirectory.isEmpty()) {
                    revealFile(directoryTablePanel, filesOfDirectory.get(0));
                }
            } else {
                FileObject file = (FileObject) directoryTablePanel.getTable().getSelectedElement();
                if (file != null) {
                    revealFile(directoryTablePanel, file);
                }
            }
        } else {
            table.clearSelection();
            selectByPattern(table, (String) getValue("SelectionPattern"));
        }
        return true;
    }

    /**
     * Matches the decoded base name of the file in column 0 of each row against the wildcard and
     * adds matching rows. Rows already selected stay selected.
     */
    private static void selectByPattern(JTable table, String pattern) {
        WildcardFilter wildcardNameFilter = new WildcardFilter(pattern);
        for (int row = 0; row < table.getRowCount(); row++) {
            FileObject file = (FileObject) table.getValueAt(row, 0);
            String baseName = FileObjectNames.getDecodedBaseName(file);
            if (wildcardNameFilter.matchesName(baseName)) {
                table.addRowSelectionInterval(row, row);
            }
        }
    }

    /**
     * Switches to the parent directory, then selects the file once the folder is listed. IO
     * errors are only logged.
     */
    private static void revealFile(DirectoryTablePanel panel, FileObject file) {
        try {
            FileObject folder = file.getParent();
            // The panel puts a new update time when it takes the folder, also when it is the one shown
            Object shownAt = panel.getClientProperty(ViewPanel.LAST_UPDATE_TIME);
            panel.getModel().setDirectory(folder);
            panel.getTable().requestFocus();
            SwingWorker task = panel.getModel().getLoadingWorker();
            DirectoryTableModel directoryTableModel = (DirectoryTableModel) panel.getTable().getTableModel();
            // Selection waits until three things hold: the worker is done, the update time differs
            // from the one read before setDirectory, and the table model is no longer loading.
            // Only then is the file selected, so the selection never lands on the old listing.
            AsyncUIUtils.waitFor(() -> task.isDone() && !Objects.equals(panel.getClientProperty(ViewPanel.LAST_UPDATE_TIME), shownAt)
                    && !directoryTableModel.isLoading(), () -> {
                panel.selectFiles(new FileObject[]{file}, false);
            });
        } catch (IOException e) {
            LogManager.logError(e);
        }
    }
}
