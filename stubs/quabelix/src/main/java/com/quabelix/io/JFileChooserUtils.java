// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.io;

import com.quabelix.model.Model;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/** File-chooser helpers. */
public final class JFileChooserUtils {

	private JFileChooserUtils() {
	}

	/**
	 * A "..." button choosing a file into {@code field}. With no extensions, folders can be chosen
	 * as well as files.
	 */
	public static JButton selectFileButton(Model model, JTextField field, String[] extensions, String description) {
		JButton button = new JButton("...");
		button.setToolTipText(model.getRscString("SelectFile.tooltip") + " " + description);
		button.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(field.getText().isBlank() ? null : new File(field.getText()));
			if (extensions.length == 0) {
				chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			} else {
				chooser.setFileFilter(new FileNameExtensionFilter(description, extensions));
			}
			if (chooser.showOpenDialog(button) == JFileChooser.APPROVE_OPTION) {
				field.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		});
		return button;
	}
}
