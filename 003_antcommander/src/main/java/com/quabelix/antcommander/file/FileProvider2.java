package com.quabelix.antcommander.file;

import org.apache.commons.vfs2.FileObject;

/**
 * Gives access to the file object of a location, either a local or a remote file.
 */
public interface FileProvider2 {

	/**
	 * Implementations may return remote files, so callers must not expect a LocalFile.
	 */
	public FileObject getFile();

}
