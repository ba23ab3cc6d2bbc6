/*
 * Groups one repository file with the sibling files that make up the same artifact, so they can be
 * shown and deleted as a unit. The static isCandidate filter picks which files may start a group.
 * The constructor then scans the parent folder at once and fills relatedFiles. toHtml turns the
 * group into an HTML table with RepoFileUtils doing the formatting, and compareTo orders groups by
 * their starting file.
 */
package com.quabelix.antcommander.m2repocleaner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.FileObject;

final class ArtifactGroup implements Comparable {

	private FileObject file;
	private List<FileObject> relatedFiles = new ArrayList<>();

	public ArtifactGroup(FileObject file) {
		this.file = file;
		collectFiles();
	}

	final FileObject getFile() {
		return file;
	}

	final List<FileObject> getFiles() {
		return relatedFiles;
	}

	final FileObject getParentFile() {
		try {
			return file.getParent();
		} catch (IOException e) {
			return null;
		}
	}

	private void collectFiles() {
		String fileName = file.getName().getBaseName();
		// Names with no dot, or whose only dot-split starts at index 0 such as ".cache", and
		// "daemon*.out.log" files form a group of just themselves without scanning the folder.
		if (fileName.indexOf('.') <= 0 || (fileName.startsWith("daemon") && fileName.endsWith(".out.log"))) {
			relatedFiles.add(file);
			return;
		}
		// For "foo-1.0.jar" the prefix is "foo-1.0", so "foo-1.0.pom", "foo-1.0.jar.sha1",
		// "foo-1.0-sources.jar" and the file itself are all picked up by the startsWith test
		// below.
		String mainFileName = fileName.substring(0, fileName.lastIndexOf('.'));
		try {
			FileObject parentDir = file.getParent();
			FileObject[] children = parentDir.getChildren();
			FileObject remoteRepos = null;
			for (FileObject childFile : children) {
				String childFileName = childFile.getName().getBaseName();
				if (childFileName.startsWith(mainFileName)) {
					relatedFiles.add(childFile);
				} else if (childFileName.equals("_remote.repositories")) {
					remoteRepos = childFile;
				}
			}
			// Include _remote.repositories only when all other files of the folder belong to this group
			if (remoteRepos != null && children.length == relatedFiles.size() + 1) {
				relatedFiles.add(remoteRepos);
			}
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Checksums, ".lastUpdated" markers, "_remote.repositories" and folders never start a group. A
	 * ".pom" starts one only when no ".jar" of the same name sits beside it, so a jar/pom pair
	 * yields one group. Other files, and any lookup failure, count as candidates.
	 */
	static boolean isCandidate(FileObject file) {
		String fileName = file.getName().getBaseName();
		try {
			if (fileName.endsWith(".sha1") || fileName.endsWith(".lastUpdated") || fileName.equals("_remote.repositories")
				|| file.isFolder()) {
				return false;
			}
			if (fileName.endsWith(".jar")) {
				return true;
			} else if (fileName.endsWith(".pom")) {
				FileObject jarFile = file.getParent().resolveFile(fileName.replace(".pom", ".jar"));
				if (!jarFile.exists()) {
					return true;
				}
			} else {
				return true;
			}
		} catch (Exception ex) {
			return true;
		}
		return false;
	}

	final String toHtml() {
		if (relatedFiles.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder("<html><body><table>");
		for (FileObject annFile : relatedFiles) {
			sb.append("<tr><td>");
			sb.append(annFile.getName().getBaseName());
			sb.append("</td><td>");
			sb.append(RepoFileUtils.formatFileSize(annFile));
			sb.append("</td><td>");
			sb.append(RepoFileUtils.formatModifiedTime(annFile));
			sb.append("</td></tr>");
		}
		sb.append("</table></body></html>");
		return sb.toString();
	}

	@Override
	public final int compareTo(Object other) {
		// Passing anything other than an ArtifactGroup throws ClassCastException.
		ArtifactGroup fg = (ArtifactGroup) other;
		return file.compareTo(fg.file);
	}
}
