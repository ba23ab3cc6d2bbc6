package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.FileSystemUtils;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.util.CollectionUtils;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;

/**
 * General MoveFileAction
 * 
 */
public final class MoveFilesAction extends FileAction {

	/**
	 * Move file using source/target determined dynamically
	 * 
	 * @param model the MVC model
	 */
	public MoveFilesAction(Model model) {
		this(model, "MoveFiles");
	}
	
	public MoveFilesAction(Model model, String name) {
		super(model, name, ActionTarget.CREATE_FILE, ActionTarget.SELECTION);
		putValue("DestinationType", "");
		putValue("ChooseTitle", getText("Title"));
        putValue("ChooseButton", getText("Button"));
    }

	/**
	 * Move file from UI panels
	 * 
	 * @param model the MVC model
	 * @param sourcePanel the source selection panel
	 * @param targetPanel the target directory panel
	 * @param direction the direction of the file transfer
	 */
	public MoveFilesAction(Model model, ViewPanel sourcePanel, ViewPanel targetPanel, ActionUtils.Direction direction) {
        super(model, "MoveFiles", sourcePanel, targetPanel, direction ,ActionTarget.CREATE_FILE, ActionTarget.SELECTION);
        // Enabled state is recomputed every time the target panel changes location.
        targetPanel.getModel().getChangeListener().addPropertyChangeListener("Location", (PropertyChangeEvent e) -> {
        	setEnabled(ActionUtils.canTransfer(sourcePanel, targetPanel, false));
        });
	}
	
    @Override
    protected final boolean perform(ActionEvent event) throws Exception {
    	FileQueue queue = createRequest();
        if (queue == null) {
        	return false;
        }
        if (!queue.getSource().isReadable()) {
        	return false;
        }
        if (!checkDirectoryWritable()) {
        	return false;
        }
        if (!queue.getTarget().isWriteable()) {
        	return false;
        }

        queue.setChildLister(childLister(queue));

        // Folder times are recorded before anything is moved, because moving children out of a
        // folder changes its modification time; entries found in this map get the recorded time
        // back on their target.
        Map<FileObject, Long> foldersLastModified = new HashMap<>();
        for (FileObject file : queue.getSelectedFiles()) {
        	if (file.isFolder()) {
        		foldersLastModified.put(file, FileObjectUtils2.getLastModifiedTime(file));
        	}
        }
        queue.setProperty("FoldersLastModified", foldersLastModified);
        // Names of folders moved whole in one rename; entries below one of them need no move of
        // their own.
        queue.setProperty("FoldersMoved", new HashSet<FileName>());

        return execute(queue);
    }

