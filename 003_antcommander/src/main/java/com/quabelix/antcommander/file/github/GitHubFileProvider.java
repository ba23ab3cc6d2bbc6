/*
 * VFS provider for GitHub that creates GitHubFileSystem instances and declares a read-only
 * capability set. It also owns a process-wide cache that maps a sha to a modification epoch and a
 * last-access time. GitHubEntry and GitHubFileObject read and write this cache. It is loaded
 * lazily from GitHubDates.properties in the data directory, and changes reach disk only through
 * saveDates.
 */
package com.quabelix.antcommander.file.github;

import com.quabelix.io.IOUtils;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.model.VectorProperties;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;

/**
 * GitHub-based VFS2 file provider.
 */
public final class GitHubFileProvider extends AbstractOriginatingFileProvider {

	/**
	 * Fallback token that the create panel shows when no token is stored.
	 */
	public static String defaultToken = "";

	/** The FileProvider Capabilities */
	static final Collection<Capability> capabilities = Arrays.asList(
			Capability.GET_TYPE,
			Capability.DIRECTORY_READ_CONTENT,
			Capability.GET_LAST_MODIFIED,
			Capability.LIST_CHILDREN,
			Capability.URI,
			Capability.READ_CONTENT);

	/**
	 * Holds sha.Epoch and sha.LastAccess pairs. Being empty doubles as the "not yet loaded"
	 * marker, so loading is retried on each call while the cache stays empty.
	 */
	private static final VectorProperties dates = new VectorProperties();

	/**
	 * Creates a file system.
	 */
	@Override
	protected final FileSystem doCreateFileSystem(final FileName name, final FileSystemOptions fileSystemOptions) throws FileSystemException {
		return new GitHubFileSystem(name, fileSystemOptions);
	}

	/**
	 * Returns the capabilities of this provider. The returned collection should not be modified.
	 */
	@Override
	public final Collection<Capability> getCapabilities() {
		return capabilities;
	}

	/**
	 * Returns the configuration builder.
	 */
	@Override
	public final FileSystemConfigBuilder getConfigBuilder() {
		return GitHubConfigBuilder.getInstance();
	}

	public static void writeEpoch(final GitHubEntry entry) {
		if (dates.isEmpty()) { // First time
			loadDates();
		}
		String sha = entry.getSha();
		long lastModified = entry.getLastModified();
		// A null sha or a non-positive time such as -1 is not recorded, so unknown times never
		// enter the cache.
		if (sha == null || lastModified <= 0) {
			return;
		}
		dates.setParam(sha + ".Epoch", "" + entry.getLastModified());
		dates.setParam(sha + ".LastAccess", "" + System.currentTimeMillis());
	}

	public static long readEpoch(final GitHubEntry entry) {
		if (dates.isEmpty()) { // First time
			loadDates();
		}
		String sha = entry.getSha();
		if (sha == null) {
			return -1;
		}
		String epoch = dates.getParam(sha + ".Epoch");
		// A missing key comes back empty and is reported as -1. A hit also refreshes its
		// last-access time.
		if (epoch.isEmpty()) {
			return -1;
		}
		long modifiedTime = Long.parseLong(epoch);
		dates.setParam(sha + ".LastAccess", "" + System.currentTimeMillis());
		return modifiedTime;
	}

	private static void loadDates() {
		File file = new File(IOUtils.getDataDirectory(Model.FIRST_MODEL), "GitHubDates.properties");
		if (file.exists()) {
			try {
				dates.load(file);
			} catch (IOException e) {
				LogManager.logError(e);
			}
		}
	}

	public static boolean saveDates() {
		// Returns false without writing when nothing is held in memory, so an empty cache never
		// overwrites the file on disk.
		if (dates.isEmpty()) { // Nothing loaded
			return false;
		}
		File file = new File(IOUtils.getDataDirectory(Model.FIRST_MODEL), "GitHubDates.properties");
		try {
			dates.save(file);
			return true;
		} catch (IOException e) {
			LogManager.logError(e);
			return false;
		}
	}

}
