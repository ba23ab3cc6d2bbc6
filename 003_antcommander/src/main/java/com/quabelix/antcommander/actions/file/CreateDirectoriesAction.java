/*
 * Creates several folders inside the target folder from lines typed into a text area. Each line is
 * resolved to a FileObject and queued. archiveEntry then creates each folder that does not exist
 * yet and reports whether a folder is really there.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.Action;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileType;

/**
 * Batch create folders in a folder.
 */
public final class CreateDirectoriesAction extends FileAction {

	public CreateDirectoriesAction(Model model) {
		super(model, "CreateDirectories", ActionTarget.CREATE_FILE);
	}

	@Override
	protected final boolean perform(ActionEvent event) throws Exception {
		if (!checkDirectoryWritable()) {
			return false;
		}
		// Show a text area to put directories
		FileObject targetFile = getTargetFile();
		String targetFileName = targetFile.getName().getBaseName();
		Model model = getModel();
		List<String> folderNames = DialogUtils.showTextAreaDialog(model, ActionUtils.getActionPanel(this),
				"CreateDirectories", null, new Action[] {}, targetFileName);
		// An empty list, from a cancel or an empty text area, means nothing is executed.
		boolean confirm = !folderNames.isEmpty();
		if (confirm) {
			// Create requests for each new folders
			FileQueue fileQueue = buildRequestFromList(folderNames);
			return execute(fileQueue);
		}
		return false;
	}

	private FileQueue buildRequestFromList(List<String> folderNames) throws IOException {
		FileQueue fileQueue = new FileQueue();
		FileObject directory = getTargetFile();
		fileQueue.setTarget(directory);
		for (String folderName : folderNames) {
			// Backslashes become slashes, so a line like "a\b" resolves to the nested path a/b.
			folderName = folderName.replace("\\", "/");
			try {
				FileObject newFile = directory.resolveFile(folderName);
				fileQueue.addFiles(false, newFile);
			} catch (IOException e) {
				LogManager.logError(e);
			}
		}
		return fileQueue;
	}

	@Override
	public final boolean archiveEntry(FileObject file, FileQueue request) throws IOException {
		// An existing entry counts as a failure, whether it is a file or a folder.
		if (file.exists()) {
			// Name already used
			return false;
		}

		file.createFolder();
		// Success is reported only when a folder actually exists after creation.
		if (file.exists() && file.getType() == FileType.FOLDER) {
			return true;
		}
		return false;
	}

}