    @Override
    public final boolean archiveEntry(FileObject source, FileQueue queue) throws IOException {
    	FileObject targetFile = queue.getFirstMappedChild(source);
    	// Nothing to do when there is no mapped target or it has the same name as the source.
    	if (targetFile == null || targetFile.getName().equals(source.getName())) {
    		// No target or target is the source itself
    		return false;
    	}

    	Set<FileName> foldersMoved = (Set<FileName>) queue.getProperty("FoldersMoved");

    	// Try to move folder instead
    	FileObject sourceFolder = null;
    	FileObject parentSource = source;
		// Check parents for previously moved folders
    	Set<FileName> processedFolders = (Set<FileName>) queue.getProperty("FoldersMoved");
		Map<FileObject, Long> folders = (Map<FileObject, Long>) queue.getProperty("FoldersLastModified");
		List<FileName> sourceFolders = CollectionUtils.convert(folders.keySet(), FileObject::getName);
    	FileName parentName = source.getName();
    	// Walk from the entry up to the queue source, which is not checked itself. Stop at the
    	// first ancestor already moved; otherwise keep the highest selected folder, so the largest
    	// subtree is tried as a single move.
    	while (parentSource != null && !parentName.equals(queue.getSource().getName())) {
			// Ensure folder has not been moved already
			if (processedFolders.contains(parentName)) {
				sourceFolder = parentSource;
				break;
			} else if (parentSource.isFolder() && sourceFolders.contains(parentName)) {
				// Save top parent
				sourceFolder = parentSource;
			}
			parentSource = parentSource.getParent();
			parentName = (parentSource == null ? null : parentSource.getName());
		}
		if (sourceFolder != null) {
			FileName sourceFolderName = sourceFolder.getName();
			// Use the FileObject kept in the saved map for that name, falling back to the one
			// found by the walk.
			sourceFolder = folders.keySet().stream().filter(file -> file.getName().equals(sourceFolderName)).findFirst().orElse(sourceFolder);
		}
		// Try to move folder (not when flat: its files go side by side into the target)
		boolean moved = sourceFolder != null && !Boolean.TRUE.equals(getValue("FlatDestinationFiles")) && (foldersMoved.contains(sourceFolder.getName()) || moveFolder(queue, sourceFolder, foldersMoved));
		if (moved) {
			return true;
		}

		// Create missing directories
    	if (!targetFile.getParent().exists()) {
    		targetFile.getParent().createFolder();
    	}
    	
    	// Get file last modified time / creation time
    	long creationTime = FileObjectUtils2.getCreationTime(source);
    	long lastModified = FileObjectUtils2.getLastModifiedTime(source);
		// Try to get from the folder times saved before moving
		Map<FileObject, Long> lastModifiedMap = (Map<FileObject, Long>) queue.getProperty("FoldersLastModified");
		if (lastModifiedMap.containsKey(source)) {
			lastModified = lastModifiedMap.get(source);
		}
    	
    	// When the target already exists, a source folder is only removed if empty; a non-empty
    	// one is left because its children are queued entries of their own.
    	if (targetFile.exists() && source.isFolder()) {
    		// target already exists, delete empty source folder
  			if (source.isFolder() && source.getChildren().length == 0) {
				source.delete();
  			}
    	} else {
    		// Use rename when file system is the same, else copy and delete
    		if (FileSystemUtils.isSameFileSystem(source, targetFile)) {
    			source.moveTo(targetFile);
    		} else {
    			// The source is deleted only when the copy reports success.
    			boolean transferred = CopyFilesAction.copyFile(source, targetFile);
    			if (transferred) {
    				source.delete();
    			}
    		}
    	}
    	// Set modified time if supported
    	if (targetFile.getFileSystem().hasCapability(Capability.SET_LAST_MODIFIED_FILE)) {
        	FileObjectUtils2.setCreationTime(targetFile, creationTime);
        	FileObjectUtils2.setLastModifiedTime(targetFile, lastModified);
    	}
    	return true;
    }

    @Override
    public final void finish(FileQueue queue) {
    	ViewPanel sourcePanel = ActionUtils.getActionPanel(this);
    	// When the panel shows a single file that was moved, it is pointed at the new location and
    	// the method returns at once, skipping the refresh and super.finish.
    	if (sourcePanel.getCapabilities().contains(ViewPanel.ViewCapability.ViewFile)) {
    		FileObject modelFile = sourcePanel.getModel().getFile();
			FileObject targetFile = queue.getFirstMappedChild(modelFile);
			try {
				if (!modelFile.exists() && targetFile != null && targetFile.exists()) {
					// Move viewed file if exists
					sourcePanel.getModel().setFile(targetFile);
					return;
				}
			} catch (IOException e) {
  				LogManager.logError(e);
			}
    	}
    	// Panels are refreshed here only when no SourcePanel value is set on the action.
    	if (getValue("SourcePanel") == null) {
    		refreshPanels(queue.getSource());
    	}
		super.finish(queue);
    }

	/**
	 * Try to move source folder into target folder.
	 * 
	 * @param queue the queue/session
	 * @param sourceFolder the source folder
	 * @param foldersMoved the folders actually moved
	 * @return true if the folder was moved successfully
	 * @throws IOException if the move fails
	 */
	private boolean moveFolder(FileQueue queue, FileObject sourceFolder, Set<FileName> foldersMoved) throws IOException {
		// False when there is no mapped target or a rename is not possible; the caller then moves
		// the files one by one.
		FileObject targetFolder = queue.getFirstMappedChild(sourceFolder);
		if (targetFolder == null || !FileSystemUtils.canRenameFile(sourceFolder, targetFolder)) {
			// Folder can't be renamed to the target
			return false;
		}
		// Move the whole folder at once
		sourceFolder.moveTo(targetFolder);
		// Record the name so later entries under this folder count as already moved.
		foldersMoved.add(sourceFolder.getName());
		return true;
	}

}
