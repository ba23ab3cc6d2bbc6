package com.quabelix.antcommander.plugins;

import static com.quabelix.antcommander.Commander.dialog;
import static com.quabelix.antcommander.Commander.find;
import static com.quabelix.antcommander.Commander.onEdt;
import static com.quabelix.antcommander.Commander.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.antcommander.Commander;
import com.quabelix.antcommander.plugins.directorytable.DirectoryTablePanel;
import com.quabelix.antcommander.plugins.editor.BinaryEditorAction;
import com.quabelix.antcommander.plugins.editor.RichTextEditorPanel;
import com.quabelix.antcommander.plugins.image.ImagePanel;

import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The panels of the pro edition, begun behind its licence check: each panel type is created as
 * View > Add panel creates it there, with the actions the pro edition registers, in a viewer window.
 */
class ProPanelsTest {

	@TempDir
	static Path home;
	static Commander commander;

	@BeforeAll
	static void startInTemporaryHome() throws Exception {
		commander = Commander.start(home);
		// The free edition offers none of these panel types and has no binary editor actions
		List<String> types = onEdt(() -> PanelLayout.forModel(commander.model).getAvailablePanelTypes());
		assertTrue(Collections.disjoint(types, List.of("RichTextEditor", "BinaryEditor", "ImageProViewer", "TreeMap", "AppletRunner")), types.toString());
		assertNull(commander.model.getActionContext().getAction("BinaryEditorDecompile"));
		onEdt(() -> {
			// As ActionRegistry registers them in the pro edition
			for (String action : new String[] {"Cut", "Copy", "Paste", "Save", "SaveAs", "Decompile"}) {
				new BinaryEditorAction(commander.model, action);
			}
			return null;
		});
	}

	/** The binary editor saves a typed byte, and Decompile class shows the class's source in the rich text editor. */
	@Test
	void binaryEditorEditsAndDecompilesAClass() throws Exception {
		Path folder = Files.createDirectories(home.resolve("binary"));
		Files.writeString(folder.resolve("Greeter.java"), "public class Greeter { String greet() { return \"hello\"; } }");
		ToolProvider.getSystemJavaCompiler().run(null, null, null, folder.resolve("Greeter.java").toString());
		Files.delete(folder.resolve("Greeter.java"));
		byte[] bytes = Files.readAllBytes(folder.resolve("Greeter.class"));
		Files.write(folder.resolve("Copy.class"), bytes);

		ViewPanel copy = show("BinaryEditor Location=" + folder.resolve("Copy.class"));
		onEdt(() -> {
			// Typing replaces the hex digits at the caret: "ab" makes the first byte 0xAB
			for (char c : "ab".toCharArray()) {
				copy.getMainComponent().dispatchEvent(new java.awt.event.KeyEvent(copy.getMainComponent(), java.awt.event.KeyEvent.KEY_TYPED,
						System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_UNDEFINED, c));
			}
			return null;
		});
		click(copy, "BinaryEditorSave");
		waitFor(() -> Files.readAllBytes(folder.resolve("Copy.class"))[0] == (byte) 0xab);
		assertEquals(bytes.length, Files.size(folder.resolve("Copy.class")));
		Commander.close(window(copy));

		ViewPanel binary = show("BinaryEditor Location=" + folder.resolve("Greeter.class"));
		Window frame = window(binary);
		// Decompile takes the active panel's file: a user's click on its button makes the editor that panel first
		waitFor(() -> onEdt(() -> PanelLayout.forModel(commander.model).getActivePanel() == binary));
		click(binary, "BinaryEditorDecompile");
		waitFor(() -> onEdt(() -> find(frame, RichTextEditorPanel.class).size() == 1));
		RichTextEditorPanel source = onEdt(() -> find(frame, RichTextEditorPanel.class).get(0));
		waitFor(() -> onEdt(() -> source.getEditorPane().getText().contains("return \"hello\";")));
		assertEquals("Greeter.java", onEdt(() -> source.getModel().getLocation().getName().getBaseName()));
		Commander.close(frame);
	}

