/*
 * Presents one entry of the bookmark tree held by LayeredFileSystem as a VFS file. An instance
 * with folderPath set is a folder that lists its child nodes and encoded bookmark names. Otherwise
 * it is a bookmark that resolves its stored location to a target file object and passes type,
 * size, dates, children and content through to it. Copying onto it, renaming, deleting and
 * creating folders edit the shared tree and then call save, which writes the whole tree back to
 * the parent layer. Opening a stream on a bookmark counts one access on it.
 */
package com.quabelix.antcommander.file.bookmark;

import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileProvider2;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.model.Bookmark;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelector;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.impl.FileContentInfoFilenameFactory;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.DefaultFileContent;

/**
 * File object based on a Bookmark model object
 */
public final class BookmarkFileObject extends AbstractFileObject<LayeredFileSystem> implements FileProvider2 {

	/**
	 * Node names from the root to this folder. It is null for a bookmark until doCreateFolder sets
	 * it.
	 */
	private List<String> folderPath;
	private Bookmark bookmark;
	/**
	 * The resolved location of the bookmark. It is null for folders and for a bookmark with a
	 * blank value.
	 */
	private FileObject target;

	protected BookmarkFileObject(final AbstractFileName name, final LayeredFileSystem fileSystem, Bookmark bookmark) throws IOException {
		super(name, fileSystem);
		this.bookmark = bookmark;
		// A blank value leaves target null. LayeredFileSystem.createFile gives every unknown name
		// a bookmark with an empty value, so such a name reports IMAGINARY from doGetType and
		// shows as not existing.
		target = StringUtils.isBlank(bookmark.getRawValue()) ? null : VfsFileManager.resolveLocation(bookmark.getRawValue(), Model.FIRST_MODEL);
	}

	protected BookmarkFileObject(final AbstractFileName name, final LayeredFileSystem fileSystem, List<String> folderPath) throws IOException {
		super(name, fileSystem);
		this.folderPath = folderPath;
	}

	@Override
	protected final long doGetContentSize() throws Exception {
		if (target == null)
			return 0;
		return target.getContent().getSize();
	}

	@Override
	protected final FileType doGetType() throws Exception {
		// There are three cases: neither form set gives IMAGINARY, a folder gives FOLDER, and a
		// resolved bookmark takes its target's type.
		if (target == null && folderPath == null)
			return FileType.IMAGINARY;
		else if (target == null)
			return FileType.FOLDER;
		return target.getType();
	}

	@Override
	protected final String[] doListChildren() throws Exception {
		if (folderPath != null) {
			Optional<Node<Bookmark>> foundNode = ((LayeredFileSystem) getAbstractFileSystem()).getRootNode().findSubNode(folderPath);
			// A folder path that no longer matches a node lists as empty instead of failing.
			List<?> list = foundNode.map(n -> n.getElements()).orElse(Collections.emptyList());
			List<String> names = new ArrayList<>();
			for (Object element : list) {
				if (element instanceof Node<?>)
					names.add(((Node<?>) element).getName());
				else
					names.add(ModelFileSystem.encodeName(((Bookmark) element).getName()));
			}
			return names.toArray(i -> new String[i]);
		}
		// For a bookmark, the children are those of its target, named by their base names.
		List<String> names = CollectionUtils.convert(f -> f.getName().getBaseName(), target.getChildren());
		return names.toArray(i -> new String[i]);
	}

	@Override
	protected final FileObject[] doListChildrenResolved() throws Exception {
		if (target == null)
			return super.doListChildrenResolved();
		return target.getChildren();
	}

	@Override
	protected final long doGetLastModifiedTime() throws Exception {
		if (target == null)
			return -1L;
		return target.getContent().getLastModifiedTime();
	}

	@Override
	protected final boolean doIsReadable() throws Exception {
		if (folderPath != null)
			return true;
		return target.isReadable();
	}

	@Override
	protected final boolean doIsWriteable() throws Exception {
		if (folderPath != null)
			return true;
		return target.isWriteable();
	}

	@Override
	protected final boolean doIsSymbolicLink() throws Exception {
		// Bookmarks link to their target, folders do not
		if (folderPath != null)
			return false;
		return true;
	}

	@Override
	protected final boolean doIsSameFile(FileObject destFile) throws FileSystemException {
		// A file also counts as the same as this bookmark when its name equals the target's name.
		if (super.doIsSameFile(destFile) || target != null && destFile.getName().equals(target.getName()))
			return true;
		return false;
	}

	@Override
	protected final FileContent doCreateFileContent() throws FileSystemException {
		// Return content of the target file object
		if (target == null)
			return new DefaultFileContent(this, new FileContentInfoFilenameFactory());
		return target.getContent();
	}

	@Override
	protected final InputStream doGetInputStream(int bufferSize) throws Exception {
		FileObject targetFile = getFile();
		if (targetFile != null) {
			bookmark.countAccess();
			return targetFile.getContent().getInputStream(bufferSize);
		}
		return super.doGetInputStream(bufferSize);
	}

