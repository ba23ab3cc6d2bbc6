// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components.table;

import javax.swing.JLabel;
import javax.swing.JTable;

/** Adjusts the label that renders a table cell. */
@FunctionalInterface
public interface TableCellDecorator {
	void applyToTableCellRendererComponent(JLabel cell, JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column);
}
