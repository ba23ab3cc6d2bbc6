/*
 * Presents the decompressed content of a Unix compress (.Z) container as a readable VFS file. Only
 * an input stream is supplied, produced by wrapping the container's stream in a Z decoder.
 */
package com.quabelix.antcommander.file.compressed;

import java.io.InputStream;

import org.apache.commons.compress.compressors.z.ZCompressorInputStream;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.compressed.CompressedFileFileObject;

public final class ZFileObject extends CompressedFileFileObject<ZFileSystem> {

	protected ZFileObject(final AbstractFileName name, final FileObject container, final ZFileSystem fileSystem) {
		super(name, container, fileSystem);
	}

	@Override
	protected final InputStream doGetInputStream(final int bufferSize) throws Exception {
		// The buffer size applies to the container's raw stream, not to the decoder.
		return new ZCompressorInputStream(getContainer().getContent().getInputStream(bufferSize));
	}

}
