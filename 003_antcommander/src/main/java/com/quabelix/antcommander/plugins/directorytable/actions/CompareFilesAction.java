/*
 * Selects files in the directory table that match other files, either in the neighbouring
 * directory table or, in duplicate mode, within the same table. Matching uses name, size, content
 * checksum and relative folder, as chosen in a dialog. Each file becomes a CompareEntry whose
 * equals and hashCode cover only the chosen criteria, and a HashMap from entry to row index drives
 * the lookups. In directory mode that map is filled once from the other table. In duplicate mode
 * it grows as the current rows are scanned, so each file is matched against earlier rows, and
 * shouldSelect picks which side of a matching pair to select according to the date option.
 */
package com.quabelix.antcommander.plugins.directorytable.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.antcommander.plugins.directorytable.DirectoryTablePanel;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.ComponentFactory;
import com.quabelix.ui.components.ParamComponentFactory;
import com.quabelix.ui.components.table.AdvancedTable;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.Adler32;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileType;

public final class CompareFilesAction extends DefaultAction {
	
	/**
	 * True compares against the neighbouring panel and offers the same-directory criterion; false
	 * finds duplicates inside the current panel only.
	 */
	private boolean compareDirectories;

	public CompareFilesAction(Model model, boolean compareDirectories) {
		super(model, compareDirectories ? "CompareDirectories" : "FindDuplicates");
		this.compareDirectories = compareDirectories;
		ActionUtils.setPanelClass(this, DirectoryTablePanel.class);
	}

	@Override
	protected final boolean perform(ActionEvent e) throws Exception {
		JPanel panel = new JPanel(new MigLayout());
		// Options to search files
		AbstractButton sameDirectoryCbx = ParamComponentFactory.getYesNoComponent(getModel(), "CompareSameDirectories");
		AbstractButton sameNameCbx = ParamComponentFactory.getYesNoComponent(getModel(), "CompareSameName");
		AbstractButton sameSizeCbx = ParamComponentFactory.getYesNoComponent(getModel(), "CompareSameSize");
		AbstractButton sameContentCbx = ParamComponentFactory.getYesNoComponent(getModel(), "CompareSameContent");
		// Option to select files after a comparison
		String compare = "CompareSelection";
		String defaultValue = "CompareSelectAll";
		String[] values = { defaultValue, "CompareSelectMostRecents", "CompareSelectLessRecents" };
		JComboBox selectionCbx = ParamComponentFactory.getComboBox(getModel(), "CompareSelection", values);
		// Add components on the panel
		panel.add(ComponentFactory.createSeparator(getModel().getRscString("CompareSearchCriteria")), "wrap");
		if (compareDirectories) {
			panel.add(sameDirectoryCbx, "wrap");
		}
		panel.add(sameNameCbx, "wrap");
		panel.add(sameSizeCbx, "wrap");
		panel.add(sameContentCbx, "wrap");
		panel.add(ComponentFactory.createSeparator(getModel().getRscString("CompareSelection")), "wrap");
		panel.add(selectionCbx, "wrap");
		CompareOptions options = null;
		if (WindowUtils.showDialog(this, panel)) {
			options = new CompareOptions();
			options.sameDirectory = sameDirectoryCbx.isSelected();
			options.sameName = sameNameCbx.isSelected();
			options.sameSize = sameSizeCbx.isSelected();
			options.sameContent = sameContentCbx.isSelected();
			// The selection choice is read back from the CompareSelection model parameter, falling
			// back to select all; each of the three values sets its own flag.
			String selectOption = getModel().getParamOrDefault(compare, defaultValue);
			options.selectAll = defaultValue.equals(selectOption);
			options.selectMostRecent = values[1].equals(selectOption);
			options.selectLessRecent = values[2].equals(selectOption);
		}
		if (options == null) {
			// Cancelled
			return false;
		}
		// Values are row indices into the visible elements of the table the entry came from, used
		// to select the matching row.
		Map<CompareEntry, Integer> otherEntries = null;
		if (compareDirectories) {
			otherEntries = collectFiles(options);
			if (otherEntries == null) {
				return false;
			}
		} else {
			otherEntries = new HashMap<>();
		}
		// Compare files in current panel
		DirectoryTablePanel dirPanel = (DirectoryTablePanel) ActionUtils.getActionPanel(this);
		AdvancedTable currentTable = dirPanel.getTable();
		// Selection is cleared first, so after the scan only matching rows are selected.
		currentTable.clearSelection();
		List<FileObject> currentFiles = currentTable.getVisibleElements();
		// Relative folder names are computed against this location, so the same-directory
		// criterion compares paths relative to each panel's root.
		FileName srcRootFolder = dirPanel.getModel().getLocation().getName();
		for (int i = 0; i < currentFiles.size(); i++) {
			FileObject file = currentFiles.get(i);
			if (file.getType() == FileType.FOLDER) {
				continue;
			}
			// When only size is compared, every zero-length file would match every other one.
			if (options.sameSize && !options.sameContent && !options.sameName) {
				// When only size is compared, skip empty files
				if (FileObjectUtils.getSize2(file) == 0) {
					continue;
				}
			}
			CompareEntry entry = new CompareEntry(file, options, srcRootFolder);
			final CompareEntry matchEntry = findMatch(entry, otherEntries);
			boolean match = matchEntry != null;
			if (match) {
				if (options.sameContent) {
					// The first getChecksum call reads and hashes the whole file; later calls
					// reuse the cached value.
					match = matchEntry.getChecksum() == entry.getChecksum();
				}
			}
			if (match) {
				// Select matching files
				boolean selectSrc = shouldSelect(options, entry, matchEntry, false);
				boolean selectDest = shouldSelect(options, entry, matchEntry, true);
				if (selectSrc) {
					currentTable.addRowSelectionInterval(i, i);
				}
				if (selectDest && !compareDirectories) {
					// When finding duplicates, the matching file is in the same table
					int index = otherEntries.get(matchEntry);
					// In duplicate mode the stored value is the earlier row of this same table, so
					// both rows of a pair can be selected.
					currentTable.addRowSelectionInterval(index, index);
				}
				// Keep the entry to compare the next files with
				if ((!compareDirectories) && ((options.selectLessRecent && matchEntry.getDate() < entry.getDate())
						|| (options.selectMostRecent && entry.getDate() < matchEntry.getDate()))) {
					// HashMap.put keeps the existing equal key object, so the old entry is removed
					// first to make the current file the one later rows are compared with.
					// Example: with select-less-recent, a newer file replaces the older
					// representative, so every later copy older than it is selected.
					otherEntries.remove(matchEntry);
					otherEntries.put(entry, i);
				}
			} else {
				// Remember file
				if (!compareDirectories) {
					// Unmatched files become candidates for later rows; in directory mode the map
					// holds only the other table's files.
					otherEntries.put(entry, i);
				}
			}
		}
		return true;
	}
	
