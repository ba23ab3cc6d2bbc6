/*
 * Serves a GitHub repository as a VFS file system by fetching each path from the REST contents
 * API. createFile hands every lookup to loadFile, which checks a name-to-object cache, otherwise
 * builds the API URI from the owner/repo path and the tag option, sends it through sendRequest and
 * wraps the JSON reply in a GitHubFileObject. Loading a folder also caches its children, and the
 * first load fixes the root. fromUrl turns a github.com web address into a github: name, and
 * lastCommitTime asks the commits API for a timestamp.
 */
package com.quabelix.antcommander.file.github;

import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.util.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;

public class GitHubFileSystem extends AbstractFileSystem {
	/**
	 * Shared by loadFile and getCachedFile and keyed by file name; nothing in this class removes
	 * entries, so a cached object is reused for the life of the file system.
	 */
	private Map<FileName, FileObject> fileCache = new ConcurrentHashMap<>();
	private HttpClient httpClient = HttpClient.newHttpClient();
	/**
	 * Set by the first loadFile call and left unchanged afterwards, so getRoot returns null before
	 * any file has been loaded.
	 */
	private FileObject root;
	

	protected GitHubFileSystem(FileName rootName, FileSystemOptions fileSystemOptions) {
		super(rootName, null, fileSystemOptions);
	}

	@Override
    protected void addCapabilities(Collection<Capability> caps) {
        caps.addAll(GitHubFileProvider.capabilities);
    }

    @Override
	public FileObject getRoot() throws FileSystemException {
		return root;
	}

    @Override
    protected FileObject createFile(AbstractFileName name) throws Exception {
    	return loadFile(name, true);
    }

	/**
	 * Load the file from cache or from GitHub
	 * 
	 * @param name
	 *            the file name
	 * @param useCache
	 *            allow the use of cache to retrieve files when browsing the file
	 *            system
	 * @return the loaded file object
	 * @throws Exception
	 */
	protected final FileObject loadFile(AbstractFileName name, boolean useCache) throws Exception {
		// With useCache true a hit returns the stored object without a request; false forces a
		// fresh fetch whose result then replaces the cache entry.
		if (useCache && fileCache.containsKey(name)) {
			return fileCache.get(name);
		}
		URI apiUrl = buildApiUri(name);
		HttpResponse<String> response;
		if ((response = sendRequest(apiUrl)).statusCode() != 200) {
			throw new IOException(response.body()); // Throw GitHub error
		}
		GitHubEntry gitEntry = new GitHubEntry(response.body());
		FileObject file = new GitHubFileObject(name, this, gitEntry);
		fileCache.put(name, file);
		if (file.isFolder()) {
			// Load children in cache
			for (GitHubEntry childGitEntry : gitEntry.getChildren()) {
				// Each child name joins the folder's path with the path reported for the child,
				// typed from the entry; putIfAbsent keeps any object already cached under that
				// name.
				AbstractFileName childName = (AbstractFileName) name.createName(name.getPath() + "/" + childGitEntry.getPath(),
						childGitEntry.getType());
				GitHubFileObject childFile = new GitHubFileObject(childName, this, childGitEntry);
				fileCache.putIfAbsent(childName, childFile);
			}
		}
		if (root == null) {
			List<String> paths;
			// For /owner/repo the split yields two segments, so the loaded folder becomes the
			// root; for /owner/repo/src a placeholder folder named /owner/repo/ with path "/" is
			// made instead.
			if ((paths = StringUtils.toList(name.getPath(), "/", false)).size() == 2) {
				// If it's the root folder then use this for root
				root = file;
			} else {
				AbstractFileName rootName = (AbstractFileName) name.createName("/" + paths.get(0) + "/" + paths.get(1) + "/", FileType.FOLDER);
				GitHubEntry rootGitEntry = new GitHubEntry("{\"path\": \"/\"}");
				root = new GitHubFileObject(rootName, this, rootGitEntry);
			}
		}
		return file;
	}
 
	private URI buildApiUri(AbstractFileName name) throws Exception {
		GitHubConfigBuilder configBuilder = GitHubConfigBuilder.getInstance();
		FileSystemOptions options = getFileSystemOptions();
		String[] ownerRepoPath;
		// For /owner/repo/src the split gives ["", owner, repo, src], so fewer than three parts
		// means the owner or repo is missing.
		if ((ownerRepoPath = name.getPath().split("/")).length < 3) {
			throw new IOException("Missing owner and repo: " + name.getPath());
		}
		String baseRepoPath = "/" + ownerRepoPath[1] + "/" + ownerRepoPath[2];
		String path = name.getPath().substring(baseRepoPath.length());
		if (path.isEmpty()) {
			path = "/";
		}
		String tag = configBuilder.getTag(options);
		// Encodes characters not allowed in a URI path, so a space becomes %20; with tag v1 the
		// result ends in /repos/owner/repo/contents/src?ref=v1, and without a tag no query is
		// added.
		path = new URI(null, null, path, null).getRawPath();
		// The github.api.url system property points the file system at another server of the API.
		return new URI(System.getProperty("github.api.url", "https://api.github.com") + "/repos" + baseRepoPath + "/contents" + path
				+ StringUtils.prefixNotEmpty(tag, "?ref="));
	}

