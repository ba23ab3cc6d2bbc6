// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.actions;

import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.tree.NodeTree;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * The action {@code param} editing the tree parameter {@code param} in a tree (elements edited as
 * text, folders added, moved and removed); OK stores it with setParamNode.
 */
public class TreeNodeEditorAction extends DefaultAction {
	private final String param;

	public TreeNodeEditorAction(Model model, String param) {
		super(model, param);
		this.param = param;
	}

	@Override
	protected boolean perform(ActionEvent e) throws Exception {
		Node<String> node = getModel().getParamNode(param, true);
		NodeTree<String> tree = new NodeTree<>(node, true);
		tree.setName(param + "Editor");
		tree.enableEditing((isNew, old) -> (String) JOptionPane.showInputDialog(tree, getValue(NAME), "",
				JOptionPane.PLAIN_MESSAGE, null, null, isNew ? "" : old), changed -> { });
		tree.addManagementButtons();
		if (!WindowUtils.showDialog(this, tree)) {
			return false;
		}
		getModel().setParamNode(tree.getNode(), true);
		return true;
	}
}
