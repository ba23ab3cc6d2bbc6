/*
 * Presents one path inside a cluster as a single file backed by the same relative path under each
 * root. Type, size, times, flags and reads come from the copy with the latest modification time,
 * while deletion, folder creation, timestamps and renames are applied to every copy or every
 * existing copy, and writes fan out through ClusterOutputStream. Listing merges the children of
 * the existing copies, either as a union or, with OnlyCommonFiles, as an intersection.
 */
package com.quabelix.antcommander.file.cluster;

import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.DateUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;

/**
 * Represent different files on a file system.
 */
public final class ClusterFileObject extends AbstractFileObject<ClusterFileSystem> {

	/**
	 * One FileObject per cluster root, in root order, possibly including paths that don't exist.
	 */
	private List<FileObject> files;

	protected ClusterFileObject(final AbstractFileName name, final ClusterFileSystem fileSystem, List<FileObject> files) {
		super(name, fileSystem);
		this.files = files;
	}

	public final List<FileObject> getFiles() {
		return files;
	}

	public final List<FileObject> getExistingFiles() {
		// Copies whose type is not IMAGINARY, in their original order.
		return CollectionUtils.safeFilter(files, file -> file.getType() != FileType.IMAGINARY);
	}

	/**
	 * Find the latest file among the group
	 * @return A file
	 */
	private FileObject getLatestFile() {
		// Ties keep the earlier file because isAfter is strict; an empty list gives null.
		FileObject latest = null;
		LocalDateTime lastModified = null;
		for (FileObject file : files) {
			LocalDateTime nextModified = FileObjectUtils.getLastModified(file);
			if (latest == null || nextModified.isAfter(lastModified)) {
				latest = file;
				lastModified = nextModified;
			}
		}
		return latest;
	}

	@Override
	protected final long doGetContentSize() throws Exception {
		return FileObjectUtils.getSize2(getLatestFile());
	}

	@Override
    protected final FileType doGetType() throws Exception {
		FileObject file = getLatestFile();
		// Null only when the cluster has no roots, reported as IMAGINARY.
		return file == null ? FileType.IMAGINARY : file.getType();
    }
	
	@Override
	protected final String[] doListChildren() throws Exception {
		boolean onlyCommonFiles = ((ClusterFileSystem) getFileSystem()).getOnlyCommonFiles();
		Set<String> children = new LinkedHashSet<>();
		boolean firstFile = true;
		// Roots listing a, b and b, c give a, b, c as a union, or only b with OnlyCommonFiles; the
		// first existing copy seeds the set in both modes.
		for (FileObject file : getExistingFiles()) {
			Set<String> newChildren = Stream.of(file.getChildren()).map(child -> child.getName().getBaseName()).collect(Collectors.toCollection(LinkedHashSet::new));
			if (onlyCommonFiles && !firstFile) {
				children.removeIf(filename -> !newChildren.contains(filename));
			} else {
				children.addAll(newChildren);
			}
			firstFile = false;
		}
		return children.toArray(String[]::new);
	}

	@Override
	protected final long doGetLastModifiedTime() throws Exception {
		LocalDateTime lastModified = FileObjectUtils.getLastModified(getLatestFile());
		return DateUtils.toEpoch(lastModified);
	}

	@Override
	protected final boolean doIsReadable() throws Exception {
		// Folders are readable when the latest copy can be browsed, files when the latest copy is
		// readable.
		if (getType() == FileType.FOLDER) {
			return FileObjectUtils.isBrowsable(getLatestFile());
		} else {
			return getLatestFile().isReadable();
		}
	}

	@Override
	protected final InputStream doGetInputStream(int bufferSize) throws Exception {
		return getLatestFile().getContent().getInputStream(bufferSize);
	}

	@Override
	protected final OutputStream doGetOutputStream(boolean append) throws Exception {
		return new ClusterOutputStream(this, append);
	}

	@Override
	protected final boolean doIsWriteable() throws Exception {
		return getLatestFile().isWriteable();
	}

	@Override
	protected final void doDelete() throws Exception {
		// Missing copies are skipped; deleteAll also removes folder contents.
		for (FileObject file : files) {
			if (file.exists()) {
				file.deleteAll();
			}
		}
	}

	@Override
	protected final void doCreateFolder() throws Exception {
		for (FileObject file : files) {
			file.createFolder();
		}
	}

	@Override
	protected final boolean doIsExecutable() throws Exception {
		return getLatestFile().isExecutable();
	}

	@Override
	protected final boolean doIsHidden() throws Exception {
		return getLatestFile().isHidden();
	}

	@Override
	protected final boolean doIsSymbolicLink() throws Exception {
		return getLatestFile().isSymbolicLink();
	}

	@Override
	protected final boolean doSetLastModifiedTime(long time) throws Exception {
		for (FileObject file : getExistingFiles()) {
			file.getContent().setLastModifiedTime(time);
		}
		return true;
	}

	@Override
	protected final void doRename(FileObject newfile) throws Exception {
		// The new name relative to this file's parent is reapplied in each copy's parent, so every
		// root gets the same rename; copies already at the target or that can't be renamed stay
		// put.
		String relativePath = FileObjectNames.getRelativeBaseName(newfile, getParent());
		for (FileObject file : getExistingFiles()) {
			FileObject parent = file.getParent();
			FileObject newFile = parent.resolveFile(relativePath);
			if (!newFile.getName().equals(file.getName()) && file.canRenameTo(newFile)) {
				file.moveTo(newFile);
			}
		}
	}
}
