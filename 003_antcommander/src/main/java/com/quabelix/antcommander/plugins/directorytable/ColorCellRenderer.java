/*
 * Colors the size and date cells of a directory table by how far each file's value lies from a
 * reference value for its column. tableChanged rebuilds NumberStats for both columns from every
 * row of the DirectoryTableModel and records the start-of-year offset used for dates.
 * applyToTableCellRendererComponent then reads those stats, so the renderer has to be registered
 * as a model listener and receive an event before any cell is colored.
 */
package com.quabelix.antcommander.plugins.directorytable;

import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.model.Model;
import com.quabelix.model.NumberStats;
import com.quabelix.ui.ColorUtils;
import com.quabelix.ui.LookAndFeelManager;
import com.quabelix.ui.components.table.TableCellDecorator;
import com.quabelix.util.DateUtils;

import java.awt.Color;
import java.awt.Component;
import java.time.LocalDate;
import java.time.Month;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.vfs2.FileObject;

/**
 * Table cell renderer to color the cell depending of their values.
 */
public final class ColorCellRenderer extends DefaultTableCellRenderer implements TableCellDecorator, TableModelListener {
	
	/**
	 * End colors of the scale: green is paired with values above the reference value and red with
	 * values below it.
	 */
	private static final Color DARK_RED = new Color(102, 0, 0);
	private static final Color DARK_GREEN = new Color(0, 102, 0);
	private Model model;
	/**
	 * Statistics keyed by column index, 2 for size and 3 for dates; both entries are replaced on
	 * each table change.
	 */
	private Map<Integer, NumberStats> statsByColumn = new HashMap<>();
	/**
	 * Epoch of January 1 of the current year, set in tableChanged; dates are measured relative to
	 * it both when collecting stats and when coloring, so the two stay comparable.
	 */
	private long startOfYearEpoch = -1;

	public ColorCellRenderer(Model model) {
		this.model = model;
	}

	@Override
	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		applyToTableCellRendererComponent(this, table, value, isSelected, hasFocus, row, column);
		return this;
	}

	@Override
	public final void applyToTableCellRendererComponent(JLabel cell, JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Selected rows keep their selection colors, and nothing is changed when neither coloring
		// parameter is set.
		if (isSelected || !hasColorParams()) {
			return;
		}
		if (LookAndFeelManager.isFlatLnf()) {
			// Restore the alternating row background
			if (row % 2 == 0) {
				cell.setBackground(UIManager.getColor("Table.background"));
			} else {
				cell.setBackground(UIManager.getColor("Table.alternateRowColor"));
			}
		}
		if (column != 2 && column != 3) {
			return;
		} // only the size and date columns are colored
		String sizeMode = model.getParam("ColorSize");
		if (column == 2 && sizeMode.isEmpty()) {
			return;
		}
		String dateMode = model.getParam("ColorDate");
		if (column == 3 && dateMode.isEmpty()) {
			return;
		}
		FileObject file = (FileObject) value;
		if (column == 2 && FileObjectUtils.isDirectory(file)) {
			return; // do not color directory sizes
		}
		long fileValue;
		if (column == 2) {
			fileValue = FileObjectUtils.getSize2(file);
		} else { // date
			fileValue = DateUtils.toEpoch(FileObjectUtils.getLastModified(file)) - startOfYearEpoch;
		}
		NumberStats stats = statsByColumn.get(column);
		String colorMode = column == 2 ? sizeMode : dateMode;
		double midValue = 0;
		// An empty mode or "Median" uses the median, "Mean" the average and "Minimum" the smallest
		// value; any other string leaves the reference at 0.
		if (colorMode.isEmpty() || colorMode.equals("Median")) {
			midValue = stats.getMedian();
		} else if (colorMode.equals("Mean")) {
			midValue = stats.getAverage();
		} else if (colorMode.equals("Minimum")) {
			midValue = stats.getMin();
		}
		// The range is the larger distance from the reference to either extreme, so value2 lies
		// between -1 and 1. Example: min 0, median 100 and max 400 give range 300; a 250-byte file
		// gives 0.5, and a 40-byte file gives -0.2, passed on as 0.8 with DARK_RED first.
		double range = Math.max(midValue - stats.getMin(), stats.getMax() - midValue);
		// All values equal the reference, so there is nothing to scale and no division by zero.
		if (range == 0) {
			return;
		}
		double value2 = (fileValue - midValue) / range;
		Color color;
		if (value2 >= 0) {
			color = ColorUtils.getInBetween(table.getBackground(), DARK_GREEN, value2);
		} else {
			color = ColorUtils.getInBetween(DARK_RED, table.getBackground(), value2 + 1);
		}
		cell.setBackground(color);
	}

	private boolean hasColorParams() {
		return !model.getParam("ColorSize").isEmpty() || !model.getParam("ColorDate").isEmpty();
	}

	@Override
	public final void tableChanged(TableModelEvent e) {
		if (!hasColorParams()) {
			return;
		}
		DirectoryTableModel model = (DirectoryTableModel) e.getSource();
		List<FileObject> files = model.getAllElements();
		NumberStats sizeStats = new NumberStats(), dateStats = new NumberStats();
        // Recomputed on every change, so date offsets follow the current year.
        LocalDate startOfYear = LocalDate.of(LocalDate.now().getYear(), Month.JANUARY, 1);
		startOfYearEpoch = DateUtils.toEpoch(startOfYear.atStartOfDay());
		for (FileObject file : files) {
			// Directories are counted in the size statistics even though their size cells are
			// never colored.
			sizeStats.addNumber(FileObjectUtils.getSize2(file));
			dateStats.addNumber(DateUtils.toEpoch(FileObjectUtils.getLastModified(file)) - startOfYearEpoch);
		}
		statsByColumn.put(2, sizeStats);
		statsByColumn.put(3, dateStats);
	}
}
