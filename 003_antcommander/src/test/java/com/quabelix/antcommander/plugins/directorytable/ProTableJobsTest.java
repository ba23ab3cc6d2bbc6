package com.quabelix.antcommander.plugins.directorytable;

import static com.quabelix.antcommander.Commander.OK;
import static com.quabelix.antcommander.Commander.dialog;
import static com.quabelix.antcommander.Commander.find;
import static com.quabelix.antcommander.Commander.onEdt;
import static com.quabelix.antcommander.Commander.press;
import static com.quabelix.antcommander.Commander.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.antcommander.Commander;
import com.quabelix.antcommander.actions.ExecuteActionAction;
import com.quabelix.antcommander.filesettings.MainSettingsPanel;
import com.quabelix.antcommander.plugins.FileColors;
import com.quabelix.io.IOUtils;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.ui.settings.SettingPanel;
import com.quabelix.ui.components.table.AdvancedTable;
import com.quabelix.ui.settings.SettingsPanel;

import java.awt.Color;
import java.awt.Dialog;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.vfs2.FileObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file table's pro jobs, begun behind the licence check as the table and ActionRegistry begin them there. */
public class ProTableJobsTest {

	@TempDir
	static Path home;
	static Commander commander;

	@BeforeAll
	static void startInTemporaryHome() throws Exception {
		commander = Commander.start(home);
	}

	/** The full search syntax in the search field: a name pattern with the text the files must hold. */
	@Test
	void searchFieldFiltersByNameAndContent() throws Exception {
		Path folder = Files.createDirectories(home.resolve("search"));
		Files.writeString(folder.resolve("hit.txt"), "a needle here");
		Files.writeString(folder.resolve("miss.txt"), "nothing");
		Files.writeString(folder.resolve("other.md"), "a needle too");
		commander.open(0, folder);
		commander.waitForNames(0, "hit.txt", "miss.txt", "other.md");
		onEdt(() -> {
			joinSearchField(commander.panel(0));
			commander.panel(0).getSearchField().setText(".txt & [needle]");
			return null;
		});
		commander.waitForNames(0, "hit.txt");
	}

	/** Joins the panel's search field as DirectoryTablePanel.createSearchField joins it in the pro edition. */
	public static void joinSearchField(DirectoryTablePanel panel) {
		TableSearchFilter search = new TableSearchFilter(panel);
		panel.getTable().setFilter((file, text) -> search.matches(file));
		TextComponentUtils.link(panel.getSearchField(), search::search);
	}

	/** Run action... lists the actions by category and runs the one chosen. */
	@Test
	void runActionRunsTheChosenAction() throws Exception {
		assertNull(commander.model.getActionContext().getAction("ExecuteAction"));
		// As ActionRegistry registers it in the pro edition
		onEdt(() -> new ExecuteActionAction(commander.model));
		Path folder = Files.createDirectories(home.resolve("run"));
		commander.open(0, folder);
		commander.run("ExecuteAction", 0);
		Dialog chooser = dialog("ActionChooser");
		Action newFolder = commander.model.getActionContext().getAction("CreateDirectory");
		onEdt(() -> {
			JTree tree = find(chooser, JTree.class).get(0);
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
			for (Object node : Collections.list(root.depthFirstEnumeration())) {
				if (((DefaultMutableTreeNode) node).getUserObject() == newFolder) {
					tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) node).getPath()));
				}
			}
			return null;
		});
		press(chooser, OK);
		Dialog name = dialog("CreateDirectory");
		Commander.type(name, "made", false);
		press(name, OK);
		waitFor(() -> Files.isDirectory(folder.resolve("made")));
	}

	/** The file formats page of the settings gives an extension a colour: the table shows its files in it, and FileFormats.txt keeps it. */
	@Test
	void fileFormatsPageColoursAnExtension() throws Exception {
		Path folder = Files.createDirectories(home.resolve("colours"));
		Files.writeString(folder.resolve("notes.csv"), "a,b");
		Files.writeString(folder.resolve("other.txt"), "other");
		// The free edition's settings have no file formats page
		assertTrue(onEdt(() -> find(new MainSettingsPanel(commander.model), SettingPanel.class).stream()
				.noneMatch(page -> "FileFormats".equals(page.getName()))));
		// As MainSettingsPanel adds it in the pro edition (its constructor is package-private)
		Constructor<?> create = Class.forName("com.quabelix.antcommander.filesettings.FileFormatsSettingPanel").getDeclaredConstructor(Model.class);
		create.setAccessible(true);
		JPanel page = (JPanel) create.newInstance(commander.model);
		Color color = new Color(0x00, 0x80, 0x40);
		onEdt(() -> {
			new SettingsPanel(commander.model) {
				@Override
				protected List<JPanel> getSettingPanels() {
					List<JPanel> pages = super.getSettingPanels();
					pages.add(page);
					return pages;
				}
			};
			find(page, JComboBox.class).get(0).setSelectedItem("csv");
			find(page, JButton.class).stream().filter(button -> button.getParent() == page && button.getText().isBlank()).findFirst().get().setBackground(color);
			return null;
		});
		press(page, "Save");
		String saved = Files.readString(IOUtils.getDataDirectory(commander.model).toPath().resolve("FileFormats.txt"));
		assertTrue(saved.startsWith("extension=csv;"), saved);
		// The colours of the names the table already showed are kept until it is made again: this folder is shown after
		commander.open(1, folder);
		commander.waitForNames(1, "notes.csv", "other.txt");
		commander.select(1, "other.txt");
		onEdt(() -> {
			AdvancedTable<FileObject> table = commander.panel(1).getTable();
			int row = commander.names(1).indexOf("notes.csv");
			assertEquals(color, table.prepareRenderer(table.getCellRenderer(row, 0), row, 0).getForeground());
			// A colour set for a name pattern in the settings, as a table made after reads them,
			// comes before the format's
			Node<String> fileColor = new Node<>("FileColor");
			fileColor.addElement("#a01010=notes.*");
			commander.model.setParamNode(fileColor, true);
			assertEquals(new Color(0xa0, 0x10, 0x10), FileColors.create(commander.panel(1).getModel(), true).getColor((FileObject) table.getValueAt(row, 0)));
			return null;
		});
	}
}
