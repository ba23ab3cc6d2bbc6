package com.quabelix.antcommander;

import com.quabelix.antcommander.dialogs.AppUserInterface;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.model.Node;
import com.quabelix.ui.Application;
import com.quabelix.ui.ApplicationActions;
import com.quabelix.util.CollectionUtils;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

/**
 * The file commander: panels of local and remote files side by side, with the actions of
 * ActionRegistry in the menus and panel toolbars.
 */
public final class AntCommander extends Application {

	/* (non-Javadoc)
	 * @see com.quabelix.ui.Application#createUserInterface()
	 */
	@Override
	protected final JPanel createUserInterface() {
		return new AppUserInterface(getModel());
	}

	/**
	 * One menu per sub node of the "UserMenu" parameter, holding the actions named by its
	 * elements ("|" is a separator, a sub node a sub menu), then the help menu. The menu is read
	 * once, so a changed user menu shows after a restart.
	 */
	@Override
	public final synchronized JMenuBar getMenuBar() {
		if (menuBar != null) {
			return menuBar;
		}
		menuBar = new JMenuBar();
		Node<String> userMenu = getModel().getParamNode("UserMenu", true);
		for (Object element : userMenu.getElements()) {
			if (element instanceof Node) {
				@SuppressWarnings("unchecked")
				Node<String> menuNode = (Node<String>) element;
				menuBar.add(createMenu(menuNode));
			}
		}
		menuBar.add(getModel().getActionContext().createHelpMenu(new String[] {"HelpAction", "ShowSearchHelp", "GenerateTutorial"}));
		return menuBar;
	}

	private JMenu createMenu(Node<String> node) {
		String text = getModel().getRscString("Menu." + node.getName() + ".text");
		JMenu menu = new JMenu(text.isEmpty() ? node.getName() : text);
		ApplicationActions actionContext = getModel().getActionContext();
		for (Object element : node.getElements()) {
			if (element instanceof Node) {
				@SuppressWarnings("unchecked")
				Node<String> subNode = (Node<String>) element;
				menu.add(createMenu(subNode));
			} else if ("|".equals(element)) {
				menu.addSeparator();
			} else {
				Action action = actionContext.getAction((String) element);
				if (action != null) {
					menu.add(action);
				}
			}
		}
		return menu;
	}

	/**
	 * The panels save their layout and the file systems are closed before the settings are saved.
	 */
	@Override
	public final boolean exit() {
		AppUserInterface ui = (AppUserInterface) getUserInterface();
		if (ui != null) {
			ui.getPanelLayout().dispose();
		}
		VfsFileManager.shutdown();
		return super.exit();
	}

	@Override
	public final String[] getParameterNames() {
		// File and Files open the given locations in new tabs (PanelLayout).
		return CollectionUtils.addToArray(super.getParameterNames(), "File", "Files");
	}

	/**
	 * Main method, from where to start everything.
	 * @param args Array of command line arguments, such as File=&lt;location&gt;
	 */
	public static void main(final String[] args) {
		startUpApplication(args);
	}
}
