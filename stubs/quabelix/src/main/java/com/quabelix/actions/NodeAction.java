// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.actions;

import com.quabelix.model.Model;
import com.quabelix.model.Node;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.JPopupMenu;

/**
 * An action whose menu is built when it is performed, from the tree of actions its supplier
 * gives (sub-nodes are sub-menus, null elements separators): the menu pops up under the
 * component that triggered it.
 */
public class NodeAction extends DefaultAction {
	private final Supplier<Node<Action>> nodeSupplier;

	public NodeAction(Model model, String id, Supplier<Node<Action>> nodeSupplier) {
		super(model, id);
		this.nodeSupplier = nodeSupplier;
	}

	@Override
	protected boolean perform(ActionEvent e) throws Exception {
		return showPopup(e);
	}

	/** Shows the menu under the event's component; false when there is none. */
	boolean showPopup(ActionEvent e) {
		if (e == null || !(e.getSource() instanceof Component) || !((Component) e.getSource()).isShowing()) {
			return false;
		}
		Component source = (Component) e.getSource();
		JPopupMenu popup = getModel().getActionContext().createMenu(nodeSupplier.get()).getPopupMenu();
		popup.show(source, 0, source.getHeight());
		return true;
	}
}
