package com.quabelix.antcommander.dialogs;

import com.quabelix.antcommander.browse.BaseDialogPanel;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.components.tree.NodeTree;

import javax.swing.JOptionPane;

/**
 * Dialog editing a copy of a tree of texts: elements are added, changed, moved and removed with
 * the buttons of the tree; getNode gives the edited tree once the dialog is confirmed.
 */
public final class NodeEditorDialog<T> extends BaseDialogPanel {

	private final NodeTree<T> tree;

	@SuppressWarnings("unchecked")
	public NodeEditorDialog(Model model, Node<T> node, boolean editable) {
		super(model, "NodeEditor");
		tree = new NodeTree<>(node.transform(element -> element), editable);
		if (editable) {
			// An element is edited as its text; cancelling the input gives null, which leaves the
			// tree unchanged.
			tree.enableEditing((isNew, element) -> (T) JOptionPane.showInputDialog(this,
					model.getRscString(this, "Element"), isNew ? "" : element), changed -> {});
			tree.addManagementButtons();
		}
		addGlued(tree);
		addGlued(createButtonBar(null));
	}

	public Node<T> getNode() {
		return tree.getNode();
	}
}
