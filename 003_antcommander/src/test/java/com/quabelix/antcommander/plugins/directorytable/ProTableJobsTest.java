package com.quabelix.antcommander.plugins.directorytable;

import static com.quabelix.antcommander.Commander.OK;
import static com.quabelix.antcommander.Commander.dialog;
import static com.quabelix.antcommander.Commander.find;
import static com.quabelix.antcommander.Commander.onEdt;
import static com.quabelix.antcommander.Commander.press;
import static com.quabelix.antcommander.Commander.waitFor;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quabelix.antcommander.Commander;
import com.quabelix.antcommander.actions.ExecuteActionAction;

import java.awt.Dialog;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import javax.swing.Action;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file table's pro jobs, begun behind the licence check as the table and ActionRegistry begin them there. */
class ProTableJobsTest {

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
			// As DirectoryTablePanel.createSearchField joins the search field in the pro edition
			DirectoryTablePanel panel = commander.panel(0);
			TableSearchFilter search = new TableSearchFilter(panel);
			panel.getTable().setFilter((file, text) -> search.matches(file));
			search.search(".txt & [needle]");
			return null;
		});
		commander.waitForNames(0, "hit.txt");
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
}
