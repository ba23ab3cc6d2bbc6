/*
 * Serves the "z" scheme: each compressed file opened through this provider is wrapped in a
 * ZFileSystem, and the provider reports one fixed, unmodifiable set of capabilities.
 */
package com.quabelix.antcommander.file.compressed;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.compressed.CompressedFileFileProvider;

/**
 * Provider of the "z" scheme; its capability set is shared with the XZ file system.
 */
public final class CompressedCapabilities extends CompressedFileFileProvider {

	/**
	 * Package-private and built once; getCapabilities hands out this same read-only collection on
	 * every call, so callers cannot add to it.
	 */
	static final Collection<Capability> CAPABILITIES = Collections.unmodifiableCollection(Arrays.asList(
			Capability.GET_LAST_MODIFIED, Capability.GET_TYPE, Capability.LIST_CHILDREN,
			Capability.READ_CONTENT, Capability.WRITE_CONTENT, Capability.URI, Capability.COMPRESS));

	@Override
	protected final FileSystem createFileSystem(final FileName name, final FileObject file,
			final FileSystemOptions fileSystemOptions) throws FileSystemException {
		// The name, file and options pass through unchanged.
		return new ZFileSystem(name, file, fileSystemOptions);
	}

	@Override
	public final Collection<Capability> getCapabilities() {
		return CAPABILITIES;
	}

}
