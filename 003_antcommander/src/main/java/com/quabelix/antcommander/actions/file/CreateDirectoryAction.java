/*
 * Asks for one folder name in the target folder and checks it as it is typed. It then creates an
 * empty folder, or it creates the folder and moves the selected files into it. The move only
 * happens when the CreateDirectoryMoveFiles parameter is on and files are selected. buildSelection
 * records which of the two modes applies in the queue property "CreateDirectoryMoveFiles".
 * archiveEntry and finish both read that property, and finish selects the result in the action
 * panel.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.actions.PropertyAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.Action;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

/**
 * Create a new folder using a dialog to put the folder name.
 */
public final class CreateDirectoryAction extends FileAction {

	public CreateDirectoryAction(Model model) {
		super(model, "CreateDirectory", ActionTarget.CREATE_FILE);
	}

	@Override
	protected final boolean perform(ActionEvent event) throws Exception {
		if (!checkDirectoryWritable()) {
			return false;
		}
		
		FileObject targetFile = getTargetFile();
		// Used only to disable the move option when nothing is selected.
		boolean selectedFiles = ActionUtils.getSelectedFiles(getModel()).length > 0;
		// Returns a resource key for the dialog's error text, and an empty string means no error.
		// Empty input gives no error. An existing name gives the AlreadyExist key, and a name that
		// resolveFile rejects gives the InvalidName key.
		Function<String, String> errorTextProvider = (String text) -> {
			if (text.isEmpty()) {
				return "";
			}
			try {
				FileObject newObject = targetFile.resolveFile(text);
				if (newObject.exists()) {
					return "CreateDirectory.AlreadyExist.text";
				}
			} catch (FileSystemException e) {
				return "CreateDirectory.InvalidName.text";
			}
			return "";
		};
		String targetName = targetFile.getName().getBaseName();
		// The option is bound to the model parameter that buildSelection later reads with
		// getBoolParam.
		PropertyAction moveFiles = new PropertyAction(getModel(), "CreateDirectoryMoveFiles");
		if (!selectedFiles) {
			moveFiles.setEnabled(false);
		}
		String name = DialogUtils.showInputDialog(getModel(), ActionUtils.getActionPanel(this), "CreateDirectory", errorTextProvider,
				new Action[] { moveFiles }, targetName);
		// A blank or cancelled input ends the action with false.
		boolean confirm = !StringUtils.isBlank(name);
		if (confirm) {
			FileQueue request = buildSelection(name);
			return execute(request);
		}
		return false;
	}

	private FileQueue buildSelection(String folderName) throws IOException {
		FileQueue request = new FileQueue();
		FileObject newDirectory = getTargetFile().resolveFile(folderName);
		FileObject source = getTargetFile();
		request.setSource(source);
		request.setTarget(getTargetFile());
		// Move mode needs both the parameter and at least one selected file; otherwise only the
		// empty folder is queued.
		if (!getModel().getBoolParam("CreateDirectoryMoveFiles") || ActionUtils.getSelectedFiles(getModel()).length == 0) {
			// Create an empty directory
			request.addFiles(false, newDirectory);
		} else {
			// Each selected file maps to a same-named entry inside the new folder, e.g. new folder
			// "docs" and selected a.txt give docs/a.txt; LinkedHashMap keeps the selection order.
			Map<FileObject, FileObject> fileMapping = new LinkedHashMap<>();
			for (FileObject file : ActionUtils.getSelectedFiles(getModel())) {
				FileObject destinationFile = newDirectory.resolveFile(file.getName().getBaseName());
				fileMapping.put(file, destinationFile);
				request.addFiles(true, file);
			}
			request.setChildLister(f -> {
				return List.of(fileMapping.get(f));
			});
			request.setProperty("CreateDirectoryMoveFiles", "true");
		}
		return request;
	}

	@Override
	public final boolean archiveEntry(FileObject file, FileQueue request) throws IOException {
		if ("true".equals(request.getProperty("CreateDirectoryMoveFiles"))) {
			FileObject destination = request.getFirstMappedChild(file);
			// The first move creates the new folder, and later moves find it already there.
			if (!destination.getParent().exists()) {
				FileObject destinationParent = destination.getParent();
				destinationParent.createFolder();
			}
			file.moveTo(destination);
			return true;
		}
		// In folder-only mode an existing folder is not an error, and the result is still true.
		if (!file.exists()) {
			file.createFolder();
		}
		return true;
	}

	@Override
	public final void finish(FileQueue request) {
		// In move mode the new folder is found as the parent of the first selected file's
		// destination; otherwise it is the first pending file. If this throws IOException, the
		// default finish runs instead.
		try {
			FileObject createdFile;
			if ("true".equals(request.getProperty("CreateDirectoryMoveFiles"))) {
				// Select the parent directory of all the moved files
				FileObject firstParent = request.getFirstMappedChild(request.getSelectedFiles().get(0));
				createdFile = firstParent.getParent();
			} else {
				// Select the new directory
				createdFile = request.getPendingFiles().get(0);
			}
			ActionUtils.getActionPanel(this).getModel().selectFile(createdFile);
		} catch (IOException e) {
			super.finish(request);
		}
	}

}
