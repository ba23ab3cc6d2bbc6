// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.io;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/** Clipboard and drag-and-drop helpers. Without a clipboard (no display) nothing is copied. */
public final class TransferableUtils {

	private TransferableUtils() {
	}

	/** The text on the clipboard, or "" when there is none. */
	public static String getStringClipboardContent() {
		try {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				return (String) clipboard.getData(DataFlavor.stringFlavor);
			}
		} catch (Exception e) {
			LogManager.logInfo("No clipboard text: " + e);
		}
		return "";
	}

	/** The image on the clipboard, or null when there is none. */
	public static BufferedImage getBufferedImageClipboardContent() {
		try {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			if (clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
				Image image = (Image) clipboard.getData(DataFlavor.imageFlavor);
				if (image instanceof BufferedImage) {
					return (BufferedImage) image;
				}
				BufferedImage copy = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = copy.createGraphics();
				g.drawImage(image, 0, 0, null);
				g.dispose();
				return copy;
			}
		} catch (Exception e) {
			LogManager.logInfo("No clipboard image: " + e);
		}
		return null;
	}

	public static void copyToClipboard(String s) {
		copyToClipboard(new StringSelection(s));
	}

	public static void copyToClipboard(Image image) {
		copyToClipboard(new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.imageFlavor};
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.imageFlavor.equals(flavor);
			}

			@Override
			public Image getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				return image;
			}
		});
	}

	/** Copies a picture of the component to the clipboard. */
	public static void copyToClipboard(Component c) {
		BufferedImage image = new BufferedImage(Math.max(1, c.getWidth()), Math.max(1, c.getHeight()),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		c.paint(g);
		g.dispose();
		copyToClipboard(image);
	}

	public static void copyToClipboard(Transferable t) {
		try {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, null);
		} catch (HeadlessException | IllegalStateException e) {
			LogManager.logInfo("Clipboard not available: " + e);
		}
	}

	/**
	 * A handler accepting files dropped from the system (one, or several when {@code multiple})
	 * whose names match one of the wildcard {@code patterns} ("*" for any); each goes to {@code onDrop}.
	 */
	public static TransferHandler createFileTransferHandler(Consumer<File> onDrop, boolean multiple, String[] patterns) {
		return new TransferHandler() {
			@Override
			public boolean canImport(TransferSupport support) {
				if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					return false;
				}
				if (support.isDrop()) {
					support.setDropAction(COPY);
				}
				try {
					List<File> files = files(support.getTransferable());
					return (multiple || files.size() == 1) && files.stream().allMatch(f -> matches(f.getName(), patterns));
				} catch (Exception e) {
					return true;
				}
			}

			@Override
			public boolean importData(TransferSupport support) {
				if (!canImport(support)) {
					return false;
				}
				try {
					files(support.getTransferable()).forEach(onDrop);
					return true;
				} catch (Exception e) {
					LogManager.logError(e);
					return false;
				}
			}
		};
	}

	@SuppressWarnings("unchecked")
	private static List<File> files(Transferable t) throws Exception {
		return (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
	}

	private static boolean matches(String name, String[] patterns) {
		for (String pattern : patterns) {
			String regex = ("\\Q" + pattern.toLowerCase() + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
			if (name.toLowerCase().matches(regex)) {
				return true;
			}
		}
		return false;
	}

	/** A handler passing each transfer to the first of {@code handlers} that can import it. */
	public static TransferHandler combineTransferHandler(TransferHandler... handlers) {
		return new TransferHandler() {
			@Override
			public boolean canImport(TransferSupport support) {
				for (TransferHandler handler : handlers) {
					if (handler.canImport(support)) {
						return true;
					}
				}
				return false;
			}

			@Override
			public boolean importData(TransferSupport support) {
				for (TransferHandler handler : handlers) {
					if (handler.canImport(support)) {
						return handler.importData(support);
					}
				}
				return false;
			}

			@Override
			public int getSourceActions(JComponent c) {
				return handlers.length == 0 ? NONE : handlers[0].getSourceActions(c);
			}
		};
	}
}
