/*
 * Sets the last-modified time of the selected files to the current time. perform queues them, and
 * the base class's execute calls archiveEntry for each file. updateEnabled narrows the inherited
 * enablement to panels whose file system can set modification times, judged by the first listed
 * file.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.model.Model;

import java.awt.event.ActionEvent;
import java.io.IOException;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileObject;

/**
 * The action to touch the selected files
 *
 */
public final class TouchFileAction extends FileAction {

	public TouchFileAction(Model model) {
		super(model, "TouchFile", ActionTarget.CREATE_FILE, ActionTarget.SELECTION);
	}

	@Override
	protected final boolean updateEnabled(ViewPanel panel) {
		boolean capable = super.updateEnabled(panel);
		// With an empty panel, the inherited result stands unchanged.
		if (capable && panel.getModel().getFiles().length > 0) {
			capable = panel.getModel().getFiles()[0].getFileSystem()
					.hasCapability(Capability.SET_LAST_MODIFIED_FILE);
			setEnabled(capable);
		}
		return capable;
	}

	@Override
	protected final boolean perform(ActionEvent ae) throws Exception {
		// update selected items
		FileQueue fq = new FileQueue();
		// Source and target are both the action's target directory.
		fq.setSource(getTargetFile());
		fq.setTarget(getTargetFile());
		fq.addFiles(true, ActionUtils.getSelectedFiles(getModel()));
		return execute(fq);
	}

	@Override
	public final boolean archiveEntry(FileObject source, FileQueue fq) throws IOException {
		// Each file gets its own clock reading, so times can differ slightly across a large
		// selection; the caches are then cleared so the new time is read again.
		FileObjectUtils2.setLastModifiedTime(source, System.currentTimeMillis());
		FileObjectUtils.clearCaches(source);
		return true;
	}
}
