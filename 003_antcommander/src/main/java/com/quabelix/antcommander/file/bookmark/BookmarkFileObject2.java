/*
 * Exposes a node of the bookmark model as a read-only folder. The stored path is looked up in the
 * file system's root node on each type or listing request, so model changes show without
 * recreating the object. A missing node makes the file imaginary with no children.
 */
package com.quabelix.antcommander.file.bookmark;

import com.quabelix.model.Bookmark;
import com.quabelix.model.Node;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;

/**
 * Represents a bookmarked file path.
 *
 */
public final class BookmarkFileObject2 extends AbstractFileObject<ModelFileSystem> {

	/**
	 * Path handed to findSubNode on the root node to locate this folder's node.
	 */
	private final List<String> path;

	protected BookmarkFileObject2(final AbstractFileName name, final ModelFileSystem fileSystem, List<String> path) throws IOException {
		super(name, fileSystem);
		this.path = path;
	}
	
	@Override
	protected final long doGetContentSize() throws Exception {
		return 0;
	}

	@Override
    protected final FileType doGetType() throws Exception {
		Optional<Node<Bookmark>> node = getAbstractFileSystem().getRootNode().findSubNode(path);
		return node.isEmpty() ? FileType.IMAGINARY : FileType.FOLDER;
    }
	
	@Override
	protected final String[] doListChildren() throws Exception {
		Optional<Node<Bookmark>> node = getAbstractFileSystem().getRootNode().findSubNode(path);
		// A missing node lists as empty rather than failing.
		List<?> children = node.map(n -> n.getElements()).orElse(Collections.emptyList());
		List<String> names = new ArrayList<>();
		for (Object element : children) {
			if (element instanceof Node) {
				// Sub-nodes are listed by their raw name, while bookmarks go through
				// ModelFileSystem.encodeName.
				names.add(((Node) element).getName());
			} else {
				names.add(ModelFileSystem.encodeName(((Bookmark) element).getName()));
			}
		}
		return names.toArray(String[]::new);
	}

	@Override
	protected final boolean doIsWriteable() throws Exception {
		return false;
	}

	@Override
	protected final long doGetLastModifiedTime() throws Exception {
		return 0;
	}

}
