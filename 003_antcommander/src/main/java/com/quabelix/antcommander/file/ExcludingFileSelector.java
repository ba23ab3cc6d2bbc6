package com.quabelix.antcommander.file;

import com.quabelix.antcommander.store.WildcardFilter;
import com.quabelix.model.Model;
import com.quabelix.util.StringUtils;

import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelectInfo;
import org.apache.commons.vfs2.FileSelector;
import org.apache.commons.vfs2.FileType;

/**
 * File selector with exclude patterns
 */
public final class ExcludingFileSelector implements FileSelector {

	private boolean showHidden;
	private boolean matchSubdirs;
	private boolean matchAllSubdirs;
	private WildcardFilter excludeFilter;
	private String excludePatterns;
	private boolean useGitIgnore;
	/**
	 * Volatile because interrupt() is called from another thread than the walk; it is cleared
	 * before throwing so the selector can be reused.
	 */
	private volatile boolean interrupted;

	public ExcludingFileSelector(Model model, String pattern) {
		showHidden = model.getBoolParam("ShowHiddenFiles");
		matchSubdirs = model.getApp().isPro() && pattern.startsWith("*/");
		matchAllSubdirs = model.getApp().isPro() && (pattern.startsWith("**/") || pattern.startsWith("***/"));
		excludePatterns = model.getParam("SearchExcludeFiles");
		// An empty setting is replaced by the default excluded directories joined with "¦", and
		// that value is stored back into the model.
		if (excludePatterns.isEmpty()) {
			excludePatterns = StringUtils.toString(FileSelectors.EXCLUDED_DIRS, "¦");
			model.setParam("SearchExcludeFiles", excludePatterns);
		}
		useGitIgnore = model.getBoolParam("UseGitIgnore");
	}

	@Override
	public final boolean includeFile(FileSelectInfo fsi) throws Exception {
		if (interrupted) {
			interrupted = false;
			throw new InterruptedException("Directory scanning interrupted");
		}
		FileObject file = fsi.getFile();
		if (showHidden == false || matchSubdirs) {
			// Hidden files are skipped unless shown and not matching subdirectories
			if (FileObjectUtils.isHiddenFile(file)) {
				return false;
			}
		}
		if (fsi.getDepth() == 0) {
			return false; // root dir never selected
		}
		if (matchSubdirs || matchAllSubdirs) {
			// The filter is only consulted once traverseDescendents has built it, so before that
			// no folder is rejected here.
			if (matchSubdirs && excludeFilter != null) {
				// Handle exclude patterns here
				if (file.getType() == FileType.FOLDER && excludeFilter.accepts(file)) {
					return false; // excluded directory
				}
			}
			// On this level, accept files and directories (if not excluded)
			return true;
		} else if (fsi.getDepth() == 1) {
			return true; // not recursive, just this level
		}
		return false;
	}

	@Override
	public final boolean traverseDescendents(FileSelectInfo fsi) throws Exception {
		if (fsi.getDepth() == 0) {
			return true; // always traverse dir 0
		}
		FileObject file = fsi.getFile();
		if (!FileObjectUtils.isTraversableFolder(file)) {
			return false; // not a traversable folder
		}
		if (showHidden == false || matchSubdirs) {
			// Hidden directories are skipped unless shown and not matching subdirectories
			if (FileObjectUtils.isHiddenFile(file)) {
				return false;
			}
		}
		if (matchAllSubdirs) {
			return true;
		} else if (matchSubdirs) {
			// Built once, from the first folder below the root that passes the checks above, so
			// .gitignore rules come from that folder's repository only.
			if (excludeFilter == null) {
				buildExcludeFilter(file);
			}
			// The filter matches excluded names, so a match means the folder is pruned.
			boolean excluded = excludeFilter.accepts(file);
			return !excluded;
		} else {
			return false;
		}
	}

	private synchronized void buildExcludeFilter(FileObject file) {
		excludeFilter = new WildcardFilter();
		List<String> excludes = StringUtils.toList(excludePatterns, "¦", false);
		excludes.forEach(excludeFilter::addPattern);
		if (useGitIgnore) {
			List<String> gitIgnorePatterns = GitUtils.getGitignoreRules(file);
			for(String pattern : gitIgnorePatterns) {
				// Avoid duplicates
				if (!excludes.contains(pattern)) {
					excludeFilter.addPattern(pattern);
				}
			}
		}
	}

	public final void interrupt() {
		interrupted = true;
	}

	@Override
	public final String toString() {
		return "" + excludePatterns + (useGitIgnore ? "-gitignore-" : "--") + (showHidden ? "hidden-" : "-") + (matchSubdirs ? "subdirs-" : "-") + (matchAllSubdirs ? "allsubdirs" : "");
	}
}
