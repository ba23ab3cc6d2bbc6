/*
 * Copies each selected file to several targets at once. In cluster mode the targets are the
 * cluster's member files that do not exist yet (FileType.IMAGINARY). Otherwise they are built from
 * destinations the user types, one per line. perform installs a child lister on the FileQueue that
 * maps every queued file to its copies, and archiveEntry then copies the file to each of them.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.file.cluster.ClusterFileObject;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileType;

/**
 * Copy a file in to multiple destinations.
 */
public final class CopyToDestinationsAction extends FileAction {
	
	/**
	 * Set only by the two-argument constructor, after delegation; the private constructor leaves
	 * it false.
	 */
	private boolean inCluster;

	public CopyToDestinationsAction(Model model) {
		this(model, false);
	}

	public CopyToDestinationsAction(Model model, boolean inCluster) {
		this(model, inCluster ? "CopyInCluster" : "CopyToMultipleDestinations");
		this.inCluster = inCluster;
	}
	
	private CopyToDestinationsAction(Model model, String name) {
		super(model, name, ActionTarget.SELECTION);
	}

	@Override
	protected final boolean perform(ActionEvent event) throws Exception {
		FileQueue request = createRequest();
		if (inCluster) {
			// Get files in the cluster
			FileObject selectedFile = ActionUtils.getSelectedFile(getModel()); 
			// Cluster mode needs the selected file to be a cluster file; otherwise the action
			// stops with false.
			if (!(selectedFile instanceof ClusterFileObject)) {
				// Not in a cluster
				return false;
			}
			request.setChildLister(cluster -> {
				// A file that is not a cluster file maps to no targets, so nothing is copied for
				// it.
				if (!(cluster instanceof ClusterFileObject)) {
					return Collections.emptyList();
				}
				ClusterFileObject clusterFile = (ClusterFileObject) cluster;
				return CollectionUtils.safeFilter(clusterFile.getFiles(), f -> {
					return f.getType() == FileType.IMAGINARY;
				});
			});
		} else {
			// An empty list, from a cancelled dialog or only blank or unresolvable lines, ends the
			// action with false.
			List<FileObject> destinations = readDestinations(request);
			
			if (destinations.isEmpty()) {
				return false;
			}
			
			request.setChildLister(f -> {
				// Read on each lister call, so the value current at execution decides the layout.
				boolean flatDestinationFiles = Boolean.TRUE.equals(getValue("FlatDestinationFiles"));
				String relativePath;
				// For example, source /src, file /src/a/b.txt and destinations d1 and d2 give
				// d1/b.txt and d2/b.txt when flat, or d1/a/b.txt and d2/a/b.txt otherwise.
				if (flatDestinationFiles) {
					relativePath = f.getName().getBaseName();
				} else {
					relativePath = FileObjectNames.getRelativePath(f, request.getSource());
				}
				List<FileObject> files = new ArrayList<>();
				for (FileObject destination : destinations) {
					files.add(destination.resolveFile(relativePath));
				}
				return files;
			});
		}
		return execute(request);
	}
	
	private List<FileObject> readDestinations(FileQueue request) {
		List<String> locations = DialogUtils.showTextAreaDialog(getModel(),
				"CopyToMultipleDestinations", null, new Action[] {});
		List<FileObject> destinations = new ArrayList<>();
		
		for (String destination : locations) {
			try {
				if (StringUtils.isBlank(destination)) {
					continue;
				}
				
				// A colon or a leading slash or backslash is treated as an absolute location or
				// URL; any other text is resolved relative to the request's source folder.
				if (destination.contains(":") || destination.startsWith("/") || destination.startsWith("\\")) {
					// Assuming this is a full path or URL
					destinations.add(VfsFileManager.resolveLocation(destination, getModel()));
				} else {
					destinations.add(request.getSource().resolveFile(destination));
				}
			} catch (IOException e) {
				// A destination that fails to resolve is logged and dropped, and the remaining
				// destinations are still used.
				LogManager.logInfo("# Failed to create destination " + destination + ": " + e.getMessage());
			}
		}
		return destinations;
	}

	@Override
	public final boolean archiveEntry(FileObject file, FileQueue request) throws IOException {
		List<FileObject> copies = request.getMappedChildren(file);
		boolean success = true;
		for (FileObject copy : copies) {
			// The &= operator does not short-circuit, so every copy is attempted and the result is
			// true only if all copies succeed.
			success &= CopyFilesAction.copyFile(file, copy);
		}
		return success;
	}

}
