/*
 * Puts the directory table's rows in random order. It drops any sort keys, shuffles the list from
 * getAllElements and reports a data change. SHUFFLE is the only mode, and perform always returns
 * false.
 */
package com.quabelix.antcommander.plugins.directorytable.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.plugins.directorytable.DirectoryTablePanel;
import com.quabelix.model.Model;
import com.quabelix.ui.components.table.AdvancedTable;
import com.quabelix.ui.components.table.AdvancedTableModel;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;
import java.util.Collections;

/**
 * Action to sort files differently
 */
public final class ShuffleAction extends DefaultAction {

    public enum ShuffleMode {
        SHUFFLE(0);

        ShuffleMode(int value) {
        }
    }

    private ShuffleMode type;

    public ShuffleAction(Model model, ShuffleMode type) {
        super(model, StringUtils.toCamelCase(type.name(), true));
        ActionUtils.setPanelClass(this, DirectoryTablePanel.class);
        this.type = type;
    }

    @Override
    protected final boolean perform(ActionEvent ae) throws Exception {
        if (type == ShuffleMode.SHUFFLE) {
            DirectoryTablePanel panel = (DirectoryTablePanel) ActionUtils.getActionPanel(this);
            AdvancedTable table = panel.getTable();
            // Sort keys are cleared first; if they remained, the sorter would order the view by
            // them and hide the shuffle.
            table.getRowSorter().setSortKeys(Collections.emptyList());
            AdvancedTableModel tableModel = table.getTableModel();
            Collections.shuffle(tableModel.getAllElements());
            // Without this event the table keeps showing the previous row order.
            tableModel.fireTableDataChanged();
        }
        return false;
    }
}
