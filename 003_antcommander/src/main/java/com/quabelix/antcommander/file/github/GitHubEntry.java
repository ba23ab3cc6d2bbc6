/*
 * Turns GitHub JSON responses into a tree of entries by plain string searching, without a JSON
 * parser. A response that starts with an array becomes a root folder whose children are the
 * array's objects. Any other response is read field by field from one object. Modification times
 * start at -1 and are filled from the epoch cache in GitHubFileProvider, keyed by sha. Otherwise
 * the oldest child time is used and written back to that cache.
 */
package com.quabelix.antcommander.file.github;

import com.quabelix.util.StringUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.vfs2.FileType;

public final class GitHubEntry {

    /**
     * -1 means unknown; GitHubFileObject uses it as the cue to look the time up elsewhere.
     */
    private long lastModified = -1;
    private long size;
    private FileType type;
    private String path;
    private String sha;
    private byte[] content;
    private List<GitHubEntry> children;
    private String htmlUrl;

	GitHubEntry(final String result) {
		// GitHub JSON
		if (result.startsWith("[")) {
			// Folder
			path = "/";
			type = FileType.FOLDER;
			parseChildren(result);
			lastModified = minChildLastModified();
		} else {
			path = StringUtils.stringAfterLast(extractField(result, "path"), "/", true);
			String sizeText = extractField(result, "size");
			if (!sizeText.isEmpty()) {
				size = Long.parseLong(sizeText);
			}
			String typeText = extractField(result, "type");
			// Only "file" or "blob" mean a file; any other value, or a missing type, gives a
			// folder.
			type = "file".equals(typeText) || "blob".equals(typeText) ? FileType.FILE : FileType.FOLDER;
			String contentText = extractField(result, "content");
			if (!contentText.isEmpty()) {
				// Remove line endings
				contentText = contentText.replace("\\n", "");
				content = Base64.getDecoder().decode(contentText);
			}
			if (result.contains("\"entries\"")) {
				parseChildren(result.substring(result.indexOf("\"entries\"")));
			}
			sha = extractField(result, "sha");
			if (StringUtils.isNotBlank(sha)) {
				lastModified = GitHubFileProvider.readEpoch(this);
			}
			// The child minimum is written to the cache, but writeEpoch ignores it while it is -1
			// or the sha is null.
			if (lastModified == -1) {
				lastModified = minChildLastModified();
				GitHubFileProvider.writeEpoch(this);
			}
			htmlUrl = extractField(result, "html_url");
		}
	}

	/**
	 * Each span from a "{" to the next "}" becomes one child, without the closing brace. For
	 * example, [{"path":"a"},{"path":"b"}] gives two children. An object that contains nested
	 * braces is split at its first "}".
	 */
	private void parseChildren(final String result) {
		int endIdx;
        children = new ArrayList<>();
        int idx = result.indexOf("{");
        while (idx != -1) {
        	endIdx = result.indexOf("}", idx);
        	String childResult = result.substring(idx, endIdx);
        	GitHubEntry child = new GitHubEntry(childResult);
            children.add(child);
            idx = result.indexOf("{", endIdx);
        }
	}

	/**
	 * Returns -1 when there are no children. A single child with an unknown time (-1) also makes
	 * the minimum -1.
	 */
	private long minChildLastModified() {
		if (children != null && !children.isEmpty()) {
			long min = Long.MAX_VALUE;
			for (final GitHubEntry child : children) {
				min = Math.min(min, child.lastModified);
			}
			return min;
		}
		return -1;
	}

	/**
	 * Reads the value after a quoted key. If no quote comes before the next comma (or the next "}"
	 * when there is no comma), the value is unquoted and is taken after the colon and trimmed. For
	 * example, "size": 42, gives 42, while "type": "file", gives the text between the next pair of
	 * quotes, file. A missing key gives an empty string.
	 */
	public static String extractField(final String text, final String field) {
		int idx = text.indexOf("\"" + field + "\"");
		if (idx == -1) {
			return "";
		}
		// Skips the key and its two quotes so the search starts just after the closing quote.
		int idx2 = idx + field.length() + 2;
		int idx3 = text.indexOf("\"", idx2);
		int commaIdx = text.indexOf(",", idx2);
		if (commaIdx == -1) {
			commaIdx = text.indexOf("}", idx2);
		}
		if (idx3 == -1 || idx3 > commaIdx) {
			idx = text.indexOf(":", idx2);
			return text.substring(idx + 1, commaIdx).trim();
		} else {
			idx = text.indexOf("\"", idx3 + 1);
			return text.substring(idx3 + 1, idx);
		}
	}

	public final long getLastModified() {
		return lastModified;
	}

	final void setLastModified(final long lastModified) {
		this.lastModified = lastModified;
	}

	public final long getSize() {
		return size;
	}

	public final FileType getType() {
		return type;
	}

	public final String getPath() {
		return path;
	}

	final void setPath(final String path) {
		this.path = path;
	}

	public final byte[] getContent() {
		return content;
	}

	final void setContent(final byte[] content) {
		this.content = content;
	}

	final void addChild(final GitHubEntry gitHubEntry) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(gitHubEntry);
	}

	public final List<GitHubEntry> getChildren() {
		return children;
	}

	public final String getSha() {
		return sha;
	}

	final void setSha(final String sha) {
		this.sha = sha;
	}

	/**
	 * Without its own URL, a folder derives one from its first child by cutting the child's base
	 * name off the end. A child URL ending in /dir/a.txt with path a.txt gives a URL ending in
	 * /dir/. The result is cached.
	 */
	public final String getHtmlUrl() {
		if (htmlUrl == null && !children.isEmpty()) {
			GitHubEntry entry = children.get(0);
			String url = entry.getHtmlUrl();
			if (url != null) {
				htmlUrl = url.substring(0, url.length() - entry.path.length());
			}
		}
		if (htmlUrl == null) {
			return "";
		}
		return htmlUrl;
	}

	final void setHtmlUrl(final String htmlUrl) {
		this.htmlUrl = htmlUrl;
	}

}
