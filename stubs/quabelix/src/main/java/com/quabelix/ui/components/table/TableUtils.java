// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components.table;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.function.BiFunction;

import javax.swing.AbstractAction;
import javax.swing.Action;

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
}
