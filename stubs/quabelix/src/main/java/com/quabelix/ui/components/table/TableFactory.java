// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components.table;

import com.quabelix.model.Model;

/** Creates AdvancedTables bound to the application model. */
public final class TableFactory {

	private TableFactory() {
	}

	public static <T> AdvancedTable<T> createAdvancedTable(AdvancedTableModel<T> tableModel, Model appModel) {
		return createAdvancedTable(tableModel, appModel, "Table");
	}

	/** A table named {@code id}. */
	public static <T> AdvancedTable<T> createAdvancedTable(AdvancedTableModel<T> tableModel, Model appModel, String id) {
		AdvancedTable<T> table = new AdvancedTable<>(tableModel);
		table.model = appModel;
		table.setName(id);
		return table;
	}
}
