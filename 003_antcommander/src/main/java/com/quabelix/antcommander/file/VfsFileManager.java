/*
 * Builds one shared Commons VFS manager on first use and provides static helpers that convert
 * between path strings, java.io.File and FileObject. getManager registers the providers by URI
 * scheme and installs the replicator, temporary store and cache. It makes the manager the VFS
 * default and starts a background thread that scans the WSL folders, and every helper that
 * resolves a name goes through it. resolveLocation turns user text into a FileObject; toLocalFile
 * and findLocalFile map a FileObject back to a local file. listRootFolders builds the list of
 * starting folders, and writeBytes writes content and then clears the caches.
 */
package com.quabelix.antcommander.file;

import com.quabelix.antcommander.file.bookmark.LayeredFileProvider;
import com.quabelix.antcommander.file.bookmark.ModelFileProvider;
import com.quabelix.antcommander.file.cluster.ClusterFileProvider;
import com.quabelix.antcommander.file.cluster.IndexFileProvider;
import com.quabelix.antcommander.file.compressed.CompressedCapabilities;
import com.quabelix.antcommander.file.compressed.Lz4Capabilities;
import com.quabelix.antcommander.file.compressed.XzFileProvider;
import com.quabelix.antcommander.file.github.GitHubFileProvider;
import com.quabelix.antcommander.file.listing.ListingFileObject;
import com.quabelix.antcommander.file.listing.ListingFileProvider;
import com.quabelix.antcommander.file.nfs.Nfs3FileProvider;
import com.quabelix.antcommander.file.smb.Smb2FileProvider;
import com.quabelix.antcommander.file.rclone.RcloneFileProvider;
import com.quabelix.antcommander.filesettings.FileSystemSettingsPanel;
import com.quabelix.antcommander.plugins.IconProvider;
import com.quabelix.io.IOUtils;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.UIUtils;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileSystemView;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileNotFoundException;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.cache.SoftRefFilesCache;
import org.apache.commons.vfs2.impl.DefaultFileReplicator;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.impl.PrivilegedFileReplicator;
import org.apache.commons.vfs2.provider.bzip2.Bzip2FileProvider;
import org.apache.commons.vfs2.provider.ftp.FtpFileProvider;
import org.apache.commons.vfs2.provider.ftps.FtpsFileProvider;
import org.apache.commons.vfs2.provider.gzip.GzipFileProvider;
import org.apache.commons.vfs2.provider.http5.Http5FileProvider;
import org.apache.commons.vfs2.provider.http5s.Http5sFileProvider;
import org.apache.commons.vfs2.provider.jar.JarFileProvider;
import org.apache.commons.vfs2.provider.local.DefaultLocalFileProvider;
import org.apache.commons.vfs2.provider.local.LocalFile;
import org.apache.commons.vfs2.provider.ram.RamFileProvider;
import org.apache.commons.vfs2.provider.sftp.SftpFileProvider;
import org.apache.commons.vfs2.provider.smb.SmbFileProvider;
import org.apache.commons.vfs2.provider.tar.TarFileProvider;
import org.apache.commons.vfs2.provider.webdav4.Webdav4FileProvider;
import org.apache.commons.vfs2.provider.webdav4s.Webdav4sFileProvider;
import org.apache.commons.vfs2.provider.zip.ZipFileProvider;

/**
 * File manager based on Apache Commons VFS 2.
 */
public final class VfsFileManager {
	
	/**
	 * Stays null until getManager completes init; if setup throws an IOException it stays null, so
	 * the next call runs the whole setup again.
	 */
	private static DefaultFileSystemManager manager;
	/**
	 * Assigned only by the background thread started in getManager; until that thread has run,
	 * getWslFolders scans the shares again on each call.
	 */
	private static List<File> wslFolders;

