/*
 * Builds a model without the window over a temporary user.home holding work/docs/y.txt, then
 * checks two rules: packing a queued folder as tar.gz and tar.bz2 writes entries relative to the
 * panel folder with folder names ending in '/', and copying a file onto itself or onto a folder
 * returns false and leaves the file unchanged.
 */
package com.quabelix.antcommander.actions.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.antcommander.AntCommander;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.FileSelectors;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.model.Model;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.vfs2.FileObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Archive formats of Pack and the cases a copy refuses. */
class FileActionRulesTest {

	@TempDir
	Path home;
	/**
	 * The real user.home, saved before each test and put back after it.
	 */
	private String userHome;
	private Model model;
	private FileObject folder;

	@BeforeEach
	void folderWithDocs() throws Exception {
		userHome = System.getProperty("user.home");
		// Set before the model is built, so anything it reads from user.home while being
		// constructed sees the temporary home.
		System.setProperty("user.home", home.toString());
		Files.createDirectories(home.resolve("work/docs"));
		Files.writeString(home.resolve("work/docs/y.txt"), "why");
		model = new AntCommander().getModel();
		folder = VfsFileManager.resolveLocation(home.resolve("work").toString(), model);
	}

	@AfterEach
	void restoreHome() {
		System.setProperty("user.home", userHome);
	}

	/** The tar formats hold the paths below the panel folder, folders ending in '/' (the worker hands Pack each queued file). */
	@Test
	void tarArchivesHoldRelativePathsAndFolderEntries() throws Exception {
		for (String format : new String[] {"tar.gz", "tar.bz2"}) {
			FileQueue queue = new FileQueue();
			queue.setSource(folder);
			queue.setTarget(folder.resolveFile("docs." + format));
			// Everything the selector finds under docs is queued, including docs itself, as the
			// expected "docs/" entry shows.
			queue.addFiles(true, folder.resolveFile("docs").findFiles(FileSelectors.ALL_SELECTOR));
			queue.setProperty("Compression", format);
			PackAction pack = new PackAction(model);
			for (FileObject file : queue.getSelectedFiles()) {
				// Each queued file is handed to archiveEntry as the worker would; a false return
				// fails that format.
				assertTrue(pack.archiveEntry(file, queue));
			}
			// As PackAction.finish closes the archive
			((OutputStream) queue.getProperty("CompressedOutputStream")).close();
			Map<String, String> entries = new TreeMap<>();
			// The decompressor is picked by suffix: "tar.gz" ends in "gz" and gets gzip, "tar.bz2"
			// does not and gets bzip2.
			try (InputStream file = Files.newInputStream(home.resolve("work/docs." + format));
					InputStream in = format.endsWith("gz") ? new GzipCompressorInputStream(file) : new BZip2CompressorInputStream(file);
					TarArchiveInputStream tar = new TarArchiveInputStream(in)) {
				for (TarArchiveEntry e = tar.getNextEntry(); e != null; e = tar.getNextEntry()) {
					// Folder entries carry no data, so their value is the empty string.
					entries.put(e.getName(), new String(tar.readAllBytes()));
				}
			}
			assertEquals(Map.of("docs/", "", "docs/y.txt", "why"), entries, format);
		}
	}

	/** A copy onto itself or over a folder is not done. */
	@Test
	void copyRefusesItselfAndFolders() throws Exception {
		FileObject y = folder.resolveFile("docs/y.txt");
		assertFalse(CopyFilesAction.copyFile(y, y));
		assertFalse(CopyFilesAction.copyFile(y, folder.resolveFile("docs")));
		// The content is still "why", so neither refused copy wrote to the file.
		assertEquals("why", Files.readString(home.resolve("work/docs/y.txt")));
	}
}
