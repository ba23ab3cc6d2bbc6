/*
 * Creates a ListingFileSystem over a listing file and remembers each one by its root name, so
 * parseUri can ask it which URIs are folders.
 */
package com.quabelix.antcommander.file.listing;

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

public final class ListingFileProvider extends AbstractLayeredFileProvider {
	/**
	 * Only read capabilities are listed, and ListingFileSystem reports the same set.
	 */
	static final Collection<Capability> CAPABILITIES = Arrays.asList(Capability.GET_TYPE, Capability.DIRECTORY_READ_CONTENT,
			Capability.GET_LAST_MODIFIED, Capability.LIST_CHILDREN, Capability.URI);
	private Map<FileName,ListingFileSystem> fileSystems = new HashMap<>();

	@Override
	protected final FileSystem doCreateFileSystem(String scheme, FileObject file, FileSystemOptions fileSystemOptions)
			throws FileSystemException {
		// The root is the folder / inside the listing file; it is the map key, so any later name
		// finds the same system through getRoot.
		LayeredFileName name = new LayeredFileName(scheme, file.getName(), "/", FileType.FOLDER);
		ListingFileSystem system = new ListingFileSystem(name, file, fileSystemOptions);
		fileSystems.put(name, system);
		return system;
	}

	@Override
	public final Collection<Capability> getCapabilities() {
		return CAPABILITIES;
	}

	@Override
	public final FileName parseUri(FileName root, String uri) throws FileSystemException {
		if (root == null) {
			return super.parseUri(root, uri);
		}
		ListingFileSystem fileSystem;
		if ((fileSystem = fileSystems.get(root.getRoot())) == null || getFileNameParser() == null) {
			return super.parseUri(root, uri);
		}
		// A URI matching a known folder, with spaces encoded or with a slash added, gets a
		// trailing slash so the parser types it FOLDER and ListingFileSystem.createFile looks it
		// up among folder entries.
		if (fileSystem.hasUri(uri.replace(" ", "%20")) || fileSystem.hasUri(uri + "/")) {
			uri = uri + "/";
		}
		return getFileNameParser().parseUri(getContext(), root, uri);
	}
}
