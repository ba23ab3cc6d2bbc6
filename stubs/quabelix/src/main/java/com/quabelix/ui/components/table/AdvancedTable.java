// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components.table;

import com.quabelix.model.Model;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.TransferHandler;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * JTable over an AdvancedTableModel: works with elements rather than rows, sorts on a header click
 * (comparable values in their natural order, unless a column comparator is set) and filters the
 * rows with a text. Columns can be shown or hidden by model index and their widths read and set
 * as texts.
 */
public class AdvancedTable<T> extends JTable {
	Model model;
	/** Prefix of the parameters keeping the shown columns and their widths ("" or "<id>."). */
	String columnsKey = "";
	private TableRowSorter<TableModel> sorter;
	private final Map<Integer, Comparator<?>> comparators = new HashMap<>();
	private BiFunction<T, String, Boolean> filter;
	private TableCellRenderer renderer;

	public AdvancedTable() {
		this(new AdvancedTableModel<>());
	}

	public AdvancedTable(AdvancedTableModel<T> tableModel) {
		super(tableModel);
		setFillsViewportHeight(true);
		enableSortAndFilter(true);
	}

	@SuppressWarnings("unchecked")
	public AdvancedTableModel<T> getTableModel() {
		return (AdvancedTableModel<T>) getModel();
	}

	public void setTableModel(AdvancedTableModel<T> tableModel) {
		setModel(tableModel);
		enableSortAndFilter(true);
	}

	/** Installs (or removes) the row sorter that sorts and filters. */
	public void enableSortAndFilter(boolean b) {
		if (!b) {
			setRowSorter(null);
			sorter = null;
			return;
		}
		sorter = new TableRowSorter<>(getModel()) {
			@Override
			public Comparator<?> getComparator(int column) {
				Comparator<?> comparator = comparators.get(column);
				return comparator != null ? comparator : (Comparator<Object>) AdvancedTable::compareValues;
			}

			@Override
			public void setComparator(int column, Comparator<?> comparator) {
				comparators.put(column, comparator);
				super.setComparator(column, comparator);
			}

			@Override
			protected boolean useToString(int column) {
				return false;
			}
		};
		comparators.clear();
		setRowSorter(sorter);
	}

	/** The row sorter (null while sorting is off). */
	public TableRowSorter<? extends TableModel> getTableRowSorter() {
		return sorter;
	}

	/** Sorts the rows by {@code c} (in model order, clearing the column sorting); null does nothing. */
	public void setComparator(Comparator<T> c) {
		if (c != null) {
			if (sorter != null) {
				sorter.setSortKeys(null);
			}
			getTableModel().getElements().sort(c);
			getTableModel().fireTableDataChanged();
		}
	}

	/** Renders every column with {@code renderer}. */
	public void setCellRenderer(TableCellRenderer renderer) {
		this.renderer = renderer;
		setDefaultRenderer(Object.class, renderer);
		for (int i = 0; i < getColumnCount(); i++) {
			getColumnModel().getColumn(i).setCellRenderer(renderer);
		}
	}

	public TableCellRenderer getCellRenderer() {
		return renderer;
	}

	/** Sets the rule (element, filter text) -> shown, used by filter(). */
	public void setFilter(BiFunction<T, String, Boolean> filter) {
		this.filter = filter;
	}

