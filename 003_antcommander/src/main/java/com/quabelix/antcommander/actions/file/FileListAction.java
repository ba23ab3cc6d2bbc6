/*
 * Creates one text file in the target folder that lists the selected files, one display name a
 * line. perform checks the folder, the selection and the typed name, then hands execute a queue
 * whose single file is the new one and whose Content property holds the text, which archiveEntry
 * writes.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Action;

import org.apache.commons.vfs2.FileObject;

/**
 * Action creating a new text file holding the list of the selected files, one location a line.
 */
public final class FileListAction extends FileAction {

	public FileListAction(Model model) {
		super(model, "FileList", ActionTarget.CREATE_FILE, ActionTarget.SELECTION);
	}

	@Override
	protected final boolean perform(ActionEvent event) throws Exception {
		if (!checkDirectoryWritable() || isBookmarkForbidden()) {
			return false;
		}
		FileObject[] selectedFiles = ActionUtils.getSelectedFiles(getModel());
		// Nothing is created without a selection, so the joined text below always holds at least
		// one line.
		if (selectedFiles.length == 0) {
			return false;
		}
		String fileName = DialogUtils.showInputDialog(getModel(), ActionUtils.getActionPanel(this), "FileList", null, new Action[0]);
		// A blank or cancelled input creates nothing.
		if (StringUtils.isBlank(fileName)) {
			return false;
		}
		FileQueue queue = new FileQueue();
		FileObject targetFolder = getTargetFile();
		queue.setTarget(targetFolder);
		queue.addFiles(false, targetFolder.resolveFile(fileName));
		// Each name ends with a newline, the last one too: a selection of a and b gives "a\nb\n".
		queue.setProperty("Content", Stream.of(selectedFiles).map(FileObjectNames::getDisplayName).collect(Collectors.joining("\n", "", "\n")));
		return execute(queue);
	}

	@Override
	public final boolean archiveEntry(FileObject file, FileQueue queue) throws IOException {
		VfsFileManager.writeString(file, (String) queue.getProperty("Content"));
		return true;
	}
}
