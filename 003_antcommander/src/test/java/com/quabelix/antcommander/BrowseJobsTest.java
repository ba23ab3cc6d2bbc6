package com.quabelix.antcommander;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.antcommander.browse.DiffDirectoriesPanel;
import com.quabelix.antcommander.file.ExcludingFileSelector;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.filesettings.GeneralPanel;
import com.quabelix.antcommander.filesettings.MainSettingsPanel;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.directorytable.DirectoryTableModel;
import com.quabelix.model.Bookmark;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.components.table.AdvancedTable;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.vfs2.FileObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The browsing jobs below the panels. Headless, the panels themselves can't be built: AppUserInterface
 * registers the actions through ActionRegistry, which asks Toolkit.areExtraMouseButtonsEnabled (a
 * HeadlessException), and every location change is recorded through PanelLayout.forModel, which
 * needs that interface. So each job runs the code the panel hands its work to.
 */
class BrowseJobsTest {

	@TempDir
	Path home;
	private String userHome;
	private Model model;
	private FileObject data;

	@BeforeEach
	void startInTemporaryHome() throws Exception {
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		Files.createDirectories(home.resolve("data/my docs/sub"));
		Files.createDirectories(home.resolve("data/.cache"));
		Files.writeString(home.resolve("data/readme.txt"), "hello world");
		Files.writeString(home.resolve("data/notes.md"), "plain");
		Files.writeString(home.resolve("data/.secret"), "hidden");
		model = new AntCommander().getModel();
		data = VfsFileManager.resolveLocation(home.resolve("data").toString(), model);
	}

	@AfterEach
	void restoreHome() {
		System.setProperty("user.home", userHome);
	}

	/** Go to (Ctrl+G) texts, breadcrumb links and paths relative to a panel reach the same folder. */
	@Test
	void typedPathsAndBreadcrumbLinksReachTheFolder() throws Exception {
		FileObject docs = data.resolveFile("my docs");
		assertEquals(docs, VfsFileManager.resolveFileObject("~/data/my docs", model));
		assertEquals(docs, VfsFileManager.resolveFileObject("<home>/data/my docs", model));
		assertEquals(docs, VfsFileManager.resolveFileObject("  " + home.resolve("data/my docs") + " ", model));
		// A breadcrumb part links to the encoded URI of its folder
		assertEquals(docs, VfsFileManager.resolveLocation(FileObjectNames.getEncodedUri(docs), model));
		// A text typed in a panel is relative to the panel's location
		LocationModel panelModel = new LocationModel(model, "DirectoryTable");
		panelModel.setParam("Location", FileObjectNames.getEncodedUri(docs));
		assertEquals(docs.resolveFile("sub"), VfsFileManager.resolveLocation("sub", panelModel));
		assertFalse(VfsFileManager.resolveFileObject(home.resolve("data/none").toString(), model).exists());
	}

	/** The panel lists its folder through DirectoryTableModel with the selector of the Location change. */
	@Test
	void hiddenFilesAreListedOnlyWhenShown() throws Exception {
		LocationModel panelModel = new LocationModel(model, "DirectoryTable");
		assertEquals(Set.of("my docs", "notes.md", "readme.txt"), list(panelModel));
		model.setParam("ShowHiddenFiles", "true");
		assertEquals(Set.of(".cache", ".secret", "my docs", "notes.md", "readme.txt"), list(panelModel));
		// The panel's own setting (View > Panel settings) wins over the Commander setting
		panelModel.setParam("ShowHiddenFiles", "false");
		assertEquals(Set.of("my docs", "notes.md", "readme.txt"), list(panelModel));
	}

