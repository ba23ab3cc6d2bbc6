/*
 * Parses one line of a listing file into a node of an in-memory tree, holding its path, size,
 * modification time and type, with a child list for folders only.
 */
package com.quabelix.antcommander.file.listing;

import com.quabelix.util.DateUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.FileType;

final class ListingEntry {
	private List<ListingEntry> children;
	private String path;
	private long size;
	private long lastModified;
	private FileType type;

	ListingEntry(String line) {
		this(line, false);
	}

	/**
	 * A file line has tab-separated path, size, and a date and time read by DATE_FORMAT with its
	 * own tab; a line with no tab makes substring throw.
	 */
	ListingEntry(String name, boolean isFolder) {
		if (isFolder) {
			path = name;
			type = FileType.FOLDER;
			children = new ArrayList<>();
		} else {
			int sizee = name.indexOf("\t");
			// Backslashes become slashes and % and ! are percent-escaped; a trailing slash marks a
			// folder and is removed, so docs/ becomes folder docs.
			path = name.substring(0, sizee).replace('\\', '/').replace("%", "%25").replace("!", "%21");
			int modified = name.indexOf("\t", sizee + 1);
			size = Long.parseLong(name.substring(sizee + 1, modified));
			lastModified = DateUtils.toEpoch(LocalDateTime.parse(name.substring(modified + 1), ListingFileSystem.DATE_FORMAT));
			type = path.endsWith("/") ? FileType.FOLDER : FileType.FILE;
			if (type == FileType.FOLDER) {
				children = new ArrayList<>();
				path = path.substring(0, path.length() - 1);
			}
		}
	}

	public final long getLastModified() {
		return lastModified;
	}

	public final long getSize() {
		return size;
	}

	public final FileType getType() {
		return type;
	}

	public final String getPath() {
		return path;
	}

	public final void addChild(ListingEntry entry) {
		children.add(entry);
	}

	public final List<ListingEntry> getChildren() {
		return children;
	}

	/**
	 * Compares stored paths exactly and returns null when no child matches.
	 */
	public final ListingEntry findChild(String name) {
		for (ListingEntry child : children) {
			if (child.path.equals(name)) {
				return child;
			}
		}
		return null;
	}
}
