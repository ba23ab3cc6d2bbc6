// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.appletrunner.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.io.JFileChooserUtils;
import com.quabelix.model.Model;

import java.awt.event.ActionEvent;
import java.io.File;

/** Chooses a file for the applet runner and makes it the model's "Location". */
public class OpenFileAction extends DefaultAction {
	/** The extensions of the files the applet runner opens. */
	public static final String[] ALLOWED_EXTENSIONS = {"jar"};

	public OpenFileAction(Model model, String id) {
		super(model, id);
	}

	@Override
	protected boolean perform(ActionEvent e) throws Exception {
		File file = JFileChooserUtils.showOpenDialog(getModel(), null, "Applet", null);
		if (file == null) {
			return false;
		}
		getModel().setParam("Location", file.toURI().toString());
		return true;
	}
}
