/*
 * Layers the cluster scheme over a cluster file, building each file system from that file's root
 * list and remembering it by root name. Names relative to a remembered cluster root are parsed
 * with the provider's file name parser; others fall back to the layered default.
 */
package com.quabelix.antcommander.file.cluster;

import com.quabelix.antcommander.file.FileObjectNames;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileNotFoundException;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractLayeredFileProvider;
import org.apache.commons.vfs2.provider.LayeredFileName;

/**
 * Provider for cluster files.
 * The cluster file contains the locations of the actual files.
 *
 */
public final class ClusterFileProvider extends AbstractLayeredFileProvider {

	private Collection<Capability> capabilities;
	/**
	 * Lets parseUri recognise names under roots this provider created.
	 */
	private Map<FileName, ClusterFileSystem> fileSystems = new HashMap<>();

	@Override
	protected final FileSystem doCreateFileSystem(String scheme, FileObject fileObject, FileSystemOptions fileSystemOptions) throws FileSystemException {
		LayeredFileName rootName = new LayeredFileName(scheme, fileObject.getName(), "/", FileType.FOLDER);
		// A missing cluster file fails before any file system is created or registered.
		if (!fileObject.exists()) {
			throw new FileNotFoundException("Cluster file not found: " + FileObjectNames.getDisplayName(fileObject));
		}
		ClusterFileSystem fileSystem = new ClusterFileSystem(rootName, fileObject, fileSystemOptions);
		fileSystems.put(rootName, fileSystem);
		return fileSystem;
	}

	@Override
	public final Collection<Capability> getCapabilities() {
		if (capabilities == null) {
			// Built lazily and reused; every capability is advertised here, while each
			// ClusterFileSystem narrows its own set from its roots.
			capabilities = List.of(Capability.values());
		}
		return capabilities;
	}

	@Override
	public final FileName parseUri(FileName baseFile, String uri) throws FileSystemException {
		if (baseFile == null) {
			return super.parseUri(baseFile, uri);
		}
		// Roots are compared by the base name's root, so any name inside a created cluster
		// matches.
		ClusterFileSystem fileSystem = fileSystems.get(baseFile.getRoot());
		if (fileSystem != null && getFileNameParser() != null) {
			return getFileNameParser().parseUri(getContext(), baseFile, uri);
		} else {
			return super.parseUri(baseFile, uri);
		}
	}
}
