/*
 * Creates one Smb2FileSystem per server root for smb2 URIs, parsed as URLs with port 445 by
 * default. Each file system gets a SmbClientFactory bound to that root and its options, and builds
 * its smbj clients from that factory.
 */
package com.quabelix.antcommander.file.smb;

import java.util.Collection;
import java.util.List;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;
import org.apache.commons.vfs2.provider.GenericFileName;
import org.apache.commons.vfs2.provider.URLFileNameParser;

/**
 * Provider for SMB 2/3 shares through smbj: smb2://[user[:password]@]host[:port]/share/path.
 */
public final class Smb2FileProvider extends AbstractOriginatingFileProvider {

	/**
	 * Smb2FileSystem.addCapabilities uses this same collection, so the provider and its file
	 * systems advertise the same operations.
	 */
	static final Collection<Capability> CAPABILITIES = List.of(Capability.CREATE, Capability.DELETE,
			Capability.RENAME, Capability.GET_TYPE, Capability.LIST_CHILDREN, Capability.READ_CONTENT,
			Capability.WRITE_CONTENT, Capability.APPEND_CONTENT, Capability.GET_LAST_MODIFIED, Capability.URI);

	public Smb2FileProvider() {
		// 445 is the standard port for SMB over TCP; it is used when the URI names none.
		setFileNameParser(new URLFileNameParser(445));
	}

	@Override
	protected final FileSystem doCreateFileSystem(FileName name, FileSystemOptions fileSystemOptions) throws FileSystemException {
		GenericFileName rootName = (GenericFileName) name;
		// The factory keeps the root name and the options, so the file system can build a fresh
		// client each time it logs in again.
		return new Smb2FileSystem(rootName, new SmbClientFactory(rootName, fileSystemOptions), fileSystemOptions);
	}

	@Override
	public final Collection<Capability> getCapabilities() {
		return CAPABILITIES;
	}
}
