/*
 * Builds comparators that order FileObject entries by name, extension, size or date, putting
 * folders ahead of files. createComparator picks one from a key with an optional "-" prefix for
 * descending, and forColumn picks one from a table column and ties it to a DefaultRowSorter.
 * directionSign reads that sorter's order and flips the folder-versus-file result, so folders stay
 * first after the sorter reverses a descending column. Equal sizes, equal dates and missing dates
 * fall back to name order.
 */
package com.quabelix.antcommander.file;

import com.quabelix.util.StringUtils;

import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.Optional;

import javax.swing.DefaultRowSorter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;

import org.apache.commons.vfs2.FileObject;

public final class FileComparators {

	/**
	 * The key is matched ignoring case and unknown keys sort by name; "-Size" gives bySize
	 * reversed, so the largest files come first and, since reversed() flips every result, folders
	 * come after files.
	 */
	public static Comparator<FileObject> createComparator(String name) {
		boolean descending = false;
		if (name.startsWith("-")) {
			descending = true;
			name = name.substring(1);
		}
		Comparator<FileObject> comparator;
		if (name.equalsIgnoreCase("Name")) {
			comparator = byName(null, false);

		} else if (name.equalsIgnoreCase("Extension")) {
			comparator = byExtension(null, false);

		} else if (name.equalsIgnoreCase("Size")) {
			comparator = bySize(null, false);

		} else if (name.equalsIgnoreCase("Date")) {
			comparator = byDate(null, false);

		} else {
			comparator = byName(null, false);
		}
		if (descending)
			comparator = comparator.reversed();
		return comparator;
	}

	/**
	 * Columns 0 to 3 map to name, extension, size and date; column 4 and any other index sort by
	 * name.
	 */
	public static Comparator<FileObject> forColumn(int modelColumn, DefaultRowSorter sorter, boolean unlessName) {
		Comparator<FileObject> comparator;
		switch (modelColumn) {
			case 0 : // Name
				comparator = byName(sorter, unlessName);
				break;
			case 1 : // Extension
				comparator = byExtension(sorter, unlessName);
				break;
			case 2 : // Size
				comparator = bySize(sorter, unlessName);
				break;
			case 3 : // Date
				comparator = byDate(sorter, unlessName);
				break;
			case 4 :
				comparator = byName(sorter, unlessName);
				break;
			default :
				comparator = byName(sorter, unlessName);
		}
		return comparator;
	}

	public static Comparator<FileObject> byName(DefaultRowSorter sorter, boolean unlessName) {
		Comparator<FileObject> comparator = (o1, o2) -> {
			return compareByName(o1, o2, sorter, unlessName);
		};
		return comparator;
	}

	private static int compareByName(FileObject o1, FileObject o2, DefaultRowSorter sorter, boolean unlessName) {
		boolean isFolder1 = FileObjectUtils.isDirectory(o1);
		boolean isFolder2 = FileObjectUtils.isDirectory(o2);
		// DefaultRowSorter negates results for a descending column, so multiplying by the sign
		// first cancels that out and folders stay on top in both directions.
		if (isFolder1 && !isFolder2) {
			return -1 * directionSign(sorter);
		} else if (!isFolder1 && isFolder2) {
			return 1 * directionSign(sorter);
		}
		int val = StringUtils.compareStrings(o1.getName().getURI(), o2.getName().getURI());
		// With unlessName, two folders keep ascending name order whatever the column direction;
		// files, and folders without unlessName, follow the sorter.
		if (unlessName && isFolder1 && isFolder2) {
			return val * directionSign(sorter);
		} else {
			return val;
		}
	}

	private static Comparator<FileObject> byExtension(DefaultRowSorter sorter, boolean unlessName) {
		Comparator<FileObject> comparator = (o1, o2) -> {
			Optional<Integer> result = compareFoldersFirst(o1, o2, sorter, unlessName);
			if (result.isPresent())
				return result.get();
			// String.compareTo makes case matter, and equal extensions tie with 0 rather than
			// falling back to the name.
			return o1.getName().getExtension().compareTo(o2.getName().getExtension());
		};
		return comparator;
	}

	private static Comparator<FileObject> bySize(DefaultRowSorter sorter, boolean unlessName) {
		Comparator<FileObject> comparator = (o1, o2) -> {
			Optional<Integer> result = compareFoldersFirst(o1, o2, sorter, unlessName);
			if (result.isPresent())
				return result.get();
			long l1 = FileObjectUtils.getSize2(o1);
			long l2 = FileObjectUtils.getSize2(o2);
			int val = Long.valueOf(l1).compareTo(Long.valueOf(l2));
			if (val == 0)
				return compareByName(o1, o2, sorter, unlessName);
			else
				return val;
		};
		return comparator;
	}

	private static Comparator<FileObject> byDate(DefaultRowSorter sorter, boolean unlessName) {
		Comparator<FileObject> comparator = (o1, o2) -> {
			Optional<Integer> result = compareFoldersFirst(o1, o2, sorter, unlessName);
			if (result.isPresent())
				return result.get();
			LocalDateTime l1 = FileObjectUtils.getLastModified(o1);
			LocalDateTime l2 = FileObjectUtils.getLastModified(o2);
			// A missing modification date sorts before any known date, and two missing dates leave
			// the name to decide.
			if (l1 == null && l2 == null)
				return compareByName(o1, o2, sorter, unlessName);
			else if (l1 == null)
				return -1;
			else if (l2 == null)
				return 1;
			int val = l1.compareTo(l2);
			if (val == 0)
				return compareByName(o1, o2, sorter, unlessName);
			else
				return val;
		};
		return comparator;
	}

	/**
	 * An empty result means both entries are files, or both folders without unlessName, so the
	 * caller's own key must decide.
	 */
	private static Optional<Integer> compareFoldersFirst(FileObject o1, FileObject o2, DefaultRowSorter sorter,
		boolean unlessName) {
		boolean isFolder1 = FileObjectUtils.isDirectory(o1);
		boolean isFolder2 = FileObjectUtils.isDirectory(o2);
		if (isFolder1 && !isFolder2) {
			return Optional.of(-1 * directionSign(sorter));
		} else if (!isFolder1 && isFolder2) {
			return Optional.of(1 * directionSign(sorter));
		} else if (unlessName && isFolder1 && isFolder2) {
			int val = StringUtils.compareStrings(o1.getName().getURI(), o2.getName().getURI());
			return Optional.of(val * directionSign(sorter));
		}
		return Optional.empty();
	}

	/**
	 * Without a sorter the sign is 1; otherwise only the first sort key counts, and only
	 * DESCENDING gives -1.
	 */
	private static int directionSign(DefaultRowSorter sorter) {
		if (sorter == null)
			return 1;
		if (!sorter.getSortKeys().isEmpty()
			&& ((RowSorter.SortKey) sorter.getSortKeys().get(0)).getSortOrder() == SortOrder.DESCENDING) {
			return -1;
		}
		return 1;
	}
}
