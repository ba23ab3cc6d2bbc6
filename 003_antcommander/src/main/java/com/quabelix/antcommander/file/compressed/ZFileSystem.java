/*
 * Builds the VFS file system for .Z files, using the shared compressed-file capabilities and one
 * ZFileObject per name, each backed by the parent-layer file.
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

public final class ZFileSystem extends CompressedFileFileSystem {

	protected ZFileSystem(final FileName rootName, final FileObject parentLayer, final FileSystemOptions fileSystemOptions) {
		super(rootName, parentLayer, fileSystemOptions);
	}

	@Override
	protected final void addCapabilities(final Collection<Capability> caps) {
		// Uses the same capability set as XZ, even though ZFileObject supplies only an input
		// stream.
		caps.addAll(CompressedCapabilities.CAPABILITIES);
	}

	@Override
	protected final FileObject createFile(AbstractFileName name) throws FileSystemException {
		// The parent layer is passed as the container that each object decodes.
		return new ZFileObject(name, this.getParentLayer(), this);
	}

}
