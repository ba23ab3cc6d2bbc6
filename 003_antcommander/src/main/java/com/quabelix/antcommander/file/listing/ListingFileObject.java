/*
 * Exposes one listing entry as a read-only VFS file: type, size, time and children come from the
 * parsed entry, while content is read from the real file found by resolving this object's path,
 * relative to the listing root, against the file system's source location.
 */
package com.quabelix.antcommander.file.listing;

import com.quabelix.antcommander.file.FileProvider2;
import com.quabelix.util.CollectionUtils;

import java.io.InputStream;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;

public final class ListingFileObject extends AbstractFileObject<ListingFileSystem> implements FileProvider2 {
	private ListingEntry entry;

	protected ListingFileObject(AbstractFileName name, ListingFileSystem fileSystem, ListingEntry entry) {
		super(name, fileSystem);
		this.entry = entry;
	}

	@Override
	protected final long doGetContentSize() throws Exception {
		return entry.getSize();
	}

	@Override
	protected final FileType doGetType() throws Exception {
		// A name with no matching entry reports IMAGINARY, which VFS treats as not existing.
		return entry == null ? FileType.IMAGINARY : entry.getType();
	}

	@Override
	protected final String[] doListChildren() throws Exception {
		List<String> names = CollectionUtils.convert(entry.getChildren(), this::childName);
		return names.toArray(s -> new String[s]);
	}

	private String childName(ListingEntry entry) {
		String path = entry.getPath();
		// Folder entries hold their full path from the listing root, so only the last segment is
		// the child name; file entries keep their stored path.
		if (entry.getType() == FileType.FOLDER) {
			return path.substring(path.lastIndexOf("/") + 1);
		}
		return path;
	}
	
	@Override
	protected final long doGetLastModifiedTime() throws Exception {
		return entry.getLastModified();
	}

	@Override
	protected final boolean doIsReadable() throws Exception {
		// Folders are always readable; a file only when its real counterpart exists.
		if (entry.getType() != FileType.FOLDER && getFile() == null) {
			return false;
		}
		return true;
	}

	@Override
	protected final boolean doIsWriteable() throws Exception {
		return false;
	}

	@Override
	protected final InputStream doGetInputStream(int bufferSize) throws Exception {
		FileObject file;
		if ((file = getFile()) != null) {
			return file.getContent().getInputStream(bufferSize);
		}
		return super.doGetInputStream(bufferSize);
	}

	@Override
	public final FileObject getFile() {
		// Returns null when the resolved file does not exist or any step throws, including when no
		// source location was set.
		try {
			String relativeName = getFileSystem().getRootName().getRelativeName(getName());
			FileObject file;
			if (!(file = ((ListingFileSystem)getFileSystem()).getSourceFile().resolveFile(relativeName)).exists()) {
				return null;
			}
			return file;
		} catch (Exception e) {
			return null;
		}
	}
}
