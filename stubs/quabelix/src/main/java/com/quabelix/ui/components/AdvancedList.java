// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import com.quabelix.ui.EventUtils;

/**
 * A JList over its own AdvancedListModel, with optional editing: enableEditing puts the actions
 * "add", "edit", "remove", "up" and "down" in the list's action map (for createListPanel and
 * ComponentFactory.createManagementButtons).
 */
public class AdvancedList<T> extends JList<T> {
	private final AdvancedListModel<T> listModel = new AdvancedListModel<>();

	public AdvancedList() {
		setModel(listModel);
	}

	public AdvancedListModel<T> getListModel() {
		return listModel;
	}

	/** All the elements, in order. */
	public List<T> getValues() {
		return listModel.values();
	}

	/** Calls {@code onExecute} with the selected element on a double click or Enter. */
	public void setOnExecute(Consumer<T> onExecute) {
		EventUtils.onDoubleClick(this, e -> execute(onExecute));
		EventUtils.addShortcut(this, KeyEvent.VK_ENTER, 0, "execute", e -> execute(onExecute));
	}

	private void execute(Consumer<T> onExecute) {
		T selected = getSelectedValue();
		if (selected != null) {
			onExecute.accept(selected);
		}
	}

	public void enableEditing(BiFunction<?, T, T> editor) {
		enableEditing(editor, null);
	}

	/**
	 * Enables editing: {@code editor} gets (creating as a Boolean, selected element) and returns
	 * the new or edited element, or null when cancelled; {@code onChange} gets the list after each
	 * change.
	 */
	@SuppressWarnings("unchecked")
	public void enableEditing(BiFunction<?, T, T> editor, Consumer<AdvancedList<T>> onChange) {
		BiFunction<Object, T, T> edit = (BiFunction<Object, T, T>) editor;
		put("add", () -> {
			T created = edit.apply(Boolean.TRUE, null);
			if (created != null) {
				int index = getSelectedIndex() < 0 ? listModel.size() : getSelectedIndex() + 1;
				listModel.add(index, created);
				setSelectedIndex(index);
				changed(onChange);
			}
		});
		put("edit", () -> {
			int index = getSelectedIndex();
			if (index >= 0) {
				T edited = edit.apply(Boolean.FALSE, listModel.get(index));
				if (edited != null) {
					listModel.set(index, edited);
					changed(onChange);
				}
			}
		});
		put("remove", () -> {
			int[] indices = getSelectedIndices();
			for (int i = indices.length - 1; i >= 0; i--) {
				listModel.remove(indices[i]);
			}
			if (indices.length > 0) {
				changed(onChange);
			}
		});
		put("up", () -> move(-1, onChange));
		put("down", () -> move(1, onChange));
		getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "remove");
	}

	private void move(int offset, Consumer<AdvancedList<T>> onChange) {
		int index = getSelectedIndex();
		int target = index + offset;
		if (index >= 0 && target >= 0 && target < listModel.size()) {
			listModel.add(target, listModel.remove(index));
			setSelectedIndex(target);
			changed(onChange);
		}
	}

	private void changed(Consumer<AdvancedList<T>> onChange) {
		if (onChange != null) {
			onChange.accept(this);
		}
	}

	private void put(String name, Runnable body) {
		getActionMap().put(name, new AbstractAction(name) {
			@Override
			public void actionPerformed(ActionEvent e) {
				body.run();
			}
		});
	}

	/** The list in a scroll pane titled {@code title}, with the editing buttons below. */
	public JPanel createListPanel(String title) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder(title));
		panel.add(new JScrollPane(this), BorderLayout.CENTER);
		panel.add(ComponentFactory.createManagementButtons(this), BorderLayout.SOUTH);
		return panel;
	}
}
