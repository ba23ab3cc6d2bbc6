/*
 * Keeps the mounted exports of one NFS server for its Nfs3FileObjects. getExport mounts an export
 * the first time any object asks for it and hands back the same client after that. Closing the
 * communication link forgets every mount, so the next use mounts again. Both methods lock this
 * object, so the map is changed under one lock.
 */
package com.quabelix.antcommander.file.nfs;

import com.emc.ecs.nfsclient.nfs.nfs3.Nfs3;
import com.emc.ecs.nfsclient.rpc.CredentialUnix;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;
import org.apache.commons.vfs2.provider.GenericFileName;

/**
 * One NFS server; each export is mounted on first use.
 */
final class Nfs3FileSystem extends AbstractFileSystem {

	/**
	 * Maps an export name to its mounted client. Entries stay until the link is closed.
	 */
	private final Map<String, Nfs3> exports = new HashMap<>();

	Nfs3FileSystem(GenericFileName rootName, FileSystemOptions fileSystemOptions) {
		super(rootName, null, fileSystemOptions);
	}

	@Override
	protected final void addCapabilities(Collection<Capability> caps) {
		caps.addAll(Nfs3FileProvider.CAPABILITIES);
	}

	@Override
	protected final FileObject createFile(AbstractFileName name) {
		return new Nfs3FileObject(name, this);
	}

	final synchronized Nfs3 getExport(String export) throws IOException {
		Nfs3 nfs = exports.get(export);
		if (nfs == null) {
			// Mounts "/" + export on the host of the root name, so export "data" mounts "/data".
			nfs = new Nfs3(((GenericFileName) getRootName()).getHostName(), "/" + export, new CredentialUnix(), 3);
			exports.put(export, nfs);
		}
		return nfs;
	}

	@Override
	protected final synchronized void doCloseCommunicationLink() {
		// This only drops the clients; the next getExport mounts the export again.
		exports.clear();
	}
}
