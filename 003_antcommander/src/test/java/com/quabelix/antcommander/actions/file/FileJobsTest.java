package com.quabelix.antcommander.actions.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.antcommander.AntCommander;
import com.quabelix.antcommander.actions.FileOpenAction;
import com.quabelix.antcommander.file.FileFormatRegistry;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.FileSelectors;
import com.quabelix.antcommander.file.HeadlessFileOperation;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.model.Model;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.NameScope;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file jobs of the two panels, on a temporary home. Headless, neither the panels nor the
 * action's perform can run: ViewPanel and its editors turn on drag and drop (HeadlessException),
 * AppUserInterface stops in ActionRegistry (Toolkit.areExtraMouseButtonsEnabled), and perform asks
 * its names and destinations in dialogs. So each job starts from the queue the action's perform
 * builds from the panel selection and runs it through FileOperationManager's worker
 * (HeadlessFileOperation), the FileQueue mapping each file and the action doing the work.
 */
class FileJobsTest {

	@TempDir
	Path home;
	private String userHome;
	private Model model;
	private FileObject left;
	private FileObject right;

	@BeforeEach
	void twoPanelsInATemporaryHome() throws Exception {
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		Files.createDirectories(home.resolve("left/docs/inner"));
		Files.createDirectories(home.resolve("right"));
		Files.writeString(home.resolve("left/notes.txt"), "hello");
		Files.writeString(home.resolve("left/docs/y.txt"), "why");
		Files.writeString(home.resolve("left/docs/inner/x.txt"), "ex");
		model = new AntCommander().getModel();
		// As AppUserInterface does before it builds the panels
		FileFormatRegistry.getInstance().load(model);
		left = VfsFileManager.resolveLocation(home.resolve("left").toString(), model);
		right = VfsFileManager.resolveLocation(home.resolve("right").toString(), model);
	}

	@AfterEach
	void restoreHome() {
		System.setProperty("user.home", userHome);
	}

	/** F3 opens a text file in the text editor; once Ctrl+S has written it, the listing shows its new size. */
	@Test
	void viewedTextFileOpensInTheEditorAndIsListedWithItsSavedSize() throws Exception {
		FileObject notes = left.resolveFile("notes.txt");
		assertEquals("TextEditor", FileOpenAction.chooseViewer(model, notes));
		assertEquals("DirectoryTable", FileOpenAction.chooseViewer(model, left.resolveFile("docs")));
		assertEquals(5, FileObjectUtils.getSize2(notes));
		// SaveTextAction.writeFile: the text goes through the file's content, then the caches are cleared
		try (OutputStream out = notes.getContent().getOutputStream()) {
			out.write("hello again".getBytes(StandardCharsets.UTF_8));
		}
		FileObjectUtils.clearCaches(notes);
		assertEquals(11, FileObjectUtils.getSize2(notes));
	}

	/** F5 copies the selected file and folder (with its contents) into the other panel's folder. */
	@Test
	void copyPutsFilesAndFoldersInTheOtherPanel() throws Exception {
		CopyFilesAction copy = new CopyFilesAction(model);
		FileQueue queue = request(left, right, "notes.txt", "docs");
		queue.setChildLister(copy.childLister(queue));
		assertEquals(List.of(), HeadlessFileOperation.run(model, copy, queue));
		assertEquals("hello", Files.readString(home.resolve("right/notes.txt")));
		assertEquals("ex", Files.readString(home.resolve("right/docs/inner/x.txt")));
		assertTrue(Files.exists(home.resolve("left/docs/inner/x.txt")));
		// Copying them again asks what to do with each existing file: no answer without a display
		FileQueue again = request(left, right, "notes.txt");
		again.setChildLister(copy.childLister(again));
		assertNull(HeadlessFileOperation.run(model, copy, again));
	}

	/** F6 moves the selection; a folder that exists on the other side is merged. */
	@Test
	void moveTakesFilesOutOfTheSourceAndMergesFolders() throws Exception {
		Files.createDirectories(home.resolve("right/docs"));
		Files.writeString(home.resolve("right/docs/kept.txt"), "kept");
		MoveFilesAction move = new MoveFilesAction(model);
		FileQueue queue = request(left, right, "notes.txt", "docs");
		// As MoveFilesAction.perform sets it up
		queue.setChildLister(move.childLister(queue));
		Map<FileObject, Long> folderTimes = new HashMap<>();
		for (FileObject file : queue.getSelectedFiles()) {
			if (file.isFolder()) {
				folderTimes.put(file, FileObjectUtils2.getLastModifiedTime(file));
			}
		}
		queue.setProperty("FoldersLastModified", folderTimes);
		queue.setProperty("FoldersMoved", new HashSet<>());
		assertEquals(List.of(), HeadlessFileOperation.run(model, move, queue));
		assertEquals("hello", Files.readString(home.resolve("right/notes.txt")));
		assertEquals("ex", Files.readString(home.resolve("right/docs/inner/x.txt")));
		assertTrue(Files.exists(home.resolve("right/docs/kept.txt")));
		assertFalse(Files.exists(home.resolve("left/notes.txt")));
		assertFalse(Files.exists(home.resolve("left/docs")));
	}

	/** F2 renames a file or a folder; a name that is taken asks first. */
	@Test
	void renameGivesTheNewNameAndAsksBeforeReplacing() throws Exception {
		RenameFileAction rename = new RenameFileAction(model);
		assertEquals(List.of(), HeadlessFileOperation.run(model, rename, renameRequest("notes.txt", "renamed.md")));
		assertEquals("hello", Files.readString(home.resolve("left/renamed.md")));
		assertEquals(List.of(), HeadlessFileOperation.run(model, rename, renameRequest("docs", "papers")));
		assertTrue(Files.exists(home.resolve("left/papers/inner/x.txt")));
		assertNull(HeadlessFileOperation.run(model, rename, renameRequest("renamed.md", "papers/y.txt")));
		assertEquals("why", Files.readString(home.resolve("left/papers/y.txt")));
	}

