// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components.table;

import java.awt.Component;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.function.BiFunction;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/** Table helpers. */
public final class TableUtils {

	private TableUtils() {
	}

	/**
	 * Puts "add", "edit" and "remove" actions in the table's action map. {@code editor} gets
	 * (creating, selected element) and returns the new or edited element, or null when cancelled.
	 */
	public static <T> void enableEditing(AdvancedTable<T> table, BiFunction<Boolean, T, T> editor) {
		AdvancedTableModel<T> tableModel = table.getTableModel();
		table.getActionMap().put("add", action(table, "add", () -> {
			T created = editor.apply(true, null);
			if (created != null) {
				tableModel.getElements().add(created);
				tableModel.fireTableDataChanged();
			}
		}));
		table.getActionMap().put("edit", action(table, "edit", () -> {
			List<T> selected = table.getSelectedElements();
			if (!selected.isEmpty()) {
				int index = tableModel.getElements().indexOf(selected.get(0));
				T edited = editor.apply(false, selected.get(0));
				if (edited != null) {
					tableModel.getElements().set(index, edited);
					tableModel.fireTableDataChanged();
				}
			}
		}));
		table.getActionMap().put("remove", action(table, "remove", () -> {
			tableModel.getElements().removeAll(table.getSelectedElements());
			tableModel.fireTableDataChanged();
		}));
	}

	private static Action action(AdvancedTable<?> table, String name, Runnable body) {
		String text = table.model == null ? "" : table.model.getRscString("Table." + name + ".text");
		return new AbstractAction(text.isEmpty() ? name : text) {
			@Override
			public void actionPerformed(ActionEvent e) {
				body.run();
			}
		};
	}

	/** The selected rows (all rows when none is selected) as tab-separated text, headers first. */
	public static Transferable createTextTransferable(JTable table) {
		int[] rows = table.getSelectedRows();
		if (rows.length == 0) {
			rows = new int[table.getRowCount()];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = i;
			}
		}
		StringBuilder text = new StringBuilder();
		for (int c = 0; c < table.getColumnCount(); c++) {
			text.append(c == 0 ? "" : "\t").append(table.getColumnName(c));
		}
		for (int row : rows) {
			text.append('\n');
			for (int c = 0; c < table.getColumnCount(); c++) {
				text.append(c == 0 ? "" : "\t").append(cellText(table, row, c));
			}
		}
		return new StringSelection(text.toString());
	}

	private static String cellText(JTable table, int row, int column) {
		Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
		if (c instanceof javax.swing.JLabel) {
			return ((javax.swing.JLabel) c).getText();
		}
		return String.valueOf(table.getValueAt(row, column));
	}

	/** The width the shown column {@code column} needs for its header and cells. */
	public static int getColumnPreferredWidth(JTable table, int column) {
		TableCellRenderer headerRenderer = table.getTableHeader() == null ? null : table.getTableHeader().getDefaultRenderer();
		int width = 0;
		if (headerRenderer != null) {
			width = headerRenderer.getTableCellRendererComponent(table, table.getColumnName(column), false, false, -1, column)
					.getPreferredSize().width;
		}
		for (int row = 0; row < table.getRowCount(); row++) {
			width = Math.max(width, table.prepareRenderer(table.getCellRenderer(row, column), row, column).getPreferredSize().width);
		}
		return width + table.getIntercellSpacing().width + 4;
	}
}
