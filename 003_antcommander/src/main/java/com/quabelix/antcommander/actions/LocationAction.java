/*
 * Turns a panel's request to change location into a new location for that panel's LocationModel.
 * perform reads the current location and the action's "Location" property, then picks a branch by
 * LocationType: a dialog (local chooser, text field, cloud, GitHub or cluster choosers, project
 * roots), a target derived from the current state (root, parent, reload, clipboard, selection,
 * bookmark), or a FileLoader for any other stored location string. Most branches end by passing
 * one FileObject to model.resolveLocation; a cancelled dialog, empty input or null result returns
 * false, and an IOException is shown as an error. LAZY_RELOAD relies on refreshIfModified and
 * shouldRefreshChildren, which compare modification times with the class-load startTime and the
 * panel's "LastUpdateTime" client property. applyBookmark stores a bookmark on the action, and
 * BookmarkApplier restores its sorting, filter, caret or zoom once the location matches, then
 * unregisters itself.
 */
package com.quabelix.antcommander.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.dialogs.RootsDialog;
import com.quabelix.antcommander.browse.PathCompletionAction;
import com.quabelix.antcommander.browse.cloud.AzureContainerChooser;
import com.quabelix.antcommander.browse.cloud.DropboxChooser;
import com.quabelix.antcommander.browse.cloud.GoogleDriveChooser;
import com.quabelix.antcommander.browse.cloud.GoogleStorageChooser;
import com.quabelix.antcommander.browse.cloud.ProjectRootChooser;
import com.quabelix.antcommander.browse.cloud.RcloneChooser;
import com.quabelix.antcommander.browse.cloud.S3BucketChooser;
import com.quabelix.antcommander.browse.cloud.S3BucketChooserPanel;
import com.quabelix.antcommander.browse.cloud.VFSFileChooser;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileLoader;
import com.quabelix.antcommander.file.FileProvider2;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.file.bookmark.BookmarkFileObject;
import com.quabelix.antcommander.file.bookmark.ModelFileObject;
import com.quabelix.antcommander.file.cluster.ClusterCreatePanel;
import com.quabelix.antcommander.file.cluster.ClusterFileObject;
import com.quabelix.antcommander.file.github.GitHubCreatePanel;
import com.quabelix.antcommander.file.github.GitHubFileProvider;
import com.quabelix.antcommander.file.github.GitHubFileSystem;
import com.quabelix.antcommander.plugins.IconProvider;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.antcommander.plugins.directorytable.DirectoryTablePanel;
import com.quabelix.antcommander.plugins.editor.AbstractEditorPanel;
import com.quabelix.antcommander.plugins.image.ImagePanel;
import com.quabelix.antcommander.plugins.image.actions.ImageZoomUtils;
import com.quabelix.io.LogManager;
import com.quabelix.io.TransferableUtils;
import com.quabelix.model.Bookmark;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileNotFoundException;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.compressed.CompressedFileFileObject;
import org.apache.commons.vfs2.provider.local.LocalFile;
import org.apache.commons.vfs2.provider.tar.TarFileObject;
import org.apache.commons.vfs2.provider.zip.ZipFileObject;

/** The Location action to open a location */
public final class LocationAction extends DefaultAction {

  /** Time at which this class was loaded; only modifications after it are detected */
  public static final long startTime = System.currentTimeMillis();

