/*
 * Holds the smbj client, the session and the connected shares of one SMB server for its
 * Smb2FileObjects. getShare logs in on first use and connects each share once. Closing the
 * communication link drops them all, so the next getShare logs in again with a new client. Both
 * methods lock this object, so these fields change together under one lock.
 */
package com.quabelix.antcommander.file.smb;

import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;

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
 * One SMB server; the first path segment is the share. The session opens on first use.
 */
final class Smb2FileSystem extends AbstractFileSystem {

	private final SmbClientFactory clientFactory;
	private ConfiguredSmbClient client;
	/**
	 * The session is null before the first getShare and after the link is closed. A null session
	 * makes getShare log in again.
	 */
	private Session session;
	/**
	 * Maps a share name to its connected share. Entries are valid only for the current session and
	 * are cleared with it.
	 */
	private final Map<String, DiskShare> shares = new HashMap<>();

	Smb2FileSystem(GenericFileName rootName, SmbClientFactory clientFactory, FileSystemOptions fileSystemOptions) {
		super(rootName, null, fileSystemOptions);
		this.clientFactory = clientFactory;
	}

	@Override
	protected final void addCapabilities(Collection<Capability> caps) {
		caps.addAll(Smb2FileProvider.CAPABILITIES);
	}

	@Override
	protected final FileObject createFile(AbstractFileName name) {
		return new Smb2FileObject(name, this);
	}

	final synchronized DiskShare getShare(String name) throws IOException {
		if (session == null) {
			// A client that was left without a session is closed before a new client replaces it.
			if (client != null) {
				client.close();
				client = null;
			}
			client = (ConfiguredSmbClient) clientFactory.createClient();
			session = client.login();
		}
		DiskShare share = shares.get(name);
		if (share == null) {
			share = (DiskShare) session.connectShare(name);
			shares.put(name, share);
		}
		return share;
	}

	@Override
	protected final synchronized void doCloseCommunicationLink() {
		// Shares and session are simply forgotten; only the client is closed.
		shares.clear();
		session = null;
		if (client != null) {
			client.close();
			client = null;
		}
	}
}
