// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components;

import com.quabelix.actions.QuickAction;
import com.quabelix.io.LogManager;
import com.quabelix.model.Bookmark;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.tree.NodeTree;
import com.quabelix.util.UnsafeFunction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/** Editing of bookmarks. Its words are the resources BookmarkEditor.* of the model. */
public final class BookmarkEditor {

	private BookmarkEditor() {
	}

	/** A dialog editing the bookmark's name, value and attributes (one "key=value" per line); true when saved. */
	public static boolean editBookmark(Model model, Component parent, Bookmark bookmark) {
		JPanel panel = new JPanel(new MigLayout("fillx, wrap 1"));
		panel.setName("BookmarkEditor");
		JTextField name = new JTextField(bookmark.getName(), 40);
		JTextField value = new JTextField(bookmark.getRawValue(), 40);
		StringBuilder text = new StringBuilder();
		bookmark.getAttributes().forEach((k, v) -> text.append(k).append('=').append(v).append('\n'));
		JTextArea attributes = new JTextArea(text.toString(), 4, 40);
		panel.add(new JLabel(word(model, "Name")));
		panel.add(name, "growx");
		panel.add(new JLabel(word(model, "Value")));
		panel.add(value, "growx");
		panel.add(new JLabel(word(model, "Attributes")));
		panel.add(new JScrollPane(attributes), "growx");
		panel.putClientProperty("Window.RelativeComponent", parent);
		panel.putClientProperty("Window.DefaultFocus", name);
		if (!WindowUtils.showDialog(model, panel)) {
			return false;
		}
		bookmark.setName(name.getText().trim());
		bookmark.setValue(value.getText().trim());
		Map<String, String> map = new LinkedHashMap<>();
		for (String line : attributes.getText().split("\\R")) {
			int eq = line.indexOf('=');
			if (eq > 0) {
				map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		bookmark.setAttributes(map);
		return true;
	}

	private static String word(Model model, String key) {
		String text = model.getRscString("BookmarkEditor." + key + ".text");
		return text.isEmpty() ? key : text;
	}

	/**
	 * Registers the action {@code Edit<param>} editing the bookmarks tree {@code param} in a tree
	 * (with an extra button executing the selected bookmark through {@code executor}); OK saves it.
	 */
	public static Action createTreeNodeEditorAction(Model model, String param, UnsafeFunction<Bookmark, Boolean> executor) {
		return new QuickAction(model, "Edit" + param, () -> {
			Node<Bookmark> bookmarks = Bookmark.getBookmarks(model, param, value -> value);
			NodeTree<Bookmark> tree = new NodeTree<>(bookmarks, true);
			tree.setName("Edit" + param);
			tree.enableEditing((isNew, old) -> {
				Bookmark bookmark = isNew ? new Bookmark("", "") : old;
				return editBookmark(model, tree, bookmark) ? bookmark : null;
			}, node -> { });
			tree.addManagementButtons();
			Action execute = new AbstractAction(word(model, "Execute")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					Bookmark selected = tree.getSelectedValue();
					if (selected != null) {
						try {
							executor.applyUnsafe(selected);
						} catch (Exception ex) {
							LogManager.showError(model, ex);
						}
					}
				}
			};
			tree.putClientProperty("Window.ExtraActions", List.of(execute));
			if (!WindowUtils.showDialog(model, tree)) {
				return false;
			}
			Bookmark.saveBookmarks(model, tree.getNode());
			return true;
		});
	}
}
