/*
 * Lets the user edit the mega toolbar's "Content" node in a dialog and saves it both to the
 * panel's default setting file and to the live model. The file is loaded into VectorProperties and
 * the edited node is written back and stored. The panel is then emptied and rebuilt with initUI so
 * the new buttons appear. Cancelling the dialog leaves both the file and the panel untouched.
 */
package com.quabelix.antcommander.plugins.generic;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.dialogs.NodeEditorDialog;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.model.VectorProperties;
import com.quabelix.ui.WindowUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class ConfigureMegaToolbarAction extends DefaultAction {
	public ConfigureMegaToolbarAction(Model<?> parent) {
		super(parent, "ConfigureMegaToolbar");
		ActionUtils.setPanelClass(this, MegaToolbarPanel.class);
	}

	@Override
	protected final boolean perform(ActionEvent ae) throws Exception {
		ViewPanel panel = ActionUtils.getActionPanel(this);
		if (panel == null || !(panel instanceof MegaToolbarPanel)) {
			return false;
		}
		File defaultPlugin = panel.getModel().getDefaultSettingFile();
		VectorProperties plugIn = new VectorProperties();
		try (FileInputStream fis = new FileInputStream(defaultPlugin)) {
			plugIn.load(fis);
		}
		Node<String> panelsNode = plugIn.getParamNode(MegaToolbarPanel.CONTENT, false);
		NodeEditorDialog<String> addMenuDialog = new NodeEditorDialog<>(getModel(), panelsNode, true);
		WindowUtils.showDialog(this, addMenuDialog);
		if (addMenuDialog.isCancelled()) {
			return false;
		}
		Node<String> result = addMenuDialog.getNode();
		plugIn.setParamNode(result, false);
		// The whole loaded property set is rewritten, so entries other than the edited node are
		// stored back as they were read.
		try (FileOutputStream fos = new FileOutputStream(defaultPlugin)) {
			plugIn.store(fos, "");
		}
		// Update UI
		getModel().setParamNode(result, false);
		panel.removeAll();
		panel.initUI();
		panel.updateUI();
		return true;
	}
}
