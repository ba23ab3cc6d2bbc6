/*
 * Wires the repository cleaner panel into a desktop application by registering named actions,
 * filter toggles, a menu bar and a toolbar. Both bars are built on first request and then reused
 * from the inherited fields. The toolbar setup also adds listeners that keep "ShowAllFiles"
 * exclusive of the two "old" filters.
 */
package com.quabelix.antcommander.m2repocleaner;

import com.quabelix.actions.PropertyAction;
import com.quabelix.actions.QuickAction;
import com.quabelix.ui.Application;

import java.io.IOException;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Main class for Maven Repository Cleaner application.
 */
public final class M2RepoCleaner extends Application {

	public M2RepoCleaner() {
		super();
		isPro = false;
	}

	protected final JPanel createUserInterface() {
		try {
			// The action names registered here are the ones the toolbar ("DeleteFound",
			// "DeleteSelected") and the file menu ("Rescan") refer to later. Any IOException from
			// building the panel is rethrown unchecked.
			RepoCleanerPanel panel = new RepoCleanerPanel(getModel());
			new QuickAction(getModel(), "DeleteFound", panel::deleteAllFiles);
			new QuickAction(getModel(), "DeleteSelected", panel::deleteSelected);
			new QuickAction(getModel(), "Rescan", panel::scanFiles);
			return panel;
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

 	public final JMenuBar getMenuBar() {
 		if (menuBar != null) {
 			return menuBar;
 		}
 		// The defaults are written only when a parameter is empty, so a value that is already
 		// stored is kept.
 		if (getModel().getParam("ShowOldSnapshots").isEmpty()) {
 			getModel().setParam("ShowOldSnapshots", "true");
 		}
		if (getModel().getParam("ShowOldVersions").isEmpty()) {
			getModel().setParam("ShowOldVersions", "true");
		}
		new PropertyAction(getModel(), "ShowOldSnapshots");
		new PropertyAction(getModel(), "ShowOldVersions");
		new PropertyAction(getModel(), "ShowAllFiles");
		new PropertyAction(getModel(), "ShowGradleDaemonLogs");

		menuBar = new JMenuBar();
 		JMenu fileMenu = getModel().getActionContext().createFileMenu(new String[] {"Rescan"});
 		// The file menu is added only if it received at least one item.
 		if (fileMenu.getItemCount() > 0) {
 			menuBar.add(fileMenu);
 		}
 		JMenu helpMenu = getModel().getActionContext().createHelpMenu(new String[0]);
 		menuBar.add(helpMenu);
		return menuBar;
 	}
 
	public final JToolBar getToolBar() {
		// The null check also ensures the two listeners are registered only once.
		if (toolBar == null) {
			toolBar = getModel().getActionContext().createToolBarWithText(true, new Object[] {
					"Settings",
					"ShowAllFiles",
					"ShowOldVersions", 
					"ShowOldSnapshots",
					"ShowGradleDaemonLogs",
					"DeleteFound",
					"DeleteSelected"});
			getModel().getChangeListener().addPropertyChangeListener("ShowAllFiles", evt -> {
				// Turning "ShowAllFiles" on clears both old-item filters.
				if ("true".equals(evt.getNewValue())) {
					getModel().setParam("ShowOldSnapshots", "false");
					getModel().setParam("ShowOldVersions", "false");
				}
			});
			getModel().getChangeListener().addPropertyChangeListener(evt -> {
				String param = evt.getPropertyName();
				// Only a change to "true" reacts, so there is no loop. Setting "ShowOldVersions"
				// to true writes "ShowAllFiles"=false, and that new value is not "true", so the
				// first listener does nothing.
				if ("true".equals(evt.getNewValue()) && 
						("ShowOldSnapshots".equals(param) || "ShowOldVersions".equals(param))) {
					getModel().setParam("ShowAllFiles", "false");
				}
			});
		}
		return toolBar;
	}

	public static void main(String[] args) {
		startUpApplication(args);
	}
}
