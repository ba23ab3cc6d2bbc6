// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;

/** The list model of AdvancedList and ThumbnailList (its name is the stand-in's own). */
public class AdvancedListModel<T> extends DefaultListModel<T> implements Iterable<T> {

	/** The elements, in order (a copy, so the model may change while iterating). */
	@Override
	public Iterator<T> iterator() {
		return values().iterator();
	}

	/** Replaces the elements by {@code elements}. */
	public void loadElements(List<T> elements) {
		clear();
		addAll(elements == null ? Collections.emptyList() : elements);
	}

	/** Tells the list that the element at {@code row} changed (to repaint it). */
	public void fireRowChanged(int row) {
		if (row >= 0 && row < size()) {
			fireContentsChanged(this, row, row);
		}
	}

	List<T> values() {
		List<T> values = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			values.add(get(i));
		}
		return values;
	}
}
