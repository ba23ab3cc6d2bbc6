package com.quabelix.antcommander.plugins.directorytable;

import com.quabelix.antcommander.file.ExcludingFileSelector;
import com.quabelix.antcommander.file.FileSelectors;
import com.quabelix.antcommander.file.PatternFileSelector2;
import com.quabelix.io.LogManager;
import com.quabelix.util.StringUtils;

import java.io.IOException;

import org.apache.commons.vfs2.FileObject;

/**
 * Search of the directory table: the text of the search field is a PatternFileSelector2 pattern.
 * Rows are kept when they match it; a pattern starting with a folder prefix ("*&#47;", "**&#47;",
 * "***&#47;") lists the sub folders first.
 */
final class TableSearchFilter {

	private final DirectoryTablePanel panel;
	private final PatternFileSelector2 selector = new PatternFileSelector2();

	TableSearchFilter(DirectoryTablePanel panel) {
		this.panel = panel;
	}

	/**
	 * Called on every change of the search text.
	 */
	final void search(String text) {
		FileObject[] selectedFiles = panel.getModel().getSelectedFiles();
		if (selector.isSamePattern(text, selectedFiles)) {
			return;
		}
		String pattern = PatternFileSelector2.normalizePattern(text);
		boolean rescan = selector.prefixChanged(pattern);
		selector.setPattern(text, selectedFiles);
		FileObject folder = panel.getModel().getLocation();
		if (rescan && folder != null) {
			// A folder prefix was added or removed: list the folder again, with or without its sub
			// folders. The table filters the new rows when they arrive.
			try {
				((DirectoryTableModel) panel.getTable().getTableModel()).loadFiles(folder,
						new ExcludingFileSelector(panel.getModel(), pattern), false);
			} catch (IOException e) {
				LogManager.logError(e);
			}
		}
		panel.getTable().filter(text, true);
	}

	/**
	 * Filters again after rows changed, since sizes and dates may be known only now.
	 */
	final void refresh(String text) {
		if (StringUtils.isNotBlank(text)) {
			panel.getTable().filter(text, true);
		}
	}

	/**
	 * The folder of the neighbour panel, compared with by patterns such as "=sf".
	 */
	final void setNeighbourFolder(FileObject folder) {
		selector.setBaseFile(folder);
	}

	/**
	 * True when the file matches the current pattern, relative to the folder of the panel.
	 */
	final boolean matches(FileObject file) {
		FileObject folder = panel.getModel().getLocation();
		if (StringUtils.isBlank(selector.getPattern()) || folder == null) {
			return true;
		}
		try {
			return selector.includeFile(FileSelectors.selectInfo(folder, file));
		} catch (Exception e) {
			return false;
		}
	}
}
