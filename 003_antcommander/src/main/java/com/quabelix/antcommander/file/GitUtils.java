package com.quabelix.antcommander.file;

import com.quabelix.io.LogManager;
import com.quabelix.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.local.LocalFile;
import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.dircache.DirCacheIterator;
import org.eclipse.jgit.internal.storage.file.WindowCache;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.storage.file.WindowCacheConfig;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilterGroup;

/**
 * Static helpers backed by per-class caches. The Status and last-commit caches are never refreshed
 * here, so Git changes made after the first lookup are not seen.
 */
public final class GitUtils {
	public enum GitStatus { ADDED, CHANGED, CONFLITING, MODIFIED, UNTRACKED, UNCOMMITED, IGNORED };

	private static Map<FileName, Repository> repositories = new ConcurrentHashMap<>();
	private static Map<FileName, Status> statuses = new HashMap<>();
	private static Map<FileName, RevCommit> lastCommits = new ConcurrentHashMap<>();

	/**
	 * Add a file to Git in its current state
	 * @param file
	 * @return if the file was successfully added to Git
	 */
	public static boolean add(FileObject file) {
		Repository repository = getRepository(file);
		if (repository == null) {
			// Git repository not found
			return false;
		}
		try{
			FileObject root = findRepositoryRoot(file);
			String path = FileObjectNames.getRelativePath(file, root);
			AddCommand add = new AddCommand(repository);
			add.addFilepattern(path);
			add.call();
			return true;
		} catch (Exception e) {
			LogManager.logError(e);
			return false;
		}
	}

	/**
	 * Remove a file from Git
	 * @param file
	 * @return if the file was successfully removed from Git
	 */
	public static boolean remove(FileObject file) {
		Repository repository = getRepository(file);
		if (repository == null) {
			return false;
		}
		try{
			FileObject root = findRepositoryRoot(file);
			String path = FileObjectNames.getRelativePath(file, root);
			RmCommand rm = new RmCommand(repository);
			rm.addFilepattern(path);
			rm.call();
			return true;
		} catch (Exception e) {
			LogManager.logError(e);
			return false;
		}
	}

