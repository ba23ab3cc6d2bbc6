/*
 * Static helpers around Commons VFS files: reading and setting timestamps, reading whole content,
 * expanding folders into their contents, re-checking existence, and encrypting or decrypting
 * strings through the VFS cryptor. copyTimestamps chains the timestamp helpers and treats creation
 * time as a best-effort extra that only local files get.
 */
package com.quabelix.antcommander.file;

import com.quabelix.io.LogManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.provider.local.LocalFile;
import org.apache.commons.vfs2.util.CryptorFactory;

public final class FileObjectUtils2 {

	public static long getLastModifiedTime(FileObject file) throws FileSystemException {
		try (FileContent content = file.getContent()) {
			return content.getLastModifiedTime();
		}
	}

	@SuppressWarnings("resource")
	public static void setLastModifiedTime(FileObject file, long millis) throws FileSystemException {
		try (FileContent content = file.getContent()) {
			content.setLastModifiedTime(millis);
		}
	}

	/**
	 * Zero and negative values are skipped, which also covers the -1 that getCreationTime returns
	 * when it cannot read a time; errors while setting are swallowed.
	 */
	public static void setCreationTime(FileObject file, long millis) {
		if (millis <= 0)
			return;
		if (!(file instanceof LocalFile))
			return; // Works only for local files
		try {
			Path path = file.getPath();
			Files.setAttribute(path, "creationTime", FileTime.fromMillis(millis));
		} catch (Exception e) {
			// Ignored
		}
	}

	/**
	 * Returns epoch milliseconds, or -1 for a non-local file, a missing attribute or any error.
	 */
	public static long getCreationTime(FileObject file) {
		try {
			if (!(file instanceof LocalFile))
				return -1; // works only on local files
			Path path = file.getPath();
			FileTime fileTime = (FileTime) Files.getAttribute(path, "creationTime");
			if (fileTime != null) {
				return fileTime.toMillis();
			}
		} catch (Exception e) {
			// Ignored
		}
		return -1;
	}

	public static boolean copyTimestamps(FileObject fromFile, FileObject toFile) {
		FileSystem fromSystem = fromFile.getFileSystem();
		FileSystem toSystem = toFile.getFileSystem();
		// Both sides must support last-modified times; otherwise nothing is copied and false is
		// returned.
		if (!fromSystem.hasCapability(Capability.GET_LAST_MODIFIED)
			|| !toSystem.hasCapability(Capability.SET_LAST_MODIFIED_FILE)) {
			return false; // lastModifiedTime cannot be get or set
		}
		try {
			// Refreshing before writing, then clearing caches and refreshing again, keeps the
			// target's cached state in step with the times just set.
			toFile.refresh();
			setLastModifiedTime(toFile, getLastModifiedTime(fromFile));
			setCreationTime(toFile, getCreationTime(fromFile));
			FileObjectUtils.clearCaches(toFile);
			toFile.refresh();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static byte[] readBytes(FileObject file) throws IOException {
		try (FileContent content = file.getContent()) {
			return content.getByteArray();
		}
	}

	public static FileObject[] expandFolders(FileObject[] files) {
		List<FileObject> results = new ArrayList<>();
		for (FileObject f : files) {
			if (FileObjectUtils.isDirectory(f)) {
				try {
					// A folder is replaced by whatever FileSelectors.ALL_SELECTOR finds under it;
					// if listing fails the error is logged and the folder itself is kept.
					results.addAll(List.of(f.findFiles(FileSelectors.ALL_SELECTOR)));
				} catch (IOException e) {
					LogManager.logError(e);
					results.add(f);
				}
			} else {
				results.add(f);
			}
		}
		return results.toArray(FileObject[]::new);
	}

	public static boolean refreshExists(FileObject fileObject) {
		try {
			// The refresh drops cached state so exists() asks the file system again; any
			// IOException counts as missing.
			fileObject.refresh();
			return fileObject.exists();
		} catch (IOException e) {
			return false;
		}
	}

	public static String decrypt2(String encryptedStr) {
		try {
			// Any failure yields null instead of an exception, so callers must check the result.
			return CryptorFactory.getCryptor().decrypt(encryptedStr);
		} catch (Exception e) {
			return null;
		}
	}

	public static String encrypt2(String str) {
		try {
			return CryptorFactory.getCryptor().encrypt(str);
		} catch (Exception e) {
			return null;
		}
	}
}
