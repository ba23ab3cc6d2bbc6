/*
 * Extracts the selected archives either into a folder the user picks or next to each archive.
 * buildUnpackContext opens each recognized archive as a VFS layer, lists its entries, and maps
 * every entry to a destination. It puts the entries and that map into a FileQueue, and execute
 * then calls archiveEntry for each entry. archiveEntry looks up the destination through the
 * queue's child lister and copies the entry together with its timestamps.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileFormat;
import com.quabelix.antcommander.file.FileFormatRegistry;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.FileSelectors;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.NameScope;
import org.apache.commons.vfs2.Selectors;

/**
 * Unpack / uncompress action to uncompress the selected archive files in the selected location at parent
 *
 */
public final class UnpackFileAction extends FileAction {

	/**
	 * True for the "Unpack" variant, which asks for a destination folder; false unpacks beside
	 * each archive.
	 */
	private boolean chooseDestination;

	public UnpackFileAction(Model model, boolean sameDirectory) {
		super(model, sameDirectory ? "Unpack" : "UnpackAtParent", ActionTarget.SELECTION);
		this.chooseDestination = sameDirectory;
		putValue("DestinationType", "");
		putValue("ChooseButton", getText("Button"));
	}

	@Override
	protected final boolean perform(ActionEvent ae) throws Exception {
		// unpack each file into the chosen folder or next to the archive
		FileQueue fq = buildUnpackContext();
		if (fq == null) {
			return false;
		}
		return execute(fq);
	}

	private FileQueue buildUnpackContext() {
		FileQueue fq = new FileQueue();
		fq.setSource(getTargetFile());
		FileObject targetDirectory = null;
		if (chooseDestination) {
			// Cancelling the chooser gives null, and the whole action is dropped.
			targetDirectory = chooseDestination();
			if (targetDirectory == null) {
				return null;
			}
			fq.setTarget(targetDirectory);
		}

		FileObject[] compressedFiles = ActionUtils.getSelectedFiles(getModel());
		HashMap<FileObject, FileObject> files = new HashMap<>();
		boolean found = false;
		for (FileObject fileObject : compressedFiles) {
			FileFormat format = FileFormatRegistry.getInstance().getFormat(fileObject);
			// Only formats that name a file system can be opened as an archive layer; others are
			// logged and skipped.
			if (format == null || format.getFileSystem() == null) {
				LogManager.logInfo(FileObjectNames.getDecodedBaseName(fileObject) + " doesn't seem to be a compressed file");
				continue;
			}
			try {
				FileObject archive = VfsFileManager.toArchiveLayer(fileObject);
				FileObject[] unpackedFiles = archive.findFiles(FileSelectors.EXCLUDE_SELF_SELECTOR);
				// map each unpacked file to its target location
				for (FileObject uncompressedFile : unpackedFiles) {
					// The path is relative to the archive root, for example "docs/a.txt".
					// DESCENDENT scope makes resolveFile reject a path that would leave the target
					// directory.
					String path = FileObjectNames.getRelativePath(uncompressedFile, uncompressedFile.getFileSystem().getRoot());
					FileObject targetDir = targetDirectory != null ? targetDirectory : fileObject.getParent();
					files.put(uncompressedFile, targetDir.resolveFile(path, NameScope.DESCENDENT));
				}
				fq.addFiles(true, unpackedFiles);
				found = true;
			} catch (IOException e) {
				LogManager.logError(e);
			}
		}
		// One map is shared by all archives; the lister answers each entry with its single mapped
		// destination.
		fq.setChildLister(s -> List.of(files.get(s)));
		// found becomes true once any archive has been opened, even one with no entries.
		if (!found) {
			DialogUtils.showMessage(getModel(), ActionUtils.getActionPanel(this), "Unpack.NoFileFound", new String[0]);
			return null;
		}
		return fq;
	}

	@Override
	public final boolean archiveEntry(FileObject source, FileQueue fq) throws IOException {
		// source from archive
		// target as non archive file
		// use filesystem api to copy file to target
		FileObject target = fq.getFirstMappedChild(source);
		if (target == null) {
			return false;
		}
		target.copyFrom(source, Selectors.SELECT_SELF);
		// Timestamps are copied after the content, so the write does not leave the current time on
		// the target.
		FileObjectUtils2.copyTimestamps(source, target);
		return true;
	}
}