	/** Tools > Compare with the other panel: its filter searches by name and by content. */
	@Test
	void compareDialogFilterSearchesByNameAndContent() throws Exception {
		FileObject other = data.resolveFile("my docs");
		DiffDirectoriesPanel[] dialog = new DiffDirectoriesPanel[1];
		SwingUtilities.invokeAndWait(() -> dialog[0] = new DiffDirectoriesPanel(model, data, other));
		List<JTextField> fields = find(dialog[0], JTextField.class);
		AdvancedTable<?> table = find(dialog[0], AdvancedTable.class).get(0);
		SwingUtilities.invokeAndWait(() -> fields.get(0).postActionEvent());
		assertEquals(4, table.getVisibleElements().size());
		assertEquals("[readme.txt]", filtered(fields.get(2), table, "[hello]"));
		assertEquals("[notes.md]", filtered(fields.get(2), table, "NOTE"));
		assertEquals("[]", filtered(fields.get(2), table, "[absent]"));
	}

	/** A bookmark stored by Add bookmark leads back to its folder after a restart. */
	@Test
	void bookmarkedFolderIsFoundAgainAfterRestart() throws Exception {
		FileObject docs = data.resolveFile("my docs");
		Node<Bookmark> root = Bookmark.getBookmarks(model, "Bookmark", FileObjectNames.shortNamer);
		root.addElement(new Bookmark(FileObjectNames.getEncodedUri(docs), FileObjectNames.shortNamer));
		Bookmark.saveBookmarks(model, root);
		model.saveSettings();

		Model restarted = new AntCommander().getModel();
		List<Object> bookmarks = Bookmark.getBookmarks(restarted, "Bookmark", FileObjectNames.shortNamer).getElements();
		assertEquals(1, bookmarks.size());
		assertEquals(docs, VfsFileManager.tryResolveFile(((Bookmark) bookmarks.get(0)).getRawValue(), restarted));
	}

	/** File > Settings > Commander: the hidden files switch is saved and read again at the next start. */
	@Test
	void settingsChangedInTheDialogPersistAcrossRestart() throws Exception {
		AbstractButton[] showHidden = new AbstractButton[1];
		SwingUtilities.invokeAndWait(() -> {
			MainSettingsPanel settings = new MainSettingsPanel(model);
			GeneralPanel commander = find(settings, GeneralPanel.class).get(0);
			showHidden[0] = find(commander, AbstractButton.class).get(0);
			showHidden[0].doClick();
		});
		assertTrue(showHidden[0].isSelected());
		model.saveSettings();

		Model restarted = new AntCommander().getModel();
		assertTrue(restarted.getBoolParam("ShowHiddenFiles"));
		assertTrue(list(new LocationModel(restarted, "DirectoryTable")).contains(".secret"));
	}

	/** Help > Search syntax, Help and Tutorial read their pages from the program's own classes. */
	@Test
	void helpPagesAndTutorialScriptResolveFromTheProgram() throws Exception {
		for (String page : new String[] {"help/index.html", "resources/search.html", "resources/tutorial-files.txt"}) {
			FileObject file = VfsFileManager.resolveLocation("<antcommander.jar>com/quabelix/antcommander/" + page, model);
			assertTrue(file.exists(), page);
		}
		FileObject search = VfsFileManager.resolveLocation("<antcommander.jar>com/quabelix/antcommander/resources/search.html", model);
		assertTrue(search.getContent().getString("UTF-8").contains("Search syntax"));
	}

	private Set<String> list(LocationModel panelModel) throws Exception {
		DirectoryTableModel tableModel = new DirectoryTableModel();
		SwingUtilities.invokeAndWait(() -> {
			try {
				tableModel.loadFiles(data, new ExcludingFileSelector(panelModel, ""), false);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		waitFor(() -> !tableModel.isLoading());
		Set<String> names = new TreeSet<>();
		tableModel.getAllElements().forEach(f -> names.add(((FileObject) f).getName().getBaseName()));
		return names;
	}

	private static String filtered(JTextField filter, AdvancedTable<?> table, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> filter.setText(text));
		List<String> names = new ArrayList<>();
		// A row shows as "status;left file;right file"
		table.getVisibleElements().forEach(row -> names.add(row.toString().replaceAll(".*/([^/;]+);null$", "$1")));
		return names.toString();
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(condition.getAsBoolean());
	}

	private static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}
}
