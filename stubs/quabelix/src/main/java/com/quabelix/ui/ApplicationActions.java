// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui;

import com.quabelix.actions.QuickAction;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.components.ComponentFactory;
import com.quabelix.ui.components.DesktopUtils;
import com.quabelix.ui.components.LinkButton;
import com.quabelix.ui.settings.SettingsPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import net.miginfocom.swing.MigLayout;

/**
 * The actions of a model, by id (their DEFAULT value), and the menus and tool bars built from
 * their ids. Every registered action gets a "Category" ("Other" when it has none).
 */
public class ApplicationActions {
	private final Model model;
	private final ActionMap actionMap = new ActionMap();

	public ApplicationActions(Model model) {
		this.model = model;
	}

	/** The action registered under {@code name} (here or in the parent model's context), or null. */
	public Action getAction(String name) {
		return actionMap.get(name);
	}

	/** The backing map. */
	public ActionMap getActionMap() {
		return actionMap;
	}

	public void addAction(String name, Action action) {
		if (action.getValue("Category") == null) {
			action.putValue("Category", "Other");
		}
		actionMap.put(name, action);
	}

	/** Registers (again) each action under its DEFAULT value. */
	public void addActions(Action... actions) {
		for (Action action : actions) {
			addAction((String) action.getValue(Action.DEFAULT), action);
		}
	}

	/**
	 * Registers the framework's actions that are not registered yet: "Settings" (the framework's
	 * settings pages), "About" and, for the application model, "Exit".
	 */
	public void registerDefaultActions() {
		if (getAction("Settings") == null) {
			getShowDialogAction("Settings", () -> new SettingsPanel(model) { });
		}
		if (getAction("About") == null) {
			getShowDialogAction("About", () -> {
				JPanel panel = new JPanel(new MigLayout("flowy"));
				panel.setName("About");
				panel.add(ComponentFactory.createHeader(model.getRscString("Application.FullName"),
						model.getRscString("Application.Description")), "growx");
				String url = model.getRscString("Application.Website");
				panel.add(new LinkButton(getBrowseAction(url, url)));
				panel.putClientProperty("Window.OKCancelButtons", Boolean.FALSE);
				return panel;
			});
		}
		if (getAction("Exit") == null && model.getApp() != null) {
			new QuickAction(model, "Exit", () -> model.getApp().exit());
		}
	}

	/**
	 * Creates and registers the action {@code name} showing, each time, a new panel from the
	 * supplier in a dialog; returns it.
	 */
	public Action getShowDialogAction(String name, Supplier<? extends JComponent> panelSupplier) {
		return new QuickAction(model, name, () -> WindowUtils.showDialog(model, panelSupplier.get()));
	}

	/** An action labelled {@code name} opening {@code url} in the browser. */
	public Action getBrowseAction(String name, String url) {
		Action action = new AbstractAction(name) {
			@Override
			public void actionPerformed(ActionEvent e) {
				DesktopUtils.browse(url);
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, url);
		return action;
	}

	public JMenu createFileMenu() {
		return createFileMenu(new String[0]);
	}

	/** The given actions, then the framework's "Settings" and "Exit" when they are registered. */
	public JMenu createFileMenu(String[] extraActions) {
		JMenu menu = createMenu("File", extraActions);
		if (getAction("Settings") != null) {
			menu.add(getAction("Settings"));
		}
		if (getAction("Exit") != null) {
			if (menu.getItemCount() > 0) {
				menu.addSeparator();
			}
			menu.add(getAction("Exit"));
		}
		return menu;
	}

	public JMenu createHelpMenu() {
		return createHelpMenu(new String[0]);
	}

	/** The given actions, then "About". */
	public JMenu createHelpMenu(String[] extraActions) {
		JMenu menu = createMenu("Help", extraActions);
		if (getAction("About") != null) {
			menu.add(getAction("About"));
		}
		return menu;
	}

	private JMenu createMenu(String id, String[] actionNames) {
		JMenu menu = new JMenu(model.getRscString("Menu." + id + ".text"));
		for (String name : actionNames) {
			if ("|".equals(name)) {
				menu.addSeparator();
			} else if (getAction(name) != null) {
				add(menu, getAction(name));
			}
		}
		return menu;
	}

	/**
	 * A menu named after the node (resource {@code Menu.<name>.text}, else the name): sub-nodes are
	 * sub-menus, null elements separators.
	 */
	public JMenu createMenu(Node<Action> node) {
		String text = model.getRscString("Menu." + node.getName() + ".text");
		JMenu menu = new JMenu(text.isEmpty() ? node.getName() : text);
		node.getElements().forEach(element -> {
			if (element instanceof Node) {
				@SuppressWarnings("unchecked")
				Node<Action> subNode = (Node<Action>) element;
				menu.add(createMenu(subNode));
			} else if (element == null) {
				menu.addSeparator();
			} else {
				add(menu, (Action) element);
			}
		});
		return menu;
	}

	private static void add(JMenu menu, Action action) {
		if (action.getValue(Action.SELECTED_KEY) != null) {
			menu.add(new JCheckBoxMenuItem(action));
		} else {
			menu.add(action);
		}
	}

	/** A tool bar of the named actions (icons only where they have one). */
	public JToolBar createToolBar(Object... actions) {
		return createToolBarWithText(false, actions);
	}

	/**
	 * A tool bar of the named actions ("|" is a separator); toggle actions become toggle buttons.
	 * Without text, buttons with an icon show only the icon.
	 */
	public JToolBar createToolBarWithText(boolean withText, Object[] actions) {
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		for (Object item : actions) {
			Action action = item instanceof Action ? (Action) item : getAction(String.valueOf(item));
			if ("|".equals(item)) {
				bar.addSeparator();
			} else if (action != null) {
				AbstractButton button = action.getValue(Action.SELECTED_KEY) != null
						? new JToggleButton(action) : new JButton(action);
				button.setHideActionText(!withText && action.getValue(Action.SMALL_ICON) != null);
				button.setFocusable(false);
				bar.add(button);
			} else {
				com.quabelix.io.LogManager.logInfo("No action " + item + " for the tool bar");
			}
		}
		return bar;
	}

	/** Repaints the container's buttons after a look and feel change (icons keep their colours here). */
	public void repaintIcons(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof Container) {
				repaintIcons((Container) child);
			}
		}
		c.revalidate();
		c.repaint();
	}
}
