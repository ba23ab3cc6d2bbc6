/*
 * Wraps another VFS file name and forwards nearly every call to it. Only where text is returned
 * for display, namely the base name, friendly URI, decoded path and relative names, it decodes the
 * $XX escapes produced by ModelFileSystem.encodeName. The URI, path, root, parent and comparisons
 * stay those of the wrapped name, so lookups keep seeing the encoded form.
 */
package com.quabelix.antcommander.file.bookmark;

import com.quabelix.util.StringUtils;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.NameScope;
import org.apache.commons.vfs2.provider.AbstractFileName;

/**
 * Bookmark file name decoding the encoded bookmark name
 */
public final class BookmarkFileName extends AbstractFileName {
	
	private final AbstractFileName base;

	/**
	 * The superclass gets the wrapped name's scheme, raw path and type, while the overrides below
	 * answer from the wrapped object.
	 */
	public BookmarkFileName(AbstractFileName base) {
		super(base.getScheme(), base.getPath(), base.getType());
		this.base = base;
	}

	@Override
	public final String getBaseName() {
		// Decoding runs again on every call, and getExtension calls this several times for one
		// answer.
		return ModelFileSystem.decodeName(base.getBaseName());
	}

	@Override
	public final int getDepth() {
		return base.getDepth();
	}

	@Override
	public final String getExtension() {
		// Only an extension when the last dot comes after the last path separator
		if (getBaseName().lastIndexOf(".") >= getBaseName().lastIndexOf("\\") && 
				getBaseName().lastIndexOf(".") >= getBaseName().lastIndexOf("/") &&
				!getBaseName().isEmpty())
			return StringUtils.stringAfterLast(getBaseName().substring(1), ".");
		else
			return "";
	}

	@Override
	public final String getFriendlyURI() {
		return ModelFileSystem.decodeName(base.getFriendlyURI());
	}

	@Override
	public final FileName getParent() {
		return base.getParent();
	}

	@Override
	public final String getPath() {
		return base.getPath();
	}

	@Override
	public final String getPathDecoded() throws FileSystemException {
		return ModelFileSystem.decodeName(base.getPathDecoded());
	}

	@Override
	public final String getRelativeName(FileName name) throws FileSystemException {
		return ModelFileSystem.decodeName(base.getRelativeName(name));
	}

	@Override
	public final FileName getRoot() {
		return base.getRoot();
	}

	@Override
	public final String getRootURI() {
		return base.getRootURI();
	}

	@Override
	public final String getURI() {
		return base.getURI();
	}

	@Override
	public final boolean isAncestor(FileName ancestor) {
		return base.isAncestor(ancestor);
	}

	@Override
	public final boolean isDescendent(FileName descendent) {
		return base.isDescendent(descendent);
	}

	@Override
	public final boolean isDescendent(FileName descendent, NameScope scope) {
		return base.isDescendent(descendent, scope);
	}

	@Override
	public final boolean isFile() throws FileSystemException {
		return base.isFile();
	}

	@Override
	public final int compareTo(FileName other) {
		return base.compareTo(other);
	}

	@Override
	protected final void appendRootUri(StringBuilder buffer, boolean addPassword) {
		// The addPassword flag has no effect here; the wrapped name's root URI is appended
		// unchanged.
		buffer.append(getRootURI());
	}

	@Override
	public final FileName createName(String absPath, FileType type) {
		return base.createName(absPath, type);
	}

}
