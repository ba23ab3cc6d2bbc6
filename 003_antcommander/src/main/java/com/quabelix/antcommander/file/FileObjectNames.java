package com.quabelix.antcommander.file;

import com.quabelix.antcommander.AntCommander;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.bookmark.BookmarkFileName;
import com.quabelix.antcommander.file.bookmark.ModelFileSystem;
import com.quabelix.antcommander.file.github.GitHubConfigBuilder;
import com.quabelix.io.IOUtils;
import com.quabelix.io.LogManager;
import com.quabelix.io.TransferableUtils;
import com.quabelix.model.Model;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileSystemView;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.provider.GenericFileName;
import org.apache.commons.vfs2.provider.LayeredFileName;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.util.URIUtils;

/**
 * FileObject utils to display the names
 */
public final class FileObjectNames {

	/**
	 * Display namer that masks credentials and shortens long paths.
	 */
	public static final Function<String, String> shortNamer = path -> shortenPath(path);
	private static Properties registryCache = new Properties();
	/**
	 * Keyed by ancestor name. Each inner map holds the depths of names below that ancestor.
	 */
	private static Map<FileName, Map<FileName, Integer>> depthCache = CollectionUtils.createWeakCache(20);

	/**
	 * Return the file name without the file extension
	 *
	 * @param fileObject The file object for which the name is returned
	 * @return the file name without extension
	 */
	public static String getNameWithoutExtension(FileObject fileObject) {
		String name = getDecodedBaseName(fileObject);
		String ext = fileObject.getName().getExtension();
		if (ext.isEmpty()) {
			return name;
		}
		// Drops the dot and extension: "report.txt" with "txt" gives "report".
		return name.substring(0, name.lastIndexOf(ext) - 1);
	}

	/**
	 * Find a unique file by adding (#) if needed. If the file exists, the
	 * returned file will have (1) with a unique index. The search stops at the
	 * index 500.
	 *
	 * @param fileObject Initial file object to start looking for a unique file
	 * @return a new FileObject with a unique index if needed
	 */
	public static FileObject findUniqueFile(FileObject fileObject) {
		return findUniqueFileExcluding(fileObject, Collections.emptyList());
	}

	/**
	 * Find a unique file by adding (#) if needed. If the file exists or if it is
	 * referenced in the exclude list (not part of the folder listing yet), the
	 * returned file will have (1) with a unique index. The search stops at the
	 * index 500.
	 *
	 * @param fileObject Initial file object to start looking for a unique file
	 * @return a new FileObject with a unique index if needed
	 */
	public static FileObject findUniqueFileExcluding(FileObject fileObject, List<FileName> excludeList) {
		FileObject uniqueFileObject = fileObject;
		String baseName = getNameWithoutExtension(fileObject);
		int index = 1;
		// A name already ending in " (n)" continues from n. For "Notes (3).txt" the first
		// candidate rebuilt is "Notes (3).txt" again, so the first new name tried is "Notes
		// (4).txt".
		Matcher m = Pattern.compile(".* \\((\\d+)\\)").matcher(baseName);
		if (m.matches()) {
			baseName = baseName.substring(0, baseName.lastIndexOf(" "));
			index = Integer.parseInt(m.group(1));
		}
		String ext = fileObject.getName().getExtension();
		try {
			// At most 500 candidates are tried. If all are taken, the last candidate is returned
			// even though it exists.
			while (index < 501 && (uniqueFileObject.exists() || excludeList.contains(uniqueFileObject.getName()))) {
				String name = baseName + " (" + index + ")";
				if (!ext.isEmpty()) {
					name += "." + ext;
				}
				// Candidates are resolved in the same parent folder as the original file.
				uniqueFileObject = fileObject.getParent().resolveFile(name);
				index++;
			}
		} catch (IOException e) {
			// On failure, the last candidate reached is returned.
			LogManager.logError(e);
		}
		return uniqueFileObject;
	}

