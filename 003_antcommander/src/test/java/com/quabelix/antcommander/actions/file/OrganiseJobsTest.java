package com.quabelix.antcommander.actions.file;

import static com.quabelix.antcommander.Commander.OK;
import static com.quabelix.antcommander.Commander.dialog;
import static com.quabelix.antcommander.Commander.find;
import static com.quabelix.antcommander.Commander.onEdt;
import static com.quabelix.antcommander.Commander.press;
import static com.quabelix.antcommander.Commander.type;
import static com.quabelix.antcommander.Commander.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.antcommander.Commander;
import com.quabelix.antcommander.CommanderTest;

import java.awt.Dialog;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/** Dates, links, lists and the copy variants of the File menu in the running commander, each in folders of its own. */
class OrganiseJobsTest extends CommanderTest {

	/** Left: a.txt ("one") and docs/b.txt ("two"); right: empty; each open in its panel. */
	private Path[] twoPanels(String job) throws Exception {
		Path left = Files.createDirectories(home.resolve(job + "/left/docs"));
		Path right = Files.createDirectories(home.resolve(job + "/right"));
		Files.writeString(left.resolve("b.txt"), "two");
		left = left.getParent();
		Files.writeString(left.resolve("a.txt"), "one");
		commander.open(0, left);
		commander.open(1, right);
		return new Path[] {left, right};
	}

