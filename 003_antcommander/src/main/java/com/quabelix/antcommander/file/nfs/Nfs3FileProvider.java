/*
 * Creates one Nfs3FileSystem per server root for NFS version 3 URIs, parsing names as URLs whose
 * port defaults to 2049.
 */
package com.quabelix.antcommander.file.nfs;

import java.util.Collection;
import java.util.List;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;
import org.apache.commons.vfs2.provider.GenericFileName;
import org.apache.commons.vfs2.provider.URLFileNameParser;

/**
 * Provider for NFS version 3 exports: nfs3://host/export/path, the first path segment being the
 * exported folder.
 */
public final class Nfs3FileProvider extends AbstractOriginatingFileProvider {

	/**
	 * Nfs3FileSystem.addCapabilities uses this same collection, so the provider and its file
	 * systems advertise the same operations. Adding a capability here makes VFS call the matching
	 * do method of Nfs3FileObject.
	 */
	static final Collection<Capability> CAPABILITIES = List.of(Capability.CREATE, Capability.DELETE,
			Capability.RENAME, Capability.GET_TYPE, Capability.LIST_CHILDREN, Capability.READ_CONTENT,
			Capability.WRITE_CONTENT, Capability.APPEND_CONTENT, Capability.GET_LAST_MODIFIED, Capability.URI);

	public Nfs3FileProvider() {
		// 2049 is the usual NFS port; it is used when the URI gives none.
		setFileNameParser(new URLFileNameParser(2049));
	}

	@Override
	protected final FileSystem doCreateFileSystem(FileName name, FileSystemOptions fileSystemOptions) {
		return new Nfs3FileSystem((GenericFileName) name, fileSystemOptions);
	}

	@Override
	public final Collection<Capability> getCapabilities() {
		return CAPABILITIES;
	}
}
