package com.quabelix.antcommander.plugins;

import static com.quabelix.antcommander.Commander.OK;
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
import com.quabelix.antcommander.plugins.directorytable.DirectoryTablePanel;
import com.quabelix.antcommander.plugins.shells.ShellPanel;
import com.quabelix.model.Node;
import javax.swing.JList;

import java.awt.Dialog;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/** The Tools and View jobs of the free edition in the running commander, each in a folder of its own. */
class DeskJobsTest extends CommanderTest {

	/** Right-click on a build.xml in the table: Run targets runs the target, the console says the build succeeded. */
	@Test
	void antTargetRunsFromTheTablesRightClick() throws Exception {
		Path folder = folder("ant");
		Files.writeString(folder.resolve("notes.txt"), "hello");
		// url2file.xml, which the commander copies into its tasks folder, gives the panel's folder as source.localdir
		Files.writeString(folder.resolve("build.xml"), "<project name=\"mine\"><import optional=\"true\" file=\"${user.home}/.AntCommander/tasks/url2file.xml\"/>"
				+ "<target name=\"copy\" depends=\"url2file\"><getsize property=\"size\">"
				+ "<fileset dir=\"${source.localdir}\" includes=\"notes.txt\"/></getsize>"
				+ "<echo file=\"${source.dir}/size.txt\" message=\"${size}\"/></target></project>");
		commander.open(0, folder);
		commander.select(0, "build.xml");
		onEdt(() -> {
			JTable table = commander.panel(0).getTable();
			java.awt.Rectangle row = table.getCellRect(table.getSelectedRow(), 0, true);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, row.x + 2, row.y + 2, 1, true,
					MouseEvent.BUTTON3));
			return null;
		});
		onEdt(() -> {
			for (Window window : Window.getWindows()) {
				for (JMenu menu : find(window, JMenu.class)) {
					for (int i = 0; menu.isShowing() && menu.getText().equals("Run targets") && i < menu.getItemCount(); i++) {
						if (menu.getItem(i).getText().equals("copy")) {
							menu.getItem(i).doClick();
						}
					}
				}
			}
			return null;
		});
		waitFor(() -> Files.exists(folder.resolve("size.txt")));
		assertEquals("5", Files.readString(folder.resolve("size.txt")));
		Dialog console = dialog("AntConsole");
		JTextArea text = onEdt(() -> find(console, JTextArea.class).get(0));
		waitFor(() -> onEdt(() -> text.getText().contains("BUILD SUCCESSFUL")));
		Commander.close(console);
	}

	/** The command line panel runs a command in its folder; Up brings it back from the history, Tab completes a name. */
	@Test
	void commandLineRunsInItsFolderWithHistoryAndCompletion() throws Exception {
		Path folder = folder("shell");
		ShellPanel shell = onEdt(() -> {
			ShellPanel panel = (ShellPanel) PanelLayout.forModel(commander.model).createPanel("CommandLine Location=" + folder);
			new ViewFrame(panel).setVisible(true);
			return panel;
		});
		JTextArea console = shell.getConsole();
		waitFor(() -> onEdt(() -> console.getText().endsWith(folder + ">\n")));
		// What a command writes to its error stream shows too
		line(console, "echo oops >&2", "ENTER");
		waitFor(() -> onEdt(() -> console.getText().endsWith(">&2\noops\n" + folder + ">\n")));
		line(console, "echo ran > made.txt", "ENTER");
		waitFor(() -> Files.exists(folder.resolve("made.txt")) && Files.readString(folder.resolve("made.txt")).equals("ran\n"));
		// The prompt shows again once the command is done
		waitFor(() -> onEdt(() -> console.getText().endsWith("made.txt\n" + folder + ">\n")));
		line(console, "", "UP");
		waitFor(() -> onEdt(() -> console.getText().endsWith("echo ran > made.txt")));
		line(console, "", "ESCAPE");
		line(console, "cat ma", "TAB");
		// The names that fit show in a menu at the caret
		onEdt(() -> {
			for (Window window : Window.getWindows()) {
				for (JPopupMenu menu : find(window, JPopupMenu.class)) {
					if (menu.isShowing() && menu.getInvoker() == console) {
						((JMenuItem) menu.getComponent(0)).doClick();
					}
				}
			}
			return null;
		});
		waitFor(() -> onEdt(() -> console.getText().endsWith("cat made.txt")));
		Commander.close(SwingUtilities.getWindowAncestor(shell));
	}

	/** Types {@code text} at the end of the console and presses {@code key} there. */
	private static void line(JTextArea console, String text, String key) throws Exception {
		onEdt(() -> {
			console.append(text);
			console.setCaretPosition(console.getDocument().getLength());
			return null;
		});
		// Once the caret is shown after the text, as for text typed
		onEdt(() -> {
			console.getActionMap().get(console.getInputMap().get(KeyStroke.getKeyStroke(key)))
					.actionPerformed(new ActionEvent(console, ActionEvent.ACTION_PERFORMED, ""));
			return null;
		});
	}

	/** The project dashboard counts the folder's files; watch for changes lists a file added to the watched folder; the clock opens the calendar. */
	@Test
	void dashboardCountsAndWatchedFolderShowsTheFileAdded() throws Exception {
		Path folder = folder("watch");
		Files.createDirectories(folder.resolve("watched"));
		Files.writeString(folder.resolve("top.txt"), "top");
		commander.open(0, folder);
		commander.run("ProjectDashboard", 0);
		Dialog dashboard = dialog("ProjectDashboard");
		// The free edition counts the files of the folder itself
		assertTrue(onEdt(() -> find(dashboard, javax.swing.JLabel.class).stream().anyMatch(l -> l.getText().equals("Files: 1"))));
		Commander.close(dashboard);
		commander.select(0, "watched");
		commander.run("MonitorChanges", 0);
		AtomicReference<JList> list = new AtomicReference<>();
		waitFor(() -> onEdt(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JFrame && window.isShowing() && "MonitorChanges".equals(((JFrame) window).getContentPane().getName())) {
					list.set(find(window, JList.class).get(0));
				}
			}
			return list.get() != null;
		}));
		Files.writeString(folder.resolve("watched/added.txt"), "new");
		waitFor(() -> onEdt(() -> list.get().getModel().getSize() > 0));
		Commander.close(SwingUtilities.getWindowAncestor(list.get()));
		commander.run("Clock", 0);
		Commander.close(dialog("Calendar"));
	}

	/** New from template copies the template chosen in its tree into the panel. */
	@Test
	void newFromTemplateCopiesTheChosenTemplate() throws Exception {
		Path templates = Files.createDirectories(home.resolve(".AntCommander/templates"));
		Files.writeString(templates.resolve("letter.txt"), "Dear");
		Path folder = folder("template");
		commander.open(0, folder);
		commander.run("NewFromTemplate", 0);
		Dialog choose = dialog("New from template");
		onEdt(() -> {
			JTree tree = find(choose, JTree.class).get(0);
			tree.setSelectionRow(tree.getRowCount() - 1);
			return null;
		});
		press(choose, OK);
		commander.waitForNames(0, "letter.txt");
		assertEquals("Dear", Files.readString(folder.resolve("letter.txt")));
	}

	/** Copy names as a tree puts the selected files on the clipboard as a tree under the panel's folder. */
	@Test
	void copyNamesAsATree() throws Exception {
		Path folder = folder("names");
		Files.createDirectories(folder.resolve("docs/inner"));
		Files.writeString(folder.resolve("docs/inner/x.txt"), "ex");
		commander.open(0, folder);
		commander.select(0, "docs");
		commander.run("CopyNames", 0);
		Dialog names = dialog("Copy names");
		onEdt(() -> {
			find(names, javax.swing.JRadioButton.class).stream().filter(b -> b.getText().equals("Tree from this folder")).findFirst().get().doClick();
			return null;
		});
		press(names, OK);
		// The free edition signs the tree
		waitFor(() -> onEdt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)
				.equals("└──docs\nCreated with Ant Commander Pro file manager")));
	}

	/** A file dragged with the mouse to the other panel is copied there; dropped on the row of tabs, it opens in a tab of its own. */
	@Test
	void dragsAFileToTheOtherPanelAndOntoTheTabs() throws Exception {
		Path source = folder("drag");
		Path target = folder("drop");
		Files.writeString(source.resolve("a.txt"), "hello");
		commander.open(0, source);
		commander.open(1, target);
		drag(0, "a.txt", onEdt(() -> {
			JTable table = commander.panel(1).getTable();
			Point centre = new Point(table.getWidth() / 2, table.getHeight() / 2);
			SwingUtilities.convertPointToScreen(centre, table);
			return centre;
		}));
		waitFor(() -> Files.exists(target.resolve("a.txt")));
		assertTrue(Files.exists(source.resolve("a.txt")));

		// Clone turns the layout into tabs: the window's tabs and the clone of the first panel
		PanelLayout layout = PanelLayout.forModel(commander.model);
		commander.run("Clone", 0);
		press(dialog("PanelChooser"), OK);
		waitFor(() -> onEdt(() -> layout.getTabTitles().size() == 2));
		JTabbedPane tabs = onEdt(() -> find(commander.frame(), JTabbedPane.class).get(0));
		drag(0, "a.txt", onEdt(() -> {
			Rectangle last = tabs.getBoundsAt(tabs.getTabCount() - 1);
			Point free = new Point(last.x + last.width + 30, last.y + last.height / 2);
			SwingUtilities.convertPointToScreen(free, tabs);
			return free;
		}));
		// A tab of its own, named after the file (the clone took the selected file's name too)
		waitFor(() -> onEdt(() -> layout.getTabTitles().size() == 3 && layout.getTabTitles().get(2).startsWith("a.txt")));
		for (int left = 2; left >= 1; left--) {
			int tabCount = left;
			commander.run("RemoveTabPanel", onEdt(() -> layout.getPanelInTab(0).getComponent(0)));
			waitFor(() -> onEdt(() -> layout.getTabTitles().size() == tabCount || tabCount == 1 && layout.getPanelCount() == 2));
		}
		// Close panel on the only panel left is refused before the panel closes
		Node<String> twoPanels = onEdt(() -> commander.model.getParamNode("Panel", true));
		commander.run("RemovePanel", 1);
		waitFor(() -> onEdt(() -> layout.getPanelCount() == 1));
		commander.run("RemovePanel", 0);
		press(dialog("Error"), OK);
		assertFalse(commander.panel(0).isClosed());
		onEdt(() -> {
			commander.model.setParamNode(twoPanels, true);
			return null;
		});
		waitFor(() -> onEdt(() -> layout.getPanelCount() == 2));
	}

	/**
	 * View > Table > Print... through Debian's CUPS (cupsd started here) with the cups-pdf printer as
	 * the default: the print dialog's Print button makes a PDF in ~/PDF of the user the job runs as.
	 */
	@Test
	void printsTheTableToAPdfPrinter() throws Exception {
		Path folder = folder("print");
		Files.writeString(folder.resolve("printed.txt"), "x");
		commander.open(0, folder);
		Path pdfs = Path.of(System.getenv("HOME"), "PDF");
		long before = System.currentTimeMillis();
		Process cupsd = new ProcessBuilder("cupsd", "-f").inheritIO().start();
		try {
			// Until cupsd has started and takes requests, lpadmin fails
			waitFor(() -> new ProcessBuilder("sh", "-c", "lpadmin -p PDF -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd -E && lpadmin -d PDF")
					.inheritIO().start().waitFor() == 0);
			commander.run("Print", 0);
			press(dialog("Print"), "Print");
			// A new PDF, written to its end
			waitFor(() -> {
				for (Path pdf : Files.isDirectory(pdfs) ? Files.list(pdfs).toList() : List.<Path>of()) {
					if (pdf.toFile().lastModified() >= before - 1000
							&& new String(Files.readAllBytes(pdf), java.nio.charset.StandardCharsets.ISO_8859_1).matches("(?s)%PDF.*%%EOF\\s*")) {
						return true;
					}
				}
				return false;
			});
		} finally {
			cupsd.destroy();
			cupsd.waitFor();
		}
	}

	/** Presses the mouse on the panel's row [name] and moves it, in steps as a hand does, to [to] on the screen. */
	private static void drag(int panel, String name, Point to) throws Exception {
		commander.select(panel, name);
		Point from = onEdt(() -> {
			JTable table = commander.panel(panel).getTable();
			Rectangle row = table.getCellRect(table.getSelectedRow(), 0, true);
			Point at = new Point(row.x + 10, row.y + row.height / 2);
			SwingUtilities.convertPointToScreen(at, table);
			return at;
		});
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		robot.mouseMove(from.x, from.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int step = 1; step <= 40; step++) {
			robot.mouseMove(from.x + (to.x - from.x) * step / 40, from.y + (to.y - from.y) * step / 40);
		}
		robot.delay(300);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	/** A column width dragged is kept for the panel made from its settings; Colorize numbers colours the sizes; Names copies the plain names. */
	@Test
	void tableKeepsWidthsColoursSizesAndCopiesNames() throws Exception {
		Path folder = folder("table");
		Files.writeString(folder.resolve("big.txt"), "b".repeat(5000));
		Files.writeString(folder.resolve("mid.txt"), "m".repeat(50));
		Files.writeString(folder.resolve("small.txt"), "s");
		commander.open(0, folder);
		// The header released after a drag records the widths
		String widths = onEdt(() -> {
			JTable table = commander.panel(0).getTable();
			table.getColumnModel().getColumn(0).setPreferredWidth(123);
			table.doLayout();
			table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false));
			return commander.panel(0).getModel().getParam("ColumnsWidth");
		});
		assertEquals(onEdt(() -> String.join("_", commander.panel(0).getTable().getColumnsWidth())), widths);
		// Kept for the next start: exit saves the layout, then the settings to the file the start reads
		onEdt(() -> {
			com.quabelix.antcommander.actions.ActionUtils.updatePanelAndSave(commander.model, true);
			return null;
		});
		assertTrue(Files.readString(com.quabelix.io.IOUtils.getDataDirectory(commander.model).toPath()
				.resolve(commander.model.getName() + ".properties")).contains(widths), widths);
		int panels = onEdt(() -> PanelLayout.forModel(commander.model).getPanelCount());
		commander.run("Clone", 0);
		press(dialog("PanelChooser"), OK);
		waitFor(() -> onEdt(() -> PanelLayout.forModel(commander.model).getPanelCount() == 1));
		assertEquals(widths.split("_")[0], onEdt(() -> String.valueOf(((DirectoryTablePanel) PanelLayout.forModel(commander.model)
				.getPanelInTab(0)).getTable().getColumnModel().getColumn(0).getPreferredWidth())));
		commander.run("RemoveTabPanel", PanelLayout.forModel(commander.model).getPanelInTab(0).getComponent(0));
		waitFor(() -> onEdt(() -> PanelLayout.forModel(commander.model).getPanelCount() == panels));

		commander.run("ColorizeNumbers", 0);
		Dialog colorize = dialog("ColorizeColumns");
		onEdt(() -> {
			find(colorize, javax.swing.JCheckBox.class).get(0).setSelected(true);
			return null;
		});
		press(colorize, OK);
		// The size far above the median is green, the median's about the table's white
		commander.select(0, "small.txt");
		waitFor(() -> onEdt(() -> {
			JTable table = commander.panel(0).getTable();
			List<String> shown = commander.names(0);
			java.awt.Color[] sizes = new java.awt.Color[3];
			for (int i = 0; i < 3; i++) {
				int row = shown.indexOf(new String[] {"big.txt", "mid.txt", "small.txt"}[i]);
				sizes[i] = table.prepareRenderer(table.getCellRenderer(row, 2), row, 2).getBackground();
			}
			return sizes[0].getGreen() > sizes[0].getRed() + 50 && sizes[1].getRed() > 240 && sizes[1].getGreen() > 240;
		}));

		commander.select(0, "big.txt", "small.txt");
		commander.run("CopyNames", 0);
		Dialog names = dialog("Copy names");
		onEdt(() -> {
			find(names, javax.swing.JRadioButton.class).stream().filter(b -> b.getText().equals("Names")).findFirst().get().doClick();
			return null;
		});
		press(names, OK);
		// One a line, in the order the panel gives the selection
		waitFor(() -> onEdt(() -> List.of("big.txt\nsmall.txt", "small.txt\nbig.txt")
				.contains(Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor))));
	}

	/**
	 * Open with the system starts the system's program for the file's type, Show in the system's file manager the one
	 * for folders on the panel's folder: here both a marker program (set with xdg-mime in the XDG folders the build
	 * gives the tests) that copies what it gets next to it.
	 */
	@Test
	void openWithTheSystemAndShowInTheFileManagerStartTheirPrograms() throws Exception {
		Path applications = Files.createDirectories(Path.of(System.getenv("XDG_DATA_DIRS").split(":")[0], "applications"));
		Files.writeString(applications.resolve("marker.desktop"), "[Desktop Entry]\nType=Application\nName=Marker\n"
				+ "Exec=sh -c 'cp -r \"$1\" \"$1.opened\"' marker %f\nMimeType=text/plain;inode/directory;\n");
		for (String type : new String[] {"text/plain", "inode/directory"}) {
			assertEquals(0, new ProcessBuilder("xdg-mime", "default", "marker.desktop", type).inheritIO().start().waitFor());
		}
		Path folder = folder("system");
		Files.writeString(folder.resolve("a.txt"), "one");
		commander.open(0, folder);
		commander.select(0, "a.txt");
		commander.run("Execute", 0);
		waitFor(() -> Files.exists(folder.resolve("a.txt.opened")));
		assertEquals("one", Files.readString(folder.resolve("a.txt.opened")));
		commander.run("OpenFileExplorer", 0);
		waitFor(() -> Files.isDirectory(home.resolve("system.opened")));
	}

	/** Open with a program runs the program with the selected file as its last argument. */
	@Test
	void openWithAProgramGetsTheFile() throws Exception {
		Path folder = folder("with");
		Path out = folder("with out");
		Files.writeString(folder.resolve("a.txt"), "one");
		commander.open(0, folder);
		commander.select(0, "a.txt");
		commander.run("ExecuteWith", 0);
		Dialog with = dialog("Open with");
		onEdt(() -> {
			List<JTextComponent> fields = find(with, JTextComponent.class);
			fields.get(0).setText("/bin/cp");
			fields.get(1).setText("-t \"" + out + "\"");
			return null;
		});
		press(with, OK);
		waitFor(() -> Files.exists(out.resolve("a.txt")));
	}

	/** Tools > Terminal starts the system's terminal emulator in the panel's folder. */
	@Test
	void terminalStartsInTheSelectedFolder() throws Exception {
		Path folder = folder("terminal");
		commander.open(0, folder);
		commander.run("Terminal", 0);
		AtomicReference<ProcessHandle> terminal = new AtomicReference<>();
		waitFor(() -> {
			ProcessHandle.current().children().filter(p -> p.info().command().orElse("").contains("term")).findFirst().ifPresent(terminal::set);
			return terminal.get() != null;
		});
		// Linux shows a process's working directory as /proc/<pid>/cwd
		assertEquals(folder.toRealPath(), Path.of("/proc/" + terminal.get().pid() + "/cwd").toRealPath());
		terminal.get().destroy();
	}

	/** Rename files renames the selection by the "Rename To" column the find and replace fields fill. */
	@Test
	void renameFilesByTheRenameToColumn() throws Exception {
		Path folder = folder("rename");
		Files.writeString(folder.resolve("a1.txt"), "one");
		Files.writeString(folder.resolve("a2.txt"), "two");
		commander.open(0, folder);
		commander.select(0, "a1.txt", "a2.txt");
		commander.run("RenameFiles", 0);
		javax.swing.JPanel rename = onEdt(() -> find(commander.panel(0), javax.swing.JPanel.class).stream()
				.filter(p -> "FindReplace".equals(p.getName())).findFirst().orElse(null));
		onEdt(() -> {
			List<JTextComponent> fields = find(rename, JTextComponent.class);
			fields.get(0).setText("a");
			fields.get(1).setText("b");
			return null;
		});
		press(rename, "Apply");
		commander.waitForNames(0, "b1.txt", "b2.txt");
		press(rename, "Close");
		assertEquals("two", Files.readString(folder.resolve("b2.txt")));
	}

	/** Back and Forward go through the folders the panel showed; Clone adds a panel on the same folder. */
	@Test
	void historyAndClonedPanel() throws Exception {
		Path first = folder("history");
		Path second = folder("history/second");
		commander.open(0, first);
		// A folder goes into the history once shown for a while
		waitFor(() -> onEdt(() -> commander.panel(0).getModel().getHistory().getHistoryValue(0).endsWith("history")));
		commander.doubleClick(0, "second");
		commander.waitForLocation(0, second);
		waitFor(() -> onEdt(() -> commander.panel(0).getModel().getHistory().getHistoryValue(0).endsWith("second")));
		commander.run("Back", 0);
		commander.waitForLocation(0, first);
		commander.run("Forward", 0);
		commander.waitForLocation(0, second);
		int panels = onEdt(() -> PanelLayout.forModel(commander.model).getPanelCount());
		commander.run("Clone", 0);
		press(dialog("PanelChooser"), OK);
		// In a tab of its own
		waitFor(() -> onEdt(() -> PanelLayout.forModel(commander.model).getPanelCount() == 1
				&& PanelLayout.forModel(commander.model).getPanelInTab(0).getModel().getLocation() != null
				&& PanelLayout.forModel(commander.model).getPanelInTab(0).getModel().getLocation().getName().getBaseName().equals("second")));
		commander.run("RemoveTabPanel", PanelLayout.forModel(commander.model).getPanelInTab(0).getComponent(0));
		waitFor(() -> onEdt(() -> PanelLayout.forModel(commander.model).getPanelCount() == panels));
	}

	/** New file from clipboard writes the text on the clipboard into the file named. */
	@Test
	void newFileFromTheClipboardHoldsItsText() throws Exception {
		Path folder = folder("clipboard");
		commander.open(0, folder);
		onEdt(() -> {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection("pasted"), null);
			return null;
		});
		commander.run("NewFileFromClipboard", 0);
		Dialog name = dialog("ClipboardFileName");
		type(name, "from clipboard.txt", false);
		press(name, OK);
		commander.waitForNames(0, "from clipboard.txt");
		assertEquals("pasted", Files.readString(folder.resolve("from clipboard.txt")));
	}


}
