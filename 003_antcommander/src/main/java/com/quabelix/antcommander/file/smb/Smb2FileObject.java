/*
 * Maps each VFS name under an SMB server to a path in a DiskShare of the shared Smb2FileSystem.
 * The first path segment names the share, and the rest, with backslashes, is the path inside it.
 * Each operation asks the share afresh; the file system connects the share on first use and keeps
 * it. Streams wrap an smbj File handle, which is closed together with the stream.
 */
package com.quabelix.antcommander.file.smb;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;

/**
 * A file or folder of an SMB share. The root of the server lists no shares.
 */
final class Smb2FileObject extends AbstractFileObject<Smb2FileSystem> {

	Smb2FileObject(AbstractFileName name, Smb2FileSystem fileSystem) {
		super(name, fileSystem);
	}

	/** The share: first segment of the path, empty for the server root. */
	private String shareName() {
		String path = getName().getPath().substring(1);
		return path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
	}

	/** The path inside the share, with '\' separators; empty for the share itself. */
	private String sharePath() {
		// For "/docs/a/b.txt" this gives "a\b.txt". For "/docs" it gives "".
		String path = getName().getPath().substring(1);
		return path.contains("/") ? path.substring(path.indexOf('/') + 1).replace('/', '\\') : "";
	}

	/**
	 * Throws for the server root, which has no share, before any connection or login is made.
	 */
	private DiskShare share() throws IOException {
		if (shareName().isEmpty()) {
			throw new FileSystemException("No share in " + getName().getFriendlyURI());
		}
		return getAbstractFileSystem().getShare(shareName());
	}

	@Override
	protected final FileType doGetType() throws Exception {
		// The server root and the top level of each share count as folders without any server
		// call.
		if (shareName().isEmpty() || sharePath().isEmpty()) {
			return FileType.FOLDER;
		}
		DiskShare share = share();
		// Folders are tested first. A path that is neither a folder nor a file is IMAGINARY, which
		// VFS treats as not existing.
		if (share.folderExists(sharePath())) {
			return FileType.FOLDER;
		}
		return share.fileExists(sharePath()) ? FileType.FILE : FileType.IMAGINARY;
	}

	@Override
	protected final String[] doListChildren() throws Exception {
		List<String> names = new ArrayList<>();
		// share() throws for the server root. For a share, the empty share path lists its top
		// level.
		for (FileIdBothDirectoryInformation info : share().list(sharePath())) {
			if (!info.getFileName().equals(".") && !info.getFileName().equals("..")) {
				names.add(info.getFileName());
			}
		}
		return names.toArray(new String[0]);
	}

	@Override
	protected final long doGetContentSize() throws Exception {
		// The end of file is the byte length of the content.
		return information().getStandardInformation().getEndOfFile();
	}

	@Override
	protected final long doGetLastModifiedTime() throws Exception {
		// The last write time is converted to epoch milliseconds, the unit VFS expects.
		return information().getBasicInformation().getLastWriteTime().toEpochMillis();
	}

	private FileAllInformation information() throws IOException {
		return share().getFileInformation(sharePath());
	}

	@Override
	protected final InputStream doGetInputStream(int bufferSize) throws Exception {
		// Opens an existing file for reading only, and FILE_OPEN fails when the file is missing.
		// Full share access lets other handles read, write or delete the file meanwhile.
		File file = share().openFile(sharePath(), EnumSet.of(AccessMask.GENERIC_READ), null,
				SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
		// Closes the stream first and then the smbj handle, so the handle lives exactly as long as
		// the stream.
		return new FilterInputStream(file.getInputStream()) {
			@Override
			public void close() throws IOException {
				super.close();
				file.close();
			}
		};
	}

	@Override
	protected final OutputStream doGetOutputStream(boolean append) throws Exception {
		// When appending, FILE_OPEN_IF opens or creates the file and keeps its content. Otherwise
		// FILE_OVERWRITE_IF creates the file or empties it.
		File file = share().openFile(sharePath(), EnumSet.of(AccessMask.GENERIC_WRITE), null,
				SMB2ShareAccess.ALL, append ? SMB2CreateDisposition.FILE_OPEN_IF : SMB2CreateDisposition.FILE_OVERWRITE_IF, null);
		// Passing append to getOutputStream makes writes start at the end of the file when
		// appending. Closing the stream also closes the handle.
		return new FilterOutputStream(file.getOutputStream(append)) {
			@Override
			public void close() throws IOException {
				super.close();
				file.close();
			}
		};
	}

	@Override
	protected final void doCreateFolder() throws Exception {
		share().mkdir(sharePath());
	}

	@Override
	protected final void doDelete() throws Exception {
		// Folders and files need different SMB calls. With false, rmdir does not delete a folder's
		// content recursively.
		if (getType() == FileType.FOLDER) {
			share().rmdir(sharePath(), false);
		} else {
			share().rm(sharePath());
		}
	}

	@Override
	protected final void doRename(FileObject newFile) throws Exception {
		// Renaming needs a handle opened with DELETE access, and the try block closes that handle
		// afterwards. Only the target's share path is passed, so the new name is taken inside this
		// share.
		try (DiskEntry entry = share().open(sharePath(), EnumSet.of(AccessMask.DELETE, AccessMask.GENERIC_READ), null,
				SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null)) {
			entry.rename(((Smb2FileObject) newFile).sharePath());
		}
	}
}
