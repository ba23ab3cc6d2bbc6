/*
 * Holds a bookmark tree read from a properties file that forms the parent layer, and hands out
 * BookmarkFileObject instances for paths in it. The tree is loaded once, from the "Bookmarks"
 * parameter node, when the file system is built. BookmarkFileObject changes the tree in memory
 * through getRootNode and then calls save. save converts every bookmark back to its save format
 * and writes the whole properties file over the parent layer.
 */
package com.quabelix.antcommander.file.bookmark;

import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.io.LogManager;
import com.quabelix.model.Bookmark;
import com.quabelix.model.Node;
import com.quabelix.model.VectorProperties;
import com.quabelix.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;

public final class LayeredFileSystem extends AbstractFileSystem {
	/**
	 * The same decoder is used when bookmarks are loaded and when BookmarkFileObject.copyFrom
	 * names a new bookmark from a URI.
	 */
	public static final Function<String, String> NAME_DECODER = value -> FileObjectNames.getFileNameFromUrl(value);

	private String rootName = "Bookmarks";
	private Node<Bookmark> root;
	private VectorProperties properties = new VectorProperties();

	protected LayeredFileSystem(FileName name, FileObject file, FileSystemOptions fileSystemOptions) {
		super(name, file, fileSystemOptions);
		root = loadRoot(file, rootName);
	}

	/**
	 * If reading fails, the error is logged and an empty node named rootName is returned, so the
	 * file system still opens with no bookmarks.
	 */
	private Node<Bookmark> loadRoot(FileObject parentLayer, String rootName) {
		try {
			try (InputStream is = parentLayer.getContent().getInputStream()) {
				properties.load(is);
				Node<String> node = properties.getParamNode(rootName, true);
				return node.transform(value -> Bookmark.fromSaveFormat(value, NAME_DECODER));
			}
		} catch (IOException e) {
			LogManager.logError(e);
		}
		return new Node<>(rootName);
	}

	@Override
	protected final FileObject createFile(final AbstractFileName fileName) throws Exception {
		BookmarkFileObject file;
		String path = fileName.getPath();
		List<String> folderPath = StringUtils.toList(path, "/", false);
		if (folderPath.isEmpty()) {
			// root node
			file = new BookmarkFileObject(fileName, this, folderPath);
		} else {
			// Find node (path is based on node names so it won't work when 2 nodes have the same name)
			Node<Bookmark> currentNode = root;
			for (int i = 0; i < folderPath.size() - 1; i++) {
				Node<Bookmark> parent = currentNode;
				currentNode = currentNode.getSubNode(folderPath.get(i), false);
				if (currentNode == null) {
					// Create node
					currentNode = new Node<>(folderPath.get(i));
					parent.addNode(currentNode);
				}
			}
			String name = folderPath.get(folderPath.size() - 1);
			// These are the same replacements ModelFileSystem.decodeName applies.
			String bookmarkName = name.replace("$2F", "/")
					.replace("$5C", "\\")
					.replace("$20", " ")
					.replace("$3A", ":")
					.replace("$2E", ".");
			if (currentNode.getSubNode(bookmarkName, false) != null) {
				file = new BookmarkFileObject(fileName, this, folderPath);
			} else {
				Bookmark bookmark = currentNode.findElement(b -> b.getName().equals(bookmarkName)).orElseGet(() -> {
					// An unknown name gets a new bookmark with an empty value that is not added to
					// the tree; BookmarkFileObject then reports it as imaginary.
					return new Bookmark(bookmarkName, "");
				});
				AbstractFileName bookmarkName2 = new BookmarkFileName(fileName);
				file = new BookmarkFileObject(bookmarkName2, this, bookmark);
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
	 * A write failure is only logged, and the in-memory tree keeps its changes.
	 */
	public final void save() {
		Node<String> node = root.transform(Bookmark::toSaveFormat);
		properties.setParamNode(node, true);
		try (OutputStream os = getParentLayer().getContent().getOutputStream()) {
			properties.store(os, "");
		} catch (IOException e) {
			LogManager.logError(e);
		}
	}

}
