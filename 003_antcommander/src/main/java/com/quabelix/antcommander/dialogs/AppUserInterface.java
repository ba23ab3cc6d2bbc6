package com.quabelix.antcommander.dialogs;

import com.quabelix.antcommander.actions.ActionRegistry;
import com.quabelix.antcommander.file.FileFormatRegistry;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.model.Model;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Main user interface of the application: the panels laid out from the "Panel" parameter.
 */
public final class AppUserInterface extends JPanel {

	private final PanelLayout panelLayout;

	/**
	 * The actions are registered, the file formats read and the file systems set up before the
	 * panels, which look up their toolbar actions and resolve their locations while they are built.
	 */
	public AppUserInterface(Model model) {
		super(new BorderLayout());
		new ActionRegistry(model);
		FileFormatRegistry.getInstance().load(model);
		VfsFileManager.getManager();
		panelLayout = new PanelLayout(model, model.getParamNode("Panel", true));
		add(panelLayout.getContainer(), BorderLayout.CENTER);
	}

	public PanelLayout getPanelLayout() {
		return panelLayout;
	}
}
