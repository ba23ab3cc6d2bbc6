/*
 * Duplicates the selected files inside their own directory under unique names and opens the
 * copies. perform sets the target to the source directory and maps each file to a name from
 * FileObjectNames.findUniqueFile. archiveEntry copies the file and records the copy in the
 * "Duplicated" queue property, and finish opens each recorded copy as a local file through
 * DesktopUtils.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.FileSelectors;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.model.Model;
import com.quabelix.ui.components.DesktopUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.FileObject;

/**
 * Open file as template, creating a copy of the file and opening it.
 * 
 */
public final class OpenAsTemplateAction extends FileAction {
	
	/**
	 * Open file as template
	 * 
	 * @param model the MVC model
	 */
	public OpenAsTemplateAction(Model model) {
		super(model, "OpenAsTemplate", ActionTarget.CREATE_FILE, ActionTarget.LOCAL_FILE, ActionTarget.SELECTION);
	}

    @Override
    protected final boolean perform(ActionEvent event) throws Exception {
    	FileQueue queue = createRequest();
    	// The target is the source directory, so the copies land beside the originals.
    	queue.setTarget(queue.getSource());
		queue.setChildLister(file -> List.of(FileObjectNames.findUniqueFile(file)));
        return execute(queue);
    }

	@Override
	public final boolean archiveEntry(FileObject file, FileQueue queue) throws IOException {
		List<FileObject> possibleChildren = queue.getMappedChildren(file);
		// The list is created on first use and kept in the queue, so finish can see every copy
		// that was made.
		List<FileObject> openedFiles = (List<FileObject>) queue.getProperty("Duplicated");
		if (openedFiles == null) {
			openedFiles = new ArrayList<>();
			queue.setProperty("Duplicated", openedFiles);
		}
		for (FileObject child : possibleChildren) {
			child.copyFrom(file, FileSelectors.ALL_SELECTOR);
			// Add to opened file to open later
			openedFiles.add(child);
		}
		return true;
	}

	@Override
	public final void finish(FileQueue queue) {
		// Open the copied files
		List<FileObject> openedFiles = (List<FileObject>) queue.getProperty("Duplicated");
		for (FileObject openedFile : openedFiles) {
			// The copy is converted to a java.io.File because DesktopUtils.open takes a local
			// file.
			File localFile = VfsFileManager.toLocalFile(openedFile, false);
			DesktopUtils.open(localFile);
		}
		super.finish(queue);
	}

}
