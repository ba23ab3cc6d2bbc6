// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/** Listener helpers. */
public final class EventUtils {

	private EventUtils() {
	}

	/** Performs {@code action} on a double click with the left button. */
	public static void onDoubleClick(Component c, Action action) {
		c.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && action.isEnabled()) {
					action.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, "doubleClick"));
				}
			}
		});
	}

	/** Calls {@code onChange} with the newly selected item. */
	@SuppressWarnings("unchecked")
	public static <T> void onSelect(JComboBox<T> box, Consumer<T> onChange) {
		box.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				onChange.accept((T) e.getItem());
			}
		});
	}
}
