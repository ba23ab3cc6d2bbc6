/*
 * Saves the clipboard's text or image as a new file in the target directory. perform reads the
 * clipboard, and if it holds neither text nor an image it shows a message and stops. Otherwise it
 * asks for a file name, offering a suggestion built by clipboardFileName. It stores the content in
 * the queue's "Content" property, which archiveEntry reads back. archiveEntry then either writes
 * the string or encodes the image as JPEG or PNG, depending on the chosen extension.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.io.IOImage;
import com.quabelix.io.IOUtils;
import com.quabelix.io.TransferableUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.util.StringUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.Action;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.provider.local.LocalFile;

/**
 * Action creating a new file with clipboard content.
 * 
 */
public final class NewFileFromClipboardAction extends FileAction {
	
	/**
	 * Create new file from clipboard content (text or image)
	 * 
	 * @param model the MVC model
	 */
	public NewFileFromClipboardAction(Model model) {
		super(model, "NewFileFromClipboard", ActionTarget.CREATE_FILE);
	}

    @Override
    protected final boolean perform(ActionEvent event) throws Exception {
    	if (!checkDirectoryWritable() || isBookmarkForbidden()) {
            return false;
        }

    	Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    	Object content = null;
    	// Text is checked before images, so a clipboard offering both is saved as text.
    	if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
    		content = TransferableUtils.getStringClipboardContent();
    	} else if (clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
    		content = TransferableUtils.getBufferedImageClipboardContent();
    	}
        if (content == null) {
        	Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
        	// The message key tells an empty clipboard apart from one holding only formats other
        	// than text or image.
        	String key = clip.getAvailableDataFlavors().length == 0 ? "NoClipboardContent" : "UnknownClipboardContent";
        	DialogUtils.showMessage(getModel(), key);
            return false;
        }

        // The suggestion is stored under the dialog's parameter key only while the dialog is open,
        // and it is reset to null right after.
        getModel().setParam("TextField.ClipboardFileName.Value", clipboardFileName());
    	Model model = getModel();
		String fileName = DialogUtils.showInputDialog(model, ActionUtils.getActionPanel(this), "ClipboardFileName", null, new Action[0]);
        getModel().setParam("TextField.ClipboardFileName.Value", null);
        if (StringUtils.isNotBlank(fileName)) {
        	// Use png by default
        	if (!fileName.contains(".") && clipboardFileName().endsWith(".png")) {
        		fileName = fileName + ".png";
        	}
    	    FileQueue queue = new FileQueue();
    		FileObject targetFolder = getTargetFile();
    		queue.setTarget(targetFolder);
    		FileObject file = targetFolder.resolveFile(fileName);
    	    queue.addFiles(false, file);
    		queue.setProperty("Content", content);
    	    return execute(queue);
        }
    	return false;
    }

	/**
	 * Suggests a short name from the clipboard. A trimmed text name "Hello world" (11 chars, space
	 * at 5) becomes "Hello_world.txt". "Appointment x" (space at 11) becomes "Appointment.txt".
	 * "Abbreviation" becomes "Abbreviation.txt". A name of 15 or more chars with no early space
	 * keeps its first 10 chars, and the length check guarantees that substring has enough
	 * characters.
	 */
	private static String clipboardFileName() {
    	Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
    	if (clip.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
			String content = TransferableUtils.getStringClipboardContent();
			String fileName = IOUtils.toFileName(content).trim();
			if (fileName.length() < 15 && fileName.contains(" ") && fileName.indexOf(' ') < 8) {
				return fileName.replace(' ', '_') + ".txt";
			} else if (fileName.contains(" ") && fileName.indexOf(' ') < 15) {
				return fileName.substring(0, fileName.indexOf(' ')) + ".txt";
			} else if (fileName.length() < 15) {
				return fileName + ".txt";
			} else {
				return fileName.substring(0, 10) + ".txt";
			}
    	} else if (clip.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
			return "image.png";
    	}
		return "newfile";
	}

	@Override
	public final boolean archiveEntry(FileObject file, FileQueue queue) throws IOException {
		// Holds the String or image that perform put into the queue.
		Object content = queue.getProperty("Content");
		if (content instanceof String) {
			VfsFileManager.writeString(file, (String) content);
			return true;
		}
		if (content instanceof RenderedImage) {
			String name = file.getName().getBaseName().toLowerCase();
			// Only ".jpg" or ".jpeg" select JPEG; any other name, including names with other
			// extensions, is encoded as PNG.
			String type = StringUtils.endsWithAny(name, ".jpg", ".jpeg") ? "JPEG" : "PNG";
			// A BufferedImage saved as PNG to a local file goes through IOImage via a
			// java.io.File. Every other combination is streamed to the file through ImageIO.
			if (type.equals("PNG") && file instanceof LocalFile && content instanceof BufferedImage) {
				return IOImage.saveImage(getModel(), (BufferedImage) content, VfsFileManager.toLocalFile(file, false));
			} else {
				boolean written;
				try(FileContent fileContent = file.getContent(); OutputStream stream = fileContent.getOutputStream()) {
					written = ImageIO.write((RenderedImage) content, type, stream);
				}
				// ImageIO.write returns false when no writer handles the format. In that case the
				// file just opened for output is deleted after the stream is closed.
				if (!written) {
					file.delete();
				}
				return written;
			}
		}
		// Content of any other type writes nothing and reports failure.
		return false;
	}
	
}