	/** Shows only the rows the filter accepts for {@code text} (lower-cased when {@code ignoreCase}); blank shows all. */
	public void filter(String text, boolean ignoreCase) {
		if (sorter == null) {
			return;
		}
		if (filter == null || text == null || text.isBlank()) {
			sorter.setRowFilter(null);
			return;
		}
		String term = ignoreCase ? text.toLowerCase() : text;
		sorter.setRowFilter(new RowFilter<TableModel, Integer>() {
			@Override
			public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
				return Boolean.TRUE.equals(filter.apply(getTableModel().getElementAt(entry.getIdentifier()), term));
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

	/** The first selected element, or null. */
	public T getSelectedElement() {
		int row = getSelectedRow();
		return row < 0 ? null : getTableModel().getElementAt(convertRowIndexToModel(row));
	}

	/** The elements the filter lets through, in view order. */
	public List<T> getVisibleElements() {
		List<T> visible = new ArrayList<>();
		for (int row = 0; row < getRowCount(); row++) {
			visible.add(getTableModel().getElementAt(convertRowIndexToModel(row)));
		}
		return visible;
	}

	/** Selects the shown rows whose element matches {@code p}, added to the selection when {@code add}. */
	public void select(boolean add, Predicate<T> p) {
		if (!add) {
			clearSelection();
		}
		int first = -1;
		for (int row = 0; row < getRowCount(); row++) {
			if (p.test(getTableModel().getElementAt(convertRowIndexToModel(row)))) {
				addRowSelectionInterval(row, row);
				first = first < 0 ? row : first;
			}
		}
		if (first >= 0) {
			scrollRectToVisible(getCellRect(first, 0, true));
		}
	}

	/** The widths of the shown columns, as texts. */
	public String[] getColumnsWidth() {
		String[] widths = new String[getColumnCount()];
		for (int i = 0; i < widths.length; i++) {
			widths[i] = String.valueOf(getColumnModel().getColumn(i).getWidth());
		}
		return widths;
	}

	/** Sets the widths of the shown columns, in order (texts that are no numbers are skipped). */
	public void setColumnsWidth(String[] widths) {
		for (int i = 0; i < widths.length && i < getColumnCount(); i++) {
			try {
				getColumnModel().getColumn(i).setPreferredWidth(Integer.parseInt(widths[i].trim()));
			} catch (NumberFormatException e) {
				// keeps its width
			}
		}
	}

	/** -2 lays the columns out again from the widths setColumnsWidth gave them (as -1 does). */
	@Override
	public void sizeColumnsToFit(int resizingColumn) {
		super.sizeColumnsToFit(resizingColumn == -2 ? -1 : resizingColumn);
	}

	/** Shows the model column {@code modelIndex} again, at the end. */
	public void addColumn(int modelIndex) {
		TableColumn column = new TableColumn(modelIndex);
		column.setHeaderValue(getModel().getColumnName(modelIndex));
		if (renderer != null) {
			column.setCellRenderer(renderer);
		}
		addColumn(column);
	}

	/** Hides the model column {@code modelIndex}. */
	public void removeColumn(int modelIndex) {
		for (int i = 0; i < getColumnCount(); i++) {
			if (getColumnModel().getColumn(i).getModelIndex() == modelIndex) {
				removeColumn(getColumnModel().getColumn(i));
				return;
			}
		}
	}

	/** Shows only the model columns {@code indices}, in that order. */
	void showColumns(int[] indices) {
		while (getColumnCount() > 0) {
			removeColumn(getColumnModel().getColumn(0));
		}
		for (int index : indices) {
			if (index >= 0 && index < getModel().getColumnCount()) {
				addColumn(index);
			}
		}
	}

	/** The sorting as a number: column + 1 (model index), negative when descending, 0 when unsorted. */
	public int getSortedColumn() {
		List<? extends RowSorter.SortKey> keys = sorter == null ? List.of() : sorter.getSortKeys();
		if (keys.isEmpty() || keys.get(0).getSortOrder() == SortOrder.UNSORTED) {
			return 0;
		}
		int column = keys.get(0).getColumn() + 1;
		return keys.get(0).getSortOrder() == SortOrder.DESCENDING ? -column : column;
	}

	/** Sorts as getSortedColumn describes ("0" or no number: unsorted). */
	public void sort(String sorting) {
		if (sorter == null) {
			return;
		}
		int value;
		try {
			value = Integer.parseInt(sorting.trim());
		} catch (NumberFormatException e) {
			value = 0;
		}
		if (value == 0 || Math.abs(value) > getModel().getColumnCount()) {
			sorter.setSortKeys(null);
		} else {
			sorter.setSortKeys(List.of(new RowSorter.SortKey(Math.abs(value) - 1, value > 0 ? SortOrder.ASCENDING : SortOrder.DESCENDING)));
		}
	}

	/**
	 * Lets rows be dragged out as {@code exporter}'s transferable and, when {@code importer} is not
	 * null, data be dropped on the table: importer(data, copy?) says whether it was taken. Rows leave
	 * as copies (the callers' drag recognizers ask for copy only; a transferable of their own may say
	 * otherwise).
	 */
	public void enableDragAndDrop(Supplier<Transferable> exporter, BiFunction<Transferable, Boolean, Boolean> importer) {
		setDragEnabled(true);
		setTransferHandler(new TransferHandler() {
			@Override
			public int getSourceActions(JComponent c) {
				return COPY;
			}

			@Override
			protected Transferable createTransferable(JComponent c) {
				return exporter.get();
			}

			@Override
			public boolean canImport(TransferSupport support) {
				return importer != null;
			}

			@Override
			public boolean importData(TransferSupport support) {
				if (importer == null) {
					return false;
				}
				boolean copy = !support.isDrop() || support.getDropAction() == COPY;
				return Boolean.TRUE.equals(importer.apply(support.getTransferable(), copy));
			}
		});
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int compareValues(Object a, Object b) {
		if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
	}

	/** Parses "0_1_2" into indices. */
	static int[] indices(String text) {
		return Arrays.stream(text.split("_")).map(String::trim).filter(s -> s.matches("\\d+")).mapToInt(Integer::parseInt).toArray();
	}
}
