// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.model;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.Timer;

/**
 * Browser-like history of the values of one parameter (at most {@code size} entries) with a
 * current position: going back or forward moves the position, and a new value drops the entries
 * after it.
 */
public class History {
	private final String name;
	private final int size;
	private final List<HistoryItem> items = new ArrayList<>();
	private int position = -1;

	public History(String name, int size) {
		this.name = name;
		this.size = size;
	}

	/** Adds {@code value} after the current position, unless it is the current entry. */
	public synchronized void addHistory(String value) {
		if (value == null || value.isEmpty() || (position >= 0 && items.get(position).getValue().equals(value))) {
			return;
		}
		items.subList(position + 1, items.size()).clear();
		items.add(new HistoryItem(value));
		while (items.size() > size) {
			items.remove(0);
		}
		position = items.size() - 1;
	}

	/** Moves {@code offset} entries (-1 back, 1 forward) and returns that value; null when there is none. */
	public synchronized String getHistoryValue(int offset) {
		int target = position + offset;
		if (target < 0 || target >= items.size()) {
			return null;
		}
		position = target;
		return items.get(position).getValue();
	}

	/**
	 * Records the value of this history's parameter of {@code model} once it has not changed for
	 * {@code delayMs}.
	 */
	public void monitor(Model model, int delayMs) {
		Timer timer = new Timer(delayMs, e -> addHistory(model.getParam(name)));
		timer.setRepeats(false);
		PropertyChangeListener listener = evt -> timer.restart();
		model.getChangeListener().addPropertyChangeListener(name, listener);
	}

	/**
	 * A menu of the entries before the current one (nearest first) when {@code back}, else of those
	 * after it, each as the action made by {@code toAction}.
	 */
	public synchronized JPopupMenu getDirectionMenu(boolean back, Function<HistoryItem, Action> toAction) {
		JPopupMenu menu = new JPopupMenu();
		if (back) {
			for (int i = position - 1; i >= 0; i--) {
				menu.add(toAction.apply(items.get(i)));
			}
		} else {
			for (int i = position + 1; i < items.size(); i++) {
				menu.add(toAction.apply(items.get(i)));
			}
		}
		return menu;
	}
}