	/**
	 * Return the URI of a FileObject as an encoded URL.
	 *
	 * @param fileObject The file object for which the URI is to be returned.
	 * @return an encoded URI.
	 */
	public static String getEncodedUri(FileObject fileObject) {
		if (fileObject == null) {
			return null;
		}
		String uri = fileObject.getName().getURI();
		if (fileObject.getName() instanceof GenericFileName) {
			GenericFileName name = (GenericFileName) fileObject.getName();
			String password = name.getPassword();
			if (StringUtils.isNotBlank(password)) {
				String encodedPassword = URIUtils.encodePath(password);
				String encryptedPassword = "{" + FileObjectUtils2.encrypt2(password) + "}";
				// The URI holds the password URL-encoded, so the encoded form is what gets matched
				// between ':' and '@'.
				uri = uri.replace(":" + encodedPassword + "@", ":" + encryptedPassword + "@");
			}
		}
		// Every '!' is escaped, then "!/" is restored because it separates an outer file from the
		// path inside its layer.
		uri = uri.replace(",", "%2C");
		uri = uri.replace("!", "%21");
		uri = uri.replace("%21/", "!/");
		if (uri.startsWith("github://")) {
			GitHubConfigBuilder builder = GitHubConfigBuilder.getInstance();
			String tag = builder.getTag(fileObject.getFileSystem().getFileSystemOptions());
			if (StringUtils.isNotBlank(tag)) {
				// The GitHub tag is not part of the file name, so it is carried as a ref query.
				uri += "?ref=" + tag;
			}
		}
		return uri;
	}