	/**
	 * Check if a file must be selected or not depending on:
	 * - the options chosen
	 * - if the file is the matching file or the current one
	 * - the compare mode:
	 * 		- Compare directories: the matching file is never selected
	 * 		- Other: select either less or most recent matching files
	 */
	private boolean shouldSelect(CompareOptions options, CompareEntry entry, CompareEntry matchEntry, boolean otherLocation) {
		// When comparing directories, the matching file is in the other table
		if (otherLocation && compareDirectories) {
			return false;
		}
		// Select all files
		if (options.selectAll) {
			return true;
		}
		// Select specific file based on date criteria
		long d1 = entry.getDate();
		// Example in duplicate mode with select-most-recent: current date 200 and match date 100
		// give true for the current row and false for the match; select-less-recent flips both
		// answers.
		long d2 = matchEntry.getDate();
		if (options.selectLessRecent) {
			if (d1 == d2 && compareDirectories) {
				return true;
			}
			// In duplicate mode equal dates select only the current row, leaving the earlier copy
			// unselected.
			if (d1 == d2) {
				// Let only one (the current) file selected
				if (otherLocation) {
					return false;
				}
				return true;
			}
			if (otherLocation) {
				return d2 < d1;
			} else {
				return d1 < d2;
			}
		}
		if (options.selectMostRecent) {
			if (d1 == d2 && compareDirectories) {
				return true;
			}
			if (d1 == d2) {
				// Let only one (the current) file selected
				if (otherLocation) {
					return false;
				}
				return true;
			}
			if (otherLocation) {
				return d2 > d1;
			} else {
				return d1 > d2;
			}
		}
		// Reached only when none of the three selection flags is set.
		return false;
	}
	
	/**
	 * Collect all files in the other panel
	 */
	private Map<CompareEntry, Integer> collectFiles(CompareOptions options) throws IOException {
		ViewPanel srcPanel = ActionUtils.getActionPanel(this);
		// The comparison target is the panel the manager reports as neighbour; any other panel
		// type stops the action with a message and a null result.
		ViewPanel viewPanel2 = ActionUtils.getPanelManager(getModel()).getNeighbourPanel(srcPanel);
		if (!(viewPanel2 instanceof DirectoryTablePanel)) {
			DialogUtils.showMessage(getModel(), srcPanel, "CompareNotDirectoryTable");
			return null;
		}
		DirectoryTablePanel panel2 = (DirectoryTablePanel) viewPanel2;
		AdvancedTable otherTable = panel2.getTable();
		List<FileObject> otherFiles = otherTable.getVisibleElements();
		FileName destRootFolder = panel2.getModel().getLocation().getName();
		Map<CompareEntry, Integer> entries = new HashMap<>();
		for (int i = 0; i < otherFiles.size(); i++) {
			FileObject file = otherFiles.get(i);
			// Folders are skipped, as they are in the current table, so only files can match.
			if (file.getType() == FileType.FOLDER) {
				continue;
			}
			entries.put(new CompareEntry(file, options, destRootFolder), i);
		}
		return entries;
	}
	
