/*
 * Supplies the layered VFS provider that mounts a bookmark file system on top of another file.
 * Each file system gets a folder-type root name made from the scheme and the underlying file's
 * name. The LayeredFileSystem then reads its bookmark tree from that underlying file.
 */
package com.quabelix.antcommander.file.bookmark;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractLayeredFileProvider;
import org.apache.commons.vfs2.provider.LayeredFileName;

/**
 * Layered FileProvider based on a properties file
 */
public final class LayeredFileProvider extends AbstractLayeredFileProvider {
	/**
	 * These are the capabilities the provider reports, including create, delete and rename, which
	 * BookmarkFileObject carries out by editing the tree. The file system instance adds
	 * ModelFileProvider.CAPABILITIES instead of this set.
	 */
	private static Collection<Capability> CAPABILITIES = Arrays.asList(Capability.GET_TYPE, Capability.DIRECTORY_READ_CONTENT, Capability.GET_LAST_MODIFIED,
			Capability.LAST_MODIFIED, Capability.LIST_CHILDREN, Capability.URI, Capability.READ_CONTENT, Capability.WRITE_CONTENT,
			Capability.CREATE, Capability.DELETE, Capability.RENAME);

	public LayeredFileProvider() {
		super();
	}

	@Override
	protected final FileSystem doCreateFileSystem(String scheme, FileObject file, FileSystemOptions fileSystemOptions) throws FileSystemException {
		// Create FileName
		LayeredFileName name = new LayeredFileName(scheme, file.getName(), "/", FileType.FOLDER);
		// Create file system
		FileSystem fileSystem = new LayeredFileSystem(name, file, fileSystemOptions);
		return fileSystem;
	}

	@Override
	public final Collection<Capability> getCapabilities() {
		return CAPABILITIES;
	}

}
