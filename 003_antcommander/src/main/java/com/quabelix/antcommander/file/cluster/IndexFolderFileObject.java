/*
 * Root folder of an index file system that cannot be written and has one child per existing copy
 * of the cluster file. Copies are counted on every listing, so the names follow files appearing or
 * disappearing.
 */
package com.quabelix.antcommander.file.cluster;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;

/**
 * Represents the folder in the index file.
 *
 */
public final class IndexFolderFileObject extends AbstractFileObject<IndexFileSystem> {

	private ClusterFileObject clusterFile;

	protected IndexFolderFileObject(final AbstractFileName name, final IndexFileSystem fileSystem, ClusterFileObject clusterFile) {
		super(name, fileSystem);
		this.clusterFile = clusterFile;
	}

	@Override
	protected final long doGetContentSize() throws Exception {
		return 0;
	}

	@Override
	protected final FileType doGetType() throws Exception {
		return FileType.FOLDER;
	}

	@Override
	protected final String[] doListChildren() throws Exception {
		List<String> children = new ArrayList<>();
		// Three existing copies list 0, 1 and 2, which IndexFileSystem resolves back to those
		// copies.
		for (int i = 0; i < clusterFile.getExistingFiles().size(); i++) {
			children.add(String.valueOf(i));
		}
		return children.toArray(String[]::new);
	}

	@Override
	protected final long doGetLastModifiedTime() throws Exception {
		return -1;
	}

	@Override
	protected final boolean doIsWriteable() throws Exception {
		return false;
	}

	@Override
	protected final boolean doIsReadable() throws Exception {
		return true;
	}

	public final ClusterFileObject getClusterFile() {
		return clusterFile;
	}
}