	/** The image viewer turns, zooms and flips the image shown, copies it, and draws an SVG. */
	@Test
	void imageViewerTurnsZoomsFlipsCopiesAndDrawsSvg() throws Exception {
		Path folder = Files.createDirectories(home.resolve("images"));
		BufferedImage picture = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		picture.setRGB(0, 0, 0xff0000);
		ImageIO.write(picture, "png", folder.resolve("wide.png").toFile());
		Files.writeString(folder.resolve("square.svg"),
				"<svg xmlns='http://www.w3.org/2000/svg' width='30' height='30'><rect width='30' height='30' fill='blue'/></svg>");
		ImagePanel viewer = (ImagePanel) show("ImageProViewer Location=" + folder.resolve("wide.png"));
		waitFor(() -> onEdt(() -> viewer.getZoomedImage() != null));
		double scale = onEdt(viewer::getScale);
		click(viewer, "ZoomDouble");
		waitFor(() -> onEdt(() -> viewer.getScale() == 2 * scale));
		int width = onEdt(() -> viewer.getZoomedImage().getWidth());
		assertEquals(Math.round(80 * scale), width, 1);
		click(viewer, "FlipH");
		// The red corner pixel moves to the other side
		waitFor(() -> onEdt(() -> (viewer.getZoomedImage().getRGB(width - 1, 0) & 0xffffff) == 0xff0000));
		click(viewer, "Rotate90CW");
		waitFor(() -> onEdt(() -> viewer.getZoomedImage().getHeight() == width));
		click(viewer, "CopyImage");
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		waitFor(() -> clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)
				&& ((BufferedImage) clipboard.getData(DataFlavor.imageFlavor)).getWidth() == 40);
		onEdt(() -> {
			// What the viewer does with a file its pro check accepts
			viewer.setNewLocation(com.quabelix.antcommander.file.VfsFileManager.resolveLocation(folder.resolve("square.svg").toString(), commander.model));
			return null;
		});
		waitFor(() -> onEdt(() -> viewer.getImage().getWidth() == 30 && (viewer.getImage().getRGB(15, 15) & 0xffffff) == 0x0000ff));
		Commander.close(window(viewer));
	}

	/** The tree map draws the items of a folder, and the applet runner shows that no applet can run. */
	@Test
	void treeMapDrawsAFolderAndTheAppletRunnerRefuses() throws Exception {
		Path folder = Files.createDirectories(home.resolve("map"));
		Files.write(folder.resolve("big.bin"), new byte[3000]);
		Files.write(folder.resolve("small.bin"), new byte[1000]);
		ViewPanel map = show("TreeMap Location=" + folder);
		waitFor(() -> onEdt(() -> find(map, JLabel.class).stream().filter(l -> l.getText() != null && l.getText().endsWith(".bin")).count() == 2));
		JLabel big = onEdt(() -> find(map, JLabel.class).stream().filter(l -> "big.bin".equals(l.getText())).findFirst().get());
		JLabel small = onEdt(() -> find(map, JLabel.class).stream().filter(l -> "small.bin".equals(l.getText())).findFirst().get());
		// Areas in proportion to the sizes
		assertTrue(onEdt(() -> big.getWidth() * big.getHeight() > 2 * small.getWidth() * small.getHeight()));
		Commander.close(window(map));

		Files.write(folder.resolve("tool.jar"), new byte[10]);
		ViewPanel applet = show("AppletRunner Location=" + folder.resolve("tool.jar"));
		waitFor(() -> onEdt(() -> find(applet, JLabel.class).stream().anyMatch(l -> l.getText() != null && l.getText().startsWith("No applet can run"))));
		Commander.close(window(applet));
	}

	/** The toolbar panel runs the actions of its buttons; the bookmarks panel shows the bookmarks in a tree. */
	@Test
	void toolbarAndBookmarksPanelsReachActionsAndBookmarks() throws Exception {
		Path folder = Files.createDirectories(home.resolve("toolbar"));
		commander.open(0, folder);
		commander.run("AddBookmark", 0);
		Dialog editor = dialog("BookmarkEditor");
		Commander.type(editor, "Toolbar place", false);
		Commander.press(editor, Commander.OK);
		ViewPanel toolbar = show("MegaToolbar");
		click(toolbar, "AddTab");
		Commander.press(dialog("AddTab"), Commander.CANCEL);
		Commander.close(window(toolbar));

		ViewPanel bookmarks = show("Bookmarks");
		waitFor(() -> onEdt(() -> {
			JTree tree = find(bookmarks, JTree.class).get(0);
			for (int row = 0; row < tree.getRowCount(); row++) {
				tree.expandRow(row);
			}
			for (int row = 0; row < tree.getRowCount(); row++) {
				if (tree.getPathForRow(row).getLastPathComponent().toString().contains("Toolbar place")) {
					return true;
				}
			}
			return false;
		}));
		Commander.close(window(bookmarks));
	}

	/** The folder status of a file panel shows the git branch that .git/HEAD names, and no branch (nor error) outside a repository. */
	@Test
	void folderStatusShowsTheGitBranch() throws Exception {
		Path plain = Files.createDirectories(home.resolve("plain"));
		Path repository = home.resolve("repository");
		Files.createDirectories(repository.resolve(".git"));
		Files.writeString(repository.resolve(".git/HEAD"), "ref: refs/heads/feature\n");
		// As DirectoryTablePanel.getStatusBarInfosSuppliers adds it in the pro edition
		Method folderState = DirectoryTablePanel.class.getDeclaredMethod("getStatusFolderState");
		folderState.setAccessible(true);
		commander.open(0, plain);
		assertEquals("", folderState.invoke(commander.panel(0)));
		commander.open(0, repository);
		assertEquals("feature", folderState.invoke(commander.panel(0)));
	}

	private static ViewPanel show(String panel) throws Exception {
		ViewPanel shown = onEdt(() -> {
			ViewPanel created = PanelLayout.forModel(commander.model).createPanel(panel);
			new ViewFrame(created).setVisible(true);
			return created;
		});
		waitFor(() -> onEdt(() -> !panel.contains("Location=") || shown.getModel().getLocation() != null));
		return shown;
	}

	private static Window window(ViewPanel panel) throws Exception {
		return onEdt(() -> SwingUtilities.getWindowAncestor(panel));
	}

	/** Clicks the button of the action {@code id} on the panel's toolbar (does not wait for it). */
	private static void click(ViewPanel panel, String id) throws Exception {
		Action action = commander.model.getActionContext().getAction(id);
		onEdt(() -> {
			AbstractButton button = find(panel, AbstractButton.class).stream().filter(b -> b.getAction() == action).findFirst().get();
			SwingUtilities.invokeLater(button::doClick);
			return null;
		});
	}
}