	/** Change date and time gives the typed time; Same last-modified gives it to the other file; Empty content empties a file. */
	@Test
	void datesAreChangedAndAlignedAndContentEmptied() throws Exception {
		Path left = twoPanels("dates")[0];
		commander.select(0, "a.txt");
		Object listed = onEdt(() -> commander.panel(0).getClientProperty("LastUpdateTime"));
		commander.run("ChangeDateTime", 0);
		Dialog change = dialog("Change date");
		onEdt(() -> {
			List<JTextComponent> fields = find(change, JTextComponent.class);
			fields.get(0).setText("2020-02-03");
			fields.get(1).setText("04:05:00");
			return null;
		});
		press(change, OK);
		waitFor(() -> Files.getLastModifiedTime(left.resolve("a.txt")).toMillis() == java.time.LocalDateTime.of(2020, 2, 3, 4, 5)
				.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
		// The least recent date of a.txt, docs and docs/b.txt goes to all three
		// Once the panel shows the new date (the reload keeps the selection)
		listed = waitForReload(listed);
		commander.select(0, "a.txt", "docs");
		commander.run("SameLastModified", 0);
		Dialog same = dialog("Same date");
		onEdt(() -> {
			find(same, JComboBox.class).get(0).setSelectedIndex(1);
			return null;
		});
		press(same, OK);
		waitFor(() -> Files.getLastModifiedTime(left.resolve("docs/b.txt")).equals(Files.getLastModifiedTime(left.resolve("a.txt"))));
		waitForReload(listed);

		commander.select(0, "a.txt");
		commander.run("EmptyContent", 0);
		waitFor(() -> Files.size(left.resolve("a.txt")) == 0);
		commander.waitForNames(0, "a.txt", "docs");
	}

	/** Waits until the left panel is listed again after {@code listed}; then a click selects. */
	private static Object waitForReload(Object listed) throws Exception {
		waitFor(() -> onEdt(() -> !listed.equals(commander.panel(0).getClientProperty("LastUpdateTime"))));
		commander.waitForNames(0, "a.txt", "docs");
		return onEdt(() -> commander.panel(0).getClientProperty("LastUpdateTime"));
	}

	/** New link makes a symbolic link to the typed file; a blank name is refused with a message. */
	@Test
	void symbolicLinkPointsToTheTypedFile() throws Exception {
		Path left = twoPanels("link")[0];
		commander.run("CreateLink", 0);
		Dialog link = dialog("CreateLink");
		press(link, OK);
		press(dialog("File Commander"), OK);
		commander.run("CreateLink", 0);
		Dialog named = dialog("CreateLink");
		onEdt(() -> {
			List<JTextComponent> fields = find(named, JTextComponent.class);
			fields.get(0).setText("a link");
			fields.get(1).setText(left.resolve("a.txt").toString());
			return null;
		});
		press(named, OK);
		commander.waitForNames(0, "a link", "a.txt", "docs");
		assertTrue(Files.isSymbolicLink(left.resolve("a link")));
		assertEquals("one", Files.readString(left.resolve("a link")));
		// New hard link: the same file under a second name
		commander.run("CreateHardLink", 0);
		Dialog hard = dialog("CreateLink");
		onEdt(() -> {
			List<JTextComponent> fields = find(hard, JTextComponent.class);
			fields.get(0).setText("hard");
			fields.get(1).setText(left.resolve("a.txt").toString());
			return null;
		});
		press(hard, OK);
		commander.waitForNames(0, "a link", "a.txt", "docs", "hard");
		assertTrue(Files.isSameFile(left.resolve("hard"), left.resolve("a.txt")) && !Files.isSymbolicLink(left.resolve("hard")));
		// A link named as the file it links to is refused, and the file keeps its content
		commander.run("CreateLink", 0);
		Dialog itself = dialog("CreateLink");
		onEdt(() -> {
			List<JTextComponent> fields = find(itself, JTextComponent.class);
			fields.get(0).setText("a.txt");
			fields.get(1).setText(left.resolve("a.txt").toString());
			return null;
		});
		press(itself, OK);
		Dialog conflicts = dialog("Files exist");
		press(conflicts, "Replace all");
		press(conflicts, OK);
		Commander.close(dialog("FileErrors"));
		assertEquals("one", Files.readString(left.resolve("a.txt")));
	}

	/** Copy flat puts the files of a folder's tree side by side in the other panel; Move flat moves them so. */
	@Test
	void flatCopyLeavesTheFoldersOut() throws Exception {
		Path[] sides = twoPanels("flat");
		commander.select(0, "a.txt", "docs");
		commander.run("CopyFilesFlat", 0);
		press(dialog("Copy to"), "Copy");
		// The folder itself is made too, empty
		commander.waitForNames(1, "a.txt", "b.txt", "docs");
		assertEquals("two", Files.readString(sides[1].resolve("b.txt")));
		Path moved = Files.createDirectories(home.resolve("flat/moved"));
		commander.open(1, moved);
		commander.select(0, "docs");
		commander.run("MoveFilesFlat", 0);
		press(dialog("Move to"), "Move");
		commander.waitForNames(1, "b.txt", "docs");
		commander.waitForNames(0, "a.txt");
		assertEquals("two", Files.readString(moved.resolve("b.txt")));
	}

	/** Copy to several folders copies into each folder named, one a line. */
	@Test
	void copyToSeveralFoldersCopiesIntoEach() throws Exception {
		Path[] sides = twoPanels("several");
		commander.select(0, "a.txt");
		commander.run("CopyToMultipleDestinations", 0);
		Dialog destinations = dialog("CopyToMultipleDestinations");
		type(destinations, sides[1] + "\n\nnear", false);
		press(destinations, OK);
		commander.waitForNames(0, "a.txt", "docs", "near");
		assertEquals("one", Files.readString(sides[0].resolve("near/a.txt")));
		assertEquals("one", Files.readString(sides[1].resolve("a.txt")));
	}

	/** Copy with mapping copies each file with "from" in its name (its extension kept) replaced by "to", here the folder's name. */
	@Test
	void copyWithMappingRenamesTheCopies() throws Exception {
		Path[] sides = twoPanels("mapping");
		commander.select(0, "a.txt");
		commander.run("CopyWithMapping", 0);
		Dialog mapping = dialog("CopyWithMapping");
		onEdt(() -> {
			List<JTextComponent> fields = find(mapping, JTextComponent.class);
			fields.get(1).setText("a");
			fields.get(2).setText("%DIRNAME%_a");
			return null;
		});
		press(mapping, OK);
		commander.waitForNames(1, "left_a.txt");
		assertEquals("one", Files.readString(sides[1].resolve("left_a.txt")));
	}

	/** Duplicate makes a copy of one file under each name given, keeping its extension. */
	@Test
	void duplicateMakesACopyPerName() throws Exception {
		Path left = twoPanels("duplicate")[0];
		commander.select(0, "a.txt");
		commander.run("DuplicateFiles", 0);
		Dialog duplicate = dialog("DuplicateFile");
		type(duplicate, "c\nd", false);
		press(duplicate, OK);
		commander.waitForNames(0, "a.txt", "c.txt", "d.txt", "docs");
		assertEquals("one", Files.readString(left.resolve("d.txt")));
	}

	/** Categorize by name moves each file into the folder the first group of the pattern names. */
	@Test
	void categorizeMovesFilesIntoTheirCategory() throws Exception {
		Path left = Files.createDirectories(home.resolve("categorize"));
		for (String name : List.of("report_2021.txt", "notes_2021.txt", "report_2022.txt")) {
			Files.writeString(left.resolve(name), name);
		}
		commander.open(0, left);
		commander.select(0, "report_2021.txt", "notes_2021.txt", "report_2022.txt");
		commander.run("Categorize", 0);
		Dialog categorize = dialog("Categorize files");
		onEdt(() -> {
			find(categorize, AbstractButton.class).stream().filter(b -> "By name".equals(b.getText())).findFirst().get().doClick();
			return null;
		});
		type(categorize, "_(\\d+)", false);
		press(categorize, OK);
		commander.waitForNames(0, "2021", "2022");
		assertTrue(Files.exists(left.resolve("2021/notes_2021.txt")));
		assertTrue(Files.exists(left.resolve("2022/report_2022.txt")));
	}

	/** Split by lines cuts a text file into parts of as many lines as asked; a file of fewer lines stays whole. */
	@Test
	void splitByLinesMakesPartsOfThatManyLines() throws Exception {
		Path left = Files.createDirectories(home.resolve("split"));
		Files.writeString(left.resolve("long.txt"), "1\n2\n3\n4\n5\n");
		Files.writeString(left.resolve("short.txt"), "1\n");
		commander.open(0, left);
		commander.select(0, "long.txt", "short.txt");
		commander.run("Split", 0);
		Dialog split = dialog("Split file");
		onEdt(() -> {
			find(split, JSpinner.class).get(0).setValue(2);
			find(split, JComboBox.class).get(0).setSelectedItem("Lines");
			return null;
		});
		press(split, OK);
		commander.waitForNames(0, "long.txt", "long - part 1.txt", "long - part 2.txt", "long - part 3.txt", "short.txt");
		assertEquals("3\n4\n", Files.readString(left.resolve("long - part 2.txt")));
		assertEquals("5\n", Files.readString(left.resolve("long - part 3.txt")));
	}

	/** Split by size cuts a file into parts of that size, the last one shorter; a file of one part's size gives that one part. */
	@Test
	void splitBySizeMakesPartsOfThatSize() throws Exception {
		Path left = Files.createDirectories(home.resolve("split size"));
		Files.writeString(left.resolve("five"), "abcde");
		Files.writeString(left.resolve("two"), "xy");
		Files.writeString(left.resolve("one"), "z");
		commander.open(0, left);
		commander.select(0, "five", "two", "one");
		commander.run("Split", 0);
		Dialog split = dialog("Split file");
		onEdt(() -> {
			find(split, JSpinner.class).get(0).setValue(2);
			find(split, JComboBox.class).get(0).setSelectedItem("B");
			return null;
		});
		press(split, OK);
		commander.waitForNames(0, "five", "five.part1", "five.part2", "five.part3", "one", "two", "two.part1");
		assertEquals("cd", Files.readString(left.resolve("five.part2")));
		assertEquals("e", Files.readString(left.resolve("five.part3")));
		assertEquals("xy", Files.readString(left.resolve("two.part1")));
	}

	/** New folders makes each folder named, one a line, nested ones too. */
	@Test
	void newFoldersAreMadeFromTheLines() throws Exception {
		Path left = twoPanels("folders")[0];
		commander.run("CreateDirectories", 0);
		Dialog folders = dialog("CreateDirectories");
		type(folders, "x\ny/z", false);
		press(folders, OK);
		commander.waitForNames(0, "a.txt", "docs", "x", "y");
		assertTrue(Files.isDirectory(left.resolve("y/z")));
	}

	/** New file list writes the selected files' locations, one a line, into the file named. */
	@Test
	void fileListNamesTheSelectedFiles() throws Exception {
		Path left = twoPanels("list")[0];
		commander.select(0, "a.txt", "docs");
		commander.run("FileList", 0);
		Dialog list = dialog("FileList");
		type(list, "files.txt", false);
		press(list, OK);
		commander.waitForNames(0, "a.txt", "docs", "files.txt");
		assertEquals(left.resolve("docs") + "\n" + left.resolve("a.txt") + "\n", Files.readString(left.resolve("files.txt")));
	}
}
