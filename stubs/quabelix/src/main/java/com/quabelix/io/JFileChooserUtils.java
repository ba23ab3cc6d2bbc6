// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.io;

import com.quabelix.model.Model;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/** File-chooser helpers. Without a display nothing is shown and the choice counts as cancelled. */
public final class JFileChooserUtils {

	private JFileChooserUtils() {
	}

	/**
	 * A "..." button choosing a file into {@code field}. With no extensions, folders can be chosen
	 * as well as files; "*" accepts any file.
	 */
	public static JButton selectFileButton(Model model, JTextField field, String[] extensions, String description) {
		JButton button = new JButton("...");
		button.setToolTipText(model.getRscString("SelectFile.tooltip") + " " + description);
		button.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(field.getText().isBlank() ? null : new File(field.getText()));
			if (extensions.length == 0) {
				chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			} else {
				setFilter(chooser, extensions, description);
			}
			if (chooser.showOpenDialog(button) == JFileChooser.APPROVE_OPTION) {
				field.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		});
		return button;
	}

	private static void setFilter(JFileChooser chooser, String[] extensions, String description) {
		if (!Arrays.asList(extensions).contains("*")) {
			chooser.setFileFilter(new FileNameExtensionFilter(description, extensions));
		}
	}

	/** The file chosen to save to, or null when cancelled. */
	public static File showSaveDialog(Model model, Component parent, String description, File initial) {
		JFileChooser chooser = showFileChooser(model, false, false, parent, description, initial);
		return chooser == null ? null : chooser.getSelectedFile();
	}

	/** The file chosen to open, or null when cancelled. */
	public static File showOpenDialog(Model model, Component parent, String description, File initial) {
		JFileChooser chooser = showFileChooser(model, true, false, parent, description, initial);
		return chooser == null ? null : chooser.getSelectedFile();
	}

	/**
	 * Shows an open or save chooser of files (or of folders) starting at {@code initial} (a folder,
	 * or a file to preselect); returns it when approved, null when cancelled.
	 */
	public static JFileChooser showFileChooser(Model model, boolean open, boolean directories, Component parent,
			String description, File initial) {
		if (GraphicsEnvironment.isHeadless()) {
			LogManager.logInfo("No display to choose a file: " + description);
			return null;
		}
		JFileChooser chooser = new JFileChooser();
		if (initial != null && initial.isDirectory()) {
			chooser.setCurrentDirectory(initial);
		} else if (initial != null) {
			chooser.setSelectedFile(initial);
		}
		chooser.setDialogTitle(description);
		chooser.setFileSelectionMode(directories ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
		int result = open ? chooser.showOpenDialog(parent) : chooser.showSaveDialog(parent);
		return result == JFileChooser.APPROVE_OPTION ? chooser : null;
	}
}
