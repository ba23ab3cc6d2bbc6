/*
 * Makes a ViewPanel both a drag source and a drop target for files. A drag gesture packs the
 * model's selected files and current folder into a FileObjectTransferable, marked as a move only
 * when Shift is held. A drop reads either that app-specific flavor or a platform file list, then
 * passes the source folder, the files and a copy flag to panel.drop. Most source and target
 * callbacks are empty; only the gesture, the source's dropActionChanged and the target's drop do
 * any work.
 */
package com.quabelix.antcommander.plugins;

import com.quabelix.antcommander.file.FileObjectTransferable;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.io.LogManager;

import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.List;
import java.util.Vector;

import org.apache.commons.vfs2.FileObject;

public final class FileDragDropHandler implements DragGestureListener, DragSourceListener, DropTargetListener {
	
	private ViewPanel panel;

	public FileDragDropHandler(ViewPanel panel) {
		this(panel, true);
	}

	/**
	 * The gesture recognizer and the drop target are both created with ACTION_COPY_OR_MOVE.
	 */
	private FileDragDropHandler(ViewPanel panel, boolean onlyForMoving) {
		this.panel = panel;
	   DragSource source = DragSource.getDefaultDragSource();
		// Registration happens here, so constructing the handler is enough to enable dragging from
		// and dropping onto the panel; the toolkit then calls back into this object.
		source.createDefaultDragGestureRecognizer(panel, DnDConstants.ACTION_COPY_OR_MOVE, this);
		new DropTarget(panel, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}
   
	@Override
	public final void dragGestureRecognized(DragGestureEvent event) {
		// Get the transfered files
		FileObject[] objects = panel.getModel().getSelectedFiles();
		// The selected array is copied into a List because the transferable is built from a list.
		List<FileObject> objectList = new Vector<>();
		for (FileObject object : objects)
			objectList.add(object);
		// Get the current dir in the model
		FileObject directory = panel.getModel().getCurrentFolder();
		// Move or copy is decided once, from Shift at the moment the gesture starts, and the same
		// flag both picks the cursor and goes into the transferable.
		boolean move = event.getTriggerEvent().isShiftDown();
    	Cursor cursor = DragSource.DefaultCopyDrop;
    	if (move)
    		cursor = DragSource.DefaultMoveDrop;
    	// Start the drag operation
		event.startDrag(cursor, new FileObjectTransferable(directory, objectList, move), this);
	}
	
	@Override
	public final void dragEnter(DragSourceDragEvent event) {
	}

	@Override
	public final void dragOver(DragSourceDragEvent event) {
	}
	
	@Override
	public final void dropActionChanged(DragSourceDragEvent event) {
       // The move cursor is shown only when the gesture modifiers equal exactly 64; any other
       // combination, including extra modifiers, shows the copy cursor.
       boolean move = event.getGestureModifiers() == 64;
       Cursor cursor = DragSource.DefaultCopyDrop;
       if (move)
    	   cursor = DragSource.DefaultMoveDrop;
       event.getDragSourceContext().setCursor(cursor);
	}

	@Override
	public final void dragExit(DragSourceEvent event) {
	}

	@Override
	public final void dragDropEnd(DragSourceDropEvent event) {
	}

	@Override
	public final void dragExit(DropTargetEvent event) {
	}
	
	@Override
	public final void dragEnter(DropTargetDragEvent event) {
	}

	@Override
	public final void dragOver(DropTargetDragEvent event) {
	}
	
	@Override
	public final void dropActionChanged(DropTargetDragEvent event) {
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public final void drop(DropTargetDropEvent event) {
		try {
			Transferable tr = event.getTransferable();
			if (tr.isDataFlavorSupported(FileObjectTransferable.objectsFlavor)) {
				// The drop must be accepted before the transfer data is read.
				event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				// Get the transfered files
				List<FileObject> fileObjects = (List<FileObject>) tr.getTransferData(FileObjectTransferable.objectsFlavor);
				FileObject sourceFolder = (FileObject) tr.getTransferData(FileObjectTransferable.directoryFlavor);
				int action = event.getDropAction();
				// The copy flag is true only for exactly ACTION_COPY; a move or any other action
				// is passed as false.
				panel.drop(sourceFolder, fileObjects, action == DnDConstants.ACTION_COPY);
				event.dropComplete(true);
			}
			else if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				List<File> fileList = (List<File>) tr.getTransferData(DataFlavor.javaFileListFlavor);
				// An empty list cannot supply a first file to derive the source folder from, so
				// the drop ends as failed.
				if (fileList.isEmpty()) {
					event.dropComplete(false);
					return;
				}
				int action = event.getDropAction();
				List<FileObject> fileObjects = new Vector<>(fileList.size());
				for (int f = 0; f < fileList.size(); f++)
					fileObjects.add(VfsFileManager.toFileObject(fileList.get(f)));
				// The source folder is the parent of the first file, so files dragged from several
				// folders are all treated as coming from that one.
				FileObject sourceFolder = fileObjects.get(0).getParent();
				panel.drop(sourceFolder, fileObjects, action == DnDConstants.ACTION_COPY);
				event.dropComplete(true);
			}
			else {
				// Neither flavor is offered, so the drop is refused without ever being accepted.
				event.rejectDrop();
			}
		} catch (Exception e) {
			// Failures while reading or dropping are logged and end the drop as failed.
			LogManager.logError(e);
			event.dropComplete(false);
		}
	}

}
