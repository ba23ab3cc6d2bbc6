/*
 * Copies text describing the selected files to the clipboard. The action's DEFAULT value decides
 * the mode: newline-joined base names, newline-joined display paths, or a dialog. The dialog
 * offers file name, relative path, relative tree or full path, plus an extension toggle and a
 * separator. Confirmed dialog choices are saved as action values and read back the next time the
 * dialog opens. The tree option draws each file's path below the selected file with box-drawing
 * characters; buildTree, treeLine, getPathNames and hasLaterSiblingAt all recompute that path from
 * the current selection.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.io.LicenseManager;
import com.quabelix.io.LogManager;
import com.quabelix.io.TransferableUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.ComponentFactory;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;

/**
 * Copy the file path or name of the selected files.
 */
public final class CopyNamesAction extends FileAction {

	public CopyNamesAction(Model model, String name) {
		super(model, name, ActionTarget.SELECTION);
	}

	@Override
	protected final boolean perform(ActionEvent event) throws Exception {
		// The selection is read once here, and every mode works on this array in its order.
		FileObject[] files = ActionUtils.getSelectedFiles(getModel());

		boolean success;
		// Only the exact values "CopyFileNames" and "CopyFilePaths" skip the dialog; any other
		// value, including null, opens it.
		if ("CopyFileNames".equals(getValue(Action.DEFAULT))) {
			success = copyJoinedToClipboard(files, "\n", FileObjectNames::getDecodedBaseName);
		} else if ("CopyFilePaths".equals(getValue(Action.DEFAULT))) {
			success = copyJoinedToClipboard(files, "\n", FileObjectNames::getDisplayName);
		} else {
			success = showCopyNamesDialog(files);
		}
		return success;

	}
	
