// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui;

import com.quabelix.actions.QuickAction;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.components.ComponentFactory;
import com.quabelix.ui.components.LinkButton;
import com.quabelix.ui.settings.SettingsPanel;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import net.miginfocom.swing.MigLayout;

/** The actions of a model, by id, and the menus and tool bars built from their ids. */
public class ApplicationActions {
	private final Model model;
	private final ActionMap actionMap = new ActionMap();

	public ApplicationActions(Model model) {
		this.model = model;
	}

	/** The action registered under {@code name}, or null. */
	public Action getAction(String name) {
		return actionMap.get(name);
	}

	public void addAction(String name, Action action) {
		actionMap.put(name, action);
	}

	/** Registers the framework's "Settings" (unless there is one) and "About" actions. */
	public void registerDefaultActions() {
		if (getAction("Settings") == null) {
			getShowDialogAction("Settings", () -> new SettingsPanel(model) { });
		}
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

	/** Creates and registers the action {@code name} showing a new panel from the supplier in a dialog. */
	public Action getShowDialogAction(String name, Supplier<? extends JComponent> panelSupplier) {
		return new QuickAction(model, name, () -> WindowUtils.showDialog(model, panelSupplier.get()));
	}

	/** An action labelled {@code name} opening {@code url} in the browser. */
	public Action getBrowseAction(String name, String url) {
		Action action = new AbstractAction(name) {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
						Desktop.getDesktop().browse(new URI(url));
					} else {
						LogManager.logInfo("No browser to open " + url);
					}
				} catch (Exception ex) {
					LogManager.logError(ex);
				}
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
				menu.add(getAction(name));
			}
		}
		return menu;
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
				LogManager.logInfo("No action " + item + " for the tool bar");
			}
		}
		return bar;
	}
}
