/*
 * Accepts dropped files, as VFS FileObject lists or as plain java.io.File lists, and passes each
 * one to a consumer. canImport decides whether a drop is allowed, and importData checks it again
 * before reading the data and converting plain files through VfsFileManager.
 */
package com.quabelix.antcommander.file;

import com.quabelix.util.UnsafeConsumer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.InvalidDnDOperationException;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.TransferHandler;

import org.apache.commons.vfs2.FileObject;

public final class FileTransferHandler extends TransferHandler {

	private boolean allowMultiple;
	private UnsafeConsumer<FileObject> fileConsumer;

	public FileTransferHandler(UnsafeConsumer<FileObject> fileConsumer, boolean allowMultiple) {
		super();
		this.fileConsumer = fileConsumer;
		this.allowMultiple = allowMultiple;
	}

	@Override
	public final boolean canImport(TransferSupport support) {
		if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
			&& !support.isDataFlavorSupported(FileObjectTransferable.objectsFlavor)) {
			return false;
		}
		// Only drags whose source permits copying are accepted, and the drop action is then forced
		// to COPY.
		boolean isCopy = (TransferHandler.COPY & support.getSourceDropActions()) == TransferHandler.COPY;
		if (!isCopy)
			return false;
		// Force copy
		support.setDropAction(TransferHandler.COPY);
		Transferable transferable = support.getTransferable();
		try {
			if (support.isDataFlavorSupported(FileObjectTransferable.objectsFlavor)) {
				@SuppressWarnings("unchecked")
				List<FileObject> files =
					(List<FileObject>) transferable.getTransferData(FileObjectTransferable.objectsFlavor);
				// Without allowMultiple exactly one file is accepted; an empty list or several
				// files are refused.
				if (allowMultiple || files.size() == 1) {
					return true;
				}
			} else {
				@SuppressWarnings("unchecked")
				List<File> files =
					(List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
				if (allowMultiple || files.size() == 1) {
					return true;
				}
			}
		} catch (InvalidDnDOperationException e) { // Transfer data not accessible yet, so accept
			// During the drag the data may not be readable yet, so the drop is allowed here and
			// importData makes the real check.
			return true;
		} catch (UnsupportedFlavorException | IOException e) {
			// Ignore
		}
		return false;
	}

	@Override
	public final boolean importData(TransferSupport support) {
		// Checked again because the data is now readable, e.g. a two-file drop on a single-file
		// handler is refused here.
		if (!canImport(support)) {
			return false;
		}
		Transferable transferable = support.getTransferable();
		try {
			if (support.isDataFlavorSupported(FileObjectTransferable.objectsFlavor)) {
				@SuppressWarnings("unchecked")
				List<FileObject> files =
					(List<FileObject>) transferable.getTransferData(FileObjectTransferable.objectsFlavor);
				for (FileObject localfile : files) {
					fileConsumer.accept(localfile);
				}
			} else {
				@SuppressWarnings("unchecked")
				List<File> files =
					(List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
				for (File localfile : files) {
					FileObject fileObject = VfsFileManager.toFileObject(localfile);
					fileConsumer.accept(fileObject);
				}
			}
			return true;
		} catch (UnsupportedFlavorException | IOException e) {
			return false;
		}
	}
}