	@Override
	protected final OutputStream doGetOutputStream(boolean append) throws Exception {
		FileObject targetFile = getFile();
		if (targetFile != null) {
			bookmark.countAccess();
			return targetFile.getContent().getOutputStream(append);
		}
		return super.doGetOutputStream(append);
	}

	@Override
	public final void copyFrom(FileObject file, FileSelector selector) throws FileSystemException {
		// Copying does not move bytes. It points this object at the source and records the
		// source's encoded URI as a bookmark in the parent folder node, reusing a bookmark with
		// the same decoded name if one exists. If the parent node is not found, nothing is added,
		// but save still runs.
		target = file;
		// Add a new bookmark in the parent:
		Optional<Node<Bookmark>> foundNode = ((LayeredFileSystem) getAbstractFileSystem()).getRootNode()
				.findSubNode(StringUtils.toList(getName().getParent().getPath(), "/", false));
		foundNode.ifPresent(parent -> {
			// Add a new bookmark:
			String uri = FileObjectNames.getEncodedUri(file);
			String bookmarkName = LayeredFileSystem.NAME_DECODER.apply(uri);
			bookmark = parent.findElement(b -> b.getName().equals(bookmarkName)).orElse(null);

			// Create the bookmark if not found:
			if (bookmark == null) {
				bookmark = new Bookmark(bookmarkName, uri);
				parent.addElement(bookmark);
			} else {
				bookmark.setValue(uri);
			}
		});
		((LayeredFileSystem) getAbstractFileSystem()).save();
	}

	@Override
	public final void moveTo(FileObject destFile) throws FileSystemException {
		// Moving is allowed only onto another bookmark object that canRenameTo accepts; any other
		// target raises the rename-not-supported message key.
		if (canRenameTo(destFile) && destFile instanceof BookmarkFileObject)
			super.moveTo(destFile);
		else
			throw new FileSystemException("vfs.provider/rename-not-supported.error");
	}

	@Override
	protected final void doRename(FileObject newFile) throws FileSystemException {
		if (folderPath != null) {
			Node<Bookmark> node = ((LayeredFileSystem) getAbstractFileSystem()).getRootNode();
			List<String> folderPath = StringUtils.toList(newFile.getName().getPath(), "/", false);
			// A folder rename moves the whole subnode, with its bookmarks, to the path of the new
			// name.
			node.moveSubNode(this.folderPath, folderPath);
		} else {
			// Update the target model
			BookmarkFileObject bNewFile = (BookmarkFileObject) newFile;
			bNewFile.target = getFile();
			// The value is copied and the bookmark is added under the new parent before delete
			// removes the old entry, so the location is never lost between the two steps. delete
			// runs doDelete, which saves as well.
			bNewFile.bookmark.setValue(bookmark.getRawValue());
			Node<Bookmark> parentNode = ((LayeredFileSystem) bNewFile.getAbstractFileSystem()).getRootNode()
					.getSubNode(StringUtils.toList(bNewFile.getName().getParent().getPath(), "/", false));
			parentNode.addElement(bNewFile.bookmark);

			// Delete the current from its parent
			delete();
		}
		((LayeredFileSystem) getAbstractFileSystem()).save();
	}

	@Override
	protected final void doDelete() throws Exception {
		Node<Bookmark> node = ((LayeredFileSystem) getAbstractFileSystem()).getRootNode();

		if (folderPath != null) {
			// The parent path is folderPath without its last name, and the node is removed from
			// that parent by its base name.
			Optional<Node<Bookmark>> foundNode = node.findSubNode(folderPath.subList(0, folderPath.size() - 1));
			foundNode.ifPresent(parent -> {
				parent.removeNode(getName().getBaseName());
			});
		} else {
			// Delete the bookmark in the parent
			Optional<Node<Bookmark>> foundNode = node.findSubNode(StringUtils.toList(getName().getParent().getPath(), "/", false));
			foundNode.ifPresent(parent -> {
				parent.removeElement(bookmark);
			});
		}

		((LayeredFileSystem) getAbstractFileSystem()).save();
	}

	@Override
	protected final void doCreateFolder() throws Exception {
		Node<Bookmark> node = ((LayeredFileSystem) getAbstractFileSystem()).getRootNode();
		// folderPath is set before the node is added, so from this point on the object answers as
		// a folder even if no parent node is found.
		folderPath = StringUtils.toList(getName().getPath(), "/", false);
		Optional<Node<Bookmark>> foundNode = node.findSubNode(StringUtils.toList(getName().getParent().getPath(), "/", false));
		String name = getName().getBaseName();
		foundNode.ifPresent(parent -> {
			parent.addNode(new Node<>(name));
		});
		((LayeredFileSystem) getAbstractFileSystem()).save();
	}

	@Override
	public final FileObject getFile() {
		return target;
	}

	public final Bookmark getBookmark() {
		return bookmark;
	}

}
