/*
 * Opens a bookmark's target with the desktop's default handler. The constructor labels the action
 * with the bookmark name and a credential-masked description. perform passes the model and
 * bookmark to openBookmark, which resolves the bookmark value through the VFS manager, gets a
 * local file and hands it to DesktopUtils.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.IconProvider;
import com.quabelix.model.Bookmark;
import com.quabelix.model.Model;
import com.quabelix.ui.components.DesktopUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.Action;

import org.apache.commons.vfs2.FileObject;

/**
 * Execution action for a bookmark
 */
public final class BookmarkExecuteAction extends DefaultAction {

	private Bookmark bookmark;

	/**
	 * Constructor
	 */
	public BookmarkExecuteAction(Model model, Bookmark bookmark) {
		super(model, "Execute:" + bookmark.getName());
		this.bookmark = bookmark;
		putValue(Action.NAME, bookmark.getName());
		// Tooltip text is built from the raw value after maskCredentials, never from the raw value
		// itself.
		putValue(Action.SHORT_DESCRIPTION, "Execute " + FileObjectNames.maskCredentials(bookmark.getRawValue()));
		putValue(Action.LONG_DESCRIPTION, "Execute " + FileObjectNames.maskCredentials(bookmark.getRawValue()));
		putValue("Category", "Files");
		IconProvider.getInstance().setActionIcon(bookmark.getRawValue(), this);
	}

	@Override
	protected void init(String id) {
		putValue(Action.DEFAULT, id);
	}

	@Override
	protected boolean perform(ActionEvent ae) throws Exception {
		return openBookmark(getModel(), bookmark);
	}

	/**
	 * Static, so a bookmark can be opened without building an action; it resolves getValue, while
	 * the labels above use getRawValue.
	 */
	public static boolean openBookmark(Model model, Bookmark bookmark) throws IOException {
		FileObject file = VfsFileManager.resolveFileObject(bookmark.getValue(), model);
		File f = VfsFileManager.toLocalFile(file, true);
		return DesktopUtils.open(f);
	}

}
