package com.quabelix.antcommander.actions.file;

import static com.quabelix.antcommander.Commander.OK;
import static com.quabelix.antcommander.Commander.YES;
import static com.quabelix.antcommander.Commander.dialog;
import static com.quabelix.antcommander.Commander.find;
import static com.quabelix.antcommander.Commander.onEdt;
import static com.quabelix.antcommander.Commander.press;
import static com.quabelix.antcommander.Commander.type;
import static com.quabelix.antcommander.Commander.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.antcommander.Commander;
import com.quabelix.antcommander.CommanderTest;
import com.quabelix.antcommander.plugins.ViewFrame;
import com.quabelix.antcommander.plugins.editor.AbstractEditorPanel;

import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.apache.commons.vfs2.FileObject;

import org.junit.jupiter.api.Test;

/** The file jobs between the two panels of the running commander, each in folders of its own. */
class FileJobsTest extends CommanderTest {

	private Path left;
	private Path right;

	/** Left: notes.txt, docs/y.txt, docs/inner/x.txt; right: empty; each open in its panel. */
	private void twoPanels(String job) throws Exception {
		left = home.resolve(job + "/left");
		right = home.resolve(job + "/right");
		Files.createDirectories(left.resolve("docs/inner"));
		Files.createDirectories(right);
		Files.writeString(left.resolve("notes.txt"), "hello");
		Files.writeString(left.resolve("docs/y.txt"), "why");
		Files.writeString(left.resolve("docs/inner/x.txt"), "ex");
		commander.open(0, left);
		commander.open(1, right);
	}

