/*
 * Reads a listing file from the parent layer into a tree of ListingEntry nodes and serves it as
 * VFS files. load treats the first non-comment line as the location of the real directory and
 * makes a root entry; parseLine then adds each later line, where a folder line becomes the current
 * parent and file lines join the most recent folder. Folder entries are kept by name in entries
 * and their URIs in uris, which createFile and hasUri consult.
 */
package com.quabelix.antcommander.file.listing;

import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;

import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;
import org.apache.commons.vfs2.provider.LayeredFileName;

public final class ListingFileSystem extends AbstractFileSystem {
	/**
	 * Single-letter fields accept unpadded numbers, and the tab between date and time matches the
	 * tab inside a listing line.
	 */
	public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy.M.d\tH:m.s");
	private Map<FileName,ListingEntry> entries = new HashMap<>();
	private List<String> uris = new ArrayList<>();
	private FileObject sourceFile;

	protected ListingFileSystem(FileName rootName, FileObject parentLayer, FileSystemOptions fileSystemOptions) {
		super(rootName, parentLayer, fileSystemOptions);
		load(parentLayer);
	}

	private void load(FileObject parentLayer) {
		try {
			List<String> lines = List.of(parentLayer.getContent().getString(StandardCharsets.UTF_8).split("\n"));
			ListingEntry parent = null;
			for (String line : lines) {
				if (parent == null && line.startsWith("#")) {
					// Skip comment lines before the first entry
					continue;
				}
				// Trimming after the comment check also removes a trailing carriage return from
				// CRLF files; blank lines then fail to parse and are logged.
				line = line.trim();
				if (parent == null) {
					parent = new ListingEntry("/", true);
					FileName name = new LayeredFileName("lst", parentLayer.getName(), "/", parent.getType());
					entries.put(name, parent);
					uris.add(name.getURI());
					sourceFile = VfsFileManager.resolveLocation(line, Model.FIRST_MODEL);
					continue;
				}
				parent = parseLine(line, parent, parentLayer);
			}
		} catch (Exception e) {
			LogManager.logError(e);
		}
	}

	private ListingEntry parseLine(String line, ListingEntry parent, FileObject parentLayer) {
		try {
			ListingEntry entry = new ListingEntry(line);
			if (entry.getType() == FileType.FOLDER) {
				String path = "/" + entry.getPath();
				parent = entry;
				FileName name = new LayeredFileName("lst", parentLayer.getName(), path, entry.getType());
				entries.put(name, entry);
				uris.add(name.getURI());
				// The parent folder must appear earlier in the listing; a missing parent entry
				// makes addChild throw and the failure is logged.
				ListingEntry parentEntry = entries.get(name.getParent());
				parentEntry.addChild(entry);
			} else {
				parent.addChild(entry);
			}
		} catch (Exception e) {
			// If an exception occurs during parsing, skip the line
			LogManager.logInfo("# Failed to parse line " + line + ". Skipping file " + FileObjectNames.getDisplayName(parentLayer) + ".");
		}
		return parent;
	}

	@Override
	protected final FileObject createFile(AbstractFileName name) throws Exception {
		// Folders come straight from entries; a file is found by base name among its parent
		// folder's children, so a file line must carry only its name, and a miss yields a null
		// entry.
		if (name.getType() == FileType.FOLDER) {
			ListingEntry entry = entries.get(name);
			return new ListingFileObject(name, this, entry);
		}
		ListingEntry parent = entries.get(name.getParent());
		ListingEntry entry = parent == null ? null : parent.findChild(name.getBaseName());
		return new ListingFileObject(name, this, entry);
	}

	@Override
	protected final void addCapabilities(Collection<Capability> caps) {
		caps.addAll(ListingFileProvider.CAPABILITIES);
	}
	
	public final boolean hasUri(String uri) {
		// Stored URIs use a single slash after !, so a doubled one is folded before the lookup.
		return uris.contains(uri.replace("!//", "!/"));
	}

	public final FileObject getSourceFile() {
		return sourceFile;
	}

	public final void setSourceFile(FileObject sourceFile) {
		this.sourceFile = sourceFile;
	}

	@Override
	public final void close() {
		entries.clear();
		uris.clear();
		super.close();
	}
}
