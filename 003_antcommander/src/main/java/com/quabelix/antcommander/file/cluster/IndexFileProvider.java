/*
 * Layers a scheme over a cluster file object whose root folder lists the cluster's existing copies
 * by position, as names 0, 1, 2 and so on. It offers a fixed read-only capability set that
 * IndexFileSystem also reports. It remembers the file systems it creates so relative names under
 * them are parsed by the provider's parser.
 */
package com.quabelix.antcommander.file.cluster;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractLayeredFileProvider;
import org.apache.commons.vfs2.provider.LayeredFileName;

/**
 * Provider listing the existing files of a cluster by their index.
 *
 */
public final class IndexFileProvider extends AbstractLayeredFileProvider {

	/**
	 * Shared with IndexFileSystem.addCapabilities; no write capability is listed.
	 */
	static final Collection<Capability> capabilities = Arrays.asList(Capability.GET_TYPE,
			Capability.DIRECTORY_READ_CONTENT, Capability.GET_LAST_MODIFIED, Capability.LIST_CHILDREN, Capability.URI);
	private Map<FileName, IndexFileSystem> fileSystems = new HashMap<>();

	@Override
	protected final FileSystem doCreateFileSystem(String scheme, FileObject fileObject, FileSystemOptions fileSystemOptions) throws FileSystemException {
		LayeredFileName rootName = new LayeredFileName(scheme, fileObject.getName(), "/", FileType.FOLDER);
		IndexFileSystem fileSystem = new IndexFileSystem(rootName, fileObject, fileSystemOptions);
		fileSystems.put(rootName, fileSystem);
		return fileSystem;
	}

	@Override
	public final Collection<Capability> getCapabilities() {
		return capabilities;
	}

	@Override
	public final FileName parseUri(FileName baseFile, String uri) throws FileSystemException {
		if (baseFile == null) {
			return super.parseUri(baseFile, uri);
		}
		// Only roots created by this provider get the file name parser; unknown roots fall back to
		// the layered default.
		IndexFileSystem fileSystem = fileSystems.get(baseFile.getRoot());
		if (fileSystem != null && getFileNameParser() != null) {
			return getFileNameParser().parseUri(getContext(), baseFile, uri);
		} else {
			return super.parseUri(baseFile, uri);
		}
	}
}
