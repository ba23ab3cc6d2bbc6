/*
 * Exposes a VFS folder tree to the FTP server through IFileSystem, keeping each lookup inside the
 * account's root and, when the account has a filter, hiding files that do not match it. The FTP
 * layer passes untyped handles, which are cast to FileObject, and a null handle stands for the
 * root wherever the code checks for null. Lookups and listings go through resolveChild,
 * listChildren and insideRoot. The attribute getters go through private helpers that catch
 * IOException and return false or 0 instead. Every operation that changes files (touch, chmod,
 * rename, delete, mkdirs and writeFile) throws "Permission denied" when the account is read-only.
 */
package com.quabelix.filesshare.filter;

import com.guichaguri.minimalftp.Utils;
import com.guichaguri.minimalftp.api.IFileSystem;
import com.quabelix.io.LogManager;
import com.quabelix.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.NameScope;

import com.quabelix.filesshare.data.UserAccount;

/**
 * IFileSystem implemented for Vfs, optionally filtering the files of the share
 *
 */
public final class VfsFileSystem implements IFileSystem {

	/**
	 * Account settings; the constructor reads the filter, and the other methods only check
	 * isReadOnly.
	 */
	private final UserAccount shareConfig;
	/**
	 * Top of the visible tree, the fallback for null handles, and the boundary that insideRoot
	 * checks against.
	 */
	private final FileObject root;
	/**
	 * Stays null when the account filter is blank, which turns filtering off in both listChildren
	 * and resolveChild.
	 */
	private FileSearchSelector fileFilter; 

	public VfsFileSystem(UserAccount share, FileObject root) throws IOException {
		this.shareConfig = share;
		this.root = root;
		if (StringUtils.isNotBlank(share.getFilter())) {
			fileFilter = new FileSearchSelector();
			// The account filter is joined to a fixed leading expression before FileSearchSelector
			// parses it.
			fileFilter.setPattern("/ & " + share.getFilter());
		}
	}

	private boolean fileExists(FileObject file) {
		if (file == null) file = root;
		try {
			return file.exists();
		} catch (IOException e) {
			return false;
		}
	}

