/*
 * Reads a cluster file into a list of root locations and an OnlyCommonFiles flag, then serves each
 * path as a ClusterFileObject combining that path under every root. Its capabilities are the union
 * of those of the roots' file systems, and closing it also closes the roots' file systems.
 */
package com.quabelix.antcommander.file.cluster;

import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;

/**
 * Represents a cluster file system
 *
 */
public final class ClusterFileSystem extends AbstractFileSystem {

	private boolean onlyCommonFiles;
	private List<FileObject> files = new ArrayList<>();

	protected ClusterFileSystem(FileName rootName, FileObject parentLayer, FileSystemOptions fileSystemOptions) {
		super(rootName, parentLayer, fileSystemOptions);
		// Runs inside the constructor, so roots are known before any file or capability is
		// requested.
		loadEntries(parentLayer);
	}

	private void loadEntries(FileObject clusterFile) {
		try {
			String content = clusterFile.getContent().getString(StandardCharsets.UTF_8);
			for (String rawLine : List.of(content.split("\n"))) {
				String line = rawLine.trim();
				if (!StringUtils.isBlank(line) && !line.startsWith("#")) {
					if (line.startsWith("OnlyCommonFiles=")) {
						onlyCommonFiles = Boolean.parseBoolean(line.substring("OnlyCommonFiles=".length()));
					} else if (!line.matches("[A-Z][A-Za-z0-9]+=.+")) {
						// Roots are resolved with the first model; any failure is logged and stops
						// reading, keeping roots already added.
						FileObject file = VfsFileManager.resolveLocation(line, Model.FIRST_MODEL);
						files.add(file);
					}
				}
			}
		} catch (Exception e) {
			LogManager.logError(e);
		}
	}

	@Override
	protected final FileObject createFile(AbstractFileName abstractFileName) throws Exception {
		List<FileObject> roots = new ArrayList<>();
		for (FileObject root : files) {
			// For example, /docs/a.txt resolves docs/a.txt against every root.
			roots.add(root.resolveFile(abstractFileName.getPath().substring(1))); // remove the initial "/"
		}
		return new ClusterFileObject(abstractFileName, this, roots);
	}

	@Override
	protected final void addCapabilities(Collection<Capability> caps) {
		List<FileObject> rootFiles = files;
		Set<Capability> capabilities = new LinkedHashSet<>();
		// A capability is kept as soon as one root's file system has it; the set avoids duplicates
		// and keeps enum order.
		for (Capability capability : Capability.values()) {
			for (FileObject rootFile : rootFiles) {
				if (rootFile.getFileSystem().hasCapability(capability)) {
					capabilities.add(capability);
					break;
				}
			}
		}
		caps.addAll(capabilities);
	}

	public final boolean getOnlyCommonFiles() {
		return onlyCommonFiles;
	}

	public final List<FileObject> getFiles() {
		return files;
	}
	
	@Override
	public final void close() {
		for (FileObject rootFile : files) {
			FileSystem fs = rootFile.getFileSystem();
			// Only AbstractFileSystem instances are closed here; other file systems are left open.
			if (fs instanceof AbstractFileSystem) {
				((AbstractFileSystem) fs).close();
			}
		}
		super.close();
	}

}
