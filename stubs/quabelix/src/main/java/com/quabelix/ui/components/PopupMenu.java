// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components;

import com.quabelix.model.Model;
import com.quabelix.model.Node;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Context menu of a component (the constructor adds it as the component's mouse listener). The
 * menu is the tree parameter {@code mapName} (e.g. "Popup.File"): elements are action ids of the
 * model's action context, "|" a separator, sub-nodes sub-menus (named by {@code Menu.<name>.text}).
 */
public class PopupMenu extends MouseAdapter {
	protected Model model;
	protected JComponent component;
	protected String mapName;
	protected JPopupMenu jpmActions;
	protected Point mouseLocation;

	public PopupMenu(Model model, JComponent component, String mapName) {
		this.model = model;
		this.component = component;
		this.mapName = mapName;
		component.addMouseListener(this);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		maybePopup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		maybePopup(e);
	}

	/** On the pop-up trigger, builds the menu and shows it at the mouse. */
	protected void maybePopup(MouseEvent e) {
		if (!e.isPopupTrigger()) {
			return;
		}
		mouseLocation = e.getPoint();
		createMenu();
		if (jpmActions.getComponentCount() > 0) {
			jpmActions.show(component, e.getX(), e.getY());
		}
	}

	/** Builds the menu of {@code mapName} into {@code jpmActions} and returns it. */
	public JPopupMenu createMenu() {
		jpmActions = new JPopupMenu();
		JMenu menu = new JMenu();
		fill(menu, model.getParamNode(mapName, true));
		for (java.awt.Component item : menu.getPopupMenu().getComponents()) {
			jpmActions.add(item);
		}
		return jpmActions;
	}

	private void fill(JMenu menu, Node<String> node) {
		node.getElements().forEach(element -> {
			if (element instanceof Node) {
				@SuppressWarnings("unchecked")
				Node<String> subNode = (Node<String>) element;
				String text = model.getRscString("Menu." + subNode.getName() + ".text");
				JMenu subMenu = new JMenu(text.isEmpty() ? subNode.getName() : text);
				fill(subMenu, subNode);
				menu.add(subMenu);
			} else if ("|".equals(element)) {
				menu.addSeparator();
			} else if (element != null) {
				Action action = model.getActionContext().getAction((String) element);
				if (action != null) {
					menu.add(action);
				}
			}
		});
	}
}