  /**
   * Each constant carries either a placeholder string, which the constructor stores as the
   * action's "Location" value, or null, which leaves that value unset so perform either uses its
   * dedicated branch or, with no branch, falls back to the generic VFS chooser.
   */
  public enum LocationType {
    /** Go to the root */
    ROOT("<root>"),
    /** Go to a specific root */
    ROOTS("<roots>"),
    /** Go to the parent folder */
    UP("<..>"),
    /** reload the current location */
    RELOAD("<reload>"),
    /** reload the current location if files are modified */
    LAZY_RELOAD("<lazy.reload>"),
    /** Go to the user home */
    HOME("<user.home>"),
    /** Go to the current user directory */
    USER_DIR("<user.dir>"),
    /** Go to the Java home folder*/
    JAVA_HOME("<java.home>"),
    /** Go to the other panel location */
    OTHER_PANEL("<other.panel>"),
    /** Go to the location of the Ant Commander Jar file */
    ANT_COMMANDER("<antcomander.jar>"),
    /** Paste the location from the clipboard */
    PASTE_LOCATION("<paste>"),
    /** Go to the selected location */
    SELECTION("<selection>"),
    /** Go to a custom location */
    GO_TO(null),
    /** Go to a custom location using the local FileChooser */
    GO_TO_LOCAL(null),
    /** Go to a custom location using a text field */
    GO_TO_TEXT_FIELD(null),
    /** Go to an RClone remote */
    GO_TO_RCLONE(null),
    /** Go to an Amazon S3 bucket */
    GO_TO_S3(null),
    /** Amazon S3 bucket browser (HOP) */
    GO_TO_S3_HOP(null),
    /** Go to an Microsoft Azure Container */
    GO_TO_AZURE(null),
    /** Go to a Google Drive */
    GO_TO_GDRIVE(null),
    /** Go to a Google Storage */
    GO_TO_GSTORAGE(null),
    /** Go to a Dropbox URI */
    GO_TO_DROPBOX(null),
    /** Go to a location from the Bookmark list */
    GO_TO_BOOKMARK(null),
    /** Go to a location from the History list */
    GO_TO_HISTORY(null),
    /** Go to a location from a breadcrumb popup list */
    GO_TO_BREADCRUMB(null),
    /** Go to a location from the Find in project */
    GO_TO_FIND_IN_PROJECT(null),
    /** Go to a location matching the panels location */
    GO_TO_MATCHING("<matching>"),
    /** Go to a github location */
    GO_TO_GITHUB(null),
    /** Go to a cluster location */
    GO_TO_CLUSTER(null),
    /** Go to a cluster file location */
    GO_TO_CLUSTER_FILE(null),
    /** Go to a symbolic link location */
    GO_TO_LINK(null),
    /**
     * For these three, perform returns false when the "Location" value is blank and otherwise
     * hands the value to a FileLoader like other stored locations.
     */
    SUPER_BOOKMARK1("<super.bookmark1>"),
    SUPER_BOOKMARK2("<super.bookmark2>"),
    SUPER_BOOKMARK3("<super.bookmark3>"),
    /** Go to a project root file */
    GO_TO_PROJECT(null);

    /**
     * Placeholder copied into the "Location" property; null for types that pick their target
     * interactively or from the panel state.
     */
    private final String location;

    private LocationType(String location) {
      this.location = location;
    }
    
    final String getLocation() {
        return location;
    }
  }

  /**
   * Fixed at construction and used by perform to choose its branch.
   */
  private final LocationType locationType;

  public LocationAction(Model model, LocationType locationType) {
    // The action name is the camel-cased form of the constant's name.
    super(model, StringUtils.toCamelCase(locationType.name(), true));
    this.locationType = locationType;
    // Only placeholder-carrying types get a "Location" value here; for the others it stays null
    // until applyBookmark sets one.
    if (locationType.getLocation() != null) {
      putValue("Location", locationType.getLocation());
    }
    // These two types act on the current selection, so their enabled state is bound to the model
    // through ActionUtils.
    if (locationType == LocationType.SELECTION
        || locationType == LocationType.GO_TO_CLUSTER_FILE) {
      ActionUtils.bindEnabledState(model, this);
    }
  }

