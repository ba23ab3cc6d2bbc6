/*
 * Maps each VFS name under an NFS server to an Nfs3File, and serves type, listing, content and
 * changes through it. Every operation builds the Nfs3File again from the decoded path. The first
 * segment picks the export, which the shared Nfs3FileSystem mounts once and reuses. The rest of
 * the path is the location inside that export. Only the type of the server root can be read; every
 * other operation on it throws, because the root has no export.
 */
package com.quabelix.antcommander.file.nfs;

import com.emc.ecs.nfsclient.nfs.NfsSetAttributes;
import com.emc.ecs.nfsclient.nfs.NfsWriteRequest;
import com.emc.ecs.nfsclient.nfs.io.Nfs3File;
import com.emc.ecs.nfsclient.nfs.io.NfsFileInputStream;
import com.emc.ecs.nfsclient.nfs.io.NfsFileOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;

/**
 * A file or folder of an NFS export. The root of the server lists no exports.
 */
final class Nfs3FileObject extends AbstractFileObject<Nfs3FileSystem> {

	Nfs3FileObject(AbstractFileName name, Nfs3FileSystem fileSystem) {
		super(name, fileSystem);
	}

	/**
	 * Splits the decoded path after its leading slash: "/data/a/b" gives export "data" and export
	 * path "/a/b", and "/data" gives export "data" and export path "/". The empty path of the
	 * server root throws instead.
	 */
	private Nfs3File nfsFile() throws IOException {
		String path = getName().getPathDecoded().substring(1);
		if (path.isEmpty()) {
			throw new FileSystemException("No export in " + getName().getFriendlyURI());
		}
		String export = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
		String exportPath = path.contains("/") ? path.substring(path.indexOf('/')) : "/";
		return new Nfs3File(getAbstractFileSystem().getExport(export), exportPath);
	}

	@Override
	protected final FileType doGetType() throws Exception {
		// The server root has no export to ask, so it is reported as a folder without any server
		// call.
		if (getName().getPath().equals("/")) {
			return FileType.FOLDER;
		}
		Nfs3File file = nfsFile();
		if (!file.exists()) {
			return FileType.IMAGINARY;
		}
		return file.isDirectory() ? FileType.FOLDER : FileType.FILE;
	}

	@Override
	protected final String[] doListChildren() throws Exception {
		List<String> names = nfsFile().list();
		// Drops the . and .. entries so that VFS does not treat them as children.
		names.remove(".");
		names.remove("..");
		return names.toArray(new String[0]);
	}

	@Override
	protected final long doGetContentSize() throws Exception {
		return nfsFile().lengthEx();
	}

	@Override
	protected final long doGetLastModifiedTime() throws Exception {
		return nfsFile().lastModified();
	}

	@Override
	protected final InputStream doGetInputStream(int bufferSize) throws Exception {
		return new NfsFileInputStream(nfsFile());
	}

	@Override
	protected final OutputStream doGetOutputStream(boolean append) throws Exception {
		Nfs3File file = nfsFile();
		// A missing file is created first. An existing file is cut to size 0 unless appending, so
		// that a plain write never leaves old bytes after the new content.
		if (!file.exists()) {
			file.createNewFile();
		} else if (!append) {
			NfsSetAttributes empty = new NfsSetAttributes();
			empty.setSize(0L);
			file.setAttributes(empty);
		}
		// When appending, writes start at the current length; otherwise they start at offset 0.
		// FILE_SYNC asks the server to commit each write to stable storage.
		return new NfsFileOutputStream(file, append ? file.lengthEx() : 0, NfsWriteRequest.FILE_SYNC);
	}

	@Override
	protected final void doCreateFolder() throws Exception {
		nfsFile().mkdir();
	}

	@Override
	protected final void doDelete() throws Exception {
		nfsFile().delete();
	}

	@Override
	protected final void doRename(FileObject newFile) throws Exception {
		// The target's Nfs3File is built from the target's own name, so its export is taken from
		// the target path.
		nfsFile().renameTo(((Nfs3FileObject) newFile).nfsFile());
	}
}