	/**
	 * Create the file system object from the URL
	 * 
	 * @param url
	 *            the URL of the repository or folder in that repository
	 * @param token
	 *            the personal access token (PAT)
	 * @return the file system object
	 * @throws IOException 
	 */
	public static FileObject fromUrl(String url, String token) throws IOException {
		String path = url.substring("https://github.com/".length());
		String[] paths = path.split("/");
		FileSystemOptions options = new FileSystemOptions();
		GitHubConfigBuilder configBuilder = GitHubConfigBuilder.getInstance();
		boolean hasTag;
		if (hasTag = paths.length > 3 && paths[2].equals("tree")) {
			configBuilder.setTag(options, paths[3]);
		}
		if (StringUtils.isNotBlank(token)) {
			configBuilder.setToken(options, token);
		}
		String post = path.substring((paths[0] + "/" + paths[1] + (hasTag ? "/tree/" + paths[3] : "")).length());
		String fileName = "/" + paths[0] + "/" + paths[1] + post;
		FileObject file = VfsFileManager.getManager().resolveFile("github://" + fileName, options);
		return file;
	}

	public final long lastCommitTime(FileName name)  throws Exception {
		GitHubConfigBuilder configBuilder = GitHubConfigBuilder.getInstance();
		FileSystemOptions options = getFileSystemOptions();
		String tag = configBuilder.getTag(options);
		String token;
		// Only a token stored in the options counts here; without one the time is 0, even though
		// sendRequest could use the provider's default token.
		if (StringUtils.isBlank(token = configBuilder.getToken(options))) {
			return 0;
		}
		String[] ownerRepoPath;
		if ((ownerRepoPath = name.getPath().split("/")).length < 3) {
			throw new IOException("Missing owner and repo: " + name.getPath());
		}
		String baseRepoPath = "/" + ownerRepoPath[1] + "/" + ownerRepoPath[2];
		String path = name.getPath().substring(baseRepoPath.length());
		if (path.isEmpty()) {
			path = "/";
		}
		if (path.equals("/")) {
			return 0;
		}
		path = new URI(null, null, path, null).getRawPath();
		// per_page=1 asks only for the latest commit touching the path, and &sha= limits the
		// search to the tag when one is set.
		URI apiUrl = new URI(System.getProperty("github.api.url", "https://api.github.com") + "/repos" + baseRepoPath + "/commits?per_page=1&path=" + path
				+ StringUtils.prefixNotEmpty(tag, "&sha="));
		HttpResponse<String> response;
		if ((response = sendRequest(apiUrl)).statusCode() == 403) {
			// Do not throw an error on 403 (Forbidden)
			return 0;
		}
		if (response.statusCode() != 200) {
			throw new IOException(response.body()); // Throw GitHub error
		}
		String jsonContent = response.body();
		String date;
		if (StringUtils.isBlank(date = GitHubEntry.extractField(jsonContent, "date"))) {
			return 0;
		}
		// Reads the first date field of the reply as an ISO instant and turns seconds into
		// milliseconds, so any fraction of a second is dropped.
		return ((Instant) DateTimeFormatter.ISO_INSTANT.parse(date).query(Instant::from)).getEpochSecond() * 1000;
	}

	private HttpResponse<String> sendRequest(URI uri) throws Exception {
		GitHubConfigBuilder configBuilder = GitHubConfigBuilder.getInstance();
		String token;
		// A token in the options wins; otherwise the provider's default token is used, and with
		// neither the request is sent without an Authorization header.
		if (StringUtils.isBlank((token = configBuilder.getToken(getFileSystemOptions())))) {
			token = GitHubFileProvider.defaultToken;
		}
		HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(uri).header("Accept", "application/vnd.github+json");
		if (StringUtils.isNotBlank(token)) {
			requestBuilder.header("Authorization", "Bearer " + token);
		}
		requestBuilder.header("X-GitHub-Api-Version", "2022-11-28");
		HttpRequest request = requestBuilder.build();
		HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
		return response;
	}

	/**
	 * Consults the cache only, never the network, and returns null for a name not yet loaded.
	 */
	final FileObject getCachedFile(FileName name) {
		return fileCache.get(name);
	}
}
