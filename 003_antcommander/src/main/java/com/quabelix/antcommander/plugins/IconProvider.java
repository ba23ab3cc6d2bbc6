package com.quabelix.antcommander.plugins;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.file.bookmark.BookmarkFileObject2;
import com.quabelix.antcommander.store.FileIcon;
import com.quabelix.io.IOUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.UIUtils;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.local.LocalFile;

/**
 * A class to provide icons for files.
 * Used for shared icons, not modifiable one.
 */
public final class IconProvider {
	
	/**
	 * Files with these extensions never share an icon by extension and are keyed by URI.
	 */
	private static final List<String> executableExtensions = Arrays.asList(new String[] {"ico", "icns", "exe", "lnk", "app"});
	/**
	 * Local images of these types are keyed by URI when small enough.
	 */
	private static final List<String> imageExtensions = Arrays.asList(new String[] {"jpeg", "jpg", "png", "gif", "bmp"});

	private Icon fileIcon;
	private Icon folderIcon;
	private File tempIconDir;
	// Whether folders without local file get the folder icon
	private boolean showFolderIcons;
	
	/**
	 * instance shows folder icons for non-local folders, secondaryInstance returns null for them.
	 */
	private static IconProvider instance, secondaryInstance;
	/**
	 * Both caches are static and shared by both instances. URI keys go to the weak cache, and
	 * extension or folder keys go to this one.
	 */
	private static Map<String, Icon> iconCache = CollectionUtils.createCache(1000);
	private static Map<String, Icon> weakIconCache = CollectionUtils.createWeakCache(100);

	private static List<File> homeRootDirs;

	private IconProvider(boolean showFolderIcons) {
		this.showFolderIcons = showFolderIcons;
		folderIcon = UIManager.getIcon("Tree.closedIcon");
		// Holds the empty "ACicon.<ext>" placeholder files whose system icon stands for an
		// extension.
		tempIconDir = new File(IOUtils.getTempDirectory(Model.FIRST_MODEL), "AC-Icons");
		tempIconDir.mkdir();
		fileIcon = UIManager.getIcon("FileView.fileIcon");
	}
	
	public static IconProvider getInstance() {
		return getInstance(false);
	}

	public static IconProvider getInstance(boolean showFolderIcons) {
		if (showFolderIcons) {
			if (instance == null)
				instance = new IconProvider(true);
			return instance;
		}
		if (secondaryInstance == null)
			secondaryInstance = new IconProvider(false);
		return secondaryInstance;
	}
	
	/**
	 * Return an icon for this file depending on a cache of icons.
	 * You should not modify the return icon as it is shared.
	 */
	public final Icon getIcon(FileObject file) {
		try {
			String key = getIconKey(file);
			Map<String, Icon> cache = key.contains(":/") ? weakIconCache : iconCache;
			Icon result = cache.get(key);
			if (result != null)
				return result;
			// Use a local icon
			File iconFile = VfsFileManager.toLocalFile(file, false);
			if (iconFile != null) {
				// On Windows, the home directory's icon is taken from the temp icon directory
				// instead.
				if (UIUtils.IS_WINDOWS && iconFile.equals(IOUtils.getHome()))
					iconFile = tempIconDir;
				FileIcon fileIcon = new FileIcon(iconFile);
				cache.put(key, fileIcon);
				// The 20% transparency is applied only when the shared hidden-folder icon is first
				// created.
				if (key.equals("<hiddendir>"))
					fileIcon.setTransparencyPercentage(20);
				return fileIcon;
			}
			else if (FileObjectUtils.isDirectory(file)) {
				// Non-local folders are not cached. They get folderIcon or null, depending on the
				// instance.
				return showFolderIcons ? folderIcon : null;
			}
			else {
				// Non-local files use the icon of an empty local placeholder with the same
				// extension.
				var extensionIcon = getExtensionIcon(file.getName().getExtension());
				cache.put(key, extensionIcon);
				return extensionIcon;
			}
		} catch (Exception e) {
			// Any failure falls back to the default file icon.
			return fileIcon;
		}
	}

	/**
	 * "pdf" gives AC-Icons/ACicon.pdf, created once and deleted when the JVM exits. An IOException
	 * returns the default file icon.
	 */
	private Icon getExtensionIcon(String extension) {
		File iconFile = new File(tempIconDir, ("ACicon." + extension));
		try {
			if (!iconFile.exists()) {
				iconFile.createNewFile();
				iconFile.deleteOnExit();
			} 
			return new FileIcon(iconFile);
		} catch (IOException e) {
			return fileIcon;
		}
	}
	
