/*
 * Builds the VFS file system for LZ4 files: it reports the LZ4 capability set and creates one
 * Lz4FileObject per name, each backed by the parent-layer file that holds the compressed bytes.
 */
package com.quabelix.antcommander.file.compressed;

import java.util.Collection;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.compressed.CompressedFileFileSystem;

public final class Lz4FileSystem extends CompressedFileFileSystem {

	protected Lz4FileSystem(final FileName rootName, final FileObject parentLayer, final FileSystemOptions fileSystemOptions) {
		super(rootName, parentLayer, fileSystemOptions);
	}

	@Override
	protected final void addCapabilities(final Collection<Capability> caps) {
		// Uses Lz4Capabilities rather than the CompressedCapabilities set that the Xz and Z file
		// systems use.
		caps.addAll(Lz4Capabilities.CAPABILITIES);
	}

	@Override
	protected final FileObject createFile(final AbstractFileName name) throws FileSystemException {
		// Every file object gets the parent layer as its container, so each name decodes the same
		// compressed file.
		return new Lz4FileObject(name, this.getParentLayer(), this);
	}

}
