/*
 * Lets the user pick a bookmark from a tree and open it. Each bookmark's raw value is resolved to
 * a FileObject and cached, and that file supplies the row icon and one of the filter matches.
 * Double-click, Enter in the tree and Enter in the filter field all lead to openBookmark. In
 * dialog mode it runs the file through ExecuteAction; otherwise it shows the file in the active
 * panel. It then closes the window unless the window is modal.
 */
package com.quabelix.antcommander.browse.cloud;

import com.quabelix.antcommander.actions.file.ExecuteAction;
import com.quabelix.antcommander.file.PatternFileSelector2;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.antcommander.plugins.directorytable.DirectoryTablePanel;
import com.quabelix.antcommander.plugins.directorytree.FileTreeCellRenderer;
import com.quabelix.io.LogManager;
import com.quabelix.model.Bookmark;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.tree.NodeTree;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;

import org.apache.commons.vfs2.FileObject;

/**
 * The file chooser for bookmarks
 */
public final class BookmarkChooser extends JPanel {

   private Model model;
   private Node<Bookmark> rootNode;
   private boolean dialogMode;
   private Map<Bookmark, FileObject> fileCache = new HashMap<>();
   private FileTreeCellRenderer renderer;

   public BookmarkChooser(Model model, String id, Node<Bookmark> rootNode) {
      this.model = model;
      this.rootNode = rootNode;
      renderer = new FileTreeCellRenderer(model);
      setName(id);
      setLayout(new BorderLayout());
      NodeTree<Bookmark> tree = new NodeTree<>(rootNode, false);
      tree.setCellRenderer((bookmark, label) -> renderBookmark((Bookmark) bookmark, (JLabel) label));
      ToolTipManager.sharedInstance().registerComponent(tree.getJTree());
      EventUtils.onDoubleClick(tree.getJTree(), event -> openSelected(tree));
      EventUtils.addShortcut(tree.getJTree(), KeyEvent.VK_ENTER, 0, "openFile", event -> openSelected(tree));
      // A bookmark is kept when the typed text matches its resolved file as a pattern, or appears
      // in its name ignoring case.
      JTextField filterField = tree.createFilterField((bookmark, filter) -> {
         return new PatternFileSelector2().matchesFile((String) filter, getBookmarkFile((Bookmark) bookmark))
               || ((Bookmark) bookmark).getName().toLowerCase().contains(((String) filter).toLowerCase());
      });
      filterField.requestFocus();
      // Enter in the filter field opens the first bookmark left after filtering.
      filterField.addActionListener(event -> openBookmark(tree.getFirstValue()));
      tree.add(filterField, BorderLayout.NORTH);
      add(tree, BorderLayout.CENTER);
      putClientProperty("Window.OKCancelButtons", false);
   }

   public final JLabel renderBookmark(Bookmark bookmark, JLabel label) {
      // The icon and other styling come from the resolved file; the text is then replaced with the
      // bookmark's name.
      renderer.renderLabel(getBookmarkFile(bookmark), label);
      label.setText(bookmark.getName());
      return label;
   }

   public final void setDialogMode(boolean enabled) {
      dialogMode = enabled;
   }

   private FileObject getBookmarkFile(Bookmark bookmark) {
      // A null resolution is not stored by computeIfAbsent, so a bookmark that failed to resolve
      // is tried again on the next lookup.
      return fileCache.computeIfAbsent(bookmark, b -> VfsFileManager.tryResolveFile(b.getRawValue(), model));
   }

   private void openSelected(NodeTree<Bookmark> tree) {
      openBookmark(tree.getSelectedValue());
   }

   private void openBookmark(Bookmark bookmark) {
      if (bookmark == null) {
         return;
      }
      FileObject selectedFile = getBookmarkFile(bookmark);
      ViewPanel panel = PanelLayout.forModel(model).getActivePanel();
      // ExecuteAction runs against the active panel's model. In the other branch, a table panel
      // also gives focus to its search field after navigating.
      if (dialogMode) {
         ExecuteAction executeAction = new ExecuteAction(model, true);
         try {
            executeAction.execute(new FileObject[]{selectedFile}, panel.getModel(), false);
         } catch (IOException ex) {
            LogManager.showError(model, ex);
         }
      } else {
         panel.getModel().setDirectory(selectedFile);
         if (panel instanceof DirectoryTablePanel) {
            // Give the focus to the filter component
            ((DirectoryTablePanel) panel).getSearchField().requestFocus();
         }
      }
      if (getClientProperty("Window.Modal") == null) { // hide only if the window was not modal
         WindowUtils.closeWindow(this);
      }
   }
}
