package com.quabelix.antcommander.actions.file;

import static com.quabelix.antcommander.Commander.OK;
import static com.quabelix.antcommander.Commander.dialog;
import static com.quabelix.antcommander.Commander.find;
import static com.quabelix.antcommander.Commander.onEdt;
import static com.quabelix.antcommander.Commander.press;
import static com.quabelix.antcommander.Commander.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.antcommander.Commander;
import com.quabelix.antcommander.CommanderTest;
import com.quabelix.antcommander.browse.DirectoryTree;
import com.quabelix.antcommander.browse.cloud.ProjectRootChooser;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.antcommander.plugins.ViewFrame;
import com.quabelix.antcommander.plugins.editor.AbstractEditorPanel;
import com.quabelix.model.Node;
import com.quabelix.ui.components.graph.Graph;

import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import org.apache.commons.vfs2.FileObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The file tools of the free edition's menus in the running commander, each in folders of its own. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FileToolJobsTest extends CommanderTest {

	/**
	 * File > Change > Replace in files, over a folder, plainly and as a regular expression (text
	 * files only); Go > Go to project root; Find in project on a word of the text editor opens the
	 * file of that name. Replace in a folder removed meanwhile (its listing still shown) says that
	 * it cannot be written.
	 */
	@Test
	@Order(2)
	void replaceInAFolderAndFindInItsProject() throws Exception {
		Path project = home.resolve("project");
		Files.createDirectories(project.resolve("src/util"));
		Files.writeString(project.resolve("pom.xml"), "<project/>");
		Files.writeString(project.resolve("src/Main.txt"), "pom foo 1");
		Files.writeString(project.resolve("src/util/notes.md"), "foo 2");
		Files.writeString(project.resolve("src/util/data.bin"), "foo 3");
		commander.open(0, project);
		replace("src", "foo", "bar", false);
		assertEquals("bar 2", Files.readString(project.resolve("src/util/notes.md")));
		replace("src", "(\\w+) (\\d)", "$2-$1", true);
		assertEquals("2-bar", Files.readString(project.resolve("src/util/notes.md")));
		assertEquals("pom 1-bar", Files.readString(project.resolve("src/Main.txt")));
		assertEquals("foo 3", Files.readString(project.resolve("src/util/data.bin")));

		commander.open(0, project.resolve("src/util"));
		commander.run("GoToProject", 0);
		DirectoryTree tree = onEdt(() -> find(shownPanel(ProjectRootChooser.class), DirectoryTree.class).get(0));
		onEdt(() -> {
			tree.getActionMap().get(tree.getInputMap().get(KeyStroke.getKeyStroke("ENTER"))).actionPerformed(new ActionEvent(tree, 0, ""));
			return null;
		});
		commander.waitForLocation(0, project);

		commander.open(0, project.resolve("src"));
		commander.select(0, "Main.txt");
		commander.run("QuickView", 0);
		ViewFrame frame = shown(ViewFrame.class);
		AbstractEditorPanel editor = onEdt(() -> find(frame, AbstractEditorPanel.class).get(0));
		// The caret is on the word "pom" (at the start)
		waitFor(() -> onEdt(() -> editor.getEditorPane().getText().startsWith("pom")));
		commander.run("FindInProject", editor.getEditorPane());
		waitFor(() -> onEdt(() -> editor.getEditorPane().getText().equals("<project/>")));
		Commander.close(frame);

		Path gone = Files.createDirectories(home.resolve("gone"));
		commander.open(0, gone);
		Files.delete(gone);
		commander.run("Replace", 0);
		assertMessage("The folder " + gone + " cannot be written.");
	}

	/**
	 * View > Table > Compare folders selects the files of the same name and content as in the
	 * other panel; Find duplicates selects the files of the same content. Comparing with a panel
	 * that is no file table says so.
	 */
	@Test
	@Order(Integer.MAX_VALUE) // it leaves a text editor in the right panel
	void compareFoldersAndFindDuplicatesSelectTheSameFiles() throws Exception {
		Path left = Files.createDirectories(home.resolve("compare/left"));
		Path right = Files.createDirectories(home.resolve("compare/right"));
		Files.writeString(left.resolve("same.txt"), "same");
		Files.writeString(left.resolve("copy.txt"), "same");
		Files.writeString(left.resolve("diff.txt"), "left");
		Files.writeString(left.resolve("only.txt"), "only");
		Files.writeString(right.resolve("same.txt"), "same");
		Files.writeString(right.resolve("diff.txt"), "rite");
		commander.open(0, left);
		commander.open(1, right);
		compare("CompareDirectories", "the same name", "the same content");
		assertEquals(List.of("same.txt"), selected(0));
		compare("FindDuplicates", "the same content");
		assertEquals(List.of("copy.txt", "same.txt"), selected(0));

		// The right panel shows same.txt in place (a text editor)
		commander.select(1, "same.txt");
		commander.run("ReplacePanelPreview", 1);
		waitFor(() -> onEdt(() -> PanelLayout.forModel(commander.model).getPanelInTab(1) instanceof AbstractEditorPanel));
		commander.run("CompareDirectories", 0);
		press(shownDialog(), OK);
		assertMessage("Both panels must be file tables.");
	}

	/**
	 * Tools > Statistics shows the ticked statistics of the selected files; Checksums writes a
	 * checksum file next to each; Check file finds the file whose checksum the clipboard holds;
	 * Sizes chart charts the sizes below the selection. Statistics with none ticked asks for one.
	 */
	@Test
	@Order(1)
	void statisticsChecksumsAndSizesOfTheSelection() throws Exception {
		Path folder = Files.createDirectories(home.resolve("stats/docs")).getParent();
		Files.writeString(folder.resolve("docs/a.txt"), "hello");
		Files.writeString(folder.resolve("b.txt"), "world!");
		commander.open(0, folder);
		commander.select(0, "docs", "b.txt");
		commander.run("FileStats", 0);
		press(dialog("AskFileStats"), OK);
		assertMessage("Tick at least one statistic.");

		commander.run("FileStats", 0);
		Dialog ask = dialog("AskFileStats");
		tick(ask, "Size (B)", "File count");
		press(ask, OK);
		Dialog table = shownDialog();
		Map<String, String> rows = new TreeMap<>();
		waitFor(() -> onEdt(() -> {
			JTable stats = find(table, JTable.class).get(0);
			for (int row = 0; row < stats.getRowCount(); row++) {
				rows.put(stats.getValueAt(row, 0) + "", stats.getValueAt(row, 1) + " " + stats.getValueAt(row, 2));
			}
			return !rows.toString().contains("progress");
		}));
		assertEquals(Map.of("b.txt", "6.0 1", "docs", "5.0 1"), rows);
		Commander.close(table);

		commander.select(0, "b.txt");
		commander.run("FileChecksums", 0);
		Dialog checksums = dialog("AskFileChecksums");
		tick(checksums, "SHA-256");
		press(checksums, OK);
		String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("world!".getBytes()));
		waitFor(() -> Files.exists(folder.resolve("b.txt.sha256")) && Files.readString(folder.resolve("b.txt.sha256")).equals(sha256));
		// In the other panel, which no reload of the job's end can reach
		jobsDone();
		commander.open(1, folder);
		commander.select(1, "b.txt.sha256");
		commander.run("CopyContentToClipboard", 1);
		waitFor(() -> sha256.equals(onEdt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor))));
		commander.select(1, "b.txt.sha256", "b.txt");
		commander.run("CheckFile", 1);
		assertMessage("b.txt matches the SHA-256 checksum.");

		commander.select(0, "docs", "b.txt");
		commander.run("FileGraph", 0);
		Dialog chart = dialog("FileSizeGraph");
		Node<?> sizes = onEdt(() -> find(chart, Graph.class).get(0).getNode());
		assertEquals("[b.txt[6.0], docs[a.txt[5.0]]]", sizes(sizes));
		Commander.close(chart);
	}

	/** The sizes of a chart's node, each sub-node as name[...], in name order. */
	private static String sizes(Node<?> node) {
		List<String> parts = new ArrayList<>();
		for (Object element : node.getElements()) {
			parts.add(element instanceof Node ? ((Node<?>) element).getName() + sizes((Node<?>) element) : element.toString());
		}
		parts.sort(null);
		return parts.toString();
	}

	private static void replace(String folder, String find, String replace, boolean regularExpression) throws Exception {
		commander.select(0, folder);
		commander.run("Replace", 0);
		Dialog dialog = dialog("FindReplaceInFiles");
		onEdt(() -> {
			List<JTextComponent> fields = find(dialog, JTextComponent.class);
			fields.get(0).setText(find);
			fields.get(1).setText(replace);
			return null;
		});
		if (regularExpression) {
			press(dialog, "Reg Exp");
		}
		Object listed = onEdt(() -> commander.panel(0).getClientProperty("LastUpdateTime"));
		press(dialog, OK);
		// Done when the panel is listed again
		waitFor(() -> onEdt(() -> !listed.equals(commander.panel(0).getClientProperty("LastUpdateTime"))));
		jobsDone();
		commander.waitForNames(0, "pom.xml", "src");
	}

	/** Waits until the progress window of the file jobs is hidden (their panels reload from there on). */
	private static void jobsDone() throws Exception {
		waitFor(() -> onEdt(() -> find(commander.frame().getLayeredPane(), JInternalFrame.class).stream().noneMatch(JInternalFrame::isVisible)));
	}

	private static void compare(String action, String... criteria) throws Exception {
		commander.run(action, 0);
		Dialog dialog = shownDialog();
		onEdt(() -> {
			for (AbstractButton box : find(dialog, AbstractButton.class)) {
				if (box.getText() != null && box.getText().startsWith("the same ")) {
					box.setSelected(List.of(criteria).contains(box.getText()));
				}
			}
			return null;
		});
		press(dialog, OK);
		waitFor(() -> onEdt(() -> !dialog.isShowing()));
	}

	private static void tick(Dialog dialog, String... boxes) throws Exception {
		onEdt(() -> {
			for (AbstractButton box : find(dialog, AbstractButton.class)) {
				if (List.of(boxes).contains(box.getText()) && !box.isSelected()) {
					box.doClick();
				}
			}
			return null;
		});
	}

	private static List<String> selected(int index) throws Exception {
		return onEdt(() -> {
			List<String> names = new ArrayList<>();
			for (FileObject file : commander.panel(index).getModel().getSelectedFiles()) {
				names.add(file.getName().getBaseName());
			}
			names.sort(null);
			return names;
		});
	}

	/** The message the program shows (its dialog titled with the program's name), answered with OK. */
	private static void assertMessage(String text) throws Exception {
		Dialog message = dialog("File Commander");
		assertTrue(onEdt(() -> find(message, JLabel.class).stream().anyMatch(l -> text.equals(l.getText()))),
				onEdt(() -> find(message, JLabel.class).stream().map(JLabel::getText).toList()) + " is not " + text);
		press(message, OK);
	}

	/** The showing modal dialog (one with no title or panel name). */
	private static Dialog shownDialog() throws Exception {
		return shown(Dialog.class);
	}

	/** The showing dialog of the panel of the type. */
	private static Dialog shownPanel(Class<?> type) throws Exception {
		AtomicReference<Dialog> found = new AtomicReference<>();
		waitFor(() -> onEdt(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && type.isInstance(((JDialog) window).getRootPane().getClientProperty("Window.Panel"))) {
					found.set((Dialog) window);
				}
			}
			return found.get() != null;
		}));
		return found.get();
	}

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
