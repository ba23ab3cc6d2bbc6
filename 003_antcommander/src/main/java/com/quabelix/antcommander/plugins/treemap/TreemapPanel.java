/*
 * Shows the location held by a LocationModel as a treemap inside a Swing panel and reports clicks
 * on it back to that model. The constructor builds the view with the first available language,
 * loaded settings and a command object whose actions do nothing. It then registers the location as
 * a file system root, loads its folder tree and sets that tree as the view's document. Its own
 * click listener replaces the view's listeners, so a click only changes the selection and the
 * model's selected files, and a double click opens a folder or an archive.
 */
package com.quabelix.antcommander.plugins.treemap;

import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.io.LogManager;

import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.stream.Stream;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

import spacemonger1.controller.Drive;
import spacemonger1.controller.FolderView;
import spacemonger1.controller.FolderViewFactory;
import spacemonger1.fs.FileSystems;
import spacemonger1.service.CFolderTree;
import spacemonger1.service.FormatService;
import spacemonger1.service.Lang;
import spacemonger1.service.LangService;
import spacemonger1.service.Settings;
import spacemonger1.service.SettingsService;

public final class TreemapPanel extends JPanel {

	/**
	 * Supplies the location to display, receives the selected files and navigation requests, and
	 * decides what getParent returns.
	 */
	private LocationModel plugin;
	private FolderView folderView;

	public TreemapPanel(LocationModel plugin) {
		this.plugin = plugin;
		setLayout(new MigLayout("nogrid, gap rel 0, fill, insets 0"));
		TreemapPanel panel = this;
		// The first language in the list is used, with no choice offered here.
		Lang lang = (Lang) new LangService().languages().get(0);
		Settings settings = new SettingsService().load();
		FormatService formatService = new FormatService();
		folderView = new FolderViewFactory(formatService).newInstance(new FolderView.AppCommands() {
			@Override
			public Lang lang() {
				return lang;
			}

			@Override
			public Settings settings() {
				return settings;
			}

			@Override
			public boolean showFreeSpace() {
				return false;
			}

			@Override
			public void toggleFreeSpace() { }

			@Override
			public boolean isComponentOnly() {
				return true;
			}

			@Override
			public void zoomIn() { }

			@Override
			public void zoomOut() { }

			@Override
			public void zoomFull() { }

			@Override
			public void setTitle(String title) { }			

			@Override
			public void runOrOpen() { }

			@Override
			public void openDrive() { }

			@Override
			public void delete() { }

			@Override
			public void reload() { }

			@Override
			public void updated() { }
		}, panel);

		// The panel was also passed to the factory, so it is cleared before the view's component
		// is added as its only child, stretched to fill.
		panel.removeAll();
		panel.add(folderView.component(), "grow, push");
		// Add Drive for the location
		FileObject location = this.plugin.getLocation();
		FileSystems instance = FileSystems.instance();
		instance.addRoot(location);
		CFolderTree folderTree = new CFolderTree(instance);
		folderTree.LoadTree(new Drive(location.getPublicURIString(), location, 0, 0));
		folderView.setDocument(folderTree);
		// Remove the default mouse listeners of the folder view
		Stream.of(folderView.component().getMouseListeners()).forEach(l -> folderView.component().removeMouseListener(l));
		// Add a MouseListener instead
		folderView.component().addMouseListener (new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) {
				panel.handleClick(e);
			}
		});
	}

	/**
	 * Selects the folder under the pointer, then compares it with the previous selection by name
	 * only. A single click on the folder that is already selected, for example a second click on
	 * "docs", clears the selection, and the model then gets an empty file array.
	 */
	private void handleClick(MouseEvent e) {
		FolderView.Selection oldSelection = folderView.selection();
		folderView.selectFolder(folderView.GetDisplayFolderFromPoint(e.getPoint()));
		FolderView.Selection selection = folderView.selection();

		// User selected the same folder than before
		if (selection != null && selection.path() != null && oldSelection != null && oldSelection.path() != null
				&& selection.path().getName().equals(oldSelection.path().getName()) && e.getClickCount() == 1) {
			folderView.selectFolder(null);
			selection = null;
		}

		// Repaints so that the changed highlight shows at once.
		folderView.component().repaint();

		if (selection != null && selection.path() != null) {
			FileObject file = selection.path();
			plugin.setSelectedFiles(new FileObject[] { file });
			// On a double click a directory becomes the new location, and a file is opened as an
			// archive layer if VfsFileManager finds a scheme for it. If that fails, the error is
			// logged and the file stays selected.
			if (e.getClickCount() == 2) {
				if (FileObjectUtils.isDirectory(file)) {
					plugin.resolveLocation(file);
					return;
				} else {
					String scheme = VfsFileManager.getSchemeOf(file);
					if (scheme != null) {
						try {
							plugin.resolveLocation(VfsFileManager.toArchiveLayer(file));
							return;
						} catch (FileSystemException ex) {
							LogManager.logError(ex);
						}
					}
				}
			}
		} else {
			plugin.setSelectedFiles(new FileObject[] { });
		}
	}

	@Override
	public Container getParent() {
		// JPanel's constructor runs before plugin is assigned, so during construction the real
		// Swing parent is returned.
		if (plugin != null) {
			return (Container) plugin.getViewPanel().getMainComponent();
		}
		return super.getParent();
	}
}