	private boolean isFolder(FileObject file) {
		if (file == null) file = root;
		try {
			return file.isFolder();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Builds Unix-style mode bits where 8, 7 and 6 are owner read, write and execute, so a
	 * readable, writable, non-executable file gives octal 0600; group and other bits are never
	 * set.
	 */
	private int permissionBits(FileObject file) {
		if (file == null) file = root;
		int bits = 0;
		try {
			bits = Utils.setPermission(bits, 8, file.isReadable());
			// A read-only account reports no write bit even when the underlying file is writable.
			bits = Utils.setPermission(bits, 7, file.isWriteable() && !shareConfig.isReadOnly());
			bits = Utils.setPermission(bits, 6, file.isExecutable());
		} catch (IOException ex) {
			// Keep the permissions read so far
		}
		return bits;
	}

	private long fileSize(FileObject file) {
		if (file == null) file = root;
		try {
			return file.getContent().getSize();
		} catch (IOException e) {
			return 0;
		}
	}

	private long lastModifiedTime(FileObject file) {
		if (file == null) file = root;
		try {
			return file.getContent().getLastModifiedTime();
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * Returns the children of a folder, passing them through the filter via findFiles when one is
	 * set; a non-folder throws, and any failure while listing is logged and rethrown as
	 * IOException.
	 */
	private FileObject[] listChildren(FileObject file) throws IOException {
		if (file == null) file = root;
		if (file.isFolder()) {
			try {
				return fileFilter == null ? file.getChildren() : file.findFiles(fileFilter);
			} catch (Exception ex) {
				LogManager.logError(ex);
				throw new IOException(ex);
			}
		} else {
			throw new IOException("Not a directory");
		}
	}

	/**
	 * Resolves name under file and rejects paths that leave the root. It returns null for a file
	 * that the filter excludes or cannot evaluate. Folders skip the filter, so subfolders stay
	 * reachable whatever the pattern.
	 */
	private FileObject resolveChild(FileObject file, String name) throws IOException {
		if (file == null) file = root;
		// Containment is checked before filtering, so a name such as ../other that resolves above
		// the root throws FileNotFoundException rather than returning null.
		FileObject child = insideRoot(file.resolveFile(name));
		if (fileFilter == null || child.isFolder()) return child;
		try {
			if (fileFilter.includeFile(FileSelectors.createSelectInfo(file, child))) {
				return child;
			} else {
				return null;
			}
		} catch (Exception ex) {
			LogManager.logError(ex);
			return null;
		}
	}

	/**
	 * DESCENDENT_OR_SELF accepts the root itself and anything below it, comparing names only
	 * without touching the file system.
	 */
	private FileObject insideRoot(FileObject file) throws IOException {
		if (!root.getName().isDescendent(file.getName(), NameScope.DESCENDENT_OR_SELF)) {
			throw new FileNotFoundException("No permission to access this file");
		}
		return file;
	}

	@Override
	public void touch(Object file, long time) throws IOException {
		FileObject fileO = (FileObject) file;
		if (shareConfig.isReadOnly()) throw new IOException("Permission denied");
		fileO.getContent().setLastModifiedTime(time);
	}

	@Override
	public void chmod(Object file, int permissions) throws IOException {
		FileObject fileO = (FileObject) file;
		if (shareConfig.isReadOnly()) throw new IOException("Permission denied");
		boolean r = Utils.hasPermission(permissions, 8);
		boolean w = Utils.hasPermission(permissions, 7);
		boolean x = Utils.hasPermission(permissions, 6);

		boolean rOther = Utils.hasPermission(permissions, 2);
		boolean wOther = Utils.hasPermission(permissions, 1);
		boolean xOther = Utils.hasPermission(permissions, 0);

		// ownerOnly is true when the owner and other bits differ; e.g. mode 0644 gives
		// setReadable(true, false), setWritable(true, true) and setExecutable(false, false), and
		// group bits are ignored.
		fileO.setReadable(r, r != rOther);
		fileO.setWritable(w, w != wOther);
		fileO.setExecutable(x, x != xOther);
	}

	@Override
	public void rename(Object from, Object to) throws IOException {
		FileObject fileFrom = (FileObject) from;
		FileObject fileTo = (FileObject) to;
		if (shareConfig.isReadOnly()) throw new IOException("Permission denied");
		fileFrom.moveTo(fileTo);
	}

	@Override
	public void delete(Object file) throws IOException {
		FileObject fileO = (FileObject) file;
		if (shareConfig.isReadOnly()) throw new IOException("Permission denied");
		fileO.deleteAll();
	}

	@Override
	public void mkdirs(Object directory) throws IOException {
		FileObject fileO = (FileObject) directory;
		if (shareConfig.isReadOnly()) throw new IOException("Permission denied");
		fileO.createFolder();
	}

	@Override
	public OutputStream writeFile(Object file, long offset) throws IOException {
		FileObject fileO = (FileObject) file;
		if (shareConfig.isReadOnly()) throw new IOException("Permission denied");
		// Appends only when the resume offset equals the current size, e.g. offset 1000 on a
		// 1000-byte file; offset 0 or any other value opens a non-appending stream that starts at
		// the beginning.
		boolean append = offset > 0L && offset == fileO.getContent().getSize();
		return fileO.getContent().getOutputStream(append);
	}

	@Override
	public InputStream readFile(Object file, long offset) throws IOException {
		FileObject fileO = (FileObject) file;
		InputStream in = fileO.getContent().getInputStream();
		// Moves the stream to the resume offset before handing it to the caller.
		if (offset > 0L) in.skip(offset);
		return in;
	}

	@Override
	public Object findFile(Object directory, String name) throws IOException {
		FileObject dirO = (FileObject) directory;
		// May return null when the filter hides the child.
		return resolveChild(dirO, name);
	}

	@Override
	public Object findFile(String path) throws IOException {
		// Resolves the path against the root and refuses results outside it.
		return insideRoot(root.resolveFile(path));
	}

	@Override
	public Object[] listFiles(Object directory) throws IOException {
		FileObject dirO = (FileObject) directory;
		return listChildren(dirO);
	}

	@Override
	public Object getParent(Object file) throws IOException {
		FileObject fileO = (FileObject) file;
		if (fileO == null) fileO = root;
		// Names rather than object identity are compared, so the parent of the root is refused
		// even when reached through a different FileObject for the same path.
		if (fileO.getName().equals(root.getName())) throw new FileNotFoundException("No permission to access this file");
		return fileO.getParent();
	}

	@Override
	public String getGroup(Object file) {
		return "-";
	}

	@Override
	public String getOwner(Object file) {
		return "-";
	}

	@Override
	public String getName(Object file) {
		FileObject fileO = (FileObject) file;
		if (fileO == null) fileO = root;
		return fileO.getName().getBaseName();
	}

	@Override
	public int getHardLinks(Object file) {
		FileObject fileO = (FileObject) file;
		return isFolder(fileO) ? 3 : 1;
	}

	@Override
	public long getLastModified(Object file) {
		return lastModifiedTime((FileObject) file);
	}

	@Override
	public long getSize(Object file) {
		return fileSize((FileObject) file);
	}

	@Override
	public int getPermissions(Object file) {
		return permissionBits((FileObject) file);
	}

	@Override
	public boolean isDirectory(Object file) {
		return isFolder((FileObject) file);
	}

	@Override
	public boolean exists(Object file) {
		return fileExists((FileObject) file);
	}

	@Override
	public String getPath(Object file) {
		FileObject fileO = (FileObject) file;
		if (fileO == null) fileO = root;
		// Paths shown to clients are made relative to the root by FileDisplayNames.
		return FileDisplayNames.getRelativePath(fileO, root);
	}

	@Override
	public Object getRoot() {
		return root;
	}
}
