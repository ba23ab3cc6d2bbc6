/*
 * Shows a folder's path as a row of clickable segments, one per ancestor from the root down to the
 * folder. Between directory segments it puts a chevron that pops up a menu of the children the
 * filter accepts. setCurrentFolder rebuilds the whole row each time: it collects the ancestors,
 * adds a link or a plain label for each, shortens long rows with collapseLongPath, then appends
 * the toolbar buttons. Links and menu entries are LocationActions carrying an encoded URI under
 * "Location", which navigate the shared model. The bookmarks button also accepts dropped files and
 * bookmarks each accepted one on the parent model when there is one.
 */
package com.quabelix.antcommander.browse;

import com.quabelix.actions.QuickAction;
import com.quabelix.antcommander.actions.AddBookmarkAction;
import com.quabelix.antcommander.actions.ActionRegistry;
import com.quabelix.antcommander.actions.LocationAction;
import com.quabelix.antcommander.dialogs.DialogUtils2;
import com.quabelix.antcommander.file.FileComparators;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileTransferHandler;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.io.LogManager;
import com.quabelix.io.TransferableUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.FontUtils;
import com.quabelix.ui.LookAndFeelManager;
import com.quabelix.ui.UIUtils;
import com.quabelix.ui.components.ComponentFactory;
import com.quabelix.ui.components.LinkButton;
import com.quabelix.util.CollectionUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.TransferHandler;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.vfs2.FileFilter;
import org.apache.commons.vfs2.FileFilterSelector;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelectInfo;
import org.apache.commons.vfs2.provider.local.LocalFile;

public final class BreadcrumbPanel extends JPanel {

  private final Model model;
  private FileObject currentFolder;
  /**
   * Decides which ancestors become links and which children appear in chevron menus; when null,
   * the panel starts with a blank label and no toolbar buttons.
   */
  private final FileFilter filter;

