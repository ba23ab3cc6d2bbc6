/*
 * Static helpers that read, cache and format file sizes and modification times, and that decide
 * which folders a repository scan may descend into. Sizes, times, folder flags, readability and
 * symlink status are each memoised in a map keyed by FileObject or FileName. clearCaches resets
 * only the folder, size and time maps. The traversal selector at the end plugs isCleanableDir into
 * a VFS folder walk, which in turn relies on the accessibility and symlink checks.
 */
package com.quabelix.antcommander.m2repocleaner;

import com.quabelix.io.LogManager;
import com.quabelix.ui.UIUtils;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.DateUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.spi.FileSystemProvider;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.filechooser.FileSystemView;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelectInfo;
import org.apache.commons.vfs2.FileSelector;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.provider.local.LocalFile;

/**
 * Static class to manage Repository files
 */
public final class RepoFileUtils {
	/**
	 * Marks a size that could not be read; formatBytes prints it as "-".
	 */
	private static Long unknownSize = Long.valueOf(-1);
	private static Map<FileObject, Boolean> folderCache = CollectionUtils.createWeakCache(100);
	private static Map<FileName, Long> sizeCache = CollectionUtils.createWeakCache(100);
	private static Map<FileName, LocalDateTime> modifiedCache = CollectionUtils.createWeakCache(100);
	private static Map<FileObject, Boolean> readableCache = CollectionUtils.createWeakCache(100);
	private static Map<FileObject, Boolean> symlinkCache = CollectionUtils.createWeakCache(100);
	/**
	 * Created on first use with exactly one fraction digit.
	 */
	private static NumberFormat sizeFormat;
	private static final NumberFormat integerFormat = NumberFormat.getInstance();
	public static final DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM);

	public static String formatTotalSize(List<FileObject> files) {
		long totalSize = totalSize(files.toArray(new FileObject[0]));
		return formatBytes(totalSize);
	}

	/**
	 * Skips folders and any size that is not positive. For sizes 10, -1 and 5 the total is 15.
	 */
	public static long totalSize(FileObject... files) {
		long size = 0;
		for (FileObject file : files) {
			if (isDirectory(file)) {
				continue;
			}
			var fileSize = sizeOf(file);
			if (fileSize > 0) {
				size += fileSize;
			}
		}
		return size;
	}

	public static String formatFileSize(FileObject file) {
		if (file == null) {
			return "";
		}
		long fileSize = RepoFileUtils.sizeOf(file);
		return formatBytes(fileSize);
	}

	public static long sizeOf(FileObject file) {
		if (file == null) {
			return unknownSize;
		}
		// A failed read is cached as -1 until clearCaches runs.
		return sizeCache.computeIfAbsent(file.getName(), key -> {
			try {
				return file.getContent().getSize();
			} catch (FileSystemException e) {
				return unknownSize;
			}
		});
	}

	public static String formatBytes(long size) {
		if (size == -1) {
			return "-";
		}
		String sizeStr;
		if (sizeFormat == null) {
			sizeFormat = NumberFormat.getInstance();
			sizeFormat.setMinimumFractionDigits(1);
			sizeFormat.setMaximumFractionDigits(1);
		}
		// The bounds are strict. 1536 bytes becomes "1.5 KB", and exactly 1024 bytes stays in the
		// byte branch as "1,024 B" with the locale's grouping.
		if (size > 1024 * 1024 * 1024) {
			sizeStr = sizeFormat.format(size / (1024.0 * 1024.0 * 1024.0)) + " GB";
		} else if (size > 1024 * 1024) {
			sizeStr = sizeFormat.format(size / (1024.0 * 1024.0)) + " MB";
		} else if (size > 1024) {
			sizeStr = sizeFormat.format(size / 1024.0) + " KB";
		} else {
			sizeStr = integerFormat.format(size) + " B";
		}
		return sizeStr;
	}

	public static LocalDateTime modifiedTime(FileObject file) {
		// When readModifiedTime returns null, computeIfAbsent stores nothing, so unreadable times
		// are read again on each call.
		return modifiedCache.computeIfAbsent(file.getName(), key -> readModifiedTime(file));
	}

	private static LocalDateTime readModifiedTime(FileObject file) {
		if (file == null) {
			return null;
		}
		try {
			return DateUtils.toDateTime(file.getContent().getLastModifiedTime());
		} catch (FileSystemException e) {
			return null;
		}
	}

	public static String formatModifiedTime(FileObject file) {
		if (file == null) {
			return "";
		}
		var time = modifiedTime(file);
		if (time == null) {
			return "";
		}
		return dateTimeFormat.format(time);
	}

	/**
	 * Check if this given file/folder is a directory. Returns false if it does not exist.
	 */
	public static boolean isDirectory(FileObject file) {
		try {
			// Only successful lookups are cached. A missing file has a non-folder type and is
			// cached as false, while an IOException result is not stored.
			Boolean cached = folderCache.get(file);
			if (cached != null) {
				return cached;
			}
			boolean result = file.getType() == FileType.FOLDER;
			folderCache.put(file, result);
			return result;
		} catch (IOException e) {
			LogManager.logInfo("Failed to detect if dir: " + file + ". Reason: " + e.getMessage());
			// Consider it's not a dir
			return false;
		}
	}
	
	public static Comparator<FileObject> modifiedTimeComparator() {
		return (FileObject f1, FileObject f2) -> {
			// Reads the times directly instead of using modifiedCache, and treats a failed read as
			// equal.
			try {
				return Long.compare(f1.getContent().getLastModifiedTime(), f2.getContent().getLastModifiedTime());
			} catch (IOException e) {
				return 0;
			}
		};
	}
	
	public static void clearCaches() {
		folderCache.clear();
		sizeCache.clear();
		modifiedCache.clear();
	}

	/**
	 * Returns true if the FileObject is an accessible folder that is not a symlink to one of its parents
	 */
	public static boolean isCleanableDir(FileObject dir) {
		try {
			// The cheap type test runs first, then the cached access check, then the symlink
			// parent walk.
			if (dir.getType() != FileType.FOLDER) {
				return false;
			}
			if (!RepoFileUtils.isAccessible(dir)) {
				return false;
			}
			if (isUnderSymlinkTarget(dir)) {
				return false;
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean isAccessible(FileObject dir) {
		try {
			// The quick isReadable test runs before the cache lookup, so a folder that is
			// currently unreadable returns false without touching readableCache.
			boolean isReadable = dir.isReadable();
			if (!isReadable) {
				return false;
			}
			isReadable = readableCache.computeIfAbsent(dir, key -> {
				try {
					if (!dir.exists() || !dir.isReadable()) {
						return Boolean.FALSE;
					}
					Path dirPath = dir.getPath();
					FileSystem fs = dirPath.getFileSystem();
					FileSystemProvider fsProvider = fs.provider();
					fsProvider.checkAccess(dirPath);
					return Boolean.TRUE;
				} catch (IllegalArgumentException | FileSystemNotFoundException notLocal) {
					// 'Checking access' only applies to local FileObject
					// FileObjects are not necessarily local, e.g. could be http
					return Boolean.TRUE;
				} catch (IOException e) {
					return Boolean.FALSE;
				}
			});
			if (!isReadable) {
				return false;
			}
			// Special tests
			String dirPath = dir.getName().getPath();
			boolean readable = true;
			if (UIUtils.IS_WINDOWS && dirPath.startsWith("/System Volume Information")) {
				readable = false;
			} else if (UIUtils.IS_WINDOWS && dirPath.endsWith("/System Volume Information")) {
				// Also check sub-directories - can happen e.g. for D:\System Volume Information
				readable = false;
			} else if (UIUtils.IS_LINUX && dirPath.startsWith("/proc") && dirPath.endsWith("/fdinfo")) {
				// On Linux /proc/*/fdinfo can be weird
				readable = dir.getChildren() != null;
			}
			return readable;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns true when dir is a symlink whose target is the root, is one of dir's ancestors, or
	 * is the target of a symlinked ancestor. For example, "/a/b/link" pointing to "/a" matches the
	 * parent "/a". Walking into such a link would revisit the same tree again and again.
	 */
	private static boolean isUnderSymlinkTarget(FileObject dir) {
		try {
			if (!isSymlink(dir)) {
				return false;
			}
			FileObject target = resolveLinkTarget(dir);
			if (target == null) {
				return false;
			}

			FileName targetPath = target.getName();
			if (targetPath.getPath().equals("/")) {
				// e.g. symlink mapping to root dir
				return true;
			}
			FileObject parentFile = dir.getParent();
			while (parentFile != null) {
				if (parentFile.getName().equals(targetPath)) {
					return true;
				}
				if (isSymlink(parentFile)) {
					FileObject parentTarget = resolveLinkTarget(parentFile);
					if (parentTarget != null && parentTarget.getName().equals(targetPath)) {
						return true;
					}
				}
				parentFile = parentFile.getParent();
			}
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean isSymlink(FileObject file) {
		// Only local files are checked. Results, including false on error, stay cached for the
		// rest of the run because clearCaches does not reset this map.
		if (!(file instanceof LocalFile)) {
			return false;
		}
		return symlinkCache.computeIfAbsent(file, key -> {
			try {
				if (file.isSymbolicLink()) {
					return Boolean.TRUE;
				}
				Path path = file.getPath();
				if (Files.isSymbolicLink(path)) {
					return Boolean.TRUE;
				}
				Path realPath = path.toRealPath();
				// This catches paths under a symlinked ancestor too. "/x/link/child" with link
				// pointing to "/y" resolves to "/y/child", which differs.
				return !path.toAbsolutePath().equals(realPath);
			} catch (FileSystemNotFoundException | IOException | IllegalArgumentException e) {
				return Boolean.FALSE;
			}
		});
	}

	private static FileObject resolveLinkTarget(FileObject file) {
		try {
			File localFile = file.getPath().toFile();
			FileSystemView fsv = FileSystemView.getFileSystemView();
			// Asks the platform file system view first and falls back to the NIO real path. The
			// result goes back into VFS through a file URI, and any failure yields null.
			File target = fsv.getLinkLocation(localFile);
			if (target == null) {
				target = localFile.toPath().toRealPath().toFile();
			}
			if (target == null) {
				return null;
			}
			return VFS.getManager().resolveFile(target.toURI().toString());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * File selector that excludes the base folder and does not visit folders that are not cleanable.
	 */
	public static final FileSelector traversalSelector = new FileSelector() {
		// Delegating to EXCLUDE_SELF leaves the base folder out of the results while its
		// descendants are still included.
		private FileSelector excludeSelf = Selectors.EXCLUDE_SELF;

		@Override
		public final boolean includeFile(FileSelectInfo fileInfo) throws Exception {
			return excludeSelf.includeFile(fileInfo);
		}

		@Override
		public final boolean traverseDescendents(FileSelectInfo fileInfo) throws Exception {
			FileObject file = fileInfo.getFile();
			// Do not walk through directories that are not accessible or are under symlink
			if (!isCleanableDir(file)) {
				return false;
			}
			return excludeSelf.traverseDescendents(fileInfo);
		}
	};
}
