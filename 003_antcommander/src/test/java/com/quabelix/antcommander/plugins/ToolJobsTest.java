package com.quabelix.antcommander.plugins;

import static com.quabelix.antcommander.Commander.OK;
import static com.quabelix.antcommander.Commander.dialog;
import static com.quabelix.antcommander.Commander.find;
import static com.quabelix.antcommander.Commander.onEdt;
import static com.quabelix.antcommander.Commander.press;
import static com.quabelix.antcommander.Commander.type;
import static com.quabelix.antcommander.Commander.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.antcommander.Commander;
import com.quabelix.antcommander.CommanderTest;
import com.quabelix.antcommander.plugins.editor.AbstractEditorPanel;
import com.quabelix.antcommander.plugins.shells.AntCommandLineInterpreter;
import com.quabelix.antcommander.plugins.shells.ShellPanel;
import com.quabelix.ui.components.table.AdvancedTable;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Tools, command lines and Ant in the running commander of the free edition, each in a folder of its own. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ToolJobsTest extends CommanderTest {

	/** Run command (Ctrl+E) and a saved command run in the free command line, in the folder of the panel. */
	@Test
	void runCommandRunsInTheCommandLinePanel() throws Exception {
		Path folder = folder("run");
		commander.open(0, folder);
		commander.run("ExecuteCommand", 0);
		Dialog run = dialog("ExecuteCommand");
		type(run, "echo ran > out.txt", false);
		press(run, OK);
		waitFor(() -> Files.exists(folder.resolve("out.txt")) && Files.readString(folder.resolve("out.txt")).equals("ran\n"));
		Commander.close(shown(ViewFrame.class));
		// View > Shell > Saved commands from the table: Enter in its filter runs the command shown in a new command line
		commander.model.setParam("CommandsSaved", "echo saved > saved.txt");
		commander.run("CommandsFrame", 0);
		AtomicReference<JTextField> filter = new AtomicReference<>();
		waitFor(() -> onEdt(() -> {
			for (JPanel saved : find(commander.frame().getLayeredPane(), JPanel.class)) {
				if ("CommandsSaved".equals(saved.getName()) && saved.isShowing()) {
					filter.set(find(saved, JTextField.class).get(0));
				}
			}
			return filter.get() != null;
		}));
		type(filter.get(), "saved", true);
		waitFor(() -> Files.exists(folder.resolve("saved.txt")) && Files.readString(folder.resolve("saved.txt")).equals("saved\n"));
		Commander.close(shown(ViewFrame.class));
	}

	/** A command line with Interpreter=Ant runs what is typed (Enter) through Ant's tasks/cmdline.xml. */
	@Test
	void commandLineRunsItsCommandsThroughAnt() throws Exception {
		Path folder = folder("shell");
		ShellPanel shell = onEdt(() -> {
			ShellPanel panel = (ShellPanel) PanelLayout.forModel(commander.model).createPanel("CommandLine Location=" + folder + ",Interpreter=Ant");
			new ViewFrame(panel).setVisible(true);
			return panel;
		});
		waitFor(() -> onEdt(() -> shell.getInterpreter() instanceof AntCommandLineInterpreter));
		JTextArea console = shell.getConsole();
		onEdt(() -> {
			console.append("echo $((6*7))");
			console.getActionMap().get(console.getInputMap().get(KeyStroke.getKeyStroke("ENTER")))
					.actionPerformed(new ActionEvent(console, ActionEvent.ACTION_PERFORMED, ""));
			return null;
		});
		waitFor(() -> onEdt(() -> console.getText().contains("\n42\n")));
		Commander.close(shown(ViewFrame.class));
	}

	/** Run targets on a build.xml of the user runs the target, its output in the Ant console. */
	@Test
	void antTargetOfAUsersBuildFileRunsInTheConsole() throws Exception {
		Path folder = folder("ant");
		Files.writeString(folder.resolve("build.xml"), "<project name=\"mine\"><target name=\"greet\">"
				+ "<echo file=\"${source.dir}/greeting.txt\" message=\"hello\"/><echo message=\"greeted\"/></target></project>");
		commander.open(0, folder);
		commander.select(0, "build.xml");
		// The right-click menu of the Thumbnails list (FilePopupMenu), right-clicked on the selected row of the table
		onEdt(() -> {
			AdvancedTable<?> table = commander.panel(0).getTable();
			new FilePopupMenu(commander.panel(0).getModel(), table, "Popup.File")
					.maybePopup(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, true, MouseEvent.BUTTON3));
			return null;
		});
		JMenuItem greet = onEdt(() -> {
			for (Window window : Window.getWindows()) {
				for (JMenu menu : find(window, JMenu.class)) {
					for (int i = 0; menu.isShowing() && menu.getText().equals("Run targets") && i < menu.getItemCount(); i++) {
						if (menu.getItem(i).getText().equals("greet")) {
							return menu.getItem(i);
						}
					}
				}
			}
			return null;
		});
		onEdt(() -> {
			greet.doClick();
			return null;
		});
		waitFor(() -> Files.exists(folder.resolve("greeting.txt")));
		assertEquals("hello", Files.readString(folder.resolve("greeting.txt")));
		Dialog console = dialog("AntConsole");
		JTextArea text = onEdt(() -> find(console, JTextArea.class).get(0));
		waitFor(() -> onEdt(() -> text.getText().contains("greet:\n[echo] greeted")));
		Commander.close(console);
	}

	/** The Ant console action shows the console. */
	@Test
	void antConsoleIsShownByItsAction() throws Exception {
		commander.run("ShowConsoleAction", 0);
		Commander.close(dialog("AntConsole"));
	}

	/** Help shows the help page in a viewer window. */
	@Test
	void helpShowsTheHelpPage() throws Exception {
		commander.run("HelpAction", 0);
		ViewFrame frame = shown(ViewFrame.class);
		// The frame can show before its viewer panel is added.
		waitFor(() -> onEdt(() -> find(frame, AbstractEditorPanel.class).stream().anyMatch(p -> p.getEditorPane().getText().contains("Moving around"))));
		Commander.close(frame);
	}

	/** Bookmark files open in a file system of the pro edition only, so the free edition doesn't offer to create one. */
	@Test
	void newBookmarkFileIsNotOfferedInTheFreeEdition() {
		assertNull(commander.model.getActionContext().getAction("NewBookmarkFile"));
	}

	/** Edit > Paste puts the files copied to the clipboard (Edit > Copy) into the panel. */
	@Test
	void pasteFromTheMenuCopiesTheCopiedFiles() throws Exception {
		Path left = folder("paste/left");
		Path right = folder("paste/right");
		Files.writeString(left.resolve("notes.txt"), "hello");
		commander.open(0, left);
		commander.open(1, right);
		commander.select(0, "notes.txt");
		commander.run("CopyFilesToClipboard", 0);
		commander.run("PasteFiles", 1);
		commander.waitForNames(1, "notes.txt");
		assertEquals("hello", Files.readString(right.resolve("notes.txt")));
		commander.waitForNames(0, "notes.txt");
	}

	/** Tools > Compare with the other panel shows a file present in both folders as one row. */
	@Test
	void compareWithTheOtherPanelPairsTheFilesInBoth() throws Exception {
		Path left = folder("compare/left");
		Path right = folder("compare/right");
		for (Path side : List.of(left, right)) {
			Files.createDirectories(side.resolve("docs"));
			Files.writeString(side.resolve("Notes.txt"), "hello");
		}
		Files.createDirectories(left.resolve("zeta"));
		Files.writeString(right.resolve("extra.txt"), "more");
		commander.open(0, left);
		commander.open(1, right);
		commander.run("DiffDirectories", 0);
		Dialog compare = dialog("DiffDirectoriesPanel");
		AdvancedTable<?> table = onEdt(() -> find(compare, AdvancedTable.class).get(0));
		onEdt(() -> {
			// Enter in the filter field compares the folders
			find(compare, JTextField.class).stream().filter(f -> "DiffDirectoriesFilter".equals(f.getName())).findFirst().get().postActionEvent();
			return null;
		});
		List<String> unpaired = new ArrayList<>();
		List<String> paired = new ArrayList<>();
		onEdt(() -> {
			// A row shows as "status;left file;right file"
			table.getVisibleElements().forEach(row -> {
				String[] files = row.toString().split(";");
				String name = (files[1].equals("null") ? files[2] : files[1]).replaceAll(".*/", "");
				(files[1].equals("null") || files[2].equals("null") ? unpaired : paired).add(name);
			});
			return null;
		});
		assertEquals(List.of("docs", "Notes.txt"), paired);
		assertEquals(List.of("extra.txt", "zeta"), unpaired);
		Commander.close(compare);
	}

	/** View > Add tab lists the presets, saves and deletes one; "Shell and Tables": the free command line above two tables, all on the current folder. */
	@Test
	@Order(Integer.MAX_VALUE)
	void shellAndTablesPresetOpensTheCommandLinePanel() throws Exception {
		Path folder = folder("tab");
		commander.open(0, folder);
		commander.run("AddTab", 0);
		Dialog addTab = dialog("AddTab");
		JComboBox<?> presets = find(addTab, JComboBox.class).get(0);
		assertEquals(List.of("", "Dual Tables", "Explorer", "Shell and Tables"), items(presets));
		// Save preset adds the named preset to the list, Delete preset takes it out again
		onEdt(() -> {
			find(addTab, JTextField.class).get(0).setText("Mine");
			find(addTab, JTextArea.class).get(0).setText("DirectoryTable Location=<home>");
			return null;
		});
		press(addTab, "Save preset");
		assertEquals(List.of("", "Dual Tables", "Explorer", "Shell and Tables", "Mine"), items(presets));
		assertEquals("DirectoryTable Location=<home>", commander.model.getParam("TabPreset.Mine"));
		press(addTab, "Delete preset");
		assertEquals(List.of("", "Dual Tables", "Explorer", "Shell and Tables"), items(presets));
		onEdt(() -> {
			presets.setSelectedItem("Shell and Tables");
			return null;
		});
		press(addTab, OK);
		// The new tab is selected; its first panel is the command line
		waitFor(() -> onEdt(() -> PanelLayout.forModel(commander.model).getPanelInTab(0) instanceof ShellPanel
				&& PanelLayout.forModel(commander.model).getPanelInTab(0).getModel().getLocation() != null));
		assertEquals(folder.toString(), onEdt(() -> PanelLayout.forModel(commander.model).getPanelInTab(0).getModel().getLocation().getName().getPath()));
		assertEquals("CommandLine", onEdt(() -> PanelLayout.forModel(commander.model).getPanelInTab(0).getModel().getName()));
	}

	private static List<Object> items(JComboBox<?> combo) throws Exception {
		return onEdt(() -> {
			List<Object> items = new ArrayList<>();
			for (int i = 0; i < combo.getItemCount(); i++) {
				items.add(combo.getItemAt(i));
			}
			return items;
		});
	}


	/** The showing window of the type, once there is one. */
	private static <T extends Window> T shown(Class<T> type) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		waitFor(() -> onEdt(() -> {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing()) {
					found.set(type.cast(window));
				}
			}
			return found.get() != null;
		}));
		return found.get();
	}
}
