// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components.tree;

import com.quabelix.model.Node;
import com.quabelix.ui.components.ComponentFactory;
import com.quabelix.ui.components.TextComponentUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A panel (BorderLayout) showing a Node&lt;T&gt; in a JTree: sub-nodes are folders (their tree
 * node's user object is the Node), elements are leaves (user object = the element). A filter
 * field can hide the leaves that do not match; editing works on the whole node.
 */
public class NodeTree<T> extends JPanel {
	private final JTree tree = new JTree();
	private final boolean editable;
	private Node<T> node;
	private BiFunction<T, String, Boolean> filter;
	private String filterText = "";

	public NodeTree(Node<T> node, boolean editable) {
		super(new BorderLayout());
		this.node = node;
		this.editable = editable;
		tree.setShowsRootHandles(true);
		setCellRenderer((value, label) -> label);
		add(new JScrollPane(tree), BorderLayout.CENTER);
		rebuild();
	}

	public JTree getJTree() {
		return tree;
	}

	/** The node shown, with the edits made. */
	public Node<T> getNode() {
		return node;
	}

	/** Shows another node. */
	public void changeNode(Node<T> node) {
		this.node = node;
		rebuild();
	}

	/** The selected element, or null when none (or a folder) is selected. */
	public T getSelectedValue() {
		return getValue(tree.getSelectionPath());
	}

	/** The element at the path, or null for a folder or no path. */
	@SuppressWarnings("unchecked")
	public T getValue(TreePath path) {
		if (path == null) {
			return null;
		}
		DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) path.getLastPathComponent();
		return treeNode.getAllowsChildren() ? null : (T) treeNode.getUserObject();
	}

	/** The first element shown (after filtering), or null. */
	@SuppressWarnings("unchecked")
	public T getFirstValue() {
		Enumeration<?> nodes = ((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration();
		while (nodes.hasMoreElements()) {
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) nodes.nextElement();
			if (!treeNode.getAllowsChildren()) {
				return (T) treeNode.getUserObject();
			}
		}
		return null;
	}

	/** Renders the elements: the function gets the element and the label to adjust. */
	@SuppressWarnings("unchecked")
	public void setCellRenderer(BiFunction<T, JLabel, JLabel> renderer) {
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
				JLabel label = (JLabel) super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;
				if (!treeNode.getAllowsChildren() && treeNode.getUserObject() != null) {
					return renderer.apply((T) treeNode.getUserObject(), label);
				}
				return rootTitle(t, value, label);
			}
		});
	}

	/** In a dialog with a title, the root shows that title rather than the node's id. */
	private static JLabel rootTitle(JTree t, Object value, JLabel label) {
		Window window = SwingUtilities.getWindowAncestor(t);
		String title = window instanceof Dialog ? ((Dialog) window).getTitle() : null;
		if (value == t.getModel().getRoot() && title != null && !title.isEmpty()) {
			label.setText(title);
		}
		return label;
	}

	/** A text field (for the caller to place) that shows only the elements {@code filter} keeps for its text. */
	public JTextField createFilterField(BiFunction<T, String, Boolean> filter) {
		this.filter = filter;
		JTextField field = new JTextField();
		TextComponentUtils.link(field, text -> {
			filterText = text;
			rebuild();
		});
		return field;
	}

	/**
	 * Puts the actions "add", "addFolder", "edit", "remove", "up" and "down" in this panel's action
	 * map. {@code editor} gets (creating, selected element) and returns the new or edited element,
	 * or null when cancelled; {@code onChange} gets the node after each change.
	 */
	public void enableEditing(BiFunction<Boolean, T, T> editor, Consumer<Node<T>> onChange) {
		putAction("add", () -> {
			T created = editor.apply(true, null);
			if (created != null) {
				Node<T> parent = selectedFolder();
				int index = parent.getElements().indexOf(getSelectedValue());
				parent.addElement(created, index < 0 ? parent.size() : index + 1);
				changed(onChange, created);
			}
		});
		putAction("addFolder", () -> {
			String name = JOptionPane.showInputDialog(this, "");
			if (name != null && !name.isBlank()) {
				Node<T> folder = new Node<>(name.trim());
				selectedFolder().addNode(folder);
				changed(onChange, folder);
			}
		});
		putAction("edit", () -> {
			T selected = getSelectedValue();
			if (selected != null) {
				T edited = editor.apply(false, selected);
				if (edited != null) {
					Node<T> parent = selectedParent();
					parent.replaceElement(edited, indexOf(parent, selected));
					changed(onChange, edited);
				}
			}
		});
		putAction("remove", () -> {
			Object selected = selectedObject();
			if (selected != null && selected != node) {
				Node<T> parent = selectedParent();
				parent.getElements().remove(indexOf(parent, selected));
				changed(onChange, null);
			}
		});
		putAction("up", () -> move(-1, onChange));
		putAction("down", () -> move(1, onChange));
	}

	/** Adds the buttons of the editing actions below the tree. */
	public void addManagementButtons() {
		add(ComponentFactory.createManagementButtons(this), BorderLayout.SOUTH);
	}

	private void putAction(String name, Runnable body) {
		getActionMap().put(name, new AbstractAction(name) {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (editable) {
					body.run();
				}
			}
		});
	}

	private void move(int offset, Consumer<Node<T>> onChange) {
		Object selected = selectedObject();
		if (selected == null || selected == node) {
			return;
		}
		Node<T> parent = selectedParent();
		int index = indexOf(parent, selected);
		int target = index + offset;
		if (target >= 0 && target < parent.size()) {
			List<Object> children = parent.getElements();
			children.add(target, children.remove(index));
			changed(onChange, selected);
		}
	}

	private void changed(Consumer<Node<T>> onChange, Object select) {
		rebuild();
		if (select != null) {
			select(select);
		}
		if (onChange != null) {
			onChange.accept(node);
		}
	}

	private static int indexOf(Node<?> parent, Object child) {
		List<Object> children = parent.getElements();
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) == child) {
				return i;
			}
		}
		return children.indexOf(child);
	}

	private Object selectedObject() {
		TreePath path = tree.getSelectionPath();
		return path == null ? null : ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
	}

	/** The node holding the selection (the root when nothing is selected). */
	@SuppressWarnings("unchecked")
	private Node<T> selectedParent() {
		TreePath path = tree.getSelectionPath();
		if (path == null || path.getParentPath() == null) {
			return node;
		}
		return (Node<T>) ((DefaultMutableTreeNode) path.getParentPath().getLastPathComponent()).getUserObject();
	}

	/** The selected folder, or the folder of the selected element, or the root. */
	@SuppressWarnings("unchecked")
	private Node<T> selectedFolder() {
		Object selected = selectedObject();
		return selected instanceof Node ? (Node<T>) selected : selectedParent();
	}

	private void select(Object userObject) {
		Enumeration<?> nodes = ((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration();
		while (nodes.hasMoreElements()) {
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) nodes.nextElement();
			if (treeNode.getUserObject() == userObject) {
				TreePath path = new TreePath(treeNode.getPath());
				tree.setSelectionPath(path);
				tree.scrollPathToVisible(path);
				return;
			}
		}
	}

	private void rebuild() {
		DefaultMutableTreeNode root = toTreeNode(node);
		tree.setModel(new DefaultTreeModel(root, true));
		for (int row = 0; row < tree.getRowCount(); row++) {
			if (!filterText.isEmpty() || row == 0) {
				tree.expandRow(row);
			}
		}
	}

	/** The tree nodes of {@code n}; with a filter text, only matching elements and folders holding some. */
	@SuppressWarnings("unchecked")
	private DefaultMutableTreeNode toTreeNode(Node<T> n) {
		DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(n, true);
		for (Object child : n.getElements()) {
			if (child instanceof Node) {
				DefaultMutableTreeNode folder = toTreeNode((Node<T>) child);
				if (filterText.isEmpty() || folder.getChildCount() > 0) {
					treeNode.add(folder);
				}
			} else if (child != null && (filter == null || filterText.isEmpty() || Boolean.TRUE.equals(filter.apply((T) child, filterText)))) {
				treeNode.add(new DefaultMutableTreeNode(child, false));
			}
		}
		return treeNode;
	}
}
