/*
 * Checks the choices for a copy whose target already exists, on real files written into a per-test
 * temporary folder that also serves as user.home while the model is built. The one-file panel is
 * driven through its methods, and the many-file panel through its buttons, which click finds by
 * their text. Each check reads the resulting target back: the existing file for replace, null for
 * skip, and a free " (n)" name for rename.
 */
package com.quabelix.antcommander.browse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quabelix.antcommander.AntCommander;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.model.Model;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;

import org.apache.commons.vfs2.FileObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The choices of the "Files exist" dialog that a copy or move shows for each existing target. */
class FileConflictPanelTest {

	@TempDir
	Path home;
	private String userHome;
	private Model model;

	@BeforeEach
	void temporaryHome() throws Exception {
		userHome = System.getProperty("user.home");
		// Set before the model is created so that it starts with the temporary home; restoreHome
		// puts the saved value back after each test.
		System.setProperty("user.home", home.toString());
		// Files.writeString in file does not create parent folders, so both folders must exist
		// first.
		Files.createDirectories(home.resolve("from"));
		Files.createDirectories(home.resolve("to"));
		model = new AntCommander().getModel();
	}

	@AfterEach
	void restoreHome() {
		System.setProperty("user.home", userHome);
	}

	/** Replace, skip, rename and "keep the newer" for one file; rename finds a free name. */
	@Test
	void eachChoiceGivesItsTarget() throws Exception {
		// The source is dated 2000 s and the existing target 1000 s; "x (1).txt" is taken too, so
		// rename must count on to (2).
		FileObject newer = file("from/x.txt", "new text", 2000);
		FileObject older = file("to/x.txt", "old", 1000);
		file("to/x (1).txt", "taken", 1000);
		FileConflictPanel panel = new FileConflictPanel(model, newer, older);
		// A fresh panel is expected to target the existing file, which means replace.
		assertEquals(older, panel.getTargetFile());
		panel.skipFile();
		assertNull(panel.getTargetFile());
		panel.renameFile();
		assertEquals("x (2).txt", panel.getTargetFile().getName().getBaseName());
		// The source is newer (2000 s against 1000 s), so the default gives back the replace
		// target.
		panel.applyDefault();
		assertEquals(older, panel.getTargetFile());
		// Keeping the newer one skips a local file older than the existing one
		FileConflictPanel reverse = new FileConflictPanel(model, older, newer);
		reverse.applyDefault();
		assertNull(reverse.getTargetFile());
	}

	/** The buttons above the list apply one choice to every conflict; renamed targets differ from each other. */
	@Test
	void allButtonsApplyToEveryConflict() throws Exception {
		// LinkedHashMap keeps insertion order, so targets lists the entries as they were put; each
		// key is the existing target and each value its source.
		Map<FileObject, FileObject> conflicts = new LinkedHashMap<>();
		conflicts.put(file("to/a.txt", "1", 1000), file("from/a.txt", "one", 2000));
		conflicts.put(file("to/a (1).txt", "2", 1000), file("from/a (1).txt", "two", 2000));
		FilesConflictPanel panel = new FilesConflictPanel(model, conflicts);
		click(panel, "Rename all");
		// a.txt skips the taken "a (1).txt" and gets "a (2).txt"; "a (1).txt" would also count on
		// to (2), but that name is already chosen, so it gets (3).
		assertEquals("[a (2).txt, a (3).txt]", targets(panel));
		click(panel, "Skip all");
		assertEquals("[null, null]", targets(panel));
		click(panel, "Replace all");
		// Replace all gives each entry its own key back, the name it had before any choice.
		assertEquals("[a.txt, a (1).txt]", targets(panel));
	}

	private FileObject file(String path, String text, long seconds) throws Exception {
		Path file = Files.writeString(home.resolve(path), text);
		Files.setLastModifiedTime(file, FileTime.fromMillis(seconds * 1000));
		return VfsFileManager.resolveLocation(file.toString(), model);
	}

	private static String targets(FilesConflictPanel panel) {
		List<String> names = new ArrayList<>();
		for (FileConflictPanel entry : panel.getEntries()) {
			FileObject target = entry.getTargetFile();
			names.add(target == null ? null : target.getName().getBaseName());
		}
		// List.toString prints a skipped entry as "null".
		return names.toString();
	}

	/**
	 * Walks the component tree depth first and clicks every button whose text matches, not only
	 * the first.
	 */
	private static void click(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof JButton && text.equals(((JButton) c).getText())) {
				((JButton) c).doClick();
			} else if (c instanceof Container) {
				click((Container) c, text);
			}
		}
	}
}
