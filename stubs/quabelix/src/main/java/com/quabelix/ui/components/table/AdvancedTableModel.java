// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Table model over a list of elements: the cell of column c for element e is getValue(e, c).
 * Changes made outside the event thread are applied on it.
 */
public class AdvancedTableModel<T> extends AbstractTableModel {
	private final List<T> elements;
	private List<String> columnNames = new ArrayList<>();

	public AdvancedTableModel() {
		this(new ArrayList<>());
	}

	public AdvancedTableModel(List<T> elements) {
		this.elements = new ArrayList<>(elements);
	}

	/** The value shown in {@code column} for {@code element}; the element itself unless overridden. */
	protected Object getValue(T element, int column) {
		return element;
	}

	/** The rows, in model order (the live list). */
	public List<T> getElements() {
		return elements;
	}

	/** The same live list as getElements. */
	public List<T> getAllElements() {
		return elements;
	}

	/** Replaces the rows (on the event thread). */
	public void setElements(List<T> newElements) {
		List<T> copy = new ArrayList<>(newElements);
		onEventThread(() -> {
			elements.clear();
			elements.addAll(copy);
			fireTableDataChanged();
		});
	}

	public void setElements(T[] newElements) {
		setElements(Arrays.asList(newElements));
	}

	/** Inserts {@code element} at {@code index} (0 = top). */
	public void addElement(T element, int index) {
		onEventThread(() -> {
			elements.add(index, element);
			fireTableRowsInserted(index, index);
		});
	}

	public void setColumnNames(List<String> names) {
		columnNames = new ArrayList<>(names);
		fireTableStructureChanged();
	}

	public void setColumnNames(String[] names) {
		setColumnNames(Arrays.asList(names));
	}

	public T getElementAt(int row) {
		return elements.get(row);
	}

	@Override
	public int getRowCount() {
		return elements.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.size();
	}

	@Override
	public String getColumnName(int column) {
		return columnNames.get(column);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return getValue(elements.get(rowIndex), columnIndex);
	}

	private static void onEventThread(Runnable change) {
		if (SwingUtilities.isEventDispatchThread()) {
			change.run();
		} else {
			SwingUtilities.invokeLater(change);
		}
	}
}
