// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components.table;

import com.quabelix.model.Model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiFunction;

import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

/**
 * JTable over an AdvancedTableModel: works with elements rather than rows, sorts on a header click
 * (comparable values in their natural order) and filters the rows with a text.
 */
public class AdvancedTable<T> extends JTable {
	Model model;
	private final TableRowSorter<AdvancedTableModel<T>> sorter;
	private BiFunction<T, String, Boolean> filter;

	public AdvancedTable(AdvancedTableModel<T> tableModel) {
		super(tableModel);
		sorter = new TableRowSorter<>(tableModel) {
			@Override
			public Comparator<?> getComparator(int column) {
				return AdvancedTable::compareValues;
			}

			@Override
			protected boolean useToString(int column) {
				return false;
			}
		};
		setRowSorter(sorter);
		setFillsViewportHeight(true);
	}

	@SuppressWarnings("unchecked")
	public AdvancedTableModel<T> getTableModel() {
		return (AdvancedTableModel<T>) getModel();
	}

	/** Renders every column with {@code renderer}. */
	public void setCellRenderer(TableCellRenderer renderer) {
		setDefaultRenderer(Object.class, renderer);
	}

	/** Sets the rule (element, filter text) → shown, used by filter(). */
	public void setFilter(BiFunction<T, String, Boolean> filter) {
		this.filter = filter;
	}

	/** Shows only the rows the filter accepts for {@code text} (lower-cased when {@code ignoreCase}); blank shows all. */
	public void filter(String text, boolean ignoreCase) {
		if (filter == null || text == null || text.isBlank()) {
			sorter.setRowFilter(null);
			return;
		}
		String term = ignoreCase ? text.toLowerCase() : text;
		sorter.setRowFilter(new RowFilter<AdvancedTableModel<T>, Integer>() {
			@Override
			public boolean include(Entry<? extends AdvancedTableModel<T>, ? extends Integer> entry) {
				return filter.apply(getTableModel().getElementAt(entry.getIdentifier()), term);
			}
		});
	}

	/** The selected elements in view order; empty when none. */
	public List<T> getSelectedElements() {
		List<T> selected = new ArrayList<>();
		for (int row : getSelectedRows()) {
			selected.add(getTableModel().getElementAt(convertRowIndexToModel(row)));
		}
		return selected;
	}

	/** The elements the filter lets through, in view order. */
	public List<T> getVisibleElements() {
		List<T> visible = new ArrayList<>();
		for (int row = 0; row < getRowCount(); row++) {
			visible.add(getTableModel().getElementAt(convertRowIndexToModel(row)));
		}
		return visible;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int compareValues(Object a, Object b) {
		if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
	}
}
