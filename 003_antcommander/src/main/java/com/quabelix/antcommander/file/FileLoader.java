/*
 * Resolves a path off the Swing event thread and passes the existing file to the panel's model on
 * the event thread. A path that cannot be resolved yields null and is ignored. A missing file
 * throws FileNotFoundException, which done() turns into a LocationNotFound message showing the
 * path.
 */
package com.quabelix.antcommander.file;

import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.io.LogManager;
import com.quabelix.ui.DialogUtils;

import java.io.FileNotFoundException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.apache.commons.vfs2.FileObject;

public final class FileLoader extends SwingWorker {

	private final ViewPanel panel;
	private final String path;

	public FileLoader(ViewPanel panel, String path) {
		this.panel = panel;
		this.path = path;
	}

	@Override
	protected final Object doInBackground() throws Exception {
		FileObject file = VfsFileManager.resolveLocation(path, panel.getModel());
		if (file == null) {
			return null;
		}
		if (file.exists()) {
			return file;
		} else {
			throw new FileNotFoundException(path);
		}
	}

	@Override
	protected final void done() {
		try {
			FileObject file = (FileObject)get();
			if (file == null) {
				return;
			}
			panel.getModel().resolveLocation(file);
		} catch (Exception e) {
			// get() wraps exceptions from doInBackground in ExecutionException, so the cause is
			// unwrapped to recognise a missing file.
			if (e instanceof ExecutionException && e.getCause() instanceof Exception) {
				e = (Exception)e.getCause();
			}
			if (e instanceof FileNotFoundException) {
				DialogUtils.showMessage(panel.getModel(), panel, "LocationNotFound", new String[]{path});
			} else {
				LogManager.showError(panel.getModel(), e);
			}
		}
	}
}
