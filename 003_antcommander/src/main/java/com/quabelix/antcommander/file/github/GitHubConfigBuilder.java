/*
 * Keeps the GitHub ref (tag) and access token for one file system inside its VFS
 * FileSystemOptions, through a single shared builder; GitHubFileSystem reads both back when it
 * builds and sends API requests, and fromUrl sets them.
 */
package com.quabelix.antcommander.file.github;

import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemOptions;

public class GitHubConfigBuilder extends FileSystemConfigBuilder {
	private static final GitHubConfigBuilder instance = new GitHubConfigBuilder();
	private static final String className = GitHubConfigBuilder.class.getName();
	/**
	 * Keys carry the class name as prefix so they stay distinct from options of other builders
	 * held in the same FileSystemOptions.
	 */
	private static final String tagParam = className + ".TAG";
	private static final String tokenParam = className + ".TOKEN";

	public static GitHubConfigBuilder getInstance() {
		return instance;
	}

	@Override
	protected Class<? extends FileSystem> getConfigClass() {
		return GitHubFileSystem.class;
	}

	public final String getTag(FileSystemOptions opts) {
		return (String) getParam(opts, tagParam);
	}

	public final String getToken(FileSystemOptions opts) {
		return (String) getParam(opts, tokenParam);
	}

	public final void setTag(FileSystemOptions opts, String tag) {
		setParam(opts, tagParam, tag);
	}

	public final void setToken(FileSystemOptions opts, String token) {
		setParam(opts, tokenParam, token);
	}
}