	/**
	 * Synchronized so that concurrent first calls build only one manager. Returns null if setup
	 * failed with an IOException.
	 */
	public static synchronized DefaultFileSystemManager getManager() {
		if (manager == null) {
			try {
				DefaultFileSystemManager fileManager = new DefaultFileSystemManager();
				
				// Local file
				fileManager.addProvider("file", new DefaultLocalFileProvider());
				
				// Archive
				fileManager.addProvider("tar", new TarFileProvider());
				// gz reads a single compressed file, while tgz and tar.gz below use the tar
				// provider to read a gzipped tar as a folder tree.
				fileManager.addProvider("gz", new GzipFileProvider());
				fileManager.addProvider("tgz", new TarFileProvider());
				fileManager.addProvider("tar.gz", new TarFileProvider());
				fileManager.addProvider("bz2", new Bzip2FileProvider());
				fileManager.addProvider("tbz2", new TarFileProvider());
				fileManager.addProvider("tar.bz2", new TarFileProvider());
				// Java archives and zip files
				fileManager.addProvider(new String[] {"jar", "sar", "ear", "par", "ejb3", "war"}, new JarFileProvider());
				fileManager.addProvider("zip", new ZipFileProvider());
				// Extension and MIME type mappings
	            fileManager.addExtensionMap("zip", "zip");
	            fileManager.addExtensionMap("tar", "tar");
	            fileManager.addMimeTypeMap("application/zip", "zip");
	            fileManager.addMimeTypeMap("application/x-tar", "tar");
	            fileManager.addMimeTypeMap("application/x-gzip", "gz");

	            // Add missing extensions
	            fileManager.addExtensionMap("jar", "jar");
	            fileManager.addExtensionMap("bz2", "bz2");
	            fileManager.addExtensionMap("gz", "gz");
	            fileManager.addExtensionMap("tgz", "tgz");
	            fileManager.addExtensionMap("tar.gz", "tgz");
	            fileManager.addExtensionMap("tbz2", "tbz2");
	            fileManager.addExtensionMap("tar.bz2", "tbz2");

	            // RAM
	            fileManager.addProvider("ram", new RamFileProvider());
				
				// The listing, bookmark, remote and compressed schemes are registered only when a
				// first model exists and its app is pro; otherwise only local, archive and RAM
				// schemes are available.
				if (Model.FIRST_MODEL != null && Model.FIRST_MODEL.getApp().isPro()) {
					// Listing file
					fileManager.addProvider("lst", new ListingFileProvider());

					// GitHub
					fileManager.addProvider("github", new GitHubFileProvider());
					
					// Multiple locations
					fileManager.addProvider("cluster", new ClusterFileProvider());
					fileManager.addProvider("clusterfile", new IndexFileProvider());

					// Bookmarks
					fileManager.addProvider("bookmark", new ModelFileProvider(Model.FIRST_MODEL));
					fileManager.addProvider("bookmarkfile", new LayeredFileProvider());

					// Not registered when running in CheerpJ
					if (!UIUtils.IS_CHEERPJ) {
						// Remote file systems
						fileManager.addProvider("ftp", new FtpFileProvider());
						fileManager.addProvider("ftps", new FtpsFileProvider());
						fileManager.addProvider("sftp", new SftpFileProvider());
						fileManager.addProvider("http", new Http5FileProvider());
						fileManager.addProvider("https", new Http5sFileProvider());
						fileManager.addProvider("webdav", new Webdav4FileProvider());
						fileManager.addProvider("webdavs", new Webdav4sFileProvider());

						fileManager.addProvider("smb", new SmbFileProvider());
						fileManager.addProvider("smb2", new Smb2FileProvider());
						fileManager.addProvider("nfs3", new Nfs3FileProvider());
						
						fileManager.addProvider("rclone", new RcloneFileProvider());
						
						// Extra file systems
						if (Model.FIRST_MODEL.getBoolParam("AllowExperimentalCloud")) {
							// The same AllowExperimentalCloud parameter gates
							// FileSystemUtils.resolveFileObject in resolveLocation, so those
							// lookups only run when these providers were registered.
							FileSystemUtils.registerProviders(fileManager);
						}
					}
					// Compressed file
					fileManager.addProvider("z", new CompressedCapabilities());
					fileManager.addProvider("lz4", new Lz4Capabilities());
					fileManager.addProvider("xz", new XzFileProvider());
					fileManager.addExtensionMap("z", "z");
					fileManager.addExtensionMap("lz4", "lz4");
					fileManager.addExtensionMap("xz", "xz");
				}
				// Define settings
				DefaultFileReplicator replicator = new DefaultFileReplicator();
				// One DefaultFileReplicator instance is used both as the temporary file store and,
				// wrapped, as the replicator, so both draw on that one instance.
				fileManager.setReplicator(new PrivilegedFileReplicator(replicator));
				fileManager.setTemporaryFileStore(replicator);
				// A soft-reference cache lets the garbage collector drop cached file objects when
				// memory runs short.
				fileManager.setFilesCache(new SoftRefFilesCache());
				// Initialise
				fileManager.init();
				VFS.setManager(fileManager);
				manager = fileManager;
				// Fetch WSL folders and their icons in the background
				Thread t = new Thread(() -> {
					try {
						// Delays the scan by two seconds. This thread is started while getManager
						// still holds its lock, so toFileObject below waits until that call has
						// returned.
						Thread.sleep(2000);
						wslFolders = getWslFolders();
						// Each icon is requested and discarded, so only the side effects of the
						// lookup matter here. Any failure in the scan is swallowed and leaves
						// wslFolders unset.
						wslFolders.forEach(folder -> IconProvider.getInstance().getIcon(toFileObject(folder)));
					} catch (Exception e) {
						// Ignore error
					}
				});
				t.setName("Fetching WSL folders");
				// Minimum priority keeps the scan behind the other threads.
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			} catch (IOException ex) {
                // The error is shown to the user and null is returned.
                LogManager.showError(ex);
            }
		}
		return manager;
	}
	