	/** F8 moves the selection to the desktop trash; Shift+Delete deletes for good. */
	@Test
	void deleteMovesToTheTrashOrDeletesPermanently() throws Exception {
		DeleteAction delete = new DeleteAction(model, "DeleteFile", false);
		assertEquals(List.of(), HeadlessFileOperation.run(model, delete, deleteRequest("notes.txt")));
		assertFalse(Files.exists(home.resolve("left/notes.txt")));
		String dataHome = System.getenv("XDG_DATA_HOME");
		Path trash = dataHome != null && !dataHome.isEmpty() ? Path.of(dataHome, "Trash") : home.resolve(".local/share/Trash");
		List<String> infos = new ArrayList<>();
		try (var files = Files.list(trash.resolve("info"))) {
			for (Path info : files.toList()) {
				infos.add(Files.readString(info));
			}
		}
		assertTrue(infos.stream().anyMatch(i -> i.contains("Path=" + home.resolve("left/notes.txt").toUri().getRawPath())), infos.toString());

		DeleteAction deletePermanently = new DeleteAction(model, "DeleteFilePermanently", true);
		assertEquals(List.of(), HeadlessFileOperation.run(model, deletePermanently, deleteRequest("docs")));
		assertFalse(Files.exists(home.resolve("left/docs")));
	}

	/** F7 makes a folder and Shift+F4 an empty file in the panel's folder. */
	@Test
	void newFolderAndNewFileAreCreatedInThePanelFolder() throws Exception {
		FileQueue folderQueue = new FileQueue();
		folderQueue.setSource(left);
		folderQueue.setTarget(left);
		folderQueue.addFiles(false, left.resolveFile("new folder"));
		HeadlessFileOperation.run(model, new CreateDirectoryAction(model), folderQueue);
		assertTrue(Files.isDirectory(home.resolve("left/new folder")));

		FileQueue fileQueue = new FileQueue();
		fileQueue.setTarget(left);
		fileQueue.addFiles(false, left.resolveFile("new folder/new.txt"));
		assertEquals(List.of(), HeadlessFileOperation.run(model, new NewFileAction(model, false), fileQueue));
		assertEquals(0, Files.size(home.resolve("left/new folder/new.txt")));
	}

	/** Alt+F5 packs the selection into a zip; Alt+F9 unpacks it into the other panel's folder. */
	@Test
	void packedZipUnpacksToTheSameFiles() throws Exception {
		PackAction pack = new PackAction(model);
		FileQueue queue = request(left, left.resolveFile("left.zip"), "notes.txt", "docs");
		queue.setProperty("Compression", "zip");
		assertEquals(List.of(), HeadlessFileOperation.run(model, pack, queue));
		// PackAction.finish closes the archive before it reloads the panels
		((OutputStream) queue.getProperty("CompressedOutputStream")).close();
		try (ZipFile zip = new ZipFile(home.resolve("left/left.zip").toFile())) {
			Set<String> names = new TreeSet<>();
			zip.stream().forEach(e -> names.add(e.getName()));
			assertEquals(Set.of("notes.txt", "docs/", "docs/y.txt", "docs/inner/", "docs/inner/x.txt"), names);
		}

		// As UnpackFileAction builds its queue: every entry of the archive, at its path under the target
		FileObject zip = left.resolveFile("left.zip");
		assertEquals("DirectoryTable", FileOpenAction.chooseViewer(model, zip));
		FileObject[] entries = VfsFileManager.toArchiveLayer(zip).findFiles(FileSelectors.EXCLUDE_SELF_SELECTOR);
		FileQueue unpackQueue = new FileQueue();
		unpackQueue.setSource(left);
		unpackQueue.setTarget(right);
		unpackQueue.addFiles(true, entries);
		unpackQueue.setChildLister(entry -> List.of(right.resolveFile(
				FileObjectNames.getRelativePath(entry, entry.getFileSystem().getRoot()), NameScope.DESCENDENT)));
		assertEquals(List.of(), HeadlessFileOperation.run(model, new UnpackFileAction(model, true), unpackQueue));
		assertEquals("hello", Files.readString(home.resolve("right/notes.txt")));
		assertEquals("ex", Files.readString(home.resolve("right/docs/inner/x.txt")));
	}

	/** FileAction.createRequest: the panel's folder, its selection with folders expanded, the target folder. */
	private static FileQueue request(FileObject source, FileObject target, String... selected) throws Exception {
		FileQueue queue = new FileQueue();
		queue.setSource(source);
		queue.setTarget(target);
		for (String name : selected) {
			FileObject file = source.resolveFile(name);
			queue.addFiles(true, file.isFolder() ? file.findFiles(FileSelectors.ALL_SELECTOR) : new FileObject[] {file});
		}
		return queue;
	}

	/** RenameFileAction.perform: the selected file mapped to the typed name in its folder. */
	private FileQueue renameRequest(String name, String newName) throws Exception {
		FileQueue queue = new FileQueue();
		queue.setSource(left);
		queue.setTarget(left);
		queue.addFiles(true, left.resolveFile(name));
		FileObject newFile = left.resolveFile(newName);
		queue.setChildLister(f -> List.of(newFile));
		return queue;
	}

	/** DeleteAction.perform: the selection, unexpanded, in the panel's folder. */
	private FileQueue deleteRequest(String name) throws Exception {
		FileQueue queue = new FileQueue();
		queue.setSource(left);
		queue.setTarget(left);
		queue.addFiles(true, left.resolveFile(name));
		return queue;
	}
}
