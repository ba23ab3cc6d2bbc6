package com.quabelix.filesshare.filter;

import com.quabelix.ui.UIUtils;
import com.quabelix.util.CollectionUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.provider.LayeredFileName;
import org.apache.commons.vfs2.provider.UriParser;

/**
 * Utility class to get display names with some caching and using default properties.
 */
public final class FileDisplayNames {

	/** Cache for computed depths. Maps base folder to map of file names to their depth. */
	private static Map<FileName, Map<FileName, Integer>> depthCache = CollectionUtils.createWeakCache(20);

	private static final String MOUNTED_FILE_SYSTEM = "file:///";

	/** Decodes an URI, masks its password and shortens long paths for display. */
	private static final Function<String, String> MASK_CREDENTIALS = (path) -> {
		String uri;
		if (path == null) {
			uri = null;
		}
		else {
			uri = path;
			int credentialsStart = uri.indexOf("://");
			if (credentialsStart != -1) {
				int passwordStart = uri.indexOf(':', credentialsStart + 3);
				int passwordEnd = uri.indexOf('@');
				if (passwordStart != -1 && passwordEnd != -1 && passwordStart < passwordEnd) {
					uri = uri.substring(0, passwordStart) + ":***" + uri.substring(passwordEnd);
				}
				else if (uri.startsWith(MOUNTED_FILE_SYSTEM) && UIUtils.IS_WINDOWS) {
					// Beautify the local path
					uri = uri.substring(MOUNTED_FILE_SYSTEM.length()).replace('/', File.separatorChar);
				}
				else if (uri.startsWith(MOUNTED_FILE_SYSTEM)) {
					// Beautify the local path for OS like mac/linux
					uri = uri.substring(MOUNTED_FILE_SYSTEM.length() - 1);
				}
			}
			uri = URLDecoder.decode(uri.replace("+", "%2B"), StandardCharsets.UTF_8);
		}
		// Only decoded URIs of 40 characters or more are shortened.
		if (uri == null || uri.length() < 40) {
			// Nothing to shorten
			return uri;
		}
		// Protocol and host
		int hostEnd = uri.indexOf("/", uri.indexOf("://") + 3);
		// With no slash after the host, the whole string is treated as path and nothing is kept
		// aside as the host.
		if (hostEnd == -1) {
			hostEnd = 0;
		}
		// The backslash is regex-escaped because it goes inside a character class.
		String separator = uri.contains("/") && (uri.indexOf("\\") == -1 || uri.indexOf("\\") >= uri.indexOf("/")) ? "/" : "\\\\";
		String path2 = uri.substring(hostEnd);
		// Shorten the path to remove folders
		String folderPattern = "([" + separator + "][^" + separator + "!]+)";
		// Keeps the first folder and the last two names: with separator "/",
		// "/home/user/projects/app/src/Main.java" becomes "/home/.../src/Main.java".
		String newPath = path2.replaceAll(folderPattern + folderPattern + "*" + folderPattern + folderPattern + "([/\\\\]?)",
				"$1" + separator + "...$3$4$5");
		return uri.substring(0, hostEnd) + newPath;
	};

	private static final Properties properties = new Properties();

	/**
	 * Return the file name without the extension of a file using the decoded base name.
	 * <br>For example: myfile.txt will return myfile <br> + 2020-01-01.pdf will return + 2020-01-01
	 * 
	 * @param file the file to display name
	 * @return the decoded name without extension
	 */
	public static String getNameWithoutExtension(FileObject file) {
		String name = getDecodedBaseName(file);
		String extension = file.getName().getExtension();
		if (extension.isEmpty()) {
			// Nothing to remove
			return name;
		}
		// The -1 also drops the dot: "report.final.pdf" has "pdf" at index 13, so the name is cut
		// at 12 to give "report.final".
		int extensionStart = name.lastIndexOf(extension) - 1;
		return name.substring(0, extensionStart);
	}
	
	/**
	 * Return the base name of a file decoded and following parent layers if any found.
	 * 
	 * @param file the file to display name
	 * @return the decoded base name
	 */
	public static String getDecodedBaseName(FileObject file) {
		String name = file.getName().getBaseName();
		try {
			// A layer root, such as the inside of an archive, has an empty base name, so the file
			// holding the layer names it instead.
			if (name.isEmpty() && file.getFileSystem().getParentLayer() != null) {
				// Use name of first parent layer
				return getDecodedBaseName(file.getFileSystem().getParentLayer());
			}
			else {
				return UriParser.decode(name);
			}
		}
		catch (IOException e) {
			// If the file system cannot be read, the raw encoded name is shown.
			return name;
		}
	}
	
