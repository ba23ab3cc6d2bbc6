/*
 * Maps the root folder to an IndexFolderFileObject and each other name to the existing cluster
 * copy at that index. The parent layer must be a ClusterFileObject, or the casts fail.
 */
package com.quabelix.antcommander.file.cluster;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;

/**
 * Represents the index file.
 *
 */
public final class IndexFileSystem extends AbstractFileSystem {

	protected IndexFileSystem(FileName rootName, FileObject parentLayer, FileSystemOptions fileSystemOptions) {
		super(rootName, parentLayer, fileSystemOptions);
	}

	@Override
	protected final FileObject createFile(AbstractFileName abstractFileName) throws Exception {
		if (abstractFileName.getType() == FileType.FOLDER && abstractFileName.getPath().equals("/")) {
			return new IndexFolderFileObject(abstractFileName, this, (ClusterFileObject) getParentLayer());
		} else {
			// Base name 1 with two existing copies returns the second copy itself; a non-numeric
			// name throws NumberFormatException and an index past the end an IOException.
			int index = Integer.parseInt(abstractFileName.getBaseName());
			if (index < ((ClusterFileObject) getParentLayer()).getExistingFiles().size()) {
				return ((ClusterFileObject) getParentLayer()).getExistingFiles().get(index);
			} else {
				throw new IOException("No file found at index " + index);
			}
		}
	}

	@Override
	protected final void addCapabilities(Collection<Capability> caps) {
		caps.addAll(IndexFileProvider.capabilities);
	}
}