	/**
	 * Returns false when the dialog is cancelled or building the tree throws IOException;
	 * otherwise returns true after copying.
	 */
	private boolean showCopyNamesDialog(FileObject[] files) {
		JPanel panel = new JPanel(new MigLayout());
		panel.setName("CopyNames");
		Model model = getModel();
		JRadioButton fileNameButton = new JRadioButton(model.getRscString(panel, "FileName"));
		// File name stays selected unless the stored NameType matches the action command of one of
		// the other three buttons; an unknown or null value keeps this default.
		fileNameButton.setSelected(true);
		JRadioButton relativeNameButton = new JRadioButton(model.getRscString(panel, "RelativeName"));
		relativeNameButton.setToolTipText(model.getRscString("CopyNames.RelativeName.tooltip"));
		JRadioButton relativeTreeButton = new JRadioButton(model.getRscString(panel, "RelativeTree"));
		relativeTreeButton.setToolTipText(model.getRscString("CopyNames.RelativeTree.tooltip"));
		JRadioButton fullPathButton = new JRadioButton(model.getRscString(panel, "FullPath"));
		ButtonGroup buttonGroup = ComponentFactory.createButtonGroup(
				new JToggleButton[] { fileNameButton, relativeNameButton, relativeTreeButton, fullPathButton });
		String nameType = (String) getValue("NameType");
		relativeNameButton.setSelected(relativeNameButton.getActionCommand().equals(nameType));
		relativeTreeButton.setSelected(relativeTreeButton.getActionCommand().equals(nameType));
		fullPathButton.setSelected(fullPathButton.getActionCommand().equals(nameType));
		JCheckBox extensionBox = new JCheckBox(model.getRscString(panel, "IncludeExtension"));
		extensionBox.setSelected((Boolean) getValue("IncludeExtension", true));
		JLabel sepLabel = new JLabel(model.getRscString(panel, "Separator"));
		JTextField sepField = new AdvancedTextField(getModel(), "CopyNamesSeparator");
		// The separator is kept in escaped form, so the default is the two characters backslash
		// and n, converted to a real newline after confirmation.
		sepField.setText((String) getValue("CopySeparator", "\\n"));
		panel.add(fileNameButton, "split 3");
		panel.add(relativeNameButton);
		panel.add(relativeTreeButton);
		panel.add(fullPathButton, "wrap");
		panel.add(extensionBox, "wrap");
		panel.add(sepLabel, "split 2");
		panel.add(sepField, "wrap");
		// Display the dialog
		boolean confirm = WindowUtils.showDialog(this, panel);
		if (confirm) {
			putValue("CopySeparator", sepField.getText());
			putValue("IncludeExtension", extensionBox.isSelected());
			// Saves the action command of the selected button so the next dialog restores it.
			buttonGroup.getElements().asIterator().forEachRemaining(b -> {
				if (b.isSelected()) {
					putValue("NameType", b.getActionCommand());
				}
			});
			String copySeparator = getValue("CopySeparator") == null ? "\n" : (String) getValue("CopySeparator");
			// Turns typed escapes into control characters, e.g. "\t" becomes a tab, while ", " is
			// used unchanged.
			copySeparator = copySeparator.replace("\\n", "\n").replace("\\t", "\t").replace("\\r", "\r");
			// Tree selected
			if (relativeTreeButton.isSelected()) {
				try {
					// The tree mode ignores both the separator and the extension checkbox.
					String tree = buildTree(files);
					LicenseManager licenseManager = LicenseManager.getLicenseManager(getModel());
					if (!licenseManager.isLicenseKeyValid()) {
						// A fixed notice is appended to the tree text when the license key is not
						// valid.
						tree += "Created with Ant Commander Pro file manager";
					}
					TransferableUtils.copyToClipboard(tree);
				} catch (IOException e) {
					LogManager.logError(e);
					return false;
				}
			} else {
				// The buttons are read inside the lambda, once per file, after the dialog has
				// closed, so they hold the confirmed choice.
				copyJoinedToClipboard(files, copySeparator, f -> {
					boolean fileName = fileNameButton.isSelected();
					boolean relativeName = relativeNameButton.isSelected();
					boolean fullPath = fullPathButton.isSelected();
					boolean extension = extensionBox.isSelected();
					// Relative paths are computed against the currently selected file, which is
					// the same base the tree mode uses.
					FileObject baseFile = ActionUtils.getSelectedFile(getModel());
					String fileNameOrPath;
					if (fileName) {
						// File name
						fileNameOrPath = FileObjectNames.getDecodedBaseName(f);
					} else if (fullPath || !relativeName) {
						// Absolute
						fileNameOrPath = FileObjectNames.getDisplayName(f);
					} else {
						// Relative to the root folder
						fileNameOrPath = FileObjectNames.getRelativePath(f, baseFile);
						// Use the platform separator
						fileNameOrPath = fileNameOrPath.replace('/', File.separatorChar);
					}
					// Strips the extension from the end of whichever form was chosen, e.g.
					// "docs/notes.txt" with extension "txt" loses 4 characters (dot included) and
					// becomes "docs/notes".
					if (!extension) {
						// Remove extension
						String ext = f.getName().getExtension();
						if (!ext.isEmpty()) {
							fileNameOrPath = fileNameOrPath.substring(0, fileNameOrPath.length() - ext.length() - 1);
						}
					}
					return fileNameOrPath;
				});
			}
		}
		return confirm;
	}

	/**
	 * Puts the joiner only between entries, e.g. a, b, c with "\n" gives "a\nb\nc"; an empty array
	 * copies an empty string. Always returns true.
	 */
	private static boolean copyJoinedToClipboard(FileObject[] files, String joiner, Function<FileObject, String> nameProvider) {
		StringBuilder concat = new StringBuilder();
		for (int i = 0; i < files.length; i++) {
			if (i > 0) {
				concat.append(joiner);
			}
			concat.append(nameProvider.apply(files[i]));
		}
		TransferableUtils.copyToClipboard(concat.toString());
		return true;
	}

