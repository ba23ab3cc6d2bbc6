/*
 * Builds file names for the bookmark scheme that carry a bookmark type, which picks the host part
 * of the root URI; every name is a folder.
 */
package com.quabelix.antcommander.file.bookmark;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;

/**
 * Represents a bookmark path.
 *
 */
public final class BookmarkFileName2 extends AbstractFileName {

	private final String type;

	public BookmarkFileName2(String bookmarkType, String path) {
		super("bookmark", path, FileType.FOLDER);
		type = bookmarkType;
	}

	@Override
	protected final void appendRootUri(StringBuilder buffer, boolean addPassword) {
		buffer.append(getScheme());
		buffer.append("://");
		buffer.append(type.equals("Bookmark") ? "" : type.equals("PlugInBookmark") ? "panel" : type.toLowerCase());
	}

	@Override
	public final FileName createName(String path, FileType fileType) {
		// Derived names keep this name's type, so child paths stay under the same root.
		return new BookmarkFileName2(type, path);
	}

	public final String getBookmarkType() {
		return type;
	}

}
