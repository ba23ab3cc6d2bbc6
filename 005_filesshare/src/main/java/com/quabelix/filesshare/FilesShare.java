/*
 * Desktop application for sharing files: it shows a FilesSharePanel built on the application model
 * and builds a menu bar with a Settings dialog for server settings. It also adds its own parameter
 * names to the inherited ones, and stops the panel's server before the inherited exit runs.
 */
package com.quabelix.filesshare;

import com.quabelix.filesshare.settings.ServerSettingsPanel;
import com.quabelix.filesshare.ui.FilesSharePanel;
import com.quabelix.ui.Application;
import com.quabelix.ui.ApplicationActions;
import com.quabelix.util.CollectionUtils;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

/** Simple FTP Files Share Application **/
public final class FilesShare extends Application {

    public FilesShare() {
        isPro = false;
    }

    /* (non-Javadoc)
     * @see com.quabelix.ui.Application#createUserInterface()
     */
    @Override
    protected final JPanel createUserInterface() {
        return new FilesSharePanel(getModel());
    }

    /* (non-Javadoc)
     * @see com.quabelix.ui.Application#getMenuBar()
     */
    @Override
    public final synchronized JMenuBar getMenuBar() {
        if (menuBar != null) {
            return menuBar;
        }
        final ApplicationActions actionContext = getModel().getActionContext();
        // The returned action is not stored; the call is made on the same action context before
        // createFileMenu builds the file menu.
        actionContext.getShowDialogAction("Settings", () -> new ServerSettingsPanel(getModel()));
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = actionContext.createFileMenu();
        // An empty file menu is left out, while the help menu is always added.
        if (fileMenu.getItemCount() > 0) {
            menuBar.add(fileMenu);
        }
        menuBar.add(actionContext.createHelpMenu());
        return menuBar;
    }

	@Override
	public final boolean exit() {
		// The cast holds because createUserInterface returns a FilesSharePanel; when there is no
		// interface yet, the server stop is skipped and only the inherited exit runs.
		FilesSharePanel filesSharePanel = (FilesSharePanel) getUserInterface();
		if (filesSharePanel != null) {
			filesSharePanel.stopServer();
		}
		return super.exit();
	}
	
    @Override
    public final String[] getParameterNames() {
        // Example: if the inherited names are {A}, the result is {A, FileObjectFactory, Users,
        // Start}.
        return CollectionUtils.addToArray(super.getParameterNames(), "FileObjectFactory", "Users", "Start");
    }

    /**
    * Main method, from where to start everything.
    * @param args Array of command line arguments
    */
    public static void main(final String[] args) {
        startUpApplication(args);
    }
}
