/*
 * Copies the selected files under new names computed from a from/to mapping, optionally as a
 * regular expression, into a chosen destination folder. perform builds the queue and shows a
 * dialog with destination, from, regex toggle and to fields. After confirmation it installs a
 * child lister that asks FileObjectNames.resolveTargetInFolder for each file's new location.
 * archiveEntry then copies each file to that single location.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.browse.cloud.VFSFileChooser;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.ParamComponentFactory;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;

/**
 * Copy a file by changing the name with a from/to mapping, optionally as a regular expression.
 */
public final class CopyWithMappingAction extends FileAction {

	public CopyWithMappingAction(Model model) {
		super(model, "CopyWithMapping", ActionTarget.SELECTION);
		putValue("DestinationType", "");
		putValue("ChooseTitle", getText("ChooseTitle"));
		putValue("ChooseButton", getText("ChooseButton"));
	}

	@Override
	protected final boolean perform(ActionEvent event) throws Exception {
		// The queue and its source folder are filled before the dialog, so the selection is
		// captured even if it changes while the dialog is open.
		FileQueue request = new FileQueue();
		request.setSource(getTargetFile());
		request.addFiles(true, ActionUtils.getSelectedFiles(getModel()));
		JPanel actionPanel = new JPanel(new MigLayout());
		actionPanel.setName("CopyWithMapping");
		JLabel destinationLabel = new JLabel(getModel().getRscString(actionPanel, "Destination"));
		AdvancedTextField destinationField = new AdvancedTextField(getModel(), "CopyWithMappingDestination");
		// The destination field starts with the current target folder.
		destinationField.setText(FileObjectNames.getDisplayName(ActionUtils.getTargetFile(this)));
		JButton destinationButton = VFSFileChooser.createBrowseButton(getModel(), destinationField, enabled, "");
		JLabel fromLabel = new JLabel(getModel().getRscString(actionPanel, "From"));
		AdvancedTextField fromField = new AdvancedTextField(getModel(), "CopyWithMappingFrom");
		AbstractButton regexCheckbox = ParamComponentFactory.getYesNoComponent(getModel(), actionPanel.getName() + ".RegExp.text",
				"CopyWithMappingRegExp", null, false);
		regexCheckbox.setToolTipText(getModel().getRscString(actionPanel, "RegExp.Tooltip"));
		JLabel toLabel = new JLabel(getModel().getRscString(actionPanel, "To"));
		AdvancedTextField toField = new AdvancedTextField(getModel(), "CopyWithMappingTo");
		actionPanel.add(destinationLabel);
		actionPanel.add(destinationField, "pushx, growx");
		actionPanel.add(destinationButton, "wrap");
		actionPanel.add(fromLabel);
		actionPanel.add(fromField, "pushx, growx");
		actionPanel.add(regexCheckbox, "wrap");
		actionPanel.add(toLabel);
		actionPanel.add(toField, "pushx, growx, wrap");
		boolean confirm = WindowUtils.showDialog(this, actionPanel);
		// An empty From field counts like a cancel: no lister is installed and the check after
		// this block returns false.
		if (confirm && !fromField.getText().isEmpty()) {
			FileObject destination;
			// A blank destination falls back to the target folder; any other text is trimmed and
			// resolved as a location.
			if (StringUtils.isBlank(destinationField.getText())) {
				destination = getTargetFile();
			} else {
				destination = VfsFileManager.resolveLocation(destinationField.getText().trim(), getModel());
			}
			request.setChildLister(objectName -> {
				// The field values are read on each lister call, after the dialog has closed, so
				// they are the confirmed values.
				FileObject source = getTargetFile();
				return List.of(FileObjectNames.resolveTargetInFolder(objectName, source, destination, fromField.getText(),
						toField.getText(), regexCheckbox.isSelected()));
			});
			request.setTarget(destination);
		}
		if (!confirm || fromField.getText().isEmpty()) {
			return false;
		}
		return execute(request);
	}

	@Override
	public final boolean archiveEntry(FileObject file, FileQueue request) throws IOException {
		FileObject copy = request.getFirstMappedChild(file);
		// A null target or a target with the source's own name is refused for this file, because
		// copying a file onto itself must not happen.
		if (copy == null || copy.getName().equals(file.getName())) {
			// Cannot copy 'file' onto itself
			return false;
		}
		boolean success = CopyFilesAction.copyFile(file, copy);
		return success;
	}

}
