/*
 * Builds Commons VFS file selectors. Each predefined selector keeps a standard Selectors rule for
 * inclusion, but only descends into a folder when FileObjectUtils.isNavigableFolder also accepts
 * it. allOf joins selectors with a short-circuit AND, and createSelectInfo builds a FileSelectInfo
 * whose depth comes lazily from FileDisplayNames.getDepth.
 */
package com.quabelix.filesshare.filter;

import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelectInfo;
import org.apache.commons.vfs2.FileSelector;
import org.apache.commons.vfs2.Selectors;

public final class FileSelectors {
	
	private static final List<String> EXCLUDE_FOLDERS = List.of("target", ".gradle", ".gradleBuild", ".git", "build",
		"classes", "dist", "lib", "release", ".idea", "nbproject", ".svn", "node_modules", ".node_modules",
		".DS_Store", "bin", "obj", ".vs", ".localhistory", ".cache", "ipch", "artifacts", "__pycache__");

	/**
	 * Inclusion follows Selectors.SELECT_CHILDREN unchanged; only traversal is narrowed by
	 * skipExcluded.
	 */
	public static final FileSelector childSelector = skipExcluded(Selectors.SELECT_CHILDREN);
	private static final FileSelector recursiveSelector = skipExcluded(Selectors.SELECT_ALL);
	private static final FileSelector fileSelector = skipExcluded(Selectors.SELECT_FILES);
	private static final FileSelector folderSelector = skipExcluded(Selectors.SELECT_FOLDERS);
	private static final FileSelector emptySelector = skipExcluded(Selectors.EXCLUDE_SELF);
	
	public static FileSelector allOf(FileSelector... selectors) {
		// Both methods return false at the first selector that rejects, so later selectors are not
		// asked; with no selectors both return true.
		return new FileSelector() {

			@Override
			public boolean includeFile(FileSelectInfo fsi) throws Exception {
				boolean all = true;
				for (FileSelector selector : selectors) {
					all &= selector.includeFile(fsi);
					if (!all) {
						return false;
					}
				}
				return true;
			}

			@Override
			public boolean traverseDescendents(FileSelectInfo fsi) throws Exception {
				boolean all = true;
				for (FileSelector selector : selectors) {
					all &= selector.traverseDescendents(fsi);
					if (!all) {
						return false;
					}
				}
				return true;
			}
		};
	}

	public static FileSelectInfo createSelectInfo(FileObject baseFolder, FileObject file) {
		return new FileSelectInfo() {
			// -1 marks a depth not yet computed. FileDisplayNames.getDepth also returns -1 for a
			// file it cannot place under the base folder, so such a file repeats the lookup on
			// each call.
			private int depth = -1;

			@Override
			public FileObject getBaseFolder() {
				return baseFolder;
			}

			@Override
			public FileObject getFile() {
				return file;
			}

			@Override
			public int getDepth() {
				// getDepth clears its shared cache whenever a new base folder is passed, so infos
				// built for alternating base folders gain little from caching.
				if (depth == -1) {
					// Calculate name depth
					depth = FileDisplayNames.getDepth(file, baseFolder);
				}
				return depth;
			}

		};
	}
	
	/**
	 * Only traverses the descendants of navigable folders.
	 * 
	 * @param selector the selector to wrap
	 * @return the wrapping selector
	 */
	private static FileSelector skipExcluded(FileSelector selector) {
		return new FileSelector() {
			
			@Override
			public boolean includeFile(FileSelectInfo fsi) throws Exception {
				return selector.includeFile(fsi);
			}
	
			@Override
			public boolean traverseDescendents(FileSelectInfo fsi) throws Exception {
				// The wrapped selector is asked first, so isNavigableFolder is checked only for
				// folders it would already descend into.
				if (!selector.traverseDescendents(fsi)) {
					return false;
				}
				return FileObjectUtils.isNavigableFolder(fsi.getFile());
			}
		};
	}
}
