/*
 * Replaces the directory table's column widths with values derived from each column's preferred
 * width, stores them in the model's ColumnsWidth parameter and applies them to the table. The
 * widths form one underscore-joined string. A plain number is thousandths of the table width, and
 * a number ending in "!" is a fixed pixel width. Column 0 is not measured and receives whatever
 * thousandths the proportional columns leave.
 */
package com.quabelix.antcommander.plugins.directorytable.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.plugins.directorytable.DirectoryTablePanel;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.components.table.AdvancedTable;
import com.quabelix.ui.components.table.TableUtils;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;

/** 
 * Adjust the columns to their preferred width for a file directory table 
 */
public final class AdjustColumnsAction extends DefaultAction {
	
	/**
	 * Decides which rule marks a column as fixed. When true, columns 1 to 3 are fixed only if the
	 * user ticks the dialog's checkbox. When false, a column stays fixed if its current width
	 * string ends in "!".
	 */
	private boolean fixedSizeLastColumns = true;
	
	public AdjustColumnsAction(Model model, boolean fixedSizeLastColumns) {
		super(model, "AdjustColumns");
		this.fixedSizeLastColumns = fixedSizeLastColumns;
		ActionUtils.setPanelClass(this, DirectoryTablePanel.class);
	}

	@Override
	protected final boolean perform(ActionEvent e) throws Exception {
		DirectoryTablePanel dirPanel = (DirectoryTablePanel) ActionUtils.getActionPanel(this);
		AdvancedTable table = dirPanel.getTable();
		if (table.getRowCount() == 0) {
			DialogUtils.showMessage(getModel(), dirPanel, "NoRowsInTable");
			return false;
		}
		// Ask for parameters
		Boolean fixedLastColumnsParam;
		fixedLastColumnsParam = DialogUtils.showCheckboxDialog(dirPanel.getModel(), dirPanel, "FixedSizeLastColumns");
		if (fixedLastColumnsParam == null) {
			return false;
		}
		boolean fixedSizeLastColumns = fixedLastColumnsParam;
		// Compute the widths in thousandths of the table width
		int total = 0;
		String columnsWidth = "";
		String[] columnsWidthOrig = table.getColumnsWidth();
		int width = table.getWidth() ;
		// Walks right to left, stopping at column 1, so each new width is prefixed and the string
		// stays in column order.
		for (int c = table.getColumnCount() - 1; c > 0; c--) {
			int columnWidth = TableUtils.getColumnPreferredWidth(table, c);
			columnWidth += 5; // Leave a margin of 5
			// Check if the column has a fixed width
			boolean fixedColumn = false;
			if (this.fixedSizeLastColumns) {
				fixedColumn = fixedSizeLastColumns && (c == 1 || c == 2 || c == 3);
			}else if (c < columnsWidthOrig.length && columnsWidthOrig[c].endsWith("!")) {
				fixedColumn = true;
			}
			if (fixedColumn) {
				// Column width is fixed
				if (columnsWidth.isEmpty()) {
					columnsWidth = columnWidth + "!";
				} else {
					columnsWidth = columnWidth + "!" + "_" + columnsWidth;
				}
				continue;
			}
			// Example: a preferred width of 195 plus the margin is 200; in an 800-pixel table that
			// gives 200 * 1000 / 800 = 250 thousandths.
			int size = columnWidth * 1000 / width;
			total += size;
			if (columnsWidth.isEmpty()) {
				columnsWidth = String.valueOf(size);
			} else {
				columnsWidth = size + "_" + columnsWidth ;
			}
		}
		// Example: columns 1 to 3 giving 250, 300 and "120!" yield "450_250_300_120!", so the
		// proportional parts sum to 1000.
		columnsWidth = (1000 - total) + "_" + columnsWidth;
		String[] widths = StringUtils.toStringArray(columnsWidth, "_");
		dirPanel.getModel().setParam("ColumnsWidth", columnsWidth);
		table.setColumnsWidth(widths);
		table.sizeColumnsToFit(-2);
		return true;
	}

}