	/**
	 * Frees unused resources before closing. Any exception is logged rather than thrown, including
	 * the one raised when no manager was ever built.
	 */
	public static void shutdown() {
		try {
			manager.freeUnusedResources();
			manager.close();
		} catch (Exception e) {
			LogManager.logError(e);
		}
	}
	
	/**
	 * Returns null for a null input, for a non-local file when replicateRemote is false, for a
	 * wrapper with no inner file, or when VFS throws. Otherwise replicateFile returns the local
	 * path, copying remote content to a temporary file first.
	 */
	public static File toLocalFile(FileObject fileObject, boolean replicateRemote) {
		if (fileObject == null) {
			return null;
		}
		try {
			if (!fileObject.exists() && (fileObject instanceof LocalFile)) {
				// A deleted local file cannot be replicated, so a File is built from its display
				// name and nothing on disk is checked.
				return new File(FileObjectNames.getDisplayName(fileObject)); // Deleted local file
			}
			// Wrapper objects are unwrapped first, so the checks below apply to the inner file.
			if (fileObject instanceof FileProvider2) {
				fileObject = ((FileProvider2)fileObject).getFile();
				if (fileObject == null) {
					return null;
				}
			}
			if (!replicateRemote && !(fileObject instanceof org.apache.commons.vfs2.provider.local.LocalFile)) {
				return null;
			}
			return fileObject.getFileSystem().replicateFile(fileObject, Selectors.SELECT_SELF);
		} catch (FileSystemException ex) {
			return null;
		}
	}

	/**
	 * Converts through the shared manager and returns null when VFS cannot create the object.
	 */
	public static FileObject toFileObject(File file) {
		try {
			return getManager().toFileObject(file);
		} catch (FileSystemException e) {
			return null;
		}
	}

