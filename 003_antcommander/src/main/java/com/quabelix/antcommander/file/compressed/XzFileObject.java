/*
 * Presents the decompressed content of an XZ container file as a VFS file. Reads wrap the
 * container's input stream in an XZ decoder, and writes wrap its output stream in an XZ encoder.
 */
package com.quabelix.antcommander.file.compressed;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.compressed.CompressedFileFileObject;

public final class XzFileObject extends CompressedFileFileObject<XzFileSystem> {

	protected XzFileObject(AbstractFileName name, FileObject container, XzFileSystem fileSystem) {
		super(name, container, fileSystem);
	}

	@Override
	protected final InputStream doGetInputStream(final int bufferSize) throws Exception {
		// Decoding streams straight from the container; no format detection or caching takes
		// place.
		return new XZCompressorInputStream(getContainer().getContent().getInputStream(bufferSize));
	}

	@Override
	protected final OutputStream doGetOutputStream(final boolean bAppend) throws Exception {
		// bAppend is passed through to the container as given, unlike the LZ4 writer, which always
		// overwrites.
		return new XZCompressorOutputStream(getContainer().getContent().getOutputStream(bAppend));
	}

}