  /**
   * Returns true once a new location has been handed to the model or to a FileLoader, and false on
   * cancel, missing input or an IOException.
   */
  @Override
  public boolean perform(ActionEvent ae) {
    ViewPanel panel = ActionUtils.getActionPanel(this);
    LocationModel model = panel.getModel();
    FileObject location = model.getLocation();
    // Either the enum placeholder or, after applyBookmark, the bookmark's raw value; null for most
    // dialog-driven types.
    String whereToGo = (String) getValue("Location");
    FileObject newLocation = null;
    // These four types dereference the current location directly, so a missing location is
    // reported and aborts before any branch runs.
    if (location == null
        && (locationType == LocationType.ROOT
            || locationType == LocationType.GO_TO_MATCHING
            || locationType == LocationType.UP
            || locationType == LocationType.RELOAD)) {
      DialogUtils.showMessage(getModel(), "LocationNotDefined");
      return false;
    }
    try {
      if (locationType == LocationType.GO_TO_LOCAL) {
        // Panels that can show directories restrict the chooser to folders; others may pick any
        // file.
        boolean dir = panel.getCapabilities().contains(ViewPanel.ViewCapability.ViewDirectory);
        JFileChooser chooser = new JFileChooser();
        // Start folder: the current location as a local file, otherwise the saved "LastDirectory"
        // parameter if it exists, otherwise the current location's display name.
        File dirToOpen = VfsFileManager.toLocalFile(location, true);
        if (dirToOpen == null || !dirToOpen.exists()) {
          String lastDir = getModel().getParam("LastDirectory");
          if (lastDir.isEmpty() || !new File(lastDir).exists()) {
            lastDir = FileObjectNames.getDisplayName(location);
          }
        dirToOpen = new File(lastDir);}
        if (dirToOpen.exists()) {
          // A start point that is a file is replaced by its parent so the chooser opens the folder
          // holding it.
          if (dirToOpen.isFile()) {
            dirToOpen = dirToOpen.getParentFile();
          }
          chooser.setCurrentDirectory(dirToOpen);
        }
        if (dir) {
          chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        } else {
          chooser.setAcceptAllFileFilterUsed(true);
        }
        int status = chooser.showOpenDialog(panel);
        File f;
        if (status != JFileChooser.APPROVE_OPTION) {
          f = null;
        } else {
          f = chooser.getSelectedFile();
          // Remembers the chosen folder itself in directory mode, or the chosen file's parent
          // otherwise, for the next chooser.
          getModel().setParam("LastDirectory", dir ? f.getAbsolutePath() : f.getParent());
        }
        if (f == null) {
          return false;
        }
        newLocation = VfsFileManager.toFileObject(f);
      } else if (locationType == LocationType.GO_TO_TEXT_FIELD) {
        // The text field is prefilled with the stored location, or with the current location's
        // display name when none is stored.
        String location2 = whereToGo == null ? FileObjectNames.getDisplayName(location) : whereToGo;
        JPanel panel2 = new JPanel(new MigLayout());
        panel2.setName("GoToTextField");
        JLabel label = new JLabel(getModel().getRscString(panel2, "Header"));
        AdvancedTextField textField = new AdvancedTextField(getModel(), "GoToTextField");
        textField.setText(location2);
        // Completion reports accepted paths through panel.accept.
        PathCompletionAction pathCompletionAction =
            new PathCompletionAction(getModel(), textField, panel::accept);
        // Ctrl+Space triggers path completion; the completion action's DEFAULT value is the key
        // that links the input map entry to the action map entry.
        textField
            .getInputMap()
            .put(
                KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK),
                pathCompletionAction.getValue(Action.DEFAULT));
        textField
            .getActionMap()
            .put(pathCompletionAction.getValue(Action.DEFAULT), pathCompletionAction);
        // Pressing Enter in the field confirms the dialog.
        TextComponentUtils.acceptOnEnter(textField, panel2);
        panel2.add(label, "span, wrap");
        panel2.add(textField, "growx, pushx, wrap");
        boolean ok = WindowUtils.showDialog(this, panel2);
        // A cancel becomes an empty string, so the blank check below covers both cancel and empty
        // input.
        String newUri = ok ? textField.getText() : "";
        if (StringUtils.isBlank(newUri)) {
          return false;
        }
        newLocation = resolveLocation(newUri);
      } else if (locationType == LocationType.GO_TO_GITHUB) {
        GitHubCreatePanel gitHubCreatePanel = new GitHubCreatePanel(getModel());
        boolean ok = WindowUtils.showDialog(this, gitHubCreatePanel);
        if (!ok) {
          return false;
        }
        // With "GitHub.SaveToken" (true by default) the stored form of the token is persisted as
        // "GitHubToken"; otherwise the token is only kept in the static
        // GitHubFileProvider.defaultToken.
        if (getModel().getBoolParam("GitHub.SaveToken", true)) {
          getModel().setParam("GitHubToken", gitHubCreatePanel.getStoredToken());
        } else {
          GitHubFileProvider.defaultToken = gitHubCreatePanel.getToken();
        }
        // The plain token from the dialog is used to open the repository URL either way.
        newLocation = GitHubFileSystem.fromUrl(gitHubCreatePanel.getUrl(), gitHubCreatePanel.getToken());
      } else if (locationType == LocationType.GO_TO_RCLONE) {
        RcloneChooser chooser = new RcloneChooser(getModel());
        boolean ok = WindowUtils.showDialog(this, chooser);
        if (!ok) {
          return false;
        }
        // The chooser may return no remote even after OK, which is treated like a cancel.
        newLocation = chooser.getRemoteFile();
        if (newLocation == null) {
          return false;
        }
      } else if (locationType == LocationType.GO_TO_S3) {
        S3BucketChooser chooser = new S3BucketChooser(getModel());
        boolean ok = WindowUtils.showDialog(this, chooser);
        if (ok) {
          // S3 settings are saved only when the dialog is confirmed.
          chooser.saveSettings();
          newLocation = chooser.getFileObject();
        } else {
          return false;
        }
      } else if (locationType == LocationType.GO_TO_S3_HOP) {
        S3BucketChooserPanel chooser = new S3BucketChooserPanel(getModel());
        boolean ok = WindowUtils.showDialog(this, chooser);
        if (ok) {
          chooser.save();
          newLocation = chooser.getFileObject();
        } else {
          return false;
        }
      } else if (locationType == LocationType.GO_TO_AZURE) {
        AzureContainerChooser chooser = new AzureContainerChooser(getModel());
        boolean ok = WindowUtils.showDialog(this, chooser);
        if (!ok) {
          return false;
        }
        newLocation = chooser.getFileObject();
      } else if (locationType == LocationType.GO_TO_GDRIVE) {
        GoogleDriveChooser chooser = new GoogleDriveChooser(getModel());
        boolean ok = WindowUtils.showDialog(this, chooser);
        if (!ok) {
          return false;
        }
        newLocation = chooser.getFileObject();
      } else if (locationType == LocationType.GO_TO_GSTORAGE) {
        GoogleStorageChooser chooser = new GoogleStorageChooser(getModel());
        boolean ok = WindowUtils.showDialog(this, chooser);
        if (!ok) {
          return false;
        }
        newLocation = chooser.getFileObject();
      } else if (locationType == LocationType.GO_TO_DROPBOX) {
        DropboxChooser chooser = new DropboxChooser(getModel());
        boolean ok = WindowUtils.showDialog(this, chooser);
        if (!ok) {
          return false;
        }
        newLocation = DropboxChooser.resolveDropboxFile("dropbox:///", getModel());
      } else if (locationType == LocationType.GO_TO_CLUSTER) {
        ClusterCreatePanel clusterPanel = new ClusterCreatePanel(getModel());
        boolean ok = WindowUtils.showDialog(this, clusterPanel);
        if (!ok) {
          return false;
        }
        newLocation = clusterPanel.getClusterFile();
      } else if (locationType == LocationType.GO_TO_CLUSTER_FILE) {
        // Uses the first selected file and only accepts a ClusterFileObject.
        FileObject selectedFile = model.getSelectedFiles()[0];
        if (selectedFile instanceof ClusterFileObject) {
          // Wraps the file's encoded URI in the "clusterfile:" scheme with a "!/" suffix, so a
          // file with encoded URI X becomes "clusterfile:X!/", the top of the layered file system.
          String clusterUri = "clusterfile:" + FileObjectNames.getEncodedUri(selectedFile) + "!/";
          newLocation = VfsFileManager.resolveLocation(clusterUri , model);
        } else {
          return false;
        }
      } else if (locationType == LocationType.GO_TO_LINK) {
        // Prefers the first selected file when it is a symbolic link, then the current location
        // itself; neither being a link returns false.
        FileObject[] selectedFiles = ActionUtils.getSelectedFiles(model);
        if (selectedFiles.length > 0 && FileObjectUtils.isSymbolicLink(selectedFiles[0])) {
          newLocation = FileObjectUtils.resolveLinkTarget(selectedFiles[0]);
        } else if (FileObjectUtils.isSymbolicLink(location)) {
          newLocation = FileObjectUtils.resolveLinkTarget(location);
        } else {
          return false;
        }
      } else if (locationType == LocationType.GO_TO_PROJECT) {
        // The current location is replaced by the project root found for it, which seeds the
        // chooser.
        location = ProjectRootChooser.findProjectRoot(location);
        if (location == null) {
          DialogUtils.showMessage(getModel(), "NoProjectFound");
          return false;
        }
        ProjectRootChooser chooser = new ProjectRootChooser(getModel(), location, panel);
        boolean ok = WindowUtils.showDialog(this, chooser);
        if (!ok || chooser.getSelectedFile() == null) {
          return false;
        } else {
          newLocation = chooser.getSelectedFile();
        }
      } else if (whereToGo == null) {
        boolean dir = panel.getCapabilities().contains(ViewPanel.ViewCapability.ViewDirectory);
        VFSFileChooser chooser =
            new VFSFileChooser(model.getParent(), true, location, dir ? "" : "*");
        boolean ok = WindowUtils.showDialog(this, chooser);
        if (!ok) {
          return false;
        } else {
          newLocation = chooser.getFile();
        }
      } else {
        // The blank check applies only to the super bookmarks; other blank values continue down
        // the branches.
        if (whereToGo.isBlank()
            && (locationType == LocationType.SUPER_BOOKMARK1
                || locationType == LocationType.SUPER_BOOKMARK2
                || locationType == LocationType.SUPER_BOOKMARK3)) {
          return false;
        } else if (locationType == LocationType.ROOT) {
          // Root of the file system holding the current location.
          newLocation = location.getFileSystem().getRoot();
        } else if (locationType == LocationType.OTHER_PANEL) {
          // The other panel's location is obtained through ActionUtils.getTargetFile.
          newLocation = ActionUtils.getTargetFile(this);
        } else if (locationType == LocationType.GO_TO_MATCHING) {
          // Only locations implementing FileProvider2 supply a matching file; bookmark-backed ones
          // also count an access on their bookmark, and any other location returns false.
          if (location instanceof FileProvider2) {
            newLocation = ((FileProvider2) location).getFile();
            if (location instanceof ModelFileObject) {
              ((ModelFileObject) location).getBookmark().countAccess();
            }
            if (location instanceof BookmarkFileObject) {
              ((BookmarkFileObject) location).getBookmark().countAccess();
            }
          }
          if (newLocation == null) {
            return false;
          }
        } else if (locationType == LocationType.ROOTS) {
          // The dialog is shown modally first; cancel returns false, otherwise closeWindow yields
          // the chosen root.
          RootsDialog dialog = new RootsDialog(model);
          WindowUtils.showDialog(this, dialog);
          if (dialog.isCancelled()) {
            return false;
          } else {
            newLocation = dialog.closeWindow();
            if (newLocation == null) {
              return false;
            }
          }
        } else if (locationType == LocationType.UP) {
          // Climbs past unreadable parents, so from /a/b/c with /a/b unreadable the target is /a;
          // at a root getParent gives null and the action returns false.
          newLocation = location.getParent();
          while (newLocation != null && !newLocation.isReadable()) {
            newLocation = newLocation.getParent();
          }
        } else if (locationType == LocationType.LAZY_RELOAD) {
          // LAZY_RELOAD is not in the guard above, so it checks for a null location itself and
          // proceeds only when refreshIfModified found a change.
          newLocation = location;
          if (location == null || !refreshIfModified(location, panel)) {
            return false;
          }
        } else if (locationType == LocationType.RELOAD) {
          // A full reload refreshes the object, evicts it from the manager's files cache and
          // clears FileObjectUtils caches so the next listing reads fresh data.
          newLocation = location;
          location.refresh();
          FileSystem fs = newLocation.getFileSystem();
          fs.getFileSystemManager().getFilesCache().removeFile(fs, newLocation.getName());
          FileObjectUtils.clearCaches(newLocation);
          FileObject fileObject = location;
          // For archives and layered file systems the whole file system is closed and the location
          // resolved again from its encoded URI, so changed archive content is read anew.
          if (fileObject instanceof CompressedFileFileObject
              || fileObject instanceof ZipFileObject
              || fileObject instanceof TarFileObject
              || fs.getParentLayer() != null) {
            VfsFileManager.getManager().closeFileSystem(fileObject.getFileSystem());
            newLocation = VfsFileManager.resolveLocation(FileObjectNames.getEncodedUri(fileObject), getModel());
          }
          // Unless the "ReloadKeepsSearch" parameter is true, a reload also clears a directory
          // panel's search filter.
          if (panel instanceof DirectoryTablePanel && !model.getBoolParam("ReloadKeepsSearch")) {
            ((DirectoryTablePanel) panel).getSearchField().setText("");
          }
        } else if (locationType == LocationType.PASTE_LOCATION) {
          // Clipboard text is resolved as a URI; blank or missing text returns false.
          String text = TransferableUtils.getStringClipboardContent();
          if (StringUtils.isNotBlank(text)) {
            newLocation = resolveLocation(text);
          } else {
            return false;
          }
        } else if (locationType == LocationType.SELECTION) {
          // Uses the first selected file; an empty selection leaves the target null, which returns
          // false below.
          FileObject[] selectedFiles = model.getSelectedFiles();
          if (selectedFiles.length > 0) {
            newLocation = selectedFiles[0];
          }
        } else {
          // Resolves the bookmark's raw value; a bookmark with attributes also gets a
          // BookmarkApplier to restore its view settings.
          if (locationType == LocationType.GO_TO_BOOKMARK) {
              newLocation = resolveLocation(whereToGo);
              Bookmark bookmark = (Bookmark)getValue("BookmarkKey");
              if (bookmark != null && !bookmark.getAttributes().isEmpty()) {
                ViewPanel actionPanel = ActionUtils.getActionPanel(this);
                PropertyChangeListener applier = new BookmarkApplier(actionPanel, bookmark);
                // Tracks whether the settings were applied at once, so the listener is registered
                // only when they were not.
                boolean applied = false;
                try {
                  if (actionPanel.getModel().getLocation().getName().equals(resolveLocation((String)getValue("Location")).getName())) {
                    // make sure that we apply the bookmark if the current location is already matching the one from the bookmark
                    applier.propertyChange(null);
                    applied = true;
                  }
                } catch (Exception e) {/*  Can be an exception on resolveLocation */}
                if (!applied) {
                  // The applier then runs on the next "Location" change, after the model has
                  // switched, and removes itself.
                  actionPanel.getModel().getChangeListener().addPropertyChangeListener("Location", applier);
                }
              }
          } else {
            // Any other type with a stored location string is loaded by a FileLoader, which
            // handles the model itself, so this path returns true without calling
            // model.resolveLocation.
            FileLoader loader = new FileLoader(panel, whereToGo);
            loader.execute();
            return true;
          }
        }
      }
      // Common exit for branches that produced a FileObject; a null target means nothing to open.
      if (newLocation == null) {
        return false;
      }
      model.resolveLocation(newLocation);
      return true;
    } catch (IOException ex) {
      LogManager.showError(getModel(), ex);
    }
    return false;
  }

  /**
   * Check given file object if it has been updated or not. In that case, refresh that file object.
   *
   * @param fileObject the file to check
   * @param panel the panel used to find last update time from client properties
   * @return true if the file object has been reloaded
   */
  private boolean refreshIfModified(FileObject fileObject, ViewPanel panel) throws IOException {
    // For a file system layered over a local file, such as an archive, the cheaper check reads
    // that file's time: with startTime 1000, LastUpdateTime 5000 and the archive modified at 6000,
    // the location is refreshed and true returned.
    FileSystem fs = fileObject.getFileSystem();
    FileObject localFile = fs.getParentLayer();
    if (localFile instanceof LocalFile) {
      // cheaper pre-check using the last modified time of the parent layer
      long lastModified = localFile.getContent().getLastModifiedTime();
      Long lastUpdate = (Long) panel.getClientProperty("LastUpdateTime");
      if (lastModified > startTime && lastUpdate != null && lastModified > lastUpdate) {
        fileObject.refresh();
        return true;
      }
    }
    // The second check only runs for LocalFile objects on file systems that report modification
    // times.
    if (fileObject.getFileSystem().hasCapability(Capability.GET_LAST_MODIFIED)
        && fileObject instanceof LocalFile) {
      // A location that no longer exists is not reloaded.
      if (!fileObject.exists()) {
        return false;
      }
      try (FileContent fileContent = fileObject.getContent()) {
        long lastModified = fileContent.getLastModifiedTime();
        Long lastUpdate = (Long) panel.getClientProperty("LastUpdateTime");
        // Folders are refreshed when shouldRefreshChildren finds the folder or a child changed.
        if (fileObject.getType() == FileType.FOLDER && shouldRefreshChildren(lastUpdate, fileObject)) {
          fileObject.refresh();
          return true;
        }
        // Unlike the first check, a missing LastUpdateTime counts as modified here, but the time
        // must still be after startTime: modified at 3000 with startTime 1000 and no
        // LastUpdateTime refreshes.
        if (lastModified > startTime && (lastUpdate == null || lastModified > lastUpdate)) {
          fileObject.refresh();
        } else {
          return false;
        }
      } catch (IOException e) {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Checks whether the folder or one of its children (at most 25 checked) was modified after the
   * last update.
   */
  private static boolean shouldRefreshChildren(Long lastUpdate, FileObject fo) throws IOException {
    FileSystem fs = fo.getFileSystem();
    // Evicting the folder from the files cache makes getContent read a current modification time.
    fs.getFileSystemManager().getFilesCache().removeFile(fs, fo.getName());
    long folderMs = fo.getContent().getLastModifiedTime();
    // A folder whose own time is after both startTime and the last update triggers a refresh; a
    // null last update never does here.
    if (folderMs > startTime && lastUpdate != null && folderMs > lastUpdate) {
      return true;
    }
    // File systems without content writing skip the per-child scan.
    if (!fo.getFileSystem().hasCapability(Capability.WRITE_CONTENT)) {
      return false;
    }
    int count = 0;
    // With fewer than 25 children every child is examined; otherwise only children modified in the
    // last 8 hours are.
    LocalDateTime last8H = LocalDateTime.now().minusHours(8);
    boolean few = fo.getChildren().length < 25;
    for (FileObject child : fo.getChildren()) {
      if (few || FileObjectUtils.getLastModified(child).isAfter(last8H)) {
        fs.getFileSystemManager().getFilesCache().removeFile(fs, child.getName());
        try (FileContent fileContent = child.getContent()) {
          long lastModified = fileContent.getLastModifiedTime();
          if (lastModified > startTime && lastUpdate != null && lastModified > lastUpdate) {
            // The changed child's caches are cleared before reporting that a refresh is needed.
            FileObjectUtils.clearCaches(child);
            return true;
          }
        }
        // The counter only rises for examined children, so at most 25 are checked: a folder with
        // 100 children, 30 of them recent, stops after the first 25 recent ones.
        if (++count == 25) {
          return false;
        }
      }
    }
    return false;
  }

  /**
   * @param bookmark set the given bookmark to the action so that it can be applied when reloading
   * the same view
   */
  public void applyBookmark(Bookmark bookmark) {
    // The bookmark is read back by perform's GO_TO_BOOKMARK branch, and its raw value becomes the
    // location to resolve.
    putValue("BookmarkKey", bookmark);
    putValue("Location", bookmark.getRawValue());
    putValue(Action.DEFAULT, bookmark.getName());
    putValue(Action.NAME, bookmark.getName());
    // Removes the "GoToBookmark" entry from the context's action map before adding this action, so
    // an earlier entry under that key is dropped first.
    getModel().getActionContext().getActionMap().remove("GoToBookmark");
    getModel().getActionContext().addActions(this);
  }

  /** Sets the action icon for the location stored in the action property */
  public void openLocation() {
    // Without a "Location" value the icon is left unchanged; otherwise IconProvider chooses the
    // icon from the location string.
    String location = (String) getValue("Location");
    if (location == null) {
      return;
    }
    IconProvider.getInstance().setActionIcon(location, this);
  }

  public LocationType getLocationType() {
    return locationType;
  }

  /**
   * Every string URI in this class is resolved here with the action's model; the
   * FileNotFoundException is an IOException, so perform reports it.
   */
  private FileObject resolveLocation(String uri) throws FileNotFoundException {
    return VfsFileManager.resolveFileObject(uri, getModel());
  }

  /**
   * A {@link PropertyChangeListener} used to set view parameter when there is a Location change
   * event
   */
  final class BookmarkApplier implements PropertyChangeListener {

    /**
     * View whose sorting, filter, caret or zoom is restored from the bookmark's attributes.
     */
    private ViewPanel panel;
    private Bookmark bookmark;

    BookmarkApplier(ViewPanel panel, Bookmark bookmark) {
      this.panel = panel;
      this.bookmark = bookmark;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
      Map<String, String> attributes = bookmark.getAttributes();
      if (panel instanceof DirectoryTablePanel) {
        // Directory tables restore the "Sorting" and "Filter" attributes; missing or blank values
        // leave the view unchanged.
        String sorting = attributes.get("Sorting");
        if (StringUtils.isNotBlank(sorting)) {
          ((DirectoryTablePanel) panel).getTable().sort(sorting);
        }
        String filter = attributes.get("Filter");
        if (StringUtils.isNotBlank(filter)) {
          ((DirectoryTablePanel) panel).getSearchField().setText(filter);
        }
      }
      String value;
      // Editors restore the "Caret" attribute, parsed as an integer offset.
      if (panel instanceof AbstractEditorPanel) {
        value = attributes.get("Caret");
        if (StringUtils.isNotBlank(value)) {
          ((AbstractEditorPanel) panel).getEditorPane().setCaretPosition(Integer.parseInt(value));
        }
      }
      // Image panels restore the "Zoom" attribute through ImageZoomUtils.
      if (panel instanceof ImagePanel) {
        value = attributes.get("Zoom");
        if (StringUtils.isNotBlank(value)) {
          ImageZoomUtils.applyZoom((ImagePanel) panel, value);
        }
      }
      // remove this listener
      PropertyChangeListener[] listeners = panel.getModel().getChangeListener().getPropertyChangeListeners("Location");
      // Removes every BookmarkApplier registered for "Location", not only this one, so the
      // settings are applied once and any pending applier from another bookmark is dropped as
      // well.
      for (PropertyChangeListener listener : listeners) {
          if (listener instanceof BookmarkApplier) {
              panel.getModel().getChangeListener().removePropertyChangeListener("Location", listener);
          }
      }
    }
  }
}
