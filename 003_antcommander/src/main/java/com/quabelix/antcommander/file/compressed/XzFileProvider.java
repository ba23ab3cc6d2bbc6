/*
 * Serves the xz scheme as a compressed-file provider: each compressed file it opens gets its own
 * XzFileSystem, and the provider reports the capability set shared through CompressedCapabilities.
 */
package com.quabelix.antcommander.file.compressed;

import java.util.Collection;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.compressed.CompressedFileFileProvider;

/**
 * Provider of the "xz" scheme.
 */
public final class XzFileProvider extends CompressedFileFileProvider {

	@Override
	protected final FileSystem createFileSystem(final FileName name, final FileObject file,
			final FileSystemOptions fileSystemOptions) throws FileSystemException {
		// The base class passes in the compressed file and the root name it built for it, so the
		// new file system reads its content through that file.
		return new XzFileSystem(name, file, fileSystemOptions);
	}

	@Override
	public final Collection<Capability> getCapabilities() {
		return CompressedCapabilities.CAPABILITIES;
	}

}