	/** F3 shows a text file in the editor window; the edited text is written by Ctrl+S. */
	@Test
	void viewedTextFileIsEditedAndSaved() throws Exception {
		twoPanels("view");
		commander.select(0, "notes.txt");
		commander.run("QuickView", 0);
		AtomicReference<Window> frame = new AtomicReference<>();
		waitFor(() -> onEdt(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof ViewFrame && window.isShowing()) {
					frame.set(window);
				}
			}
			return frame.get() != null;
		}));
		JTextComponent editor = onEdt(() -> find(frame.get(), AbstractEditorPanel.class).get(0).getEditorPane());
		waitFor(() -> onEdt(() -> editor.getText().equals("hello")));
		onEdt(() -> {
			editor.getDocument().insertString(5, " again", null);
			return null;
		});
		commander.run("SaveText", editor);
		waitFor(() -> Files.readString(left.resolve("notes.txt")).equals("hello again"));
		Commander.close(frame.get());
		waitFor(() -> onEdt(() -> !frame.get().isShowing()));
	}

	/** F5 copies a file and a folder into the other panel; a file already there is replaced when confirmed. */
	@Test
	void copyPutsFilesAndFoldersInTheOtherPanel() throws Exception {
		twoPanels("copy");
		Files.writeString(right.resolve("notes.txt"), "older");
		copyReplacingAll();
		commander.waitForNames(1, "docs", "notes.txt");
		waitFor(() -> Files.readString(right.resolve("notes.txt")).equals("hello"));
		assertEquals("ex", Files.readString(right.resolve("docs/inner/x.txt")));
		commander.waitForNames(0, "docs", "notes.txt");
	}

	/** A folder copied onto a file of its name fails: the failures are listed once the copy ends, the other file is copied. */
	@Test
	void copyFailuresAreListedAndTheOtherFilesCopied() throws Exception {
		twoPanels("copy failure");
		Files.writeString(right.resolve("docs"), "a file");
		copyReplacingAll();
		Dialog errors = dialog("FileErrors");
		assertEquals(Set.of("docs", "y.txt", "inner", "x.txt"), onEdt(() -> {
			Set<String> failed = new TreeSet<>();
			JTable table = find(errors, JTable.class).get(0);
			for (int row = 0; row < table.getRowCount(); row++) {
				failed.add(((FileObject) table.getModel().getValueAt(row, 0)).getName().getBaseName());
			}
			return failed;
		}));
		Commander.close(errors);
		assertEquals("hello", Files.readString(right.resolve("notes.txt")));
		assertEquals("a file", Files.readString(right.resolve("docs")));
	}

	/** F5 on notes.txt and docs, with every file that exists replaced. */
	private void copyReplacingAll() throws Exception {
		commander.select(0, "notes.txt", "docs");
		commander.run("CopyFiles", 0);
		press(dialog("Copy to"), "Copy");
		Dialog conflicts = dialog("Files exist");
		press(conflicts, "Replace all");
		press(conflicts, OK);
	}

	/** F6 moves a file and a folder out of this panel into the other one. */
	@Test
	void moveTakesFilesAndFoldersToTheOtherPanel() throws Exception {
		twoPanels("move");
		commander.select(0, "notes.txt", "docs");
		commander.run("MoveFiles", 0);
		press(dialog("Move to"), "Move");
		commander.waitForNames(1, "docs", "notes.txt");
		commander.waitForNames(0);
		assertEquals("ex", Files.readString(right.resolve("docs/inner/x.txt")));
		assertFalse(Files.exists(left.resolve("docs")));
	}

	/** F2 gives the selected file the typed name. */
	@Test
	void renameGivesTheTypedName() throws Exception {
		twoPanels("rename");
		commander.select(0, "notes.txt");
		commander.run("RenameFile", 0);
		Dialog rename = dialog("RenameFileName");
		type(rename, "renamed.md", false);
		press(rename, OK);
		commander.waitForNames(0, "docs", "renamed.md");
		assertEquals("hello", Files.readString(left.resolve("renamed.md")));
	}

	/** F8 moves a file to the trash and Shift+Delete deletes a folder for good, each once confirmed. */
	@Test
	void deleteMovesToTheTrashOrDeletesPermanently() throws Exception {
		twoPanels("delete");
		commander.select(0, "notes.txt");
		commander.run("DeleteFile", 0);
		press(dialog("File Commander"), YES);
		commander.waitForNames(0, "docs");
		// The freedesktop trash of the home (the test runs without XDG_DATA_HOME)
		assertEquals("hello", Files.readString(home.resolve(".local/share/Trash/files/notes.txt")));

		commander.select(0, "docs");
		commander.run("DeleteFilePermanently", 0);
		press(dialog("File Commander"), YES);
		commander.waitForNames(0);
		assertFalse(Files.exists(left.resolve("docs")));
	}

	/** F7 makes a folder and Shift+F4 an empty file, each named in its dialog. */
	@Test
	void newFolderAndNewFileAreCreatedInThePanel() throws Exception {
		twoPanels("create");
		commander.run("CreateDirectory", 0);
		Dialog folder = dialog("CreateDirectory");
		type(folder, "new folder", false);
		press(folder, OK);
		commander.waitForNames(0, "docs", "new folder", "notes.txt");
		commander.run("NewFile", 0);
		Dialog file = dialog("NewFile");
		type(file, "new.txt", false);
		press(file, OK);
		commander.waitForNames(0, "docs", "new folder", "new.txt", "notes.txt");
		assertTrue(Files.isDirectory(left.resolve("new folder")));
		assertEquals(0, Files.size(left.resolve("new.txt")));
	}

	/** Alt+F5 packs a file and a folder into the zip named (then asks a folder); Alt+F9 unpacks it into the other panel's folder. */
	@Test
	void packedZipUnpacksToTheSameFiles() throws Exception {
		twoPanels("pack");
		commander.select(0, "notes.txt", "docs");
		commander.run("Pack", 0);
		press(dialog("AskPackFileAndFormat"), OK);
		press(dialog("Pack in"), "Choose");
		commander.waitForNames(0, "docs", "left.zip", "notes.txt");
		Set<String> entries = new TreeSet<>();
		waitFor(() -> {
			entries.clear();
			try (ZipFile zip = new ZipFile(left.resolve("left.zip").toFile())) {
				zip.stream().forEach(e -> entries.add(e.getName()));
			} catch (java.io.IOException e) {
				return false;
			}
			return true;
		});
		assertEquals(Set.of("notes.txt", "docs/", "docs/y.txt", "docs/inner/", "docs/inner/x.txt"), entries);

		commander.select(0, "left.zip");
		commander.run("Unpack", 0);
		press(dialog("VFSFileChooser"), "Unpack");
		commander.waitForNames(1, "docs", "notes.txt");
		waitFor(() -> Files.exists(right.resolve("docs/inner/x.txt")));
		assertEquals("hello", Files.readString(right.resolve("notes.txt")));
		assertEquals("ex", Files.readString(right.resolve("docs/inner/x.txt")));
	}
}
