/*
 * Shows a file system's folder hierarchy as a single-selection tree and reports which folder is
 * chosen. setFolder finds the root of the folder's file system and calls rebuild, which installs a
 * new filtered FileTreeModel and then expands and selects the path down to the chosen folder. The
 * updating flag is shared by rebuild, expandToSelected and the selection listener, so the tree's
 * own selection changes do not fire the "FileObject" property change; only user selections do.
 */
package com.quabelix.antcommander.browse;

import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileSelectors;
import com.quabelix.antcommander.plugins.directorytree.FileTreeCellRenderer;
import com.quabelix.antcommander.plugins.directorytree.FileTreeModel;
import com.quabelix.antcommander.store.WildcardFilter;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.vfs2.FileObject;

/**
 * Component to select a directory. It is basically a JTree with special content.
 */
public final class DirectoryTree extends JTree {

   private Model model;
   /**
    * Root the current model was built from; collectAncestors stops its upward walk at a folder
    * with this name.
    */
   private FileObject rebuildModel;
   private FileObject selectedFile;
   private String filterPattern;
   private boolean updating;

   public DirectoryTree(Model model, FileObject selectedDirectory, String filterPattern) {
      this.model = model;
      this.selectedFile = selectedDirectory;
      this.filterPattern = filterPattern;
      var renderer = new FileTreeCellRenderer(model);
      setCellRenderer(renderer);
      getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      // Runs before the listener is added, so the first build never fires a property change.
      if (selectedFile != null) {
         setFolder(selectedFile);
      }
      addTreeSelectionListener(event -> {
         if (updating) {
            return;
         }
         FileObject oldSelectedFile = selectedFile;
         selectedFile = (FileObject) event.getPath().getLastPathComponent();
         firePropertyChange("FileObject", oldSelectedFile, selectedFile);
      });
   }

   public final void setFolder(FileObject directory) {
      // If the file system root cannot be read, the folder itself becomes the tree's root.
      FileObject root = directory;
      try {
         root = directory.getFileSystem().getRoot();
      } catch (IOException ex) {
         // It should get the root
      }
      rebuild(root, directory, createFilter(filterPattern), false);
   }

   public final void rebuild(FileObject root, FileObject selectedDirectory, Predicate<FileObject> filter, boolean includeRootFolder) {
      rebuildModel = root;
      selectedFile = selectedDirectory;
      FileTreeModel treeModel = new FileTreeModel(root, filter);
      treeModel.setIncludeFolders(includeRootFolder);

      // Avoid to trigger the tree selection listener
      updating = true;
      // Set model will also trigger an event for the root selection
      setModel(treeModel);
      // Cleared first, because expandToSelected returns without doing anything while the flag is
      // set.
      updating = false;
      try {
         expandToSelected();
      } catch (IOException ex) {
         // No need to report error
      }
   }

   public final FileObject getSelectedFile() {
      return selectedFile;
   }

   private void expandToSelected() throws IOException {
      if (updating) {
         return;
      }
      updating = true;
      try {
         FileObject[] ancestors = collectAncestors();
         int index = 0;
         // Each ancestor's row is its parent's row plus its child index plus one, which holds
         // because only the ancestor chain is expanded. Example: a at index 2 under the root (row
         // 0) is row 3, and b at index 1 under a is row 5, which gets selected. An index of -1
         // leaves the row unchanged.
         for (int i = 0; i < ancestors.length - 1; i++) {
            FileTreeModel treeModel = (FileTreeModel) getModel();
            int parentIndex = treeModel.getIndexOfChild(ancestors[i], ancestors[i + 1]);
            expandRow(index + parentIndex + 1);
            index += parentIndex + 1;
         }
         // With no selected file the ancestors are just the root, so row 0 is selected.
         setSelectionRow(index);
         // A folder the filter hides stops the expansion at a shown ancestor: the selected row's
         // file is the one chosen.
         if (getSelectionPath() != null) {
            selectedFile = (FileObject) getSelectionPath().getLastPathComponent();
         }
         // Scrolls the selected row's top-left corner to the viewport origin; skipped when the
         // tree has no parent or the row has no bounds.
         Rectangle selectionBounds = getPathBounds(getPathForRow(index));
         JViewport viewport = (JViewport) getParent();
         if (viewport != null) {
            if (selectionBounds != null) {
               viewport.setViewPosition(new Point(selectionBounds.x, selectionBounds.y));
            }
         }
      } catch (IOException e) {
         LogManager.logError(e);
      }
      updating = false;
   }

   /**
    * Builds the list from the selected file upward and then reverses it, so the root comes first
    * and the selected file last. A null selected file yields only the root.
    */
   private FileObject[] collectAncestors() throws IOException {
      List<FileObject> ancestorsList = new ArrayList<>();
      FileObject current = selectedFile;
      while (current != null && !current.getName().equals(rebuildModel.getName())) {
         ancestorsList.add(current);
         current = current.getParent();
      }
      ancestorsList.add(rebuildModel);

      FileObject[] ancestorsArray = new FileObject[ancestorsList.size()];
      for (int i = ancestorsList.size() - 1; i >= 0; i--) {
         ancestorsArray[ancestorsList.size() - 1 - i] = ancestorsList.get(i);
      }
      return ancestorsArray;
   }

   /**
    * HideCompressedFiles is read on every test, so changing it affects the next test without
    * rebuilding the filter. filterText must not be null.
    */
   private Predicate<FileObject> createFilter(String filterText) {
      Predicate<FileObject> dirinzipFilter = file -> {
         // If the option is enabled, only show directories
         if (model.getBoolParam("HideCompressedFiles")) {
            return FileObjectUtils.isDirectory(file);
         }
         // Otherwise also show compressed files
         return FileObjectUtils.isDirOrZip(file);
      };
      Predicate<FileObject> hiddenFilter = FileSelectors.hiddenFilesFilter(model);
      if (filterText.isEmpty()) {
         return file -> {
            if (!dirinzipFilter.test(file)) {
               return false;
            }
            return hiddenFilter.test(file);
         };
      }
      WildcardFilter filter = new WildcardFilter(filterText);
      return file -> {
         // With a pattern, a file passes if it is a shown folder or archive, or if it matches the
         // wildcard. For example, "*.txt" also lets text files into the tree. Hidden-file rules
         // still apply.
         if (!dirinzipFilter.test(file) && !filter.accepts(file)) {
            return false;
         }
         return hiddenFilter.test(file);
      };
   }
}
