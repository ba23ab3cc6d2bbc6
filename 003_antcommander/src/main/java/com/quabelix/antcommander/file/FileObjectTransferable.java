/*
 * Wraps a list of VFS file objects, the folder they came from and a copy flag so they can be
 * handed over through the clipboard or drag and drop. A receiver in the same JVM can ask for the
 * list itself through objectsFlavor, or for the source folder through directoryFlavor. A receiver
 * outside the JVM gets the same objects as a java.io.File list, made by replicating each object
 * into local files when that flavor is requested. isMove reports the inverse of the copy flag
 * given at construction.
 */
package com.quabelix.antcommander.file;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.Selectors;

/**
 * Transferable object wrapper around file objects
 */
public final class FileObjectTransferable implements Transferable {
	
	public static final DataFlavor objectsFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "FileObjects");
	public static final DataFlavor directoryFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "FileObject Directory");
	
	private boolean copy;
	private List<FileObject> objects;
	private FileObject parent;
	private DataFlavor[] flavors;
	
	/**
	 * The caller's list is kept as given, so later changes to it show up in the transfer.
	 */
	public FileObjectTransferable(FileObject parent, List<FileObject> objects, boolean copy) {
		this.flavors = new DataFlavor[] {objectsFlavor, DataFlavor.javaFileListFlavor};
		this.parent = parent;
		this.objects = objects;
		this.copy = copy;
	}
	
	public FileObjectTransferable(FileObject parent, FileObject[] objects, boolean copy) {
		this.flavors = new DataFlavor[] {objectsFlavor, DataFlavor.javaFileListFlavor};
		this.parent = parent;
		// For a copy the array becomes a mutable ArrayList. For a move it becomes an unmodifiable
		// List.of list. List.of rejects null entries with a NullPointerException.
		this.objects = copy ? new ArrayList<>(List.of(objects)) : List.of(objects);
		this.copy = copy;
	}

	@Override
	public final DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	@Override
	public final boolean isDataFlavorSupported(DataFlavor flavor) {
		return List.of(flavors).contains(flavor);
	}
	
	@Override
	public final synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		// Both custom flavors share one MIME type, so the identity check must come before the MIME
		// comparison; otherwise a request for directoryFlavor would return the object list.
		// directoryFlavor is not in the advertised flavors, so only a caller that asks for it by
		// name gets the parent.
		if (flavor == directoryFlavor) {
			return parent;
		} else if (flavor.isMimeTypeEqual(objectsFlavor.getMimeType())) {
			return objects;
		} else if (flavor.equals(DataFlavor.javaFileListFlavor)) {
			List<File> fileList = new Vector<File>();
			for (FileObject object : objects)
				try {
					// A file that fails to replicate aborts the transfer rather than shortening the list.
					fileList.add(object.getFileSystem().replicateFile(object, Selectors.SELECT_ALL));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			return fileList; 
		} else {
			throw new UnsupportedFlavorException(flavor);
		}
	}
	
	public final boolean isMove() {
		return !copy;
	}
	
}