	/**
	 * Get the current branch where the file is located
	 * @param file
	 * @return the name of Git branch
 	 */
	public static String getBranch(FileObject file) {
		FileObject root = findRepositoryRoot(file);
		if (root == null) {
			return "";
		}
		try {
			FileObject head = root.resolveFile(".git/HEAD");
			if (!head.exists()) {
				return "";
			}
			String branch = head.getContent().getString(StandardCharsets.UTF_8).trim();
			// .trim() drops the line break at the end of the HEAD file.
			if (branch.startsWith("ref: refs/heads/")) {
				return branch.substring("ref: refs/heads/".length());
			}
			return StringUtils.stringAfterLast(branch, "/", true).trim();
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Add the list of files to the .gitignore file (create if it does not exist)
	 * @param files
	 * @return if the files were successfully added to .gitignore
	 */
	public static boolean addToGitignore(FileObject... files) {
		// files must not be empty. Every path is written relative to the first file's repository
		// root.
		FileObject root = findRepositoryRoot(files[0]);
		if (root == null) {
			return false;
		}
		try {
			FileObject gitignore = root.resolveFile(".gitignore");
			if (!gitignore.exists()) {
				gitignore.createFile();
				add(gitignore);
			}
			// The stream is opened in append mode, so existing rules are kept and each file adds
			// one line.
			String existing = gitignore.getContent().getString(StandardCharsets.UTF_8);
			try (Writer writer = new OutputStreamWriter(gitignore.getContent().getOutputStream(true), StandardCharsets.UTF_8)) {
				if (!existing.isEmpty() && !existing.endsWith("\n")) {
					writer.append("\n");
				}
				for(FileObject file : files) {
					writer.append(FileObjectNames.getRelativePath(file, root) + "\n");
				}
			}
			return true;
		} catch (IOException e) {
			LogManager.logError(e);
			return false;
		}
	}

	/**
	 * Read the .gitignore file of the repository root for ignored files to be able to match them
	 * @param file
	 * @return the list of ignored file/directory names
	 */
	public static List<String> getGitignoreRules(FileObject file) {
		FileObject root = findRepositoryRoot(file);
		if (root == null) {
			return Collections.emptyList();
		}
		try {
			FileObject gitignore = root.resolveFile(".gitignore");
			String content = gitignore.getContent().getString(StandardCharsets.UTF_8);
			// Comment lines are dropped and each rule is cut down to its last name, e.g.
			// "build/classes/" becomes "classes".
			List<String> rules = StringUtils.toList(content, "\n", false).stream()
					.filter(line -> !line.startsWith("#"))
					.map(line -> line.endsWith("/") ? line.substring(0, line.length() - 1) : line)
					.map(line -> StringUtils.stringAfterLast(line, "/", true))
					.collect(Collectors.toList());
			return rules;
		} catch (IOException e) {
			return Collections.emptyList();
		}
	}

	/**
	 * Check if the file matches one of the specified Git status
	 * @param file
	 * @param statusTypes the statuses to check
	 * @return if it matches one of the statuses
	 */
	public static boolean hasStatus(FileObject file, GitStatus... statusTypes) {
		FileObject root = findRepositoryRoot(file);
		if (root == null) {
			return false;
		}
		String path = FileObjectNames.getRelativePath(file, root);
		Status status = null;
		if (FileObjectUtils.isOnLocalFileSystem(root)) {
			FileObject repoRoot = GitUtils.findRepositoryRoot(root);
			if (repoRoot == null) {
				status = null;
			} else {
				// Status is computed once per repository root and reused. When the call fails the
				// lambda returns null, so computeIfAbsent stores nothing and the next call tries
				// again.
				status = statuses.computeIfAbsent(repoRoot.getName(), name -> {
					File localRoot = VfsFileManager.toLocalFile(repoRoot, true);
					try (Git git = Git.open(localRoot)) {
						return git.status().call();
					} catch (Exception e) {
						LogManager.logError(e);
						return null;
					}
		        });
			}
		}
		for(GitStatus type : statusTypes) {
			// The short-circuit makes every type false when no status is available, for example
			// when the root is remote or the status call failed. Paths are relative to the
			// repository root, matching how Status reports them.
			boolean found = status != null && switch(type) {
				case ADDED -> status.getAdded().contains(path);
				case CHANGED -> status.getChanged().contains(path);
				case CONFLITING -> status.getConflicting().contains(path);
				case MODIFIED -> status.getModified().contains(path);
				case UNTRACKED -> status.getUntracked().contains(path) || status.getUntrackedFolders().contains(path);
				case UNCOMMITED -> status.getUncommittedChanges().contains(path);
				case IGNORED -> status.getIgnoredNotInIndex().contains(path);
			};
			if (found) {
				return true;
			}
        }
		return false;
	}

	/**
	 * Find the related Git repository where the file is located
	 * @param file
	 * @return the Git repository
	 */
	public static Repository getRepository(FileObject file) {
		if (!FileObjectUtils.isOnLocalFileSystem(file)) {
			return null;
		}
		FileObject root = GitUtils.findRepositoryRoot(file);
		Repository repository = root == null ? null : repositories.get(root.getName());
		if (repository == null) {
			try {
				// This is a global JGit setting, applied again on every cache miss before a
				// repository is built. JMX stats are switched off.
				WindowCacheConfig windowCache = new WindowCacheConfig();
				windowCache.setExposeStatsViaJmx(false);
				WindowCache.reconfigure(windowCache);
				if (root != null) {
					File repoDir = VfsFileManager.toLocalFile(root, true);
					File gitDir = new File(repoDir, ".git");
					// readEnvironment lets GIT_* environment variables override these settings.
					repository = new FileRepositoryBuilder()
							.setGitDir(gitDir)
							.setWorkTree(repoDir)
							.readEnvironment()
							.build();
					if (repository != null) {
						repositories.put(root.getName(), repository);
					}
				}
			} catch (Exception e) {
				// Git repository not found
			}
		}
		return repository;
	}

	/**
	 * Find the root folder of the Git repository where the file is located
	 * @param file
	 * @return the folder containing .git or null if none is found
	 */
	public static FileObject findRepositoryRoot(FileObject file) {
		try {
			// A file starts the search at its parent. From there it walks up until a folder holds
			// a .git entry, and returns null past the top.
			if (file.getType() == FileType.FILE) {
				file = file.getParent();
			}
			FileObject git = file.resolveFile(".git");
			while (file != null && !git.exists()) {
				file = file.getParent();
				if (file != null) {
					git = file.resolveFile(".git");
				}
			}
			return file;
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean isVersioned(FileObject file) {
		if (file == null || !(file instanceof LocalFile)) {
			// Only files on the local file system are checked
			return false;
		}
		FileObject root = findRepositoryRoot(file);
		if (root == null) {
			return false;
		}
		Repository repository = getRepository(file);
		if (repository == null) {
			return false;
		}
		String relativePath = FileObjectNames.getRelativePath(file, root);
		// The root itself has the relative path "." and has no entry in any tree, so it is treated
		// as versioned.
		if (!relativePath.equals(".")) { // exception for Git root which is missing in Git list
			return isTracked(relativePath, repository);
		}
		return true;
	}

	/**
	 * Check if a file (relativePath) is tracked by Git or not
	 * @param relativePath
	 * @param repository
	 * @return if the path is found in HEAD or in the index
	 */
	private static boolean isTracked(String relativePath, Repository repository) {
		try (TreeWalk treeWalk = new TreeWalk(repository)) {
			ObjectId headId = repository.resolve("HEAD");
			RevTree headTree = null;
			if(headId != null) {
				// resolve returns null in a repository without commits. The empty tree then stands
				// in for HEAD, so only the index decides.
				try (RevWalk revWalk = new RevWalk(repository)) {
					headTree = revWalk.parseTree(headId);
				}
			}
			treeWalk.setRecursive(true);
			if (headTree != null) {
				treeWalk.addTree(headTree);
			} else {
				treeWalk.addTree(new EmptyTreeIterator());
			}
			// HEAD and the index are walked together, so a path that is only staged still counts
			// as tracked. The walk is recursive, so a folder counts as tracked when any file under
			// it does.
			treeWalk.addTree(new DirCacheIterator(repository.readDirCache()));
			treeWalk.setFilter(PathFilterGroup.createFromStrings(Collections.singleton(relativePath)));
			return treeWalk.next();
		} catch (Exception e) {
			LogManager.logError(e);
			return false;
		}
	}

	/**
	 * Get the commit information of the file specified
	 * @param file
	 * @return if there are any commit information available
	 */
	public static Optional<RevCommit> getLastCommit(FileObject file) {
		// lastCommits is a ConcurrentHashMap and cannot hold null. A file with no commit is never
		// stored, so every call for it runs the Git log again.
		if (lastCommits.containsKey(file.getName())) {
			return Optional.ofNullable(lastCommits.get(file.getName()));
		} else {
			loadLastCommits(file);
			return Optional.ofNullable(lastCommits.get(file.getName()));
		}
	}

	/**
	  * Get the commit information of the files specified
	  * @param files
	  * @return the cached last commits
	  */
	private static Map<FileName, RevCommit> loadLastCommits(FileObject... files) {
		// files must not be empty, and all of them are looked up in the first file's repository.
		FileObject root = findRepositoryRoot(files[0]);
		if (root == null) {
			return Collections.emptyMap();
		}
		try {
			try (Git git = Git.open(VfsFileManager.toLocalFile(root, true))) {
				// The lookups run in parallel; lastCommits is a ConcurrentHashMap, so the puts
				// need no lock.
				Stream.of(files).parallel().forEach(file -> {
					try {
						String path = FileObjectNames.getRelativePath(file, root);
						Iterator<RevCommit> commits = git.log()
							.addPath(path)
							.setMaxCount(1)
							.call()
							.iterator();
						if (commits.hasNext()) {
							lastCommits.put(file.getName(), commits.next());
						}
					} catch (GitAPIException e) {
						// No commit information for this file
					}
				});
			}
		} catch (Exception e) {
			// Repository could not be opened
		}
		return lastCommits;
	}
}
