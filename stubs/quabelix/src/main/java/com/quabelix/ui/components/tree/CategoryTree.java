// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components.tree;

import java.util.List;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/** A tree of categories (folders) holding their items (leaves), under a root named {@code rootName}. */
public class CategoryTree<T> extends JTree {

	public CategoryTree(Map<String, List<T>> categories, String rootName) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(rootName);
		categories.forEach((category, items) -> {
			DefaultMutableTreeNode categoryNode = new DefaultMutableTreeNode(category);
			for (T item : items) {
				categoryNode.add(new DefaultMutableTreeNode(item, false));
			}
			root.add(categoryNode);
		});
		setModel(new DefaultTreeModel(root, true));
		setRootVisible(false);
		setShowsRootHandles(true);
	}

	/** The selected item, or null when none (or a category) is selected. */
	@SuppressWarnings("unchecked")
	public T getSelectedValue() {
		Object selected = getLastSelectedPathComponent();
		if (selected instanceof DefaultMutableTreeNode && !((DefaultMutableTreeNode) selected).getAllowsChildren()) {
			return (T) ((DefaultMutableTreeNode) selected).getUserObject();
		}
		return null;
	}
}
