/*
 * Builds a bookmark tree from a Model and maps paths in it to VFS files. Folder paths become
 * BookmarkFileObject2 instances, and bookmark leaves become ModelFileObject instances that resolve
 * to the bookmarked location. The bookmark type carried by the root name chooses which tree is
 * shown. A listener registered in the constructor reloads the tree whenever the model reports a
 * change under the root node's name, and close removes that listener. encodeName and decodeName
 * provide the $XX escaping that lets a name containing separators, spaces, colons or dots serve as
 * one path segment.
 */
package com.quabelix.antcommander.file.bookmark;

import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.store.TopUsedTracker;
import com.quabelix.model.Bookmark;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.util.StringUtils;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileNotFoundException;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;

public final class ModelFileSystem extends AbstractFileSystem {
	/**
	 * This decoder is passed to every load here, in place of the URL-based decoder
	 * LayeredFileSystem uses.
	 */
	private static Function<String, String> NAME_DECODER = value -> FileObjectNames.shortenPath(value);
	
	private final Model model;
	private String rootName;
	private Node<Bookmark> root;
	private String listenedName;
	private PropertyChangeListener reloadListener;

	protected ModelFileSystem(final FileName rootName, final FileSystemOptions fileSystemOptions, Model model) {
		super(rootName, null, fileSystemOptions);
		this.model = model;
		this.rootName = ((BookmarkFileName2) rootName).getBookmarkType();
		root = loadBookmarks(this.rootName);
		// The listener is keyed by the loaded root node's name, which can differ from the type
		// name after the mapping in loadBookmarks; close must remove it under the same key.
		listenedName = root.getName();
		reloadListener = event -> {
			// Only the tree is replaced. File objects already created keep the bookmark objects
			// they were given.
			root = loadBookmarks(this.rootName);
		};
		model.getChangeListener().addPropertyChangeListener(listenedName, reloadListener);
	}

	@Override
	public void close() {
		model.getChangeListener().removePropertyChangeListener(listenedName, reloadListener);
		super.close();
	}

	/**
	 * Blank maps to Bookmark and Panel maps to PlugInBookmark. Execution and SetLocation, in any
	 * letter case, are read from the top-used tracker; any other name is read from the model's
	 * bookmarks.
	 */
	private Node<Bookmark> loadBookmarks(String rootName) {
		if (StringUtils.isBlank(rootName))
			rootName = "Bookmark";
		else if (rootName.equalsIgnoreCase("Panel"))
			rootName = "PlugInBookmark";
		if (rootName.equalsIgnoreCase("Execution") || rootName.equalsIgnoreCase("SetLocation")) {
			// The checks use the field, which holds the same type name, to turn any case variant
			// into the exact spelling, so execution becomes Execution before the tracker lookup.
			if (this.rootName.equalsIgnoreCase("Execution"))
				rootName = "Execution";
			if (this.rootName.equalsIgnoreCase("SetLocation"))
				rootName = "SetLocation";
			return TopUsedTracker.forName(model, rootName).toNode().transform(b -> Bookmark.fromSaveFormat(b, NAME_DECODER));
		} else {

			return Bookmark.getBookmarks(model, rootName, NAME_DECODER);
		}
	}

	@Override
	protected final FileObject createFile(final AbstractFileName fileName) throws Exception {
		FileObject file;
		String path = fileName.getPath();
		List<String> folderPath = StringUtils.toList(path, "/", false);
		if (folderPath.isEmpty()) {
			// Root node
			file = new BookmarkFileObject2(fileName, this, folderPath);
		} else {
			// Find node
			Node<Bookmark> currentNode = root;
			for (int i = 0; i < folderPath.size() - 1; i++) {
				currentNode = currentNode.getSubNode(folderPath.get(i), false);
				if (currentNode == null)
					throw new FileNotFoundException(path);
			}
			String name = folderPath.get(folderPath.size() - 1);
			String bookmarkName = decodeName(name);
			// Check if it is a subnode:
			if (currentNode.getSubNode(bookmarkName, false) != null) {
				file = new BookmarkFileObject2(fileName, this, folderPath);
			} else {
				// Find the file for the bookmark:
				Bookmark bookmark = currentNode.findElement(b -> b.getName().equals(bookmarkName)).orElseThrow(() -> new FileNotFoundException(path));
				AbstractFileName bookmarkName2 = new BookmarkFileName(fileName);
				file = new ModelFileObject(bookmarkName2, this, bookmark, model);
			}
		}

		return file;
	}

	@Override
	protected final void addCapabilities(Collection<Capability> caps) {
		caps.addAll(ModelFileProvider.CAPABILITIES);
	}

	public final Node<Bookmark> getRootNode() {
		return root;
	}

	/**
	 * Each reserved character becomes a $ and two hex digits. For example, C:\a b.txt becomes
	 * C$3A$5Ca$20b$2Etxt.
	 */
	public static String encodeName(String path) {
		return path.replace("/", "$2F")
				.replace("\\", "$5C")
				.replace(" ", "$20")
				.replace(":", "$3A")
				.replace(".", "$2E");
	}

	/**
	 * This reverses encodeName, so C$3A$5Ca$20b$2Etxt becomes C:\a b.txt again.
	 */
	public static String decodeName(String path) {
		return path.replace("$2F", "/")
				.replace("$5C", "\\")
				.replace("$20", " ")
				.replace("$3A", ":")
				.replace("$2E", ".");
	}
}