	public static File findLocalFile(FileObject fileObject) {
		if (fileObject instanceof org.apache.commons.vfs2.provider.local.LocalFile 
				|| fileObject instanceof ListingFileObject) {
			return toLocalFile(fileObject, false);
		}
		try {
			FileSystem fileSystem = fileObject.getFileSystem();
			fileObject = fileSystem.getParentLayer();
			while (fileObject != null) {
				if (fileObject instanceof org.apache.commons.vfs2.provider.local.LocalFile) {
					return toLocalFile(fileObject, false);
				}
				fileObject = fileObject.getFileSystem().getParentLayer();
			}
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Same as resolveLocation, but returns null instead of throwing an IOException.
	 */
	public static FileObject tryResolveFile(String location, Model model) {
		try {
			return resolveLocation(location, model);
		} catch (IOException e) {
			return null;
		}
	}

	/** Create a FileObject for a file or URL. */
	public static FileObject resolveLocation(String location, Model model) throws IOException {
		// Blank input gives null rather than an exception.
		if (StringUtils.isBlank(location)) {
			return null;
		}
		// Text with "<" or a leading "~" is expanded by FileObjectNames and then takes the general
		// path below; such text is never treated as relative.
		if (location.contains("<") || location.startsWith("~")) {
			location = FileObjectNames.resolvePath(model, location);
		} else {
			if (!location.contains(":") && !location.startsWith("/") && !location.startsWith("\\\\")) {
				// Relative path
				String currentLocation = model.getParam("Location");
				FileObject file = getManager().resolveFile(currentLocation);
				return file.resolveFile(location);
			}
		}
		// Specific file systems
		FileSystemOptions fileSystemOptions = FileSystemSettingsPanel.getFileSystemOptions(model, location);
		
		// The options above were looked up with the full location, so the ref still reaches them;
		// only the text before "?ref=" is resolved.
		if (location.toLowerCase().startsWith("github:")) {
			location = StringUtils.stringBefore(location, "?ref=", true);
		}
		
		// Extra file systems
		FileObject fileObject;
		// The experimental resolver gets the first try, and a null result falls through to the
		// normal manager.
		if (Model.FIRST_MODEL.getBoolParam("AllowExperimentalCloud")) {
			fileObject = FileSystemUtils.resolveFileObject(location, model);
			if (fileObject != null) {
				return fileObject;
			}
		}
		// A colon at index 1 marks a drive path such as C:\tmp\a.txt, which becomes
		// file:/C:/tmp/a.txt. The conversion happens only if the file exists; otherwise the text
		// is passed on unchanged.
		if (location.indexOf(':') == 1) {
			if (new File(location).exists()) {
				location = new File(location).toURI().toString(); // Windows path to URI
			}
		}
		return getManager().resolveFile(location, fileSystemOptions);
	}
	
	/** Return the file object pointing to a file in the archive */
	public static FileObject toArchiveLayer(FileObject zippedFile) throws FileSystemException {
		// The scheme comes from the registered file format; folders and files with no known format
		// are returned as they are.
		String scheme = getSchemeOf(zippedFile);
		if (zippedFile.getType() == FileType.FOLDER || scheme == null) {
			return zippedFile; // Folder or not an archive
		}
		String fileURL = scheme + ":" + zippedFile.getName().getURI();
		if (scheme.equals("gz") || scheme.equals("bz2")) {
			// Escape '!' for gz and bz2
			fileURL = fileURL.replace("!", "%21") + "/";
		} else if (!scheme.equals("gz") && !scheme.equals("bz2")) {
			// All other file systems
			fileURL += "!/";
		}
		return getManager().resolveFile(fileURL);
	}

	/**
	 *  Resolving a file the lazy way
	 * @throws FileNotFoundException when neither the name nor a path found in it can be resolved
	 */
	public static FileObject resolveFileObject(String fileName, Model model) throws FileNotFoundException {
		// Trimming happens before both attempts, and the exception below carries the trimmed text.
		fileName = fileName.trim();
		try {
			return resolveLocation(fileName, model);
		} catch (IOException ex) {
			// Do nothing, try to find a file path inside the name
		}
		// Find file in a message
		Pattern p = Pattern.compile("(([a-z0-9]+://)?((/|[A-Z]:\\\\)[\\S]+))");
		// The pattern takes the first run of non-space characters that starts with "/" or an
		// upper-case drive and backslash, optionally preceded by a lower-case scheme and "://".
		// For example, "Error in /tmp/a.txt now" gives /tmp/a.txt.
		Matcher m = p.matcher(fileName);
		if (m.find()) {
			String foundFile = m.group(1);
			try {
				return resolveLocation(foundFile, model);
			} catch (IOException ex) {
				// Do nothing
			}
		}
		throw new FileNotFoundException(fileName);
	}
	
	/**
	 * Returns the file-system scheme name of the format the registry matches, or null if no format
	 * matches.
	 */
	public static String getSchemeOf(FileObject file) {
		FileFormat fileFormat = FileFormatRegistry.getInstance().getFormat(file);
		if (fileFormat != null) {
			return fileFormat.getFileSystem();
		}
		return null;
	}

	/** Return all root files including mounted volumes */
	public static List<FileObject> listRootFolders() {
		List<File> files = new ArrayList<>();
		// Files in the root
		addFiles(files, File.listRoots());
		addVolumeFolder(files, "/Volumes");
		addVolumeFolder(files, "/media");
		FileSystemView systemView = FileSystemView.getFileSystemView();
		addFiles(files, systemView.getRoots());
		File home = IOUtils.getHome();
		addFiles(files, home);
		addFolderWithChildren(files, new File(home, "Dropbox"));
		addFolderWithChildren(files, new File(home, "OneDrive"));
		addEnvFolders(files, "OneDrive", "OneDriveConsumer", "OneDriveCommercial");
		addFolderWithChildren(files, new File(home, "Google Drive"));
		if (UIUtils.IS_WINDOWS) {
			addFiles(files, getWslFolders().toArray(File[]::new));
		}
		return CollectionUtils.convert(files, VfsFileManager::toFileObject);
	}

	/**
	 * Blank or unset variables are skipped, and a folder is added only if it is a directory with
	 * more than one entry.
	 */
	private static void addEnvFolders(List<File> files, String... envs) {
		for (String env : envs) {
			String value = System.getenv(env);
			if (!StringUtils.isNotBlank(value)) {
				continue;
			}
			File folder = new File(value);
			if (folder.exists() && folder.isDirectory()) {
				if (folder.listFiles().length > 1) {
					addFiles(files, folder);
				}
			}
		}
	}

	/**
	 * Only absolute paths on platforms other than Windows are scanned; each child is added, not
	 * the folder itself.
	 */
	private static void addVolumeFolder(List<File> files, String path) {
		if (path.startsWith("/") && !UIUtils.IS_WINDOWS) {
			addChildren(files, new File(path));
		}
	}
	
	/**
	 * Returns quietly when the folder is unreadable or listFiles returns null.
	 */
	private static void addChildren(List<File> files, File folder) {
		if (!folder.exists() || !folder.isDirectory() || !folder.canRead()) {
			return;
		}
		File[] children = folder.listFiles();
		if (children == null) {
			return;
		}
		addFiles(files, children);
	}

	/**
	 * Adds only the folder itself, and only when it has at least two entries.
	 */
	private static void addFolderWithChildren(List<File> files, File folder) {
		if (!folder.exists() || !folder.isDirectory() || !folder.canRead()) {
			return;
		}
		File[] children = folder.listFiles();
		if (children == null || children.length <= 1) {
			return; // Empty or single child
		}
		addFiles(files, folder);
	}

	/**
	 * Skips files that do not exist and any file already present by File.equals, so the first
	 * occurrence keeps its position.
	 */
	private static void addFiles(List<File> allFiles, File... files) {
		for (File file : files) {
			if (!file.exists()) {
				continue;
			}
			if (!allFiles.contains(file)) {
				allFiles.add(file);
			}
		}
	}
	
	/**
	 * The local list shadows the field, so the result is cached only through the background
	 * thread's assignment.
	 */
	private static synchronized List<File> getWslFolders() {
		if (wslFolders != null) {
			return wslFolders;
		}
		List<File> wslFolders = new ArrayList<>();
		File wsl = new File("\\\\wsl.localhost");
		if (!wsl.exists()) {
			// Falls back to the other share name when the first does not exist.
			wsl = new File("\\\\wsl$");
		}
		if (wsl.exists()) {
			String[] wslLinuxes = wsl.list();
			// Two fixed names are added to the listed ones; each name is kept only if its folder
			// is a directory.
			wslLinuxes = CollectionUtils.addToArray(wslLinuxes, "docker-desktop", "docker-desktop-data");
			String linuxFolder = "\\\\" + wsl.getName() + "\\";
			for (String linux : wslLinuxes) {
				File distroFolder = new File(linuxFolder + linux);
				if (distroFolder.isDirectory()) {
					wslFolders.add(distroFolder);
				}
			}
		}
		return wslFolders;
	}
	
	/** Wait to read output from a stream in a thread */
	static final class StreamCollector extends Thread {

		/**
		 * Read until end of stream by run and then returned by getOutput. Call getOutput after the
		 * thread has finished to get the complete text.
		 */
		private InputStream stream;
		private StringWriter buffer;

		StreamCollector(InputStream stream) {
			this.stream = stream;
			buffer = new StringWriter();
		}

		@Override
		public final void run() {
			try {
				int read = 0;
				// Reads one byte at a time and writes each byte as one char. A read error ends
				// collection silently and keeps whatever was read.
				while ((read = stream.read()) != -1) {
					buffer.write(read);
				}
			} catch (IOException ex) {
				/* ignore. */ }
		}

		final String getOutput() {
			return buffer.toString();
		}
	}
	
	/** Write a String as UTF-8 to the file */
	public static void writeString(FileObject file, String text) throws IOException {
		// Encodes the text as UTF-8 and delegates to writeBytes.
		writeBytes(file, text.getBytes(StandardCharsets.UTF_8));
	}
	
	/** Write bytes to the file */
	public static void writeBytes(FileObject file, byte[] bytes) throws IOException {
		// Matches by simple class name, so no import of that class is needed. The content length
		// is set before the output stream is opened.
		if (file.getClass().getSimpleName().equals("S3FileObject")) {
			file.getContent().setAttribute("Content-Length", (long) bytes.length);
		}
		// The stream is closed before the content, and both are closed even if the write fails.
		// The caches are cleared only after a successful write, because exceptions propagate past
		// that step.
		FileContent content = file.getContent();
		try {
			OutputStream output = content.getOutputStream();
			try {
				output.write(bytes);
			} finally {
				output.close();
			}
		} finally {
			content.close();
		}
		// Clear the caches
		FileObjectUtils.clearCaches(file);
	}

}
