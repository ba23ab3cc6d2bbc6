package com.quabelix.antcommander.plugins.image;

import static com.quabelix.antcommander.Commander.CANCEL;
import static com.quabelix.antcommander.Commander.dialog;
import static com.quabelix.antcommander.Commander.find;
import static com.quabelix.antcommander.Commander.onEdt;
import static com.quabelix.antcommander.Commander.press;
import static com.quabelix.antcommander.Commander.type;
import static com.quabelix.antcommander.Commander.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.antcommander.Commander;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.ViewFrame;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JMenuItem;

import org.apache.commons.vfs2.FileObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Thumbnails and the image viewer of the free edition in the running commander. */
class ImageJobsTest {

	@TempDir
	static Path home;
	static Commander commander;

	@BeforeAll
	static void startInTemporaryHome() throws Exception {
		// The thumbnails kept on disk go to the temporary folder: one of the test's own
		System.setProperty("java.io.tmpdir", Files.createDirectories(home.resolve("tmp")).toString());
		commander = Commander.start(home);
	}

	@AfterEach
	void everyDialogWasAnswered() throws Exception {
		assertEquals(List.of(), Commander.closeDialogs());
	}

	/**
	 * F3 on a folder of six images shows their thumbnails, in name order until the toolbar's Sort
	 * picks another; with Keep on disk the thumbnails of the next folder are written to disk. F3
	 * on an image shows it, its toolbar zooms, turns and copies it. Zoom... refuses what it can't
	 * read.
	 */
	@Test
	void thumbnailsAreSortedAndKeptAndTheViewerZoomsTurnsAndCopies() throws Exception {
		Path pictures = Files.createDirectories(home.resolve("images/pictures"));
		for (int i = 1; i <= 6; i++) {
			image(pictures.resolve("p" + i + ".png"), 50 + 10 * i, 40);
			// p1 is the newest
			Files.setLastModifiedTime(pictures.resolve("p" + i + ".png"), FileTime.fromMillis(System.currentTimeMillis() - i * 3_600_000L));
		}
		Path more = Files.createDirectories(home.resolve("images/more"));
		image(more.resolve("wide.png"), 120, 40);
		commander.open(0, home.resolve("images"));
		commander.select(0, "pictures");
		commander.run("QuickView", 0);
		ViewFrame frame = shown(ViewFrame.class);
		ThumbnailsPanel thumbnails = onEdt(() -> find(frame, ThumbnailsPanel.class).get(0));
		waitFor(() -> order(thumbnails).equals(List.of("p1.png", "p2.png", "p3.png", "p4.png", "p5.png", "p6.png")));
		click(frame, "Sort");
		onEdt(() -> {
			for (Window window : Window.getWindows()) {
				find(window, JMenuItem.class).stream().filter(i -> i.isShowing() && i.getText().equals("By date")).forEach(JMenuItem::doClick);
			}
			return null;
		});
		waitFor(() -> order(thumbnails).equals(List.of("p6.png", "p5.png", "p4.png", "p3.png", "p2.png", "p1.png")));

		click(frame, "Keep on disk");
		FileObject next = VfsFileManager.resolveLocation(more.toString(), commander.model);
		onEdt(() -> {
			thumbnails.getModel().resolveLocation(next);
			return null;
		});
		File cache = home.resolve("tmp/AntCommander/AC-Thumbnails").toFile();
		// The thumbnail is read once it is whole (ImageIO reads none while it is being written).
		waitFor(() -> cache.list() != null && cache.list().length == 1 && ImageIO.read(cache.listFiles()[0]) != null);
		assertEquals(50, ImageIO.read(cache.listFiles()[0]).getWidth());
		Commander.close(frame);

		commander.open(0, pictures);
		commander.select(0, "p6.png");
		commander.run("QuickView", 0);
		ViewFrame viewer = shown(ViewFrame.class);
		ImagePanel image = onEdt(() -> find(viewer, ImagePanel.class).get(0));
		waitFor(() -> onEdt(() -> image.getZoomedImage() != null));
		click(viewer, "Actual size");
		assertEquals("110 x 40", size(image));
		click(viewer, "Zoom in");
		assertEquals("220 x 80", size(image));
		click(viewer, "Rotate right");
		assertEquals("80 x 220", size(image));
		click(viewer, "Copy image");
		Image copied = onEdt(() -> (Image) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor));
		assertEquals(110, copied.getWidth(null));

		commander.run("ZoomAsk", image);
		Dialog zoom = dialog("ZoomAsk");
		type(zoom, "abc", false);
		assertTrue(onEdt(() -> find(zoom, JLabel.class).stream().anyMatch(l -> l.getText() != null && l.getText().contains("Not a zoom value."))));
		press(zoom, CANCEL);
		Commander.close(viewer);
	}

	private static void image(Path file, int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(0, 0, width / 2, height);
		g.dispose();
		ImageIO.write(image, "png", file.toFile());
	}

	/** The names of the thumbnails, in their order. */
	private static List<String> order(ThumbnailsPanel panel) throws Exception {
		return onEdt(() -> {
			List<String> names = new ArrayList<>();
			panel.getImageList().getListModel().forEach(f -> names.add(f.getName().getBaseName()));
			return names;
		});
	}

	private static String size(ImagePanel panel) throws Exception {
		return onEdt(() -> panel.getZoomedImage().getWidth() + " x " + panel.getZoomedImage().getHeight());
	}

	/** Clicks the toolbar button of the action named {@code name} in the window. */
	private static void click(Window window, String name) throws Exception {
		onEdt(() -> {
			for (AbstractButton button : find(window, AbstractButton.class)) {
				if (button.getAction() != null && name.equals(button.getAction().getValue(Action.NAME))) {
					button.doClick();
					return null;
				}
			}
			throw new AssertionError("No button " + name);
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
