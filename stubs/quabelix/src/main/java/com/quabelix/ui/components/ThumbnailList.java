// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components;

import java.awt.Component;
import java.util.function.BiFunction;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingConstants;

/**
 * A JList laid out in wrapping rows of cells of {@code width} x {@code height}; each cell is a
 * label (text below the icon) that the renderer function fills from the element.
 */
public class ThumbnailList<T> extends JList<T> {
	private final AdvancedListModel<T> listModel = new AdvancedListModel<>();

	@SuppressWarnings("unchecked")
	public ThumbnailList(int width, int height, BiFunction<JLabel, T, JLabel> renderer) {
		setModel(listModel);
		setLayoutOrientation(JList.HORIZONTAL_WRAP);
		setVisibleRowCount(-1);
		setFixedCellWidth(width);
		setFixedCellHeight(height);
		setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				label.setHorizontalAlignment(SwingConstants.CENTER);
				label.setVerticalTextPosition(SwingConstants.BOTTOM);
				label.setHorizontalTextPosition(SwingConstants.CENTER);
				return renderer.apply(label, (T) value);
			}
		});
	}

	public AdvancedListModel<T> getListModel() {
		return listModel;
	}
}
