/*
 * Exposes one bookmark of a ModelFileSystem as a VFS file. It resolves the bookmark's stored value
 * against the given Model once, at construction, and forwards type, size, dates, children,
 * permissions, content and streams to the resolved file object. Unlike BookmarkFileObject, it has
 * no folder form, adds no rename, delete or create behaviour, and does not count accesses.
 */
package com.quabelix.antcommander.file.bookmark;

import com.quabelix.antcommander.file.FileProvider2;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.model.Bookmark;
import com.quabelix.model.Model;
import com.quabelix.util.CollectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;

/**
 * File object based on a Model object
 */
public final class ModelFileObject extends AbstractFileObject<ModelFileSystem> implements FileProvider2 {

	private FileObject target;
	private Bookmark bookmark;

	protected ModelFileObject(final AbstractFileName name, final ModelFileSystem fileSystem, Bookmark bookmark, Model model) throws IOException {
		super(name, fileSystem);
		this.bookmark = bookmark;
		// Resolution happens here, so an IOException from it makes ModelFileSystem.createFile fail
		// for this path.
		target = VfsFileManager.resolveLocation(bookmark.getRawValue(), model);
	}

	@Override
	protected final long doGetContentSize() throws Exception {
		// Most methods use target directly and rely on resolution having produced a file object.
		// Only the two stream methods fall back to the base class when it is null.
		return target.getContent().getSize();
	}

	@Override
	protected final FileType doGetType() throws Exception {
		return target.getType();
	}

	@Override
	protected final String[] doListChildren() throws Exception {
		List<String> names = CollectionUtils.convert(f -> f.getName().getBaseName(), target.getChildren());
		return names.toArray(i -> new String[i]);
	}

	@Override
	protected final FileObject[] doListChildrenResolved() throws Exception {
		return target.getChildren();
	}

	@Override
	protected final long doGetLastModifiedTime() throws Exception {
		return target.getContent().getLastModifiedTime();
	}

	@Override
	protected final boolean doIsReadable() throws Exception {
		return target.isReadable();
	}

	@Override
	protected final boolean doIsWriteable() throws Exception {
		return target.isWriteable();
	}

	@Override
	protected final FileContent doCreateFileContent() throws FileSystemException {
		// Return content of the target file object
		return target.getContent();
	}

	@Override
	protected final InputStream doGetInputStream(int bufferSize) throws Exception {
		FileObject targetFile = getFile();
		if (targetFile != null)
			return targetFile.getContent().getInputStream(bufferSize);
		return super.doGetInputStream(bufferSize);
	}

	@Override
	protected final OutputStream doGetOutputStream(boolean bAppend) throws Exception {
		FileObject targetFile = getFile();
		if (targetFile != null)
			return targetFile.getContent().getOutputStream(bAppend);
		return super.doGetOutputStream(bAppend);
	}

	@Override
	public final FileObject getFile() {
		return target;
	}

	public final Bookmark getBookmark() {
		return bookmark;
	}

}
