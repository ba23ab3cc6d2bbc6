/*
 * Creates one or more empty files in the target directory from names the user types. perform first
 * checks that the directory is writable and that the bookmark rule does not forbid the action. It
 * then asks for either a single name or a list of names, depending on the plural flag, resolves
 * each name against the target directory and queues it. Finally it passes the queue to execute;
 * archiveEntry creates a queued file and reports whether a regular file now exists there.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.Action;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileType;

/**
 * Action to create a new file or multiple new files
 * 
 */
public final class NewFileAction extends FileAction {
	
	/**
	 * Chosen once at construction. It selects the action name ("NewFiles" or "NewFile") and which
	 * dialog perform shows.
	 */
	private final boolean plural;
	
	/**
	 * Create action to make a new file or create new files
	 * 
	 * @param model the MVC model
	 * @param plural plural for new files (vs singular)
	 */
	public NewFileAction(Model model, boolean plural) {
		super(model, plural ? "NewFiles" : "NewFile", ActionTarget.CREATE_FILE);
		this.plural = plural;
	}

    @Override
    protected final boolean perform(ActionEvent e) throws Exception {
        if (!checkDirectoryWritable() || isBookmarkForbidden()) {
            return false;
        }
        FileQueue queue;
        queue = new FileQueue();
        queue.setTarget(getTargetFile());
        if (plural) {
        	// Use textarea for multiple new files
        	Model model = getModel();
        	List<String> fileNames = DialogUtils.showTextAreaDialog(model, ActionUtils.getActionPanel(this), "NewFiles", null, new Action[0]);
        	// An empty list from the text-area dialog ends the action, and no queue is executed.
        	if (fileNames.isEmpty()) {
        		return false;
        	}
			for (String fileName : fileNames) {
        		// Each line is resolved relative to the target directory, so a line such as
        		// "docs/a.txt" points below it rather than directly in it.
        		FileObject file = getTargetFile().resolveFile(fileName);
        		queue.addFiles(false, file);
        	}
        } else {
        	Model model = getModel();
        	String fileName = DialogUtils.showInputDialog(model, ActionUtils.getActionPanel(this), "NewFile", null, new Action[0]);
        	// A blank name ends the action without queuing anything.
        	if (StringUtils.isBlank(fileName)) {
        		return false;
        	}
        	FileObject file = getTargetFile().resolveFile(fileName);
        	queue.addFiles(false, file);
        }
        return execute(queue);
    }

	@Override
	public final boolean archiveEntry(FileObject file, FileQueue queue) throws IOException {
		file.createFile();
		// Returns false unless the path now exists and is a regular file.
		if (!file.exists() || file.getType() != FileType.FILE) {
			return false;
		}
		return true;
	}
    
}