	public static String maskCredentials(String inputUri) {
		if (inputUri == null) {
			return null;
		}
		// Decode any escaped characters (like %40 → @) to simplify masking
		String uri;
		try {
			uri = URLDecoder.decode(inputUri.replace("+", "%2B"), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			uri = inputUri;
		}
		// Mask credentials if present
		String maskedUri;
		int schemeIndex = uri.indexOf("://");
		if (schemeIndex == -1) {
			maskedUri = uri;
		} else {
			// 64 is the character code of '@'. This is the first '@' anywhere in the URI.
			int atIndex = uri.indexOf(64);
			// Find the first colon after the scheme separator
			int colonIndex = uri.indexOf(':', schemeIndex + 3);
			// A colon after '@' is a port, so there are no credentials to hide.
			if (colonIndex == -1 || atIndex == -1 || colonIndex > atIndex) {
				if (uri.startsWith("file:///") && SystemUtils.IS_OS_WINDOWS) {
					return uri.substring(8).replace('/', File.separatorChar);
				}
				if (uri.startsWith("file:///")) {
					return uri.substring(7);
				}
				maskedUri = uri; // No credentials or invalid format
			} else {
				String user = uri.substring(0, colonIndex);
				String maskedPart = ":***";
				String rest = uri.substring(atIndex); // From @ onward
				maskedUri = user + maskedPart + rest;
			}
		}
		return maskedUri;
	}

	/**
	 * Return the display name for a FileObject. It is usually the file name. For a
	 * URL, it will be the URI with the password masked.
	 *
	 * @param fileObject The file object for which the display name is returned.
	 * @return the display name
	 */
	public static String getDisplayName(FileObject fileObject) {
		if (fileObject == null) {
			return "";
		}
		String rootUri = fileObject.getName().getRootURI().substring(fileObject.getName().getScheme().length());
		int schemeIndex = rootUri.indexOf(':', 1);
		int atIndex = rootUri.indexOf('@');
		// A colon after '@' belongs to a port, not a password, so nothing is masked.
		if (schemeIndex == -1 || atIndex == -1 || schemeIndex > atIndex) {
			if (fileObject.getName().getScheme().equals("file")) {
				try {
					File file = fileObject.getFileSystem().replicateFile(fileObject, Selectors.SELECT_SELF);
					return file.getAbsolutePath();
				} catch (IOException e) {
					// The file could not be replicated, build the path from the URI
					String path = fileObject.getName().getURI().substring(8);
					// Outside Windows the path needs its leading slash back.
					if (!SystemUtils.IS_OS_WINDOWS && !path.startsWith("/")) {
						path = "/" + path;
					}
					String path2 = path.replace('/', File.separatorChar);
					try {
						return UriParser.decode(path2);
					} catch (FileSystemException e1) {
						// Handle errors like: Expecting two hex digits following a % in: Char %2
						// Escape + symbol with %2B
						String path3 = path2.replace("+", "%2B");
						return URLDecoder.decode(path3, StandardCharsets.UTF_8);
					}
				}
			} else if (fileObject.getName().getScheme().equals("github")) {
				String name = fileObject.getName().getFriendlyURI();
				GitHubConfigBuilder builder = GitHubConfigBuilder.getInstance();
				String tag = builder.getTag(fileObject.getFileSystem().getFileSystemOptions());
				if (StringUtils.isNotBlank(tag)) {
					name += "?ref=" + tag;
				}
				return name;
			} else if (fileObject.getName().getScheme().equals("bookmark")) {
				String name = fileObject.getName().getFriendlyURI();
				return ModelFileSystem.decodeName(name);
			}
			return fileObject.getName().getFriendlyURI();
		}
		String scheme = fileObject.getName().getScheme();
		// Example: "sftp" + "://bob" + ":***" + "@host/" and then the path without its leading
		// slash.
		String uri = scheme + rootUri.substring(0, schemeIndex) + ":***" + rootUri.substring(atIndex);
		return uri + fileObject.getName().getPath().substring(1);
	}

	/**
	 * Return the relative name between a file and its top volume or its own base
	 * name if not within a volume scope.
	 *
	 * @param file   The file
	 * @param volume The folder at the top of the file hierarchy
	 * @return a volume relative name otherwise its base name only
	 */
	public static String getRelativeBaseName(FileObject file, FileObject volume) {
		try {
			String relName = getRelativePath(file, volume);
			relName = UriParser.decode(relName);
			int dotIndex = relName.lastIndexOf('.');
			String baseName = file.getName().getBaseName();
			// Do not strip extension from folders or files without extension
			if (FileObjectUtils.isDirectory(file) || dotIndex <= 0 || dotIndex <= relName.length() - baseName.length()) {
				return relName;
			}
			return relName.substring(0, dotIndex);
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Return the base name decoded of the fileObject. This method differs from
	 * getBaseName method that the name is decoded and the base name cannot be empty
	 * for the root file of a file system.
	 *
	 * @param fileObject The file object for which the decoded base name must be
	 *                   returned.
	 * @return A decoded base name
	 */
	public static String getDecodedBaseName(FileObject fileObject) {
		if (fileObject == null) {
			return "";
		}
		String name = fileObject.getName().getBaseName();
		try {
			// A root has an empty base name. Inside a layered file system, such as an archive, the
			// outer file's name is used instead.
			if (name.isEmpty()) {
				if (fileObject.getFileSystem().getParentLayer() != null) {
					return getDecodedBaseName(fileObject.getFileSystem().getParentLayer());
				}
				return getDisplayName(fileObject);
			}
			return UriParser.decode(name);
		} catch (IOException e) {
			return name;
		}
	}

	/**
	 * Return the name of this FileName relative to the specified FileName.
	 *
	 * @param file   The file object.
	 * @param parent The parent file object.
	 * @return the relative path from the parent to the file.
	 */
	public static String getRelativePath(FileObject file, FileObject parent) {
		return getRelativeName2(file.getName(), parent.getName());
	}

	/**
	 * Return the name of this FileName relative to the specified FileName. For a
	 * layered file name outside of the parent, the relative name of the outer file
	 * is followed by !/ and the path inside the layer.
	 *
	 * @param file   The file name.
	 * @param parent The parent file name.
	 * @return the relative path from the parent to the file.
	 */
	public static String getRelativeName2(FileName file, FileName parent) {
		try {
			// For clusterfile parents only the base name is returned.
			if (parent.getScheme().equals("clusterfile")) {
				return file.getBaseName();
			}
			boolean isChild = file.getRootURI().equals(parent.getRootURI()) && file.getPath().startsWith(parent.getPath());
			// The recursion ends at the first outer name that is not layered or lies under the
			// parent.
			if (file instanceof LayeredFileName && !isChild) {
				FileName layeredParent = ((LayeredFileName) file).getOuterName();
				String parentName = getRelativeName2(layeredParent, parent);
				// Gives "archive.zip!/dir/f.txt": the outer file's relative name, then the path
				// inside the layer.
				return parentName + "!/" + file.getRoot().getRelativeName(file);
			}
			String relativeName = parent.getRelativeName(file);
			if (file instanceof BookmarkFileName) {
				return ModelFileSystem.decodeName(relativeName);
			}
			return relativeName;
		} catch (IOException e) {
			return file.getBaseName();
		}
	}

	/**
	 * Return the file extension. Return null if the uri ends with / char
	 */
	public static String getExtension2(String uri) {
		if (uri.endsWith("/")) {
			return null;
		}
		int lastSlashIndex = uri.lastIndexOf("/");
		int dotIndex = uri.lastIndexOf(".");
		// A dot in a folder segment is no extension: "a.b/c" gives "".
		if (lastSlashIndex > dotIndex) {
			return "";
		}
		// A dot right after the slash marks a hidden name, not an extension: "a/.hidden" gives "".
		// "a/b.tar.gz" gives "gz".
		if (dotIndex > lastSlashIndex + 1) {
			return uri.substring(dotIndex + 1);
		}
		return "";
	}

	/**
	 * Check if the uri specifies a remote URL use by VFS images. Only VFS scheme
	 * are checked.
	 *
	 * @param uri the URI to be checked.
	 * @return true if the uri uses a VFS scheme.
	 */
	public static boolean isRemoteUrl(String uri) {
		if (!uri.contains("://")) {
			return false;
		}
		// Scheme matching ignores case.
		uri = uri.toLowerCase();
		return StringUtils.startsWithAny(uri, "ftp://", "ftps://", "sftp://", "webdav://", "http://", "https://", "s3://",
				"github://");
	}

	/**
	 * Return a key to uniquely identify the volume of {@code fileObject}. The key
	 * for a volume on the file system will be its name if it is on top of the
	 * drive. If it is a virtual file system, the key will be the root name If it is
	 * on networked drive, the key will be the scheme and the server name
	 *
	 * @param fileObject the file to check
	 * @return a unique volume key for the fileObject
	 */
	public static String getVolumeKey(FileObject fileObject) {
		if (fileObject == null) {
			return "";
		}
		String keyBase = "";
		try {
			FileObject parentLayer = fileObject.getFileSystem().getParentLayer();
			// The parent layer's key only prefixes the final branch. Host and local file keys
			// ignore it.
			keyBase = getVolumeKey(parentLayer);
		} catch (IOException e1) {
			// If we have an exception, there is no layer
		}
		String scheme = fileObject.getName().getScheme();
		if (fileObject.getName() instanceof GenericFileName) {
			GenericFileName gfs = (GenericFileName) fileObject.getName();
			String hostName = gfs.getHostName();
			if (StringUtils.isNotBlank(hostName)) {
				// Hosted names are keyed as "scheme;host", for example "sftp;example.org".
				return scheme + ";" + hostName;
			}
		}
		if (scheme.equals("file")) {
			String volName = fileObject.getName().getRootURI();
			if (volName.startsWith("file:///")) {
				volName = volName.substring(8);
			}
			if (volName.endsWith("/")) {
				volName = volName.substring(0, volName.length() - 1);
			}
			if (volName.isEmpty()) {
				String path = fileObject.getName().getPath();
				if (path.startsWith("/dev/") || path.startsWith("/mnt/")) {
					volName = StringUtils.stringBetween(path, 5, "/");
				} else if (path.startsWith("/Volumes/")) {
					volName = StringUtils.stringBetween(path, 9, "/");
				} else if (path.startsWith("/media/")) {
					volName = StringUtils.stringBetween(path, 7, "/");
				}
				if (volName.isEmpty()) {
					// Keeps the key from being empty.
					volName = "_";
				}
			}
			return IOUtils.toFileName(volName);
		}
		String volumeURI = keyBase + fileObject.getName().getRoot().getFriendlyURI();
		return IOUtils.toFileName(volumeURI);
	}

	/**
	 * Return the number of depth of descendant between the parentDir and the
	 * descendant. -1 means that parentDir is not an ancestor of descendant. 0 means
	 * that descendant equals parentDir.
	 *
	 * @param descendant Descendant
	 * @param parentDir  Parent directory
	 * @return the depth in the fileObjet descendant tree to reach parentDir
	 */
	public static int getDepthDifference(FileObject descendant, FileObject parentDir) {
		FileName descendantName = descendant.getName();
		FileName ancestorName = parentDir.getName();
		// The cache only keeps entries for the most recent ancestor. Asking about a new ancestor
		// clears everything.
		if (!depthCache.containsKey(ancestorName)) {
			// Invalidate the cache
			depthCache.clear();
		}
		int depth = computeDepth(descendantName, ancestorName);
		// Do not cache descendantName to avoid too many entry in cache.
		// Same results if we have to compute again.
		if (depth > 0) {
			cacheDepth(descendantName.getParent(), ancestorName, depth - 1);
		}
		return depth;
	}

	/**
	 * Compute the number of depth between descendantName and ancestorName.
	 *
	 * @param descendantName the descendant file name
	 * @param ancestorName   the ancestor file name
	 * @return the number of depth between the 2 files
	 */
	private static int computeDepth(FileName descendantName, FileName ancestorName) {
		if (descendantName.equals(ancestorName)) {
			return 0;
		}
		Integer depth = getCachedDepth(descendantName, ancestorName);
		if (depth != null) {
			return depth;
		}
		// The grandparent entry plus one, plus the one added here, makes two levels.
		depth = getCachedDepth(descendantName.getParent(), ancestorName);
		if (depth != null) {
			return depth + 1;
		}
		String ancestorPath = ancestorName.getPath().endsWith("/") ? ancestorName.getPath() : ancestorName.getPath() + "/";
		boolean isSameGenericName = descendantName.getRoot().equals(ancestorName.getRoot())
				&& (descendantName.getPath().equals(ancestorName.getPath())
						|| descendantName.getPath().startsWith(ancestorPath));
		if (isSameGenericName) {
			// Same root and path prefix: the depth is the difference of the depths
			return descendantName.getDepth() - ancestorName.getDepth();
		}
		if (descendantName instanceof LayeredFileName) {
			FileName outerName = ((LayeredFileName) descendantName).getOuterName();
			depth = computeDepth(outerName, ancestorName);
			cacheDepth(outerName, ancestorName, depth);
			// Depth of the outer file, such as an archive, plus the depth of this name below the
			// root inside the layer.
			return depth + computeDepth(descendantName, descendantName.getRoot());
		}
		return -1;
	}

	/**
	 * Returns the entry stored for the parent of descendantName plus one, not an entry for
	 * descendantName itself. So a cached folder answers for all of its direct children.
	 */
	private static Integer getCachedDepth(FileName descendantName, FileName ancestorName) {
		if (descendantName == null) {
			return null;
		}
		Map<FileName, Integer> cache = depthCache.get(ancestorName);
		if (cache != null) {
			FileName parentName = descendantName.getParent();
			if (parentName != null) {
				Integer depth = cache.get(descendantName.getParent());
				if (depth != null) {
					return depth + 1;
				}
			}
		}
		return null;
	}

	private static void cacheDepth(FileName descendantName, FileName ancestorName, int depth) {
		if (descendantName == null) {
			return;
		}
		Map<FileName, Integer> cache = depthCache.get(ancestorName);
		if (cache == null) {
			cache = new HashMap<>();
			depthCache.put(ancestorName, cache);
		}
		// The first depth stored for a name is kept. Later calls never overwrite it.
		if (!cache.containsKey(descendantName)) {
			cache.put(descendantName, depth);
		}
	}

	/**
	 * Resolve path from the model. Resolve <home>, <temp>...
	 *
	 * @param model    the model
	 * @param filePath the path to be resolved
	 * @return a file/URL for the path
	 * @throws IOException the file not found exception if all tries failed
	 */
	public static String resolvePath(Model model, String filePath) throws IOException {
		String localPath = filePath;
		// Only the first matching branch runs, so at most one kind of placeholder is expanded per
		// call. The generic "<" branch must stay last because it matches every placeholder.
		if (localPath.isEmpty() || localPath.equals("~")) { // Home
			localPath = System.getProperty("user.home");
		} else if (localPath.equals("<default>")) { // Default
			localPath = FileSystemView.getFileSystemView().getDefaultDirectory().getAbsolutePath();
		} else if (localPath.equals("<root>")) { // Root
			// Use the current directory to find the root drive
			String currentDir = System.getProperty("user.dir");
			return VFS.getManager().resolveFile(currentDir).getFileSystem().getRoot().getPublicURIString();
		} else if (localPath.contains("<home>")) { // Home directory
			localPath = localPath.replace("<home>", System.getProperty("user.home"));
		} else if (localPath.startsWith("~/") || localPath.startsWith("~\\")) { // Home directory
			// "~/docs" becomes the home directory followed by "/docs".
			localPath = System.getProperty("user.home") + localPath.substring(1);
		} else if (localPath.contains("<temp>")) { // Temp directory
			localPath = localPath.replace("<temp>", System.getProperty("java.io.tmpdir"));
		} else if (localPath.contains("<Env.")) { // Env variable
			int index = localPath.indexOf("<Env.");
			int endIndex = localPath.indexOf('>', index);
			if (endIndex == -1) {
				throw new IOException("Invalid URL " + localPath);
			}
			String key = localPath.substring(index + 5, endIndex);
			// An unset variable expands to an empty string.
			String value = System.getenv().getOrDefault(key, "");
			localPath = localPath.replace("<Env." + key + ">", value);
		} else if (localPath.startsWith("<\"HK")) { // Windows registry
			int endIndex = localPath.indexOf('>');
			if (endIndex == -1) {
				throw new IOException("Invalid URL " + localPath);
			}
			String end = endIndex == localPath.length() - 1 ? "" : localPath.substring(endIndex + 1);
			// Keeps the quotes and hive, for example <"HKCU\..." /v Name>. Any text after '>' is
			// appended to the value.
			String key = localPath.substring(1, endIndex);
			String value = queryRegistry(key);
			localPath = value + end;
		} else if (localPath.startsWith("<Win.")) { // Windows registry
			int endIndex = localPath.indexOf('>');
			if (endIndex == -1) {
				throw new IOException("Invalid URL " + localPath);
			}
			String end = endIndex == localPath.length() - 1 ? "" : localPath.substring(endIndex + 1);
			String key = localPath.substring(5, endIndex);
			// Keys with spaces are quoted so that reg query receives them as one argument.
			if (key.contains(" ") && !key.startsWith("\"")) {
				key = "\"" + key + "\"";
			}
			String queryCommand = "\"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\" /v "
					+ key;
			String value = queryRegistry(queryCommand);
			localPath = value + end;
		} else if (localPath.contains("<Now.")) { // Current Date
			int index = localPath.indexOf("<Now.");
			int endIndex = localPath.indexOf('>', index);
			if (endIndex == -1) {
				throw new IOException("Invalid URL " + localPath);
			}
			String dateFormat = localPath.substring(index + 5, endIndex);
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);
			String currentDate = formatter.format(LocalDateTime.now());
			localPath = localPath.replace("<Now." + dateFormat + ">", currentDate);
		} else if (localPath.startsWith("<antcommander.jar>")) {
			localPath = AntCommander.class.getProtectionDomain().getCodeSource().getLocation().toString();
			// 18 is the length of "<antcommander.jar>". The rest becomes a path inside the running
			// jar, such as "jar:file:/x/app.jar!/rest", or inside the classes folder the program
			// runs from ("file:/x/classes/rest").
			localPath = localPath.endsWith("/") ? localPath + filePath.substring(18) : "jar:" + localPath + "!/" + filePath.substring(18);
		} else if (localPath.startsWith("<antcommander.data>")) {
			// 19 is the length of "<antcommander.data>". The remainder is appended to the data
			// folder.
			String netPath = localPath.substring(19);
			String parentFolder = IOUtils.getDataDirectory("AntCommander").getAbsolutePath();
			localPath = parentFolder + netPath;
		} else if (localPath.startsWith("<antcommander.app>")) {
			// 18 is the length of "<antcommander.app>".
			String netPath = localPath.substring(18);
			String parentFolder = IOUtils.getAppDirectory().getAbsolutePath();
			localPath = parentFolder + netPath;
		} else if (localPath.equals("<paste>")) {
			localPath = TransferableUtils.getStringClipboardContent();
		} else if (localPath.contains("<clipboard>")) {
			localPath = localPath.replace("<clipboard>", TransferableUtils.getStringClipboardContent());
		} else if (localPath.contains("<super.bookmark1>")) {
			localPath = localPath.replace("<super.bookmark1>", model.getParam("SuperBookmark1"));
		} else if (localPath.contains("<super.bookmark2>")) {
			localPath = localPath.replace("<super.bookmark2>", model.getParam("SuperBookmark2"));
		} else if (localPath.contains("<super.bookmark3>")) {
			localPath = localPath.replace("<super.bookmark3>", model.getParam("SuperBookmark3"));
		} else if (localPath.contains("<selected.file>")) {
			FileObject[] files = ActionUtils.getSelectedFiles(model);
			FileObject file = files.length > 0 ? files[0] : ActionUtils.getSelectedFile(model);
			if (file != null) {
				localPath = localPath.replace("<selected.file>", getEncodedUri(file));
			}
		} else if (localPath.contains("<selected.file.")) {
			FileObject[] files = ActionUtils.getSelectedFiles(model);
			// "<selected.file.2>" takes the second selected file. A number outside the selection
			// leaves the placeholder in place.
			int number = Integer.parseInt(StringUtils.stringBetween(localPath, "<selected.file.", ">"));
			if (number > 0 && number <= files.length) {
				localPath = localPath.replace("<selected.file." + number + ">", getEncodedUri(files[number - 1]));
			}
		} else if (localPath.contains("<current.location>")) {
			FileObject location = ActionUtils.getSelectedFile(model);
			localPath = localPath.replace("<current.location>", getEncodedUri(location));
		} else if (localPath.contains("<")) { // System property
			int index = localPath.indexOf('<');
			int endIndex = localPath.indexOf('>', index);
			if (endIndex == -1) {
				throw new IOException("Invalid URL " + localPath);
			}
			String key = localPath.substring(index + 1, endIndex);
			String value = System.getProperty(key);
			if (endIndex == localPath.length() - 1) {
				localPath = value;
			} else {
				localPath = localPath.substring(0, index) + value + localPath.substring(endIndex + 1);
			}
		}
		// A blank result is an error, except for a super bookmark whose parameter may be empty.
		if (StringUtils.isBlank(localPath) && !StringUtils.equalsAny(filePath, "<super.bookmark1>",
				"<super.bookmark2>", "<super.bookmark3>")) {
			throw new FileNotFoundException("# File not found: " + filePath);
		}
		return localPath;
	}

	private static String queryRegistry(String key) {
		// Only successful lookups are cached, for the life of the process. A failed query is
		// retried next time.
		if (registryCache.containsKey(key)) {
			return registryCache.getProperty(key);
		}
		try {
			Process process = Runtime.getRuntime().exec("reg query " + key);
			// Output is drained on its own thread before waitFor, so the process cannot block on a
			// full pipe.
			VfsFileManager.StreamCollector outputHandler = new VfsFileManager.StreamCollector(process.getInputStream());
			outputHandler.start();
			process.waitFor();
			outputHandler.join();
			String output = outputHandler.getOutput();
			int index = output.indexOf("REG_SZ");
			if (index == -1) {
				// Without a string value, or on any failure, the home directory is used.
				return System.getProperty("user.home");
			}
			// The value is the text after the REG_SZ type marker, trimmed.
			String value = output.substring(index + 6).trim();
			registryCache.setProperty(key, value);
			return value;
		} catch (Exception e) {
			return System.getProperty("user.home");
		}
	}

	/**
	 * Find the name of the child of parentFile that is on the path to childFile.
	 *
	 * @param parentFile The parent file
	 * @param childFile  The child file to be matched
	 * @return {@link Optional} containing the matched child if set or empty
	 */
	public static Optional<String> findChildSegment(FileObject parentFile, FileObject childFile) {
		if (parentFile == null || childFile == null) {
			return Optional.empty();
		}
		FileName parentName = parentFile.getName();
		// On the same file system a shorter path cannot lie below the parent.
		if (childFile.getFileSystem().equals(parentFile.getFileSystem())
				&& childFile.getName().getPath().length() < parentName.getPath().length()) {
			// Not in the same tree
			return Optional.empty();
		}
		try {
			FileObject file = childFile.getParent();
			// childFile trails one level below file. When file reaches the parent, childFile is
			// the segment sought. Example: parent /a, child /a/b/c gives "b".
			while (file != null) {
				FileName fName = file.getName();
				if (fName.equals(parentName)) {
					FileName childName = childFile.getName();
					String baseName = childName.getBaseName();
					// The root of a layer has an empty base name, so the outer file's name, such
					// as "a.zip", is used.
					if (baseName.isEmpty() && childName instanceof LayeredFileName) {
						baseName = ((LayeredFileName) childName).getOuterName().getBaseName();
					}
					return Optional.of(baseName);
				}
				childFile = file;
				file = file.getParent();
			}
		} catch (Exception e) {
			// Ignored, no child segment found
		}
		return Optional.empty();
	}

	/**
	 * Return the target file of file using pattern and template. The final name is
	 * extracted from the path between reference and file. The replacement pattern
	 * can use regex.
	 *
	 * @param file       The file to use
	 * @param reference  The file to get the original path
	 * @param pattern    The string to match
	 * @param template   The string to use as replacement, can use variables like
	 *                   %DIRNAME:-x%
	 * @param regexUsage Set to true if the pattern is a regex
	 * @return a non-null file
	 */
	public static FileObject resolveTargetFile(FileObject file, FileObject reference, String pattern, String template,
			boolean regexUsage) {
		try {
			// The target is placed in the file's own folder. Any failure returns the original
			// file.
			return resolveTargetInFolder(file, reference, file.getParent(), pattern, template, regexUsage);
		} catch (Exception e) {
			return file;
		}
	}

	/**
	 * Return the target file of file using pattern and template. The final name is
	 * extracted from the path between reference and file. The replacement pattern
	 * can use regex.
	 *
	 * @param file       The file to use
	 * @param reference  The file to get the original path to compute the relative
	 *                   path
	 * @param targetDir  The folder that will contain the target file
	 * @param pattern    The string to match
	 * @param template   The string to use as replacement, can use variables like
	 *                   %DIRNAME:-x%
	 * @param regexUsage Set to true if the pattern is a regex
	 * @return a non-null file
	 */
	public static FileObject resolveTargetInFolder(FileObject file, FileObject reference, FileObject targetDir,
			String pattern, String template, boolean regexUsage) {
		String ext = file.getName().getExtension();
		String resolvedTemplate = expandTemplateVariables(file, reference, template);
		String targetName;
		if (regexUsage) {
			targetName = replaceByPattern(file, reference, pattern, resolvedTemplate);
		} else {
			// A pattern containing "/" is applied to the path relative to the reference, otherwise
			// to the name without extension.
			String previousName = pattern.contains("/") ? getRelativeBaseName(file, reference)
					: getNameWithoutExtension(file);
			targetName = pattern.isEmpty() ? previousName : previousName.replace(pattern, resolvedTemplate);
		}
		// The original extension is always reattached, so patterns never change it.
		String fullName = targetName + (ext.isEmpty() ? "" : "." + ext);
		try {
			return targetDir.resolveFile(fullName);
		} catch (Exception e) {
			return file;
		}
	}

	private static String expandTemplateVariables(FileObject file, FileObject reference, String template) {
		try {
			template = template.replace("%DIRNAME%", file.getParent().getName().getBaseName());
			// "%DIRNAME:-0%" is the parent folder's name and "%DIRNAME:-1%" the grandparent's.
			// This runs before "%DIRNAME:" because that prefix also matches "%DIRNAME:-".
			template = StringUtils.replaceBetween(template, "%DIRNAME:-", "%", endString -> {
			    FileObject parent = file.getParent();
			    for (int i = 0; i < Integer.parseInt(endString); i++) {
			        if (parent == null) {
			            return "";
			        }
			        parent = parent.getParent();
			    }
			    if (parent == null) {
			        return "";
			    }
			    return parent.getName().getBaseName();
			});
			// "%DIRNAME:1%" is the folder directly below the reference on the path to the file.
			// "%DIRNAME:0%" is the reference itself.
			template = StringUtils.replaceBetween(template, "%DIRNAME:", "%", endString -> {
			    FileObject parent = reference;
			    for (int i = 0; i < Integer.parseInt(endString); i++) {
			        Optional<String> child = findChildSegment(parent, file);
			        if (child.isEmpty()) {
			            return "";
			        }
			        parent = parent.resolveFile(child.get());
			    }
			    return parent.getName().getBaseName();
			});
			// The date comes from the file's last modified time, not the current time.
			template = StringUtils.replaceBetween(template, "%DATE:", "%", endString -> {
			    DateTimeFormatter formatter = DateTimeFormatter.ofPattern(endString);
			    return formatter.format(FileObjectUtils.readLastModified(file));
			});
		} catch (IOException e) {
			// Ignore
		}
		return template;
	}

	// Replace the regular expression pattern in the name, or return the name on an invalid pattern
	private static String replaceByPattern(FileObject file, FileObject volume, String pattern, String template) {
		String previousName = pattern.contains("/") ? getRelativeBaseName(file, volume) : getNameWithoutExtension(file);
		try {
			Pattern regex = Pattern.compile(pattern);
			// An empty pattern makes the template the whole new name.
			if (regex.pattern().isEmpty()) {
				return template;
			}
			return regex.matcher(previousName).replaceAll(template);
		} catch (Exception e) {
			// An invalid regex leaves the name unchanged.
			return previousName;
		}
	}

	public static String shortenPath(String path) {
		path = maskCredentials(path);
		// Paths under 40 characters are returned as they are.
		if (path.length() < 40) {
			return path;
		}
		// Shortening starts at the first "/" after the host. For a plain path, indexOf gives -1,
		// so the search starts at index 2.
		int startIndex = path.indexOf("/", path.indexOf("://") + 3);
		if (startIndex == -1) {
			startIndex = 0;
		}
		// The path counts as POSIX when a "/" appears before any backslash.
		boolean isPosix = path.contains("/") && (path.indexOf("\\") == -1 || path.indexOf("\\") >= path.indexOf("/"));
		String separator = isPosix ? "/" : "\\\\";
		String origPath = path.substring(startIndex);
		String regex = "([" + separator + "][^" + separator + "!]+)";
		// Keeps the first segment and the last two: "/home/user/projects/app/src/Main.java"
		// becomes "/home/.../src/Main.java". Segments stop at "!" so archive separators stay
		// visible.
		origPath = origPath.replaceAll(regex + regex + "*" + regex + regex + "([/\\\\]?)", "$1" + separator + "...$3$4$5");
		return path.substring(0, startIndex) + origPath;
	}

	public static String getFileNameFromUrl(String url) {
		String filename = StringUtils.stringAfterLast(url, "/");
		// Drops a query string: ".../file.zip?x=1" gives "file.zip".
		filename = StringUtils.stringBefore(filename, "?", true);
		return filename;
	}

	public static String quotedAbsolutePath(File file) {
		String path = file.getAbsolutePath();
		return quoteIfNeeded(path);
	}

	public static String quoteIfNeeded(String path) {
		// Paths with a space or a shell special character are wrapped in single quotes for shell
		// use.
		if (StringUtils.containsAny(path, " ", "$", "'", "\"", ";", "`", "&", "|", "(", ")", "<", ">", "*", "?", "!")) {
			return "'" + path.replace("'", "'\\''") + "'";
		}
		return path;
	}
}