  public BreadcrumbPanel(Model model, FileFilter filter) {
    this.model = model;
    this.filter = filter;

    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 1));
    setOpaque(true);
    // Placeholder shown until setCurrentFolder fills the row.
    add(new JLabel(filter == null ? " " : "..."));
    add(Box.createHorizontalGlue());
    if (filter != null) {
      addToolbarButtons();
    }
  }

  /**
   * Change the current folder to show the path on the screen.
   *
   * @param folder the new folder
   */
  public final void setCurrentFolder(FileObject folder) {
    currentFolder = folder;
    invalidate();
    // The row is rebuilt from scratch on every call, so no segment from the previous folder
    // survives.
    removeAll();

    List<FileObject> folders = new ArrayList<>();
    FileObject temp = currentFolder;
    try {
      while (temp != null) {
        // Inserting at index 0 orders the list root first, e.g. /home/me gives [/, /home,
        // /home/me]; if getParent fails, only the deepest folders collected so far are shown.
        folders.add(0, temp);
        temp = temp.getParent();
      }
    } catch (IOException e) {
      LogManager.logError(e);
    }
    for (FileObject child : folders) {
      JComponent button;
      if (accepts(child)) {
        LocationAction action = new LocationAction(model, LocationAction.LocationType.GO_TO_BREADCRUMB);
        String uri = FileObjectNames.getEncodedUri(child);
        action.putValue("Location", uri);
        String text = getDisplayName(child);
        button = new LinkButton(text, action);
      } else {
        button = new JLabel(getDisplayName(child));
      }
      // Identity comparison works because the last list element is the currentFolder object
      // itself.
      if (child == currentFolder) {
        FontUtils.makeBold(button);
      }
      add(button);
      // Every segment except the last is followed by either a chevron or a plain separator.
      if (child != currentFolder) { // add separator
        if (FileObjectUtils.isDirectory(child)) {
          LinkButton dropDown = new LinkButton(">", null);
          // Effectively final copy so the listener lambda can capture this segment.
          FileObject childFolder = child;
          if (LookAndFeelManager.isFlatLnf()) {
            dropDown.setHorizontalAlignment(JButton.CENTER);
          }
          dropDown.addActionListener(new QuickAction(model, "BreadcrumbChevron", event -> {
              FileObject[] files;
              try {
                // A listing failure quietly shows no menu.
                files = childFolder.findFiles(new FileFilterSelector(filter));
              } catch (IOException e) {
                return;
              }
              Arrays.sort(files, FileComparators.byName(new TableRowSorter<TableModel>(), true));
              JPopupMenu setLocationPanel = new JPopupMenu();
              for (FileObject file : files) {
                LocationAction action = new LocationAction(model, LocationAction.LocationType.GO_TO_BREADCRUMB);
                String fileUri = FileObjectNames.getEncodedUri(file);
                action.putValue("Location", fileUri);
                action.putValue(Action.NAME, file.getName().getBaseName());
                JMenuItem item = setLocationPanel.add(action);
                // Bold marks the child that is the current folder or one of its ancestors, so the
                // branch leading to the current folder stands out.
                if (file == currentFolder || currentFolder.getName().isAncestor(file.getName())) {
                  FontUtils.makeBold(item);
                }
              }
              setLocationPanel.show(dropDown, 0, dropDown.getHeight());
          }));
          add(dropDown);
        } else {
          // Non-directory segments get the system separator for local files and "/" otherwise.
          String separator = currentFolder instanceof LocalFile ? File.separator : "/";
          add(new JLabel(separator));
        }
      }
    }
    if (currentFolder == null) {
      add(new JLabel("..."));
    }

    // Must run before the glue and toolbar buttons are added, because it works on getComponents()
    // by index and would otherwise shorten or remove those too.
    collapseLongPath();
    add(Box.createHorizontalGlue());
    if (currentFolder != null) {
      addToolbarButtons();
    }
    // Needed because children were removed and added on a possibly visible panel.
    this.revalidate();
    this.repaint();
  }

  /**
   * Wraps the folder in a select info whose base folder is its parent and whose depth is 0; an
   * IOException is logged and counts as a rejection.
   */
  private boolean accepts(FileObject child) {
    BreadcrumbFileSelectInfo fileSelectInfo = new BreadcrumbFileSelectInfo(child);
    boolean accepted = false;
    try {
      accepted = filter.accept(fileSelectInfo);
    } catch (IOException e) {
      LogManager.logError(e);
    }
    return accepted;
  }
  
  private static String getDisplayName(FileObject file) {
    String text = FileObjectNames.getDecodedBaseName(file);
    // Drops a trailing slash, so "C:/" shows as "C:", while a lone "/" is kept so the root still
    // has text.
    if (text.length() > 1 && text.endsWith("/")) {
      text = text.substring(0, text.length() - 1);
    }
    return text;
  }

  private void collapseLongPath() {
    Component[] components = getComponents();
    double sum = Stream.of(components).mapToDouble(c -> c.getPreferredSize().getWidth()).sum();
    // Rows under 500 pixels of total preferred width, or with fewer than 5 components, are left
    // untouched.
    if (sum < 500 || components.length < 5) { // Not too long path
      return;
    }
    // Collapse the middle of the path because it is too long
    for (int i = 1; i < components.length - 2; i++) {
      Component c = components[i];

      // Indices come from the snapshot array, so the removals below don't shift them. For 30
      // components, indices 5 to 19 form the middle; the ends are never touched, because the loop
      // skips index 0 and the last two.
      if (i >= 5 && i < components.length - 10) { // the middle of the path
        // A chevron in the middle stays, gets the hidden folder's name as tooltip and takes over
        // that folder's click, so the shortened row can still navigate there.
        if (c instanceof LinkButton && ((LinkButton) c).getText().equals(">")
                && i < components.length - 11) { // Chevron takes over the next folder
          LinkButton button = (LinkButton) c;
          button.setToolTipText(UIUtils.getText(components[i + 1]));
          UIUtils.immediateToolTip(button);
          if (components[i + 1] instanceof LinkButton) {
            LinkButton nextButton = (LinkButton) components[i + 1];
            // The chevron's own popup listener is removed first, so a click navigates instead of
            // opening the menu.
            Stream.of(button.getActionListeners()).forEach(button::removeActionListener);
            Stream.of(nextButton.getActionListeners()).forEach(button::addActionListener);
          }
        } else { // Remove folder names
          remove(c);
        }
      } else { // both side of the path
        // Outside the middle, only indices 4 up to length-6 are shortened; for 30 components these
        // are 4 and 20 to 24. Names longer than 16 characters become "..." and keep the full text
        // as their tooltip.
        if (i > 3 && i < components.length - 5) {
          // Reduce size of path
          String text = UIUtils.getText(c);
          if (text.length() > 16) {
            UIUtils.setText(c, "...");
            ((JComponent) c).setToolTipText(text);
          }
        }
      }
    }
  }

  private void addToolbarButtons() {
    // The five actions are looked up by key in the model's action context.
    List<Action> actions = CollectionUtils.convert(model.getActionContext()::getAction,
            "CopyFileLocation", "PasteLocation", "Back", "Forward", // NOI18N
            "ShowPopUpPlugInBookmarks"); // NOI18N
    for (Action action : actions) {
      JButton button = ComponentFactory.createSmallButton(action);
      // The action key is read from the Action.DEFAULT value.
      String actionKey = (String) action.getValue(Action.DEFAULT); // Not NLS
      if (actionKey.equals("Back") || actionKey.equals("Forward")) { // Not NLS
        // 'Back' and 'Forward' buttons show the navigation list on popup trigger
        EventUtils.onPopupTrigger(button, e -> {
          // The popup trigger casts the model, so the history menu needs the model to be a
          // LocationModel; true builds the backward list.
          LocationModel loc = (LocationModel) model;
          JPopupMenu historyMenu = loc.getHistory().getDirectionMenu(actionKey.equals("Back"),
                  ActionRegistry.historyItemToAction(model));
          historyMenu.show(button, 0, button.getHeight());
        });
      }
      add(button);
      if (action.getValue(Action.DEFAULT).equals("ShowPopUpPlugInBookmarks")) { // Not NLS
        // Handle file transfer to add bookmarks by drag and drop
        FileTransferHandler fileHandler = new FileTransferHandler(file -> {
          addBookmark((FileObject) file);
        }, true);
        TransferHandler osOpenHandler = TransferableUtils.createFileTransferHandler((file) -> {
          FileObject parentFile = VfsFileManager.toFileObject(file);
          addBookmark(parentFile);
        }, true, new String[] {"*"});
        TransferHandler combineTransferHandler = TransferableUtils.combineTransferHandler(fileHandler, osOpenHandler);
        button.setTransferHandler(combineTransferHandler);        
      }
    }
  }
  
  private void addBookmark(FileObject file) {
    // Bookmarks go to the parent model when there is one. The key is the decoded base name and the
    // value is the encoded URI, and only files the filter accepts are added.
    Model parentModel = model.getParent() == null ? model : model.getParent();
    AddBookmarkAction addBookmark = new AddBookmarkAction(parentModel, true);
    String bookmarkKey = FileObjectNames.getDecodedBaseName(file);
    String text = FileObjectNames.getEncodedUri(file);
    addBookmark.putValue("BookmarkKey", bookmarkKey);
    addBookmark.putValue("Bookmark", text);
    ViewPanel parent = DialogUtils2.findViewPanel(this);
    addBookmark.putValue("PlugInPanel", parent);
    if (accepts(file)) {
      addBookmark.actionPerformed(new ActionEvent(
              this, file.hashCode(), "DropAddPlugInBookmark"));
    }
  }

  @Override
  public final Dimension getMinimumSize() {
    Dimension dim = super.getMinimumSize();
    return new Dimension(20, dim.height);
  }
  
  /**
   * Minimal select info used only by accepts: the base folder is the file's parent, or null when
   * the parent lookup fails, and the depth is always 0.
   */
  static final class BreadcrumbFileSelectInfo implements FileSelectInfo {

    private final FileObject file;

    public BreadcrumbFileSelectInfo(FileObject file) {
      this.file = file;
    }

    @Override
    public final FileObject getBaseFolder() {
      try {
        return file.getParent();
      } catch (IOException ex) {
        return null;
      }
    }

    @Override
    public final FileObject getFile() {
      return file;
    }

    @Override
    public final int getDepth() {
      return 0;
    }

  }

}
