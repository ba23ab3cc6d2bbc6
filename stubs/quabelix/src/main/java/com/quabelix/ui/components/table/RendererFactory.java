// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components.table;

import java.awt.Color;
import java.awt.Component;
import java.util.function.BiFunction;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/** Cell renderers. */
public final class RendererFactory {

	private RendererFactory() {
	}

	/** Rows in two alternating shades, then each decorator adjusts the cell's label. */
	public static TableCellRenderer createBiColorTableCellRenderer(TableCellDecorator... decorators) {
		return new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (!isSelected) {
					Color background = table.getBackground();
					label.setBackground(row % 2 == 0 ? background : darker(background));
				}
				for (TableCellDecorator decorator : decorators) {
					decorator.applyToTableCellRendererComponent(label, table, value, isSelected, hasFocus, row, column);
				}
				return label;
			}
		};
	}

	/** Rows in two alternating shades; {@code labeler} then adjusts the label with the cell value. */
	public static TableCellRenderer createBiColorTableCellRenderer(BiFunction<JLabel, Object, ?> labeler) {
		return createBiColorTableCellRenderer((cell, table, value, isSelected, hasFocus, row, column) -> labeler.apply(cell, value));
	}

	/** A decorator setting the cell text to formatter(value, model column). */
	public static TableCellDecorator createFormatterCellDecorator(BiFunction<Object, Integer, String> formatter) {
		return (cell, table, value, isSelected, hasFocus, row, column) ->
				cell.setText(formatter.apply(value, table.convertColumnIndexToModel(column)));
	}

	private static Color darker(Color c) {
		return new Color(Math.max(0, c.getRed() - 12), Math.max(0, c.getGreen() - 12), Math.max(0, c.getBlue() - 8));
	}
}