	/**
	 * Returns true only when an icon was set. Remote URLs are never resolved. Without an extension
	 * they get the folder icon when folder icons are on, and a blank extension clears the icon.
	 */
	public final boolean setActionIcon(String url, DefaultAction action) {
		String extension = FileObjectNames.getExtension2(url);
		// if remote URL create a file with the same extension in a temp dir
		Icon icon = null;
		if (!FileObjectNames.isRemoteUrl(url)) {
			try {
				FileObject file = VfsFileManager.resolveLocation(url, action.getModel());
				return assignIconToAction(file, action);
			} catch (IOException e) {
				// A local URL that fails to resolve falls back to the icon of its extension.
				icon = getExtensionIcon(extension);
			}
		}
		else {
			if (extension == null && showFolderIcons) 
				icon = folderIcon;
			else if (StringUtils.isNotBlank(extension)) {
				icon = getExtensionIcon(extension);
			}
		}
		action.putValue(Action.SMALL_ICON, icon);
		if (icon != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Set the icon to an action based on the icon of the specified file.
	 */
	public final boolean assignIconToAction(FileObject file, Action action) {
		Icon icon = getIcon(file);
		if (icon != null) {
			// Check if the icon is not loaded yet and load it asynchronously
			if (icon instanceof FileIcon)
				((FileIcon) icon).whenIconReady(icon1 -> action.putValue(Action.SMALL_ICON, icon1));
			action.putValue(Action.SMALL_ICON, icon);
		}
		if (icon != null)
			return true;
		else
			return false;
	}

	/**
	 * Set the icon to the label based on the icon of the specified file.
	 */
	public final boolean assignIconToLabel(FileObject file, JLabel label) {
		Icon icon = getIcon(file);
		if (icon != null) {
			if (icon instanceof FileIcon)
				((FileIcon) icon).whenIconReady(label::setIcon);
			label.setIcon(icon);
		}
		if (icon != null)
			return true;
		else
			return false;
	}

	/**
	 * Return an icon for this file depending on a cache of icons.
	 * You should not modify the return icon as it is shared.
	 * Load now the icon (if not from a cache).
	 * @return icon of the file, null for a folder without folder icons
	 */
	public final Icon loadIcon(FileObject file) {
		// Blocks until a pending icon worker finishes. On failure or interrupt, the icon is
		// returned as it is.
		Icon icon = getIcon(file);
		if (icon != null && icon instanceof FileIcon) {
			FileIcon fileIcon = (FileIcon) icon;
			fileIcon.createIcon();
			SwingWorker<?,?> worker = fileIcon.getWorker();
			if (worker != null)
				try {
					fileIcon.applyIcon((Icon) worker.get());
				} catch (ExecutionException | InterruptedException e) {
					return icon;
				}
		}
		return icon;
	}
	
	/**
	 * The key decides which files share one cached icon. Plain files share by lowercase extension,
	 * folders share "<dir>", "<hiddendir>" or "<bookmarkdir>", and anything needing its own icon
	 * is keyed by URI.
	 */
	private String getIconKey(FileObject file) {
		try {
			if (file.getType() == FileType.FILE && !FileObjectUtils.isSymbolicLink(file)) {
				String extension = file.getName().getExtension().toLowerCase();
				// A local image under 10000 by FileObjectUtils.getFilesSize gets its own icon.
				if (imageExtensions.contains(extension) && file instanceof LocalFile && FileObjectUtils.getFilesSize(new FileObject[] {file}) < 10000)
					return file.getName().getURI();
				else if (UIUtils.IS_LINUX && "desktop".equals(extension) && file instanceof LocalFile)
					return file.getName().getURI();
				else if (UIUtils.IS_MAC_OS && FileObjectUtils.isDirectory(file))
					return file.getName().getURI();
				else if (!executableExtensions.contains(extension))
					return extension;
			}
			if (FileObjectUtils.isDirectory(file)) {
				File localFile = VfsFileManager.toLocalFile(file, false);
				if (localFile != null) {
					// Folders directly in the root dirs (or without parent) get their own icon
					File parentFile = localFile.getParentFile();
					boolean rootDir = true;
					if (parentFile != null) {
						// Built once and kept for all later calls. Windows and other systems get
						// different roots, and macOS adds its application and volume folders.
						if (homeRootDirs == null) {
							homeRootDirs = new ArrayList<>();
							homeRootDirs.add(IOUtils.getHome());
							if (UIUtils.IS_WINDOWS) {
								homeRootDirs.add(new File("\\\\wsl.localhost"));
								homeRootDirs.add(new File("\\\\wsl$"));
								homeRootDirs.add(new File("C:\\Users"));
							}
							else {
								homeRootDirs.add(new File("/"));
								homeRootDirs.add(new File("/home"));
								homeRootDirs.add(new File("/mnt"));
								homeRootDirs.add(new File("/media"));
								homeRootDirs.add(new File("/cdrom"));
							}
							if (UIUtils.IS_MAC_OS) {
								homeRootDirs.add(new File("/Applications"));
								homeRootDirs.add(new File("/Volumes"));
								homeRootDirs.add(new File("/System"));
								homeRootDirs.add(new File("/System/Volumes"));
								homeRootDirs.add(new File("/System/Applications"));
								homeRootDirs.add(new File(IOUtils.getHome(), "Applications"));
							}
						}
						// Folders directly inside one of these roots, or without a parent, count
						// as root folders.
						rootDir = homeRootDirs.contains(parentFile);
					}
					// && binds first. A non-hidden root folder, an inaccessible folder, a symbolic
					// link or a name ending in ".app" each get a per-URI key.
					if (rootDir && !FileObjectUtils.isHiddenFile(file) || !FileObjectUtils.isAccessible(file) || FileObjectUtils.isSymbolicLink(file) || file.getName().getBaseName().endsWith(".app"))
						return file.getName().getURI();
					if (!FileObjectUtils.isHiddenFile(file))
						return "<dir>";
					return "<hiddendir>";
				}
				// Non-local bookmark folders share one icon.
				if (file instanceof BookmarkFileObject2)
					return "<bookmarkdir>";
				if (!FileObjectUtils.isHiddenFile(file))
					return "<dir>";
				return "<hiddendir>";
			}
		} 
		catch (Exception e) {
		}
		// Unmatched files and lookups that throw are keyed by URI.
		return file.getName().getURI();
	}

}
