package com.quabelix.antcommander.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.antcommander.AntCommander;
import com.quabelix.antcommander.Commander;
import com.quabelix.model.Model;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Conflicts and name mapping of the file operations: which targets ask, where each file goes. */
class FileQueueTest {

	@TempDir
	Path home;
	private String userHome;
	private Model model;
	private FileObject from;
	private FileObject to;

	@BeforeEach
	void twoFolders() throws Exception {
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		for (String path : new String[] {"from/a.txt", "from/b.txt", "from/c.txt", "from/dir/d.txt", "to/a.txt", "to/dir/e.txt", "to/Notes (3).txt"}) {
			Files.createDirectories(home.resolve(path).getParent());
			Files.writeString(home.resolve(path), path);
		}
		model = new AntCommander().getModel();
		from = VfsFileManager.resolveLocation(home.resolve("from").toString(), model);
		to = VfsFileManager.resolveLocation(home.resolve("to").toString(), model);
	}

	@AfterEach
	void restoreHome() {
		System.setProperty("user.home", userHome);
	}

	/** An existing target file asks (here cancelled); folders onto folders are merged without asking. */
	@Test
	void onlyExistingFilesAskBeforeTheOperation() throws Exception {
		assertTrue(queue("b.txt", "dir").confirmMappings(model));
		assertFalse(askedAndCancelled(queue("a.txt")));
		// A new file whose name is taken (pending files) asks too
		FileQueue newFile = new FileQueue();
		newFile.setTarget(to);
		newFile.addFiles(false, to.resolveFile("a.txt"));
		assertFalse(askedAndCancelled(newFile));
	}

	/** Confirms on the event thread, as a file action does, and cancels the "Files exist" dialog. */
	private boolean askedAndCancelled(FileQueue queue) throws Exception {
		CompletableFuture<Boolean> confirmed = new CompletableFuture<>();
		SwingUtilities.invokeLater(() -> {
			try {
				confirmed.complete(queue.confirmMappings(model));
			} catch (IOException e) {
				confirmed.completeExceptionally(e);
			}
		});
		Commander.press(Commander.dialog("Files exist"), Commander.CANCEL);
		return confirmed.get(30, TimeUnit.SECONDS);
	}

	/** Skipped targets drop out, renamed ones are followed. */
	@Test
	void mappedChildrenFollowTheDecisions() throws Exception {
		FileQueue queue = queue("a.txt", "b.txt", "c.txt");
		FileObject renamed = to.resolveFile("c (1).txt");
		queue.addMapping(to.resolveFile("b.txt"), null);
		queue.addMapping(to.resolveFile("c.txt"), renamed);
		assertEquals(List.of(to.resolveFile("a.txt")), queue.getMappedChildren(from.resolveFile("a.txt")));
		assertEquals(List.of(), queue.getMappedChildren(from.resolveFile("b.txt")));
		assertEquals(renamed, queue.getFirstMappedChild(from.resolveFile("c.txt")));
	}

	/** Free names for a copy next to an existing one: " (n)" before the extension, counting on. */
	@Test
	void uniqueNamesCountOnPastTakenOnes() throws Exception {
		assertEquals("a (1).txt", FileObjectNames.findUniqueFile(to.resolveFile("a.txt")).getName().getBaseName());
		assertEquals("Notes (4).txt", FileObjectNames.findUniqueFile(to.resolveFile("Notes (3).txt")).getName().getBaseName());
		assertEquals("dir (1)", FileObjectNames.findUniqueFile(to.resolveFile("dir")).getName().getBaseName());
		assertEquals("new.txt", FileObjectNames.findUniqueFile(to.resolveFile("new.txt")).getName().getBaseName());
		List<FileName> chosen = List.of(to.resolveFile("a (1).txt").getName());
		assertEquals("a (2).txt", FileObjectNames.findUniqueFileExcluding(to.resolveFile("a.txt"), chosen).getName().getBaseName());
	}

	/** Copy with mapping: From/To change the name (or the path with '/'), never the extension. */
	@Test
	void mappedNamesKeepTheExtension() throws Exception {
		FileObject a = from.resolveFile("a.txt");
		assertEquals("ab.txt", mapped(a, "a", "ab", false));
		// An empty expression makes the template the whole name
		assertEquals("from-a.txt", mapped(a, "", "%DIRNAME%-a", true));
		assertEquals("x_a_x.txt", mapped(a, "(a)", "x_$1_x", true));
		// An invalid expression leaves the name as it is
		assertEquals("a.txt", mapped(a, "(", "b", true));
		FileObject inDir = from.resolveFile("dir/d.txt");
		assertEquals(to.resolveFile("d.txt"), FileObjectNames.resolveTargetInFolder(inDir, from, to, "dir/", "", false));
	}

	/** F2 renames in place only onto a free name or an existing file (which asks first). */
	@Test
	void renameIsRefusedOntoFoldersAndItself() throws Exception {
		FileObject a = from.resolveFile("a.txt");
		assertTrue(FileSystemUtils.canRenameFile(a, from.resolveFile("z.txt")));
		assertTrue(FileSystemUtils.canRenameFile(a, from.resolveFile("b.txt")));
		assertFalse(FileSystemUtils.canRenameFile(a, a));
		assertFalse(FileSystemUtils.canRenameFile(a, from.resolveFile("dir")));
		assertFalse(FileSystemUtils.canRenameFile(from.resolveFile("dir"), from.resolveFile("b.txt")));
	}

	/** As a copy from "from" to "to" builds it. */
	private FileQueue queue(String... names) throws Exception {
		FileQueue queue = new FileQueue();
		queue.setSource(from);
		queue.setTarget(to);
		for (String name : names) {
			queue.addFiles(true, from.resolveFile(name));
		}
		queue.setChildLister(f -> List.of(to.resolveFile(FileObjectNames.getRelativePath(f, from))));
		return queue;
	}

	private String mapped(FileObject file, String from, String to, boolean regex) {
		return FileObjectNames.resolveTargetInFolder(file, this.from, this.to, from, to, regex).getName().getBaseName();
	}
}