	private CompareEntry findMatch(CompareEntry entry, Map<CompareEntry, Integer> otherEntries) {
		// containsKey only proves that an equal key exists. The loop finds the stored key object
		// itself, which the caller needs as a map key and for its date and row. When content
		// comparison is on, the test computes checksums for both entries.
		if (otherEntries.containsKey(entry)) {
			Iterator<CompareEntry> it = otherEntries.keySet().iterator();
			while (it.hasNext()) {
				CompareEntry otherEntry = it.next();
				if (entry.equals(otherEntry) && (!entry.sameContent || entry.getChecksum() == otherEntry.getChecksum())) {
					return otherEntry;
				}
			}
		}
		// Search duplicate file name like "name (1).zip"
		if (entry.baseName != null && entry.baseName.matches(".* \\(\\d+\\)\\.[\\w\\.]+")) {
			// Strips one copy number per call and retries, e.g. "a (1) (2).zip" becomes "a
			// (1).zip" and then "a.zip". The entry's baseName is changed in place, so in duplicate
			// mode it is stored under the stripped name.
			entry.baseName = entry.baseName.replaceFirst(" \\(\\d+\\)\\.", ".");
			return findMatch(entry, otherEntries);
		}
		return null;
	}
	
	final static class CompareOptions {
		boolean sameDirectory;
		boolean sameName;
		boolean sameSize;
		boolean sameContent;
		boolean selectAll;
		boolean selectMostRecent;
		boolean selectLessRecent;
	}
	
	/**
	 * Fields left unset by the chosen options keep null or 0 in every entry, so they never make
	 * two entries differ.
	 */
	final static class CompareEntry {
		private FileObject file;
		private String parentPath;
		String baseName;
		private long size;
		/**
		 * -1 marks a date not yet read; a failed read returns -1 without caching it, so the next
		 * call tries again.
		 */
		private long date = -1;
		private long checksum;
		private boolean checksumComputed;
		private boolean sameContent;

		/**
		 * 
		 * @param rootFolder The input folder containing the files to compare
		 */
		public CompareEntry(FileObject file, CompareOptions options, FileName rootFolder) {
			this.file = file;
			if (options.sameName) {
				baseName = file.getName().getBaseName();
			}
			if (options.sameSize || options.sameContent) {
				size = FileObjectUtils.getSize2(file);
			}
			if (options.sameDirectory) {
				parentPath = FileObjectNames.getRelativeName2(file.getName().getParent(), rootFolder);
			}
			if (options.sameContent) {
				// lazy loading, random value until the checksum is computed
				checksum = (long) (Math.random() * Long.MAX_VALUE);
				// If reading the file fails, getChecksum returns this random value, so an
				// unreadable file is unlikely to match another one.
				sameContent = true;
			}
		}

		public final long getChecksum() {
			if (checksumComputed) {
				return checksum;
			}
			// Set before the read, so a failed read is not retried and keeps the random value.
			checksumComputed = true;
			try {
				Adler32 checksumMaker = new Adler32();
				byte[] bytes = FileObjectUtils2.readBytes(file);
				checksumMaker.update(bytes);
				checksum = checksumMaker.getValue();
			} catch(Exception e) {
				LogManager.logInfo("# Cannot read content of " + FileObjectNames.getDecodedBaseName(file));
			}
			return checksum;
		}

		public final long getDate() {
			if (date >= 0) {
				return date;
			}
			try {
				date = FileObjectUtils2.getLastModifiedTime(file);
			} catch(Exception e) {
				LogManager.logInfo("# Failed to compute date time for " + FileObjectNames.getDecodedBaseName(file));
				return -1;
			}
			return date;
		}

		@Override
		public final int hashCode() {
			// Not the checksum: it is computed while the entry is a key of the map, and a key must
			// keep its hash.
			int hash = 3;
			hash = 59 * hash + Objects.hashCode(this.parentPath);
			hash = 59 * hash + Objects.hashCode(this.baseName);
			hash = 59 * hash + (int) (this.size ^ (this.size >>> 32));
			return hash;
		}

		@Override
		public final boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof CompareEntry)) {
				return false;
			}
			final CompareEntry other = (CompareEntry) obj;
			if (this.size != other.size) {
				return false;
			}
			// Checksums separate entries only when both have been computed, so uncomputed random
			// placeholders never affect equality or map lookups.
			if (checksumComputed && other.checksumComputed && this.checksum != other.checksum) {
				return false;
			}
			if (!Objects.equals(this.parentPath, other.parentPath)) {
				return false;
			}
			return Objects.equals(this.baseName, other.baseName);
		}

	}

}
