package com.quabelix.antcommander;

import static com.quabelix.antcommander.Commander.OK;
import static com.quabelix.antcommander.Commander.dialog;
import static com.quabelix.antcommander.Commander.find;
import static com.quabelix.antcommander.Commander.onEdt;
import static com.quabelix.antcommander.Commander.press;
import static com.quabelix.antcommander.Commander.type;
import static com.quabelix.antcommander.Commander.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.directorytable.ProTableJobsTest;
import com.quabelix.model.Model;
import com.quabelix.ui.components.LinkButton;
import com.quabelix.ui.components.table.AdvancedTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.apache.commons.vfs2.FileObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Browsing jobs in the running commander: folders, hidden files, search, bookmarks, settings. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BrowseJobsTest {

	@TempDir
	static Path home;
	static Commander commander;
	private static Path data;

	@BeforeAll
	static void startInTemporaryHome() throws Exception {
		data = home.resolve("data");
		Files.createDirectories(data.resolve("my docs/sub"));
		Files.createDirectories(data.resolve(".cache"));
		Files.writeString(data.resolve("readme.txt"), "hello world");
		Files.writeString(data.resolve("notes.md"), "plain");
		Files.writeString(data.resolve(".secret"), "hidden");
		commander = Commander.start(home);
	}

	@AfterEach
	void everyDialogWasAnswered() throws Exception {
		assertEquals(List.of(), Commander.closeDialogs());
	}

	/** The window opens with both panels on the home folder (the default layout's location). */
	@Test
	@Order(1)
	void windowOpensWithBothPanelsOnTheHomeFolder() throws Exception {
		assertTrue(onEdt(() -> commander.frame().isShowing()));
		commander.waitForLocation(0, home);
		commander.waitForLocation(1, home);
		commander.waitForNames(0, "data");
		commander.waitForNames(1, "data");
	}

	/** Double-click goes into a folder, a breadcrumb part back out of it, Go to (Ctrl+G) to a typed path. */
	@Test
	void foldersAreEnteredAndLeftByClickBreadcrumbAndTypedPath() throws Exception {
		commander.open(0, data);
		commander.doubleClick(0, "my docs");
		commander.waitForLocation(0, data.resolve("my docs"));
		commander.waitForNames(0, "sub");

		onEdt(() -> {
			for (LinkButton part : find(commander.panel(0), LinkButton.class)) {
				if (part.getText().equals("data")) {
					part.doClick();
				}
			}
			return null;
		});
		commander.waitForLocation(0, data);

		commander.run("GoToTextField", 0);
		Dialog goTo = dialog("GoToTextField");
		type(goTo, data.resolve("my docs/sub").toString(), false);
		press(goTo, OK);
		commander.waitForLocation(0, data.resolve("my docs/sub"));
	}

	/** View > Panel settings: hidden files show after Apply and a reload (Ctrl+R), and hide again. */
	@Test
	void hiddenFilesAreShownAndHiddenByThePanelSettings() throws Exception {
		commander.open(0, data);
		commander.waitForNames(0, "my docs", "notes.md", "readme.txt");
		for (boolean shown : new boolean[] {true, false}) {
			commander.run("ShowPanelSettings", 0);
			Dialog settings = dialog("Panel settings");
			press(settings, "Show hidden files");
			press(settings, "Apply");
			commander.run("Reload", 0);
			if (shown) {
				commander.waitForNames(0, ".cache", ".secret", "my docs", "notes.md", "readme.txt");
			} else {
				commander.waitForNames(0, "my docs", "notes.md", "readme.txt");
			}
		}
	}

	/** The free edition's search field above a panel filters its listing by part of a name. */
	@Test
	void searchFieldFiltersTheListingByName() throws Exception {
		// A folder of its own: reloading the folder shown puts back the search text it had
		Path found = home.resolve("search");
		Files.createDirectories(found);
		Files.writeString(found.resolve("notes.md"), "");
		Files.writeString(found.resolve("readme.txt"), "");
		commander.open(0, found);
		type(commander.panel(0).getSearchField(), "NOTE", false);
		commander.waitForNames(0, "notes.md");
		type(commander.panel(0).getSearchField(), "", false);
		commander.waitForNames(0, "notes.md", "readme.txt");
	}

	/**
	 * Edit > Select in folder on a file the pro search field found, in the listed folder itself or in a sub folder: the
	 * field is cleared and the panel shows the file's folder with the file selected.
	 */
	@Test
	void selectInFolderShowsTheFolderOfAFileFoundWithTheFileSelected() throws Exception {
		Path reveal = home.resolve("reveal");
		Path deeper = Files.createDirectories(reveal.resolve("sub/deeper"));
		Files.writeString(reveal.resolve("small.bin"), "");
		Files.writeString(deeper.resolve("mid.bin"), "");
		Files.writeString(deeper.resolve("other.bin"), "");
		commander.open(0, reveal);
		onEdt(() -> {
			ProTableJobsTest.joinSearchField(commander.panel(0));
			return null;
		});
		revealed(reveal.resolve("small.bin"), "small.bin", "sub");
		revealed(deeper.resolve("mid.bin"), "mid.bin", "other.bin");
	}

	private void revealed(Path path, String... names) throws Exception {
		FileObject file = VfsFileManager.resolveLocation(path.toString(), commander.model);
		onEdt(() -> {
			commander.panel(0).getSearchField().setText("*/.bin");
			return null;
		});
		commander.waitForNames(0, "small.bin");
		onEdt(() -> {
			// As the pro edition's folder prefix lists the files of the sub folders too
			commander.panel(0).getTable().getTableModel().setElements(List.of(file));
			return null;
		});
		commander.select(0, path.getFileName().toString());
		commander.run("SelectInDirectory", 0);
		commander.waitForLocation(0, path.getParent());
		commander.waitForNames(0, names);
		waitFor(() -> onEdt(() -> commander.panel(0).getSearchField().getText().isEmpty() && commander.panel(0).getTable()
				.getSelectedElements().stream().map(FileObject::getName).toList().equals(List.of(file.getName()))));
	}

	/** Tools > Compare directories: its filter finds files by name pattern and, in [brackets], by content. */
	@Test
	void compareDialogFilterFindsFilesByPatternAndContent() throws Exception {
		commander.open(0, data);
		commander.open(1, data.resolve("my docs"));
		commander.run("DiffDirectories", 0);
		Dialog compare = dialog("DiffDirectoriesPanel");
		JTextField filter = onEdt(() -> {
			for (JTextField field : find(compare, JTextField.class)) {
				if ("DiffDirectoriesFilter".equals(field.getName())) {
					return field;
				}
			}
			return null;
		});
		AdvancedTable<?> table = onEdt(() -> find(compare, AdvancedTable.class).get(0));
		assertEquals(List.of("notes.md"), filtered(filter, table, "~\\.md$"));
		assertEquals(List.of("readme.txt"), filtered(filter, table, "[hello]"));
		Commander.close(compare);
	}

	/** Bookmarks > Add (Ctrl+D) keeps a folder under a name; Quick bookmarks (Ctrl+B) goes back to it by that name. */
	@Test
	void bookmarkedFolderIsFoundAgain() throws Exception {
		Path place = home.resolve("places/there");
		Files.createDirectories(place);
		commander.open(0, place);
		commander.run("AddBookmark", 0);
		Dialog editor = dialog("BookmarkEditor");
		type(editor, "My place", false);
		press(editor, OK);
		// Adding it again and cancelling keeps the bookmark
		commander.run("AddBookmark", 0);
		press(dialog("BookmarkEditor"), Commander.CANCEL);
		commander.open(0, data);
		commander.run("ShowQuickBookmarks", 0);
		type(dialog("QuickBookmarks"), "my place", true);
		commander.waitForLocation(0, place);
	}

	/** File > Settings > Commander: a changed switch is in the settings the next start reads. */
	@Test
	void settingsChangedInTheDialogPersistAcrossRestart() throws Exception {
		commander.run("Settings", 0);
		Dialog settings = dialog("Settings");
		onEdt(() -> {
			JTabbedPane pages = find(settings, JTabbedPane.class).get(0);
			pages.setSelectedIndex(pages.indexOfTab("Commander"));
			Container page = (Container) pages.getSelectedComponent();
			Component[] row = page.getComponents();
			for (int i = 0; i < row.length; i++) {
				if (row[i] instanceof JLabel && ((JLabel) row[i]).getText().equals("Tabs on one scrolling line")) {
					((AbstractButton) row[i + 1]).doClick();
				}
			}
			return null;
		});
		press(settings, OK);
		assertTrue(commander.model.getBoolParam("ScrollTabLayout"));
		// Exit saves the settings before the program ends; the next start reads them into its model
		commander.model.saveSettings();
		Model restarted = new AntCommander().getModel();
		// Creating that model made it the application's model; the running program stays the one tested
		Model.FIRST_MODEL = commander.model;
		assertTrue(restarted.getBoolParam("ScrollTabLayout"));
	}

	/** Types the filter and presses Enter, which compares the folders again; the names of the rows shown. */
	private static List<String> filtered(JTextField filter, AdvancedTable<?> table, String text) throws Exception {
		return onEdt(() -> {
			filter.setText(text);
			filter.postActionEvent();
			List<String> names = new ArrayList<>();
			// A row shows as "status;left file;right file"
			table.getVisibleElements().forEach(row -> names.add(row.toString().replaceAll(".*/([^/;]+);null$", "$1")));
			return names;
		});
	}
}
