/*
 * Presents the single LZ4-compressed stream inside a container file as a VFS file, in either the
 * framed or the block LZ4 format. The first read inspects the stream header to pick the format and
 * keeps the result in a field, which later reads and writes reuse. A write that happens before any
 * read produces framed output.
 */
package com.quabelix.antcommander.file.compressed;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.compressors.lz4.BlockLZ4CompressorInputStream;
import org.apache.commons.compress.compressors.lz4.BlockLZ4CompressorOutputStream;
import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorInputStream;
import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorOutputStream;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.compressed.CompressedFileFileObject;

public final class Lz4FileObject extends CompressedFileFileObject<Lz4FileSystem> {

	/**
	 * Null until the first read detects the format; then true only for framed data and false for
	 * everything else, including data with no recognised signature.
	 */
	private Boolean framed;

	protected Lz4FileObject(final AbstractFileName name, final FileObject container, final Lz4FileSystem fileSystem) {
		super(name, container, fileSystem);
	}

	@Override
	protected final InputStream doGetInputStream(final int bufferSize) throws Exception {
		InputStream in = getContainer().getContent().getInputStream(bufferSize);
		if (framed == null) {
			String inData;
			try {
				inData = CompressorStreamFactory.detect(in);
			} catch (final CompressorException e) {
				// A CompressorException that wraps a cause is rethrown after the stream is closed.
				// One without a cause means no format matched, which is the expected outcome for
				// block data.
				if (e.getCause() != null) {
					in.close();
					throw e;
				}
				// No known signature: block format carries none.
				inData = null;
			} catch (final RuntimeException e) {
				in.close();
				throw e;
			}
			// Only an exact LZ4_FRAMED match selects framed; any other detected format also goes
			// to the block decoder.
			framed = CompressorStreamFactory.LZ4_FRAMED.equals(inData);
		}
		if (framed) {
			return new FramedLZ4CompressorInputStream(in);
		} else {
			return new BlockLZ4CompressorInputStream(in);
		}
	}

	@Override
	protected final OutputStream doGetOutputStream(final boolean bAppend) throws Exception {
		// The container is opened with append false whatever bAppend says, so every write replaces
		// the whole compressed file.
		OutputStream out = getContainer().getContent().getOutputStream(false);
		if (framed == null || framed) {
			return new FramedLZ4CompressorOutputStream(out);
		} else {
			return new BlockLZ4CompressorOutputStream(out);
		}
	}

}