	// Draws the files as a tree with box-drawing characters
	private String buildTree(FileObject[] files) throws IOException {
		// Lines are built in selection order, and each line only checks the file just before it to
		// decide what is already drawn. With selection /r and files /r/a/x, /r/a/y the result is
		// "└──a\n   ├──x\n   └──y\n".
		String content = "";
		for (FileObject file : files) {
			content += treeLine(file, files, false);
		}
		return content;
	}

	/**
	 * Collects the folder names from just below the selected file down to the file's parent,
	 * outermost first, then adds the file's own name. For example, selected /r and file /r/a/x.txt
	 * give [/r/a, /r/a/x.txt]. The loop walks parents until it reaches a name equal to the
	 * selected file's name.
	 */
	private List<FileName> getPathNames(FileObject file) throws IOException {
		FileObject selectedFile = ActionUtils.getSelectedFile(getModel());
		List<FileName> paths = new ArrayList<>();
		FileObject current = file.getParent();
		while (!current.getName().equals(selectedFile.getName())) {
			paths.add(0, current.getName());
			current = current.getParent();
		}
		paths.add(file.getName());
		return paths;
	}

	/**
	 * For each path level i, the method emits either a three-character column or a branch line. A
	 * column is "│  " when a later file has a different entry under the same parent, and spaces
	 * otherwise. It is emitted when indent is set or the level is already drawn. A branch line is
	 * "├──" or "└──", then the base name and a newline.
	 */
	private String treeLine(FileObject file, FileObject[] files, boolean indent) throws IOException {
		List<FileObject> list = List.of(files);
		int index = list.indexOf(file);
		List<FileName> pathNames = getPathNames(file);
		String path = "";
		for (int i = 0; i < pathNames.size(); i++) {
			FileName name = pathNames.get(i);
			// The level counts as already drawn when its name equals or contains the previous file
			// in the array.
			boolean firstEquals = index > 0 && isAncestorOf(name, files[index - 1]);
			boolean hasSibling = index < files.length - 1 && hasLaterSiblingAt(file, files, i);
			if (indent || firstEquals) {
				path += hasSibling ? "│  " : "   ";
			} else {
				// The column prefix is needed only when this level's parent was not drawn by the
				// previous file. When it was drawn, this call has already added the columns for
				// the earlier levels.
				if (index == 0 || !isAncestorOf(name.getParent(), files[index - 1])) {
					// The recursive call with indent set returns three characters per level, so
					// the first i*3 characters are the columns for the levels above i.
					String linePath = treeLine(file, files, true);
					path += linePath.substring(0, i * 3);
				}
				path += hasSibling ? "├" : "└";
				path += "──" + name.getBaseName() + "\n";
			}
		}
		return path;
	}

	/**
	 * Also returns true when ancestor equals the file's own name, because the walk starts at the
	 * file itself.
	 */
	private static boolean isAncestorOf(FileName ancestor, FileObject file) {
		FileName current = file.getName();
		while (current != null) {
			if (current.equals(ancestor)) {
				return true;
			}
			current = current.getParent();
		}
		return false;
	}

	/**
	 * Checks only files after this one in the array. A file counts when its name at the same level
	 * differs from this file's name and has the same parent. Files with shorter paths are skipped.
	 */
	private boolean hasLaterSiblingAt(FileObject file, FileObject[] files, int level) throws IOException {
		List<FileObject> list = List.of(files);
		int index = list.indexOf(file);
		List<FileName> pathNames = getPathNames(file);
		FileName target = pathNames.get(level);
		for (int i = index + 1; i < files.length; i++) {
			List<FileName> otherNames = getPathNames(files[i]);
			if (level < otherNames.size()) {
				FileName otherName = otherNames.get(level);
				if (!otherName.equals(target) && otherName.getParent().equals(target.getParent())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * No per-file work is done, because all copying to the clipboard happens in perform.
	 */
	@Override
	public final boolean archiveEntry(FileObject file, FileQueue request) throws IOException {
		return true;
	}

}
