package com.quabelix.antcommander.file.bookmark;

import com.quabelix.util.StringUtils;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.provider.AbstractFileNameParser;
import org.apache.commons.vfs2.provider.VfsComponentContext;

/**
 * This class is responsible for parsing fileNames which are can be used inside the
 * FileSystemManager.resolveFile.
 *
 */
public final class BookmarkFileNameParser extends AbstractFileNameParser {

	@Override
	public final FileName parseUri(VfsComponentContext context, FileName base, String uri) throws FileSystemException {
		String scheme;
		if (uri.indexOf("/", uri.indexOf("://") + 3) == -1) {// No more slash
			scheme = uri.substring(uri.indexOf("://") + 3);
		} else {
			scheme = StringUtils.stringBetween(uri, "://", "/");
		}
		int index = uri.indexOf("/", uri.indexOf("://") + 3);
		// A blank type means a plain "Bookmark" and "panel" in any case means "PlugInBookmark".
		scheme = StringUtils.isBlank(scheme) ? "Bookmark" : scheme.equalsIgnoreCase("Panel") ? "PlugInBookmark" : scheme;
		uri = index == -1 ? "" : uri.substring(index + 1); // Ignore the scheme
		return new BookmarkFileName2(scheme, uri);
	}
}
