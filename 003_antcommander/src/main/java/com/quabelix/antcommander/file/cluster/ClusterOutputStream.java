/*
 * Duplicates every written byte to one output stream per cluster copy. Existing copies are
 * targeted; if none exists, all copies are, with missing parent folders created first.
 */
package com.quabelix.antcommander.file.cluster;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.FileObject;

/**
 * OutputStream for cluster file system
 *
 */
public final class ClusterOutputStream extends OutputStream {
	
	private List<OutputStream> streams = new ArrayList<>();
	
	public ClusterOutputStream(ClusterFileObject fileObject, boolean append) throws IOException {
		this(fileObject, append, 4096);
	}
	
	private ClusterOutputStream(ClusterFileObject fileObject, boolean append, int bufferSize) throws IOException {
		List<FileObject> files = fileObject.getExistingFiles();
		if (files.isEmpty()) {
			files = fileObject.getFiles();
		}
		try {
			for (FileObject file : files) {
				if (!file.getParent().exists()) {
					file.getParent().createFolder();
				}
				OutputStream stream = file.getContent().getOutputStream(append, 4096);
				streams.add(stream);
			}
		} catch (IOException | RuntimeException e) {
			// A failure opening one stream closes those already opened before rethrowing, with
			// close errors suppressed onto it.
			try {
				close();
			} catch (IOException suppressed) {
				e.addSuppressed(suppressed);
			}
			throw e;
		}
	}

	@Override
	public final void write(int b) throws IOException {
		for (OutputStream stream : streams) {
			stream.write(b);
		}
	}

	@Override
	public final void flush() throws IOException {
		for (OutputStream stream : streams) {
			stream.flush();
		}
	}

	@Override
	public final void close() throws IOException {
		IOException failure = null;
		// Every stream gets a close attempt; the first error is thrown with later ones added as
		// suppressed.
		for (OutputStream stream : streams) {
			try {
				stream.close();
			} catch (IOException e) {
				if (failure == null) {
					failure = e;
				} else {
					failure.addSuppressed(e);
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}
}
