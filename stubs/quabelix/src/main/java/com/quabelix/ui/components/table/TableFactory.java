// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components.table;

import com.quabelix.model.Model;

import java.util.function.BiFunction;

/**
 * Creates AdvancedTables bound to a model. The shown columns (model indices in view order) and
 * their widths are kept in the model's parameters {@code ShowColumns} and {@code ColumnsWidth}
 * ("_"-separated), prefixed by {@code <id>.} for a table created with an id.
 */
public final class TableFactory {

	private TableFactory() {
	}

	public static <T> AdvancedTable<T> createAdvancedTable(AdvancedTableModel<T> tableModel, Model appModel) {
		return create(tableModel, appModel, null);
	}

	/** A table named {@code id}. */
	public static <T> AdvancedTable<T> createAdvancedTable(AdvancedTableModel<T> tableModel, Model appModel, String id) {
		return create(tableModel, appModel, id);
	}

	private static <T> AdvancedTable<T> create(AdvancedTableModel<T> tableModel, Model appModel, String id) {
		AdvancedTable<T> table = new AdvancedTable<>(tableModel);
		table.model = appModel;
		table.columnsKey = id == null ? "" : id + ".";
		table.setName(id);
		String shown = appModel.getParam(table.columnsKey + "ShowColumns");
		if (!shown.isEmpty()) {
			table.showColumns(AdvancedTable.indices(shown));
		}
		String widths = appModel.getParam(table.columnsKey + "ColumnsWidth");
		if (!widths.isEmpty()) {
			table.setColumnsWidth(widths.split("_"));
		}
		return table;
	}

	/** A table model whose cell of column c for element e is {@code valueFunction(e, c)}. */
	public static <T> AdvancedTableModel<T> createAdvancedTableModel(BiFunction<T, Integer, Object> valueFunction) {
		return new AdvancedTableModel<T>() {
			@Override
			protected Object getValue(T element, int column) {
				return valueFunction.apply(element, column);
			}
		};
	}

	/** Keeps the table's shown columns and their widths in the model's parameters. */
	public static void recordColumns(Model model, AdvancedTable<?> table) {
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < table.getColumnCount(); i++) {
			shown.append(i == 0 ? "" : "_").append(table.getColumnModel().getColumn(i).getModelIndex());
		}
		model.setParam(table.columnsKey + "ShowColumns", shown.toString());
		model.setParam(table.columnsKey + "ColumnsWidth", String.join("_", table.getColumnsWidth()));
	}
}
