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
import com.quabelix.antcommander.actions.LocationAction;
import com.quabelix.antcommander.actions.file.FileOperationAction;
import com.quabelix.antcommander.actions.file.ShareDirectoryAction;
import com.quabelix.antcommander.plugins.editor.AbstractEditorPanel;
import com.quabelix.antcommander.plugins.shells.AntCommandLineInterpreter;
import com.quabelix.antcommander.plugins.shells.ShellPanel;
import com.quabelix.model.Model;
import com.quabelix.ui.components.graph.GraphScreenshotAction;
import com.quabelix.ui.components.graph.NavigateGraphUpAction;
import com.quabelix.ui.components.table.AdvancedTable;
import com.quabelix.ui.settings.SettingPanel;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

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

	/**
	 * The text editor's Find (Ctrl+F), Replace all: "para" to "PARA" without Match case replaces each once; "Title"
	 * to "Head" too, also in a file with CRLF line ends, where the document counts each line end as one character.
	 */
	@Test
	void replaceAllInTheTextEditorReplacesEachMatchOnce() throws Exception {
		Path folder = folder("editor");
		Files.writeString(folder.resolve("text.txt"), "Title para\npara, para");
		Files.writeString(folder.resolve("crlf.txt"), "Title Title Title Title\r\nTitle end\r\nlast Title\r\n");
		commander.open(0, folder);
		replaceAll(folder.resolve("text.txt"), new String[][] {{"para", "PARA"}, {"Title", "Head"}}, "Head PARA\nPARA, PARA");
		replaceAll(folder.resolve("crlf.txt"), new String[][] {{"Title", "Head"}}, "Head Head Head Head\r\nHead end\r\nlast Head\r\n");
	}

	private static void replaceAll(Path file, String[][] replaces, String expected) throws Exception {
		commander.select(0, file.getFileName().toString());
		commander.run("QuickView", 0);
		ViewFrame frame = shown(ViewFrame.class);
		AbstractEditorPanel panel = onEdt(() -> find(frame, AbstractEditorPanel.class).get(0));
		JTextComponent editor = onEdt(panel::getEditorPane);
		waitFor(() -> onEdt(() -> editor.getText().startsWith("Title")));
		// A user presses Ctrl+F in the editor: it has the focus, and its panel is the active one (Replace all acts on that)
		waitFor(() -> onEdt(() -> editor.isFocusOwner() && PanelLayout.forModel(commander.model).getActivePanel() == panel));
		commander.run("EditorFind", editor);
		Dialog findReplace = dialog("EditorFindReplace");
		for (String[] replace : replaces) {
			onEdt(() -> {
				List<JTextField> fields = find(findReplace, JTextField.class);
				fields.get(0).setText(replace[0]);
				fields.get(1).setText(replace[1]);
				return null;
			});
			press(findReplace, "Replace all");
		}
		Commander.close(findReplace);
		commander.run("SaveText", editor);
		waitFor(() -> Files.readString(file).equals(expected));
		Commander.close(frame);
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

	/** Run targets on a build.xml of the user (in a folder with a space) runs the target, its output in the Ant console. */
	@Test
	void antTargetOfAUsersBuildFileRunsInTheConsole() throws Exception {
		Path folder = folder("ant with space");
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
		// The frame can show before its viewer panel is added, and the page loads in the background: its text is read
		// from the document, as the HTML the editor writes out of a document still loading can be broken
		waitFor(() -> onEdt(() -> {
			for (AbstractEditorPanel viewer : find(frame, AbstractEditorPanel.class)) {
				Document page = viewer.getEditorPane().getDocument();
				if (page.getText(0, page.getLength()).contains("Moving around")) {
					return true;
				}
			}
			return false;
		}));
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

	/**
	 * The windows, questions and buttons of the menus, and behind the licence check of the pro edition's
	 * actions and settings pages, show words: titles, the tops of the edited trees, the saved commands' toggle
	 * and questions, the same date option, the shell list, the file formats, search and hidden files pages'
	 * labels and the sizes chart's icon buttons.
	 */
	@Test
	@Order(Integer.MAX_VALUE - 1) // it registers actions of the pro edition
	void windowsAndButtonsShowWords() throws Exception {
		Path folder = folder("words");
		Files.writeString(folder.resolve("a.txt"), "a");
		Files.writeString(folder.resolve("b.txt"), "b");
		commander.open(0, folder);
		commander.open(1, folder);
		onEdt(() -> {
			// As ActionRegistry registers them in the pro edition
			new LocationAction(commander.model, LocationAction.LocationType.GO_TO_S3);
			new LocationAction(commander.model, LocationAction.LocationType.GO_TO_S3_HOP);
			new FileOperationAction(commander.model, FileOperationAction.Operation.NEW_BOOKMARK_FILE);
			new ShareDirectoryAction(commander.model);
			return null;
		});
		String[][] titles = {{"EditExecutionBookmark", "Execution bookmarks"}, {"DiffDirectories", "Compare with the other panel"},
				{"GoToS3", "S3"}, {"GoToS3Hop", "S3 (profile)"}, {"NewBookmarkFile", "New bookmark file"}, {"ShareDirectory", "Share folder"},
				{"ExecuteCommand", "Run command"}, {"Panel", "Edit layout"}, {"UserMenu", "Edit menu"}, {"ShowTopUsedExecution", "Most opened"},
				{"ShowTopUsedSetLocation", "Most visited"}, {"ShowQuickBookmarks", "Quick bookmarks"}};
		for (String[] title : titles) {
			commander.run(title[0], 0);
			Dialog shown = dialog(title[1]);
			if (title[0].equals("ShareDirectory")) {
				press(dialog("UserPanel"), Commander.CANCEL);
			}
			if (List.of("EditExecutionBookmark", "Panel", "UserMenu").contains(title[0])) {
				JTree tree = find(shown, JTree.class).get(0);
				assertEquals(title[1], onEdt(() -> ((JLabel) tree.getCellRenderer()
						.getTreeCellRendererComponent(tree, tree.getModel().getRoot(), false, true, false, 0, false)).getText()));
			}
			if (title[0].equals("ExecuteCommand")) {
				@SuppressWarnings("unchecked")
				JComboBox<String> shells = find(shown, JComboBox.class).get(0);
				assertEquals("CommandLine", shells.getItemAt(0));
				// The pro edition's terminal, and the shells found on Windows
				for (String[] shell : new String[][] {{"CommandLine", "Command line"}, {"CommandLinePro", "Terminal"},
						{"Powershell", "PowerShell"}, {"Gitbash", "Git Bash"}, {"Wsl", "WSL"}}) {
					assertEquals(shell[1], onEdt(() -> ((JLabel) shells.getRenderer()
							.getListCellRendererComponent(new JList<>(), shell[0], 0, false, false)).getText()));
				}
			}
			Commander.close(shown);
		}
		commander.select(0, "a.txt", "b.txt");
		commander.run("SameLastModified", 0);
		Dialog same = dialog("Same date");
		assertEquals("Group the files by name (a.jpg with a.raw)", onEdt(() -> find(same, JCheckBox.class).get(0).getText()));
		press(same, Commander.CANCEL);
		commander.run("FileGraph", 0);
		Dialog chart = dialog("Sizes chart");
		assertEquals(2, onEdt(() -> find(chart, AbstractButton.class).stream()
				.filter(b -> (b.getAction() instanceof NavigateGraphUpAction || b.getAction() instanceof GraphScreenshotAction) && b.getIcon() != null).count()));
		Commander.close(chart);

		// View > Terminal > Saved commands: its toggle, and the questions of Add... and Edit...
		commander.model.setParam("CommandsSaved", "echo saved");
		commander.run("CommandsFrame", 0);
		AtomicReference<JPanel> saved = new AtomicReference<>();
		waitFor(() -> onEdt(() -> {
			find(commander.frame().getLayeredPane(), JPanel.class).stream().filter(p -> "CommandsSaved".equals(p.getName()) && p.isShowing()).forEach(saved::set);
			return saved.get() != null;
		}));
		assertEquals("Press Enter", onEdt(() -> find(saved.get(), JToggleButton.class).get(0).getText()));
		onEdt(() -> {
			find(saved.get(), JList.class).get(0).setSelectedIndex(0);
			return null;
		});
		for (String[] question : new String[][] {{"Add...", "NewCommand", "New command:"}, {"Edit...", "EditCommand", "Command:"}}) {
			AbstractButton button = onEdt(() -> find(saved.get(), AbstractButton.class).stream().filter(b -> question[0].equals(b.getText())).findFirst().get());
			SwingUtilities.invokeLater(button::doClick);
			Dialog asked = dialog(question[1]);
			assertTrue(onEdt(() -> find(asked, JLabel.class).stream().anyMatch(l -> question[2].equals(l.getText()))));
			Commander.close(asked);
		}
		onEdt(() -> {
			SwingUtilities.getAncestorOfClass(JInternalFrame.class, saved.get()).setVisible(false);
			return null;
		});

		// File > Settings > File formats, Search and Hidden files, as MainSettingsPanel adds them in the pro edition
		Method initUI = SettingPanel.class.getDeclaredMethod("initUI");
		initUI.setAccessible(true);
		String[][] pages = {{"FileFormatsSettingPanel", "Formats file", "File system", "Colour"},
				{"SearchFilesPanel", "Ctrl+H shows the search syntax", "Enter opens the first file found", "Ctrl+Enter selects the file found in its folder",
						"Alt+A selects all the files found", "A right click shows the earlier searches", "Folders not searched", "Leave out the folders that .gitignore lists"},
				{"HiddenFilesPanel", "Hidden files"}};
		for (String[] words : pages) {
			// FileFormatsSettingPanel's constructor is package-private
			Constructor<?> create = Class.forName("com.quabelix.antcommander.filesettings." + words[0]).getDeclaredConstructor(Model.class);
			create.setAccessible(true);
			JPanel page = (JPanel) create.newInstance(commander.model);
			onEdt(() -> initUI.invoke(page));
			List<String> shown = onEdt(() -> {
				List<String> texts = new ArrayList<>();
				find(page, JLabel.class).forEach(l -> texts.add(l.getText()));
				find(page, AbstractButton.class).forEach(b -> texts.add(b.getText()));
				find(page, JPanel.class).stream().filter(p -> p.getBorder() instanceof TitledBorder).forEach(p -> texts.add(((TitledBorder) p.getBorder()).getTitle()));
				return texts;
			});
			assertTrue(shown.containsAll(List.of(words).subList(1, words.length)), shown.toString());
		}
	}

	/** View > Clone tab opens a tab whose panels list the folders of the current tab's panels. */
	@Test
	@Order(Integer.MAX_VALUE - 1)
	void cloneTabOpensATabOnTheFoldersOfBothPanels() throws Exception {
		Path left = folder("clone/left");
		Path right = folder("clone/right");
		commander.open(0, left);
		commander.open(1, right);
		int tab = onEdt(() -> PanelLayout.forModel(commander.model).getSelectedIndex2());
		commander.run("CloneTabPanel", 0);
		waitFor(() -> onEdt(() -> PanelLayout.forModel(commander.model).getSelectedIndex2() != tab));
		commander.waitForLocation(0, left);
		commander.waitForLocation(1, right);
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