	public static String getRelativePath(FileObject file, FileObject baseFolder) {
		return relativePath(file.getName(), baseFolder.getName());
	}
	
	/**
	 * Replace FileName#getRelativeName to support LayeredFileName by delegating outer names and allow to get relative name even if names are not roots
	 * 
	 * @param name the name to get the relative path of
	 * @param baseName the name of the base folder
	 * @return the relative path, or the base name if it cannot be resolved
	 */
	private static String relativePath(FileName name, FileName baseName) {
	    try {
			// For this scheme only the base name is returned, never a path.
			if (baseName.getScheme().equals("clusterfile")) {
				return name.getBaseName();
			}
			boolean samePath = name.getRootURI().equals(baseName.getRootURI()) && name.getPath().startsWith(baseName.getPath());
			if (name instanceof LayeredFileName && !samePath) {
				FileName outerName = ((LayeredFileName) name).getOuterName();
				String path = relativePath(outerName, baseName);
				// Gives the outer file's relative path plus the path inside the layer, e.g.
				// "a.zip!/x/y.txt".
				return path + "!/" + name.getRoot().getRelativeName(name);
			}
			return baseName.getRelativeName(name);
		}
		catch (IOException e) {
			return name.getBaseName();
		}
	}

	/**
	 * Return the relative depth of the file compared to the base folder. Optimize computations by caching already parsed file names.
	 * 
	 * @param file the file to compute the depth
	 * @param baseFolder the folder at root level (depth 0)
	 * @return the number of level from the root
	 */
	public static int getDepth(FileObject file, FileObject baseFolder) {
		FileName name = file.getName();
		FileName root = baseFolder.getName();
		// Only one base folder is cached at a time; switching base drops every entry.
		if (!depthCache.containsKey(root)) {
			// New folder, clear cache
			depthCache.clear();
		}
		int depth = computeDepth(name, root);
		// Caching the parent at depth - 1 lets siblings of this file be answered by a lookup.
		cacheDepth(name.getParent(), root, depth - 1);
		return depth;
	}
	
	private static int computeDepth(FileName name, FileName root) {
		if (name.equals(root)) {
			// same path
			return 0;
		}
		Integer cachedDepth = getCachedDepth(name, root);
		if (cachedDepth != null) {
			return cachedDepth;
		}

		// A cached grandparent answers for files in sibling folders too.
		cachedDepth = getCachedDepth(name.getParent(), root);
		if (cachedDepth != null) {
			return cachedDepth + 1;
		}
		boolean samePath = name.getRoot().equals(root.getRoot()) && name.getPath().startsWith(root.getPath());
		if (samePath) {
			// path is inside root path
			int depth = name.getDepth() - root.getDepth();
			return depth;
		}
		if (name instanceof LayeredFileName) {
			FileName outerName = ((LayeredFileName) name).getOuterName();
			// Depth of the archive itself, to which the depth inside the layer is added.
			int depth = computeDepth(outerName, root);
			cacheDepth(outerName, root, depth);
			return depth + computeDepth(name, name.getRoot());
		}
		// Not under the base folder and not in a layer.
		return -1;
	}
	
	private static Integer getCachedDepth(FileName name, FileName root) {
		if (name == null) {
			// The root has no parent
			return null;
		}
		Map<FileName, Integer> depths = depthCache.get(root);
		if (depths != null) {
			if (name.getParent() != null) {
				Integer parentDepth = depths.get(name.getParent());
				if (parentDepth != null) {
					return parentDepth + 1;
				}
			}
		}
		return null;
	}
	
	private static void cacheDepth(FileName name, FileName root, int depth) {
		if (name == null) {
			return;
		}
		Map<FileName, Integer> depths = depthCache.get(root);
		if (depths == null) {
			depths = new HashMap<>();
			depthCache.put(root, depths);
		}
		if (depths.containsKey(name)) {
			// Keep the depth cached first
			return;
		}
		depths.put(name, depth);
	}
}
