/*
 * Read-only VFS file backed by a GitHubEntry that may be only partly filled, for example from a
 * parent listing. Missing children or content are loaded through the file system and merged into
 * the local entry, so later calls are answered locally. Modification time is resolved in order
 * from the entry, the sha-keyed epoch cache, and the last commit time. Each of these operations is
 * synchronized on this file's name object.
 */
package com.quabelix.antcommander.file.github;

import com.quabelix.util.CollectionUtils;
import com.quabelix.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;

public final class GitHubFileObject extends AbstractFileObject<GitHubFileSystem> {

    private GitHubEntry entry;

    protected GitHubFileObject(final AbstractFileName name, final GitHubFileSystem fileSystem, final GitHubEntry entry) {
        super(name, fileSystem);
        this.entry = entry;
    }

    @Override
    protected final long doGetContentSize() throws Exception {
        return entry.getSize();
    }

    @Override
    protected final FileType doGetType() throws Exception {
    	return entry.getType();
    }

    @Override
    protected final String[] doListChildren() throws Exception {
    	// Locks on the FileName instance, so concurrent list, read and time lookups on the same
    	// object do not load the same data twice.
    	synchronized (getName()) {
    		List<GitHubEntry> children = entry.getChildren();
    		if (children == null) {
    			GitHubFileObject remoteEntry = loadRemoteEntry();
				List<GitHubEntry> remoteChildren = remoteEntry.entry.getChildren();
				if (remoteChildren != null) {
					for (final GitHubEntry child : remoteChildren) {
						entry.addChild(child);
					}
				}
    			// The loaded children are copied into this entry first, so the next call takes the
    			// local path below.
    			return remoteEntry.doListChildren();
    		}
    		List<String> children2 = CollectionUtils.convert(entry.getChildren(), this::getBaseName);
    		return children2.toArray(String[]::new);
    	}
    }

	/**
	 * Loads a fresh object for the same name and copies path, time, sha and html URL onto its
	 * entry, so metadata known from the listing replaces what the load produced.
	 */
	private GitHubFileObject loadRemoteEntry() throws Exception {
		GitHubFileSystem fileSystem = (GitHubFileSystem) getFileSystem();
		GitHubFileObject remoteEntry = (GitHubFileObject) fileSystem.loadFile((AbstractFileName) getName(), false);
		remoteEntry.entry.setPath(this.entry.getPath());
		remoteEntry.entry.setLastModified(this.entry.getLastModified());
		remoteEntry.entry.setSha(this.entry.getSha());
		remoteEntry.entry.setHtmlUrl(this.entry.getHtmlUrl());
		return remoteEntry;
	}

    private String getBaseName(final GitHubEntry child) {
    	String path = child.getPath();
        // Text after the last slash, or the whole path when there is none.
        return path.substring(path.lastIndexOf("/") + 1);
	}

	@Override
    protected final InputStream doGetInputStream(int bufferSize) throws Exception {
    	synchronized (getName()) {
			byte[] content = this.entry.getContent();
			if (content == null) {
				GitHubFileObject remoteEntry = loadRemoteEntry();
				// The fetched content is kept on this entry, so later reads are served from the
				// byte array.
				this.entry.setContent(remoteEntry.entry.getContent());
        		return remoteEntry.getContent().getInputStream(bufferSize);
        	} else {
        		return new ByteArrayInputStream(content);
        	}
    	}
    }

    @Override
    protected final long doGetLastModifiedTime() throws Exception {
    	synchronized (getName()) {
    		long lastModified = entry.getLastModified();
			if (lastModified == -1) {
				lastModified = GitHubFileProvider.readEpoch(this.entry);
				if (lastModified == -1) {
					GitHubFileSystem fileSystem = (GitHubFileSystem) getFileSystem();
					// Used only when both the entry and the cache lack a time. The result is
					// stored on the entry and in the cache.
					lastModified = fileSystem.lastCommitTime(getName());
					this.entry.setLastModified(lastModified);
					GitHubFileProvider.writeEpoch(this.entry);
				}
				this.entry.setLastModified(lastModified);
    		}
    		return lastModified;
    	}
    }

    @Override
    public final FileObject getParent() throws FileSystemException {
    	// Splitting a path such as /owner/repo gives three parts ("", owner, repo), so the
    	// repository root and anything above it have no parent. /owner/repo/src gives four parts
    	// and has the parent /owner/repo.
    	if (getName().getPath().split("/").length <= 3) {
    		return null;
    	}
		String path = getName().getPath();
		String parentPath = StringUtils.stringBeforeLast(path, "/");
		AbstractFileName name = (AbstractFileName) ((AbstractFileName) getName()).createName(parentPath, FileType.FOLDER);
		FileObject parent = ((GitHubFileSystem) getFileSystem()).getCachedFile(name);
		if (parent != null) {
			return parent;
		}
		// When the parent is not cached, a placeholder entry is built from a path-only JSON
		// object. It has no type, so it is a folder, and it has no children, so listing it
		// triggers a remote load.
		GitHubEntry entry2 = new GitHubEntry("{\"path\": \"" + parentPath + "\"}");
		return new GitHubFileObject(name, (GitHubFileSystem) getFileSystem(), entry2);
    }

	@Override
	protected final boolean doIsWriteable() throws Exception {
		// Writing is not supported; this matches the provider's capabilities, none of which are
		// write operations.
		return false;
	}

	public final GitHubEntry getEntry() {
		return entry;
	}

}
