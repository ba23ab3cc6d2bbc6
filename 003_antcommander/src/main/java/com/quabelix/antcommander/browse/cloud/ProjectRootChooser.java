/*
 * Offers a directory tree for picking a file, plus a static search for the root folder of the
 * project that contains a given file. The constructor builds the tree from the view panel's
 * current folder, keeping directories the excluding selector would descend into and files the view
 * panel accepts. Enter and double-click accept the enclosing window, after which getSelectedFile
 * reads the tree's selection. findProjectRoot prefers a Git repository root and otherwise walks up
 * parent folders, testing each with hasProjectMarker.
 */
package com.quabelix.antcommander.browse.cloud;

import com.quabelix.antcommander.browse.DirectoryTree;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileSelectors;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.file.GitUtils;
import com.quabelix.antcommander.file.ExcludingFileSelector;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.io.IOUtils;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.WindowUtils;

import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelectInfo;

/**
 * A tree to choose a file in a directory
 */
public final class ProjectRootChooser extends JPanel {

	/**
	 * Child names whose presence makes a folder count as a project root.
	 */
	private static final String[] projectMarkers = new String[] {"pom.xml", ".gradle", "gradle.properties", "build.xml", "src", "package.json", "node_modules", "__pychache__", ".vscode", ".idea", ".git"};

	private Model model;
	private DirectoryTree fileTree;

	public ProjectRootChooser(Model model, FileObject fileObject, ViewPanel viewPanel) {
		this.model = model;
		try {
			fileTree = new DirectoryTree(model, null, "");
			FileObject currentDirectory = viewPanel.getModel().getCurrentFolder();
			ExcludingFileSelector directorySelector = new ExcludingFileSelector(viewPanel.getModel().getParent(), "*/");
			// The filter rejects any entry whose check throws, so entries that cannot be inspected
			// are left out of the tree.
			fileTree.rebuild(fileObject, currentDirectory,
				file -> {
					try {
						FileSelectInfo selectInfo = FileSelectors.selectInfo(file.getFileSystem().getRoot(), file);
						if (FileObjectUtils.isDirectory(file)) {
							return directorySelector.traverseDescendents(selectInfo);
						}
						else {
							return viewPanel.accept(file);
						}
					}
					catch (Exception ex) {
						return false;
					}
				}, true);
			setLayout(new MigLayout("fill"));
			JScrollPane fileTreeScrollPane = new JScrollPane(fileTree);
			add(fileTreeScrollPane, "grow, push");
			fileTree.scrollPathToVisible(fileTree.getSelectionPath());
			EventUtils.addShortcut(fileTree, KeyEvent.VK_ENTER, 0, "SelectFile", e -> { WindowUtils.acceptWindow(this); });
			EventUtils.onDoubleClick(fileTree, e -> { WindowUtils.acceptWindow(this); });
			// Client properties for the window helpers: place the dialog relative to the view
			// panel and show no OK/Cancel buttons, since Enter or double-click accept it.
			putClientProperty("Window.RelativeComponent", viewPanel);
			putClientProperty("Window.OKCancelButtons", Boolean.FALSE);
		}
		catch (RuntimeException ex) {
			LogManager.logError(ex);
		}
	}

	/**
	 * Try to find the root of a project using the current directory
	 * @param fileObject the file to start the search
	 * @return A parent of the current file or null if none is found
	 * @throws IOException FS problem
	 */
	public static FileObject findProjectRoot(FileObject fileObject) throws IOException {
		FileObject currentDir = fileObject;
		if (currentDir == null) {
			return null;
		}
		FileObject repositoryRoot = GitUtils.findRepositoryRoot(currentDir);
		if (repositoryRoot != null) {
			return repositoryRoot;
		}
		// The marker search starts at the parent of the given file, not at the file itself.
		currentDir = currentDir.getParent();
		while (currentDir != null) {
			boolean isProjectRoot = hasProjectMarker(currentDir, projectMarkers);
			if (isProjectRoot) {
				FileObject grandParent = currentDir.getParent();
				// If the parent of a marked folder is also marked, that parent is returned
				// instead, so a module inside a multi-module project resolves to the outer
				// project; only one extra level is checked.
				if (hasProjectMarker(grandParent, projectMarkers)) {
					return currentDir.getParent();
				}
				return currentDir;
			}
			currentDir = currentDir.getParent();
		}
		// Reached only when the loop has run out of parents, so this returns null.
		return currentDir;
	}

	private static boolean hasProjectMarker(FileObject currentDir, String... markers) throws IOException {
		if (currentDir == null) {
			return false;
		}
		// The home folder never counts as a project root, even when it contains a marker such as
		// .gradle or .vscode.
		if (IOUtils.getHome().equals(VfsFileManager.toLocalFile(currentDir, false))) {
			return false; // Do not find project root for home folder
		}
		for (String marker: markers) {
			FileObject newFile = currentDir.resolveFile(marker);
			if (newFile.exists()) {
				return true;
			}
		}
		return false;
	}

	public FileObject getSelectedFile() {
		return fileTree.getSelectedFile();
	}

}
