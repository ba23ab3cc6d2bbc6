/*
 * Runs one of several one-off file commands, picked by the Operation enum, on the files selected
 * in the model. These cover copying content to the clipboard, staging or ignoring files in Git,
 * opening Windows shell dialogs, opening a file as a zip or bookmark folder in the active panel,
 * starting a program elevated, and setting modification times to creation times. perform reads the
 * selection once, then branches on the stored operation, and each branch returns its own result; a
 * value with no branch falls through to true. archiveEntry does nothing, and the creation-date
 * branch hands a queue to finish only after at least one file changed.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileFormat;
import com.quabelix.antcommander.file.FileFormatRegistry;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.GitUtils;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.io.IOUtils;
import com.quabelix.io.LogManager;
import com.quabelix.io.TransferableUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.components.DesktopUtils;
import com.quabelix.util.StringUtils;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.ShellAPI;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

import javax.imageio.ImageIO;
import javax.swing.Action;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.provider.local.LocalFileSystem;

/**
 * The action for various operations on files
 *
 */
public final class FileOperationAction extends FileAction {

	/**
	 * Fixed at construction; perform compares it with each constant in turn to pick exactly one
	 * branch.
	 */
	private final Operation operation;

	public enum Operation {
		COPY_CONTENT_TO_CLIPBOARD, GIT_ADD, GIT_IGNORE, SHOW_FILE_PROPERTIES,
		OPEN_AS, OPEN_AS_ZIP, OPEN_AS_ADMINISTRATOR,
		RESTART_AS_ADMINISTRATOR, TO_CREATION_DATE, NEW_BOOKMARK_FILE
	}

	public FileOperationAction(Model model, Operation operation, ActionTarget... targets) {
		// The name given to the base class is derived from the constant name by
		// StringUtils.toCamelCase, so renaming a constant changes that name.
		super(model, StringUtils.toCamelCase(operation.name(), true), targets);
		this.operation = operation;
	}

	/**
	 * Perform the file operation on a list of items
	 *
	 */
	@Override
	protected final boolean perform(ActionEvent ae) throws Exception {
		// The selection is read once; each branch below decides for itself what an empty array
		// means.
		FileObject[] selectedFiles = ActionUtils.getSelectedFiles(getModel());
		if (operation == Operation.COPY_CONTENT_TO_CLIPBOARD) {
			return copyContent(selectedFiles);
		}
		if (operation == Operation.GIT_ADD) {
			// Uses a non-short-circuit |=, so every file is still added after one succeeds; the
			// result is true if any add returned true, and false for an empty selection.
			boolean result = false;
			for (FileObject file : selectedFiles) {
				result |= GitUtils.add(file);
			}
			return result;
		}

		if (operation == Operation.GIT_IGNORE) {
			GitUtils.addToGitignore(selectedFiles);
			return true;
		}

		if (operation == Operation.SHOW_FILE_PROPERTIES) {
			FileObject fileObject;
			// With nothing in the multi-selection, falls back to the single selected file from
			// ActionUtils.getSelectedFile.
			if (selectedFiles.length == 0) {
				fileObject = ActionUtils.getSelectedFile(getModel());
			} else {
				fileObject = selectedFiles[0];
			}
			ShellAPI.SHELLEXECUTEINFO info = new ShellAPI.SHELLEXECUTEINFO();
			// The shell call needs a real path, so the VFS object is converted to a local file
			// first.
			info.lpFile = VfsFileManager.toLocalFile(fileObject, true).getAbsolutePath();
			info.nShow = 5; // SW_SHOW
			info.fMask = 12; // SEE_MASK_INVOKEIDLIST
			info.lpVerb = "properties";
			// A failed shell call is only logged; the branch still reports success.
			boolean ok = Shell32.INSTANCE.ShellExecuteEx(info);
			if (!ok) {
				LogManager.logInfo("# Failed to show properties for " + info.lpFile);
			}
			return true;
		}

		if (operation == Operation.OPEN_AS) {
			if (selectedFiles.length != 0) {
				FileObject fileObject = selectedFiles[0];
				File file = VfsFileManager.toLocalFile(fileObject, true);
				// The whole rundll32 command line, with the absolute path appended, is passed as
				// one string.
				String args = "rundll32.exe SHELL32.DLL,OpenAs_RunDLL " + file.getAbsolutePath();
				DesktopUtils.execute(file, new String[]{args});
			}
			return true;
		}

		if (operation == Operation.OPEN_AS_ZIP) {
			if (selectedFiles.length == 0) {
				return false;
			}
			// Wraps the file's own URI in a VFS zip URI, where the trailing "!/" addresses the
			// archive root; that root becomes the directory of this action's panel.
			String location = "zip:" + selectedFiles[0].getURI() + "!/";
			FileObject fo = VfsFileManager.resolveLocation(location, getModel());
			ViewPanel actionPanel = ActionUtils.getActionPanel(this);
			actionPanel.getModel().setDirectory(fo);
			return true;
		}

		if (operation == Operation.OPEN_AS_ADMINISTRATOR) {
			runAsAdministrator(selectedFiles);
			return true;
		}

		if (operation == Operation.RESTART_AS_ADMINISTRATOR) {
			// Running as an applet, or a missing executable in the application directory, ends the
			// branch quietly; both cases still return true.
			if (getModel().getApp().isApplet()) {
				return true;
			}
			File exe = new File(IOUtils.getAppDirectory(), "AntCommanderPro.exe");
			if (!exe.exists()) {
				return true;
			}
			getModel().saveSettings(); // ensure everything is saved
			// Settings are saved before the launch, and the app exits only when runAsAdministrator
			// reports that it started the elevated copy.
			boolean ok = runAsAdministrator(VfsFileManager.toFileObject(exe));
			if (ok) {
				getModel().getApp().exit();
			}
			return true;
		}

		if (operation == Operation.TO_CREATION_DATE) {
			return applyCreationDate(selectedFiles);
		}

		if (operation == Operation.NEW_BOOKMARK_FILE) {
			// Refuses when the target directory can't be written or bookmarks are not allowed
			// there.
			if (!checkDirectoryWritable() || isBookmarkForbidden()) {
				return false;
			}
			String result = DialogUtils.showInputDialog(getModel(), ActionUtils.getActionPanel(this), "NewBookmarkFile", null, new Action[0]);
			if (StringUtils.isBlank(result)) {
				return false;
			}
			// The extension check ignores case: "Links" becomes "Links.bookmark", while
			// "A.BOOKMARK" is kept as typed.
			if (!result.toLowerCase().endsWith(".bookmark")) {
				result = result + ".bookmark";
			}
			FileObject bookmarkFile = getTargetFile().resolveFile(result);
			// An existing name aborts with FileAlreadyExistsException rather than overwriting it.
			if (bookmarkFile.exists()) {
				throw new FileAlreadyExistsException(result);
			}
			bookmarkFile.createFile();
			ViewPanel resultPanel = ActionUtils.getActionPanel(this);
			// The new file is opened as a bookmarkfile: folder only when the panel can show
			// directories; otherwise it is just created.
			if (resultPanel.getCapabilities().contains(ViewPanel.ViewCapability.ViewDirectory)) {
				String location = "bookmarkfile:" + bookmarkFile.getURI() + "!/";
				FileObject fo = VfsFileManager.resolveLocation(location, getModel());
				ActionUtils.getActionPanel(this).getModel().setDirectory(fo);
			}
			return true;
		}

		return true;
	}

	/**
	 * Nothing to do per file for this operation
	 *
	 */
	@Override
	public final boolean archiveEntry(FileObject source, FileQueue fq) throws IOException {
		return true;
	}

	/**
	 * Copies the first selected file to the clipboard: image-category formats as a decoded
	 * BufferedImage, other non-binary formats as UTF-8 text. Unknown formats and other binary
	 * formats only show a message and return false.
	 */
	private boolean copyContent(FileObject... selectedFiles) {
		FileObject file = selectedFiles[0];
		String fileName = FileObjectNames.getDecodedBaseName(file);
		FileFormat format = FileFormatRegistry.getInstance().getFormat(file);
		if (format == null) {
			DialogUtils.showMessage(getModel(), ActionUtils.getActionPanel(this), "CopyContentUnknown", new String[]{fileName});
			return false;
		}
		// The image test runs before the binary test, so image formats are copied even when they
		// are flagged binary.
		boolean image = "Image".equals(format.getCategory());
		if (image) {
			try (FileContent fileContent = file.getContent();
					InputStream input = fileContent.getInputStream()) {
				BufferedImage bi = ImageIO.read(input);
				TransferableUtils.copyToClipboard(bi);
				return true;
			} catch (IOException e) {
				LogManager.logError(e);
				DialogUtils.showMessage(getModel(), ActionUtils.getActionPanel(this), "CopyContentFailed", new String[]{fileName});
				return false;
			}
		}
		if (format.getBinary()) {
			DialogUtils.showMessage(getModel(), ActionUtils.getActionPanel(this), "CopyContentBinary", new String[]{fileName});
			return false;
		}
		// copy into String
		try {
			FileContent fileContent = file.getContent();
			// The whole content is read into memory as one UTF-8 string.
			String string = fileContent.getString(StandardCharsets.UTF_8);
			TransferableUtils.copyToClipboard(string);
			return true;
		} catch (IOException e) {
			LogManager.logError(e);
			DialogUtils.showMessage(getModel(), ActionUtils.getActionPanel(this), "CopyContentFailed", new String[]{fileName});
			return false;
		}
	}

	/**
	 * Starts the first file through PowerShell Start-Process with the RunAs verb, which asks
	 * Windows for elevation; returns false when there is no selection.
	 */
	private static boolean runAsAdministrator(FileObject... selectedFiles) throws Exception {
		if (selectedFiles.length == 0) {
			return false;
		}
		File file = VfsFileManager.toLocalFile(selectedFiles[0], false);
		// A null local file or a name not ending in ".exe" (in any case) returns false, so the
		// restart branch keeps the app running.
		if (file == null || !file.getName().toLowerCase().endsWith(".exe")) {
			LogManager.logInfo("Run as administrator are only for local .exe files");
			return false;
		}

		DesktopUtils.execute(file, new String[]{"powershell.exe", "Start-Process", file.getName(), "-verb", "RunAs"});
		return true;
	}

	/**
	 * Sets each local file's last-modified time to its creation time and returns true when at
	 * least one file changed.
	 */
	private boolean applyCreationDate(FileObject[] selectedFiles) throws Exception {
		if (!checkDirectoryWritable()) {
			return false;
		}
		boolean result = false;
		// creation date only for local files
		ViewPanel actionPanel = ActionUtils.getActionPanel(this);
		putValue("SourcePanel", actionPanel);
		// The panel's current directory must be local. Selected files are also checked one by one:
		// non-local ones are skipped, but their caches are still cleared.
		if (!(actionPanel.getModel().getDirectory().getFileSystem() instanceof LocalFileSystem)) {
			DialogUtils.showMessage(getModel(), actionPanel, "OnlyLocalFileSystem", new String[0]);
			return false;
		}
		for (FileObject fileObject : selectedFiles) {
			boolean modified = false;
			if (fileObject.getFileSystem() instanceof LocalFileSystem) {
				Path file = fileObject.getPath();
				BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
				FileTime creationTime = attrs.creationTime();
				FileTime currentModifiedTime = Files.getLastModifiedTime(file);
				// Files whose times already match are left alone, as are files with a creation
				// time of 86,400,000 ms (24 × 3600 × 1000) or less, so a zero creation time never
				// becomes the modified time.
				if (!currentModifiedTime.equals(creationTime) && creationTime.toMillis() > 24L * 3600L * 1000L) { // after 1970-01-02
					Files.setLastModifiedTime(file, creationTime);
					modified = true;
				}
			}
			result |= modified;
			// Caches are cleared for every selected file, whether it changed or not.
			FileObjectUtils.clearCaches(fileObject);
		}
		if (result) {
			// finish runs only when at least one file changed; the panel's folder is what changed.
			FileQueue queue = new FileQueue();
			queue.setSource(actionPanel.getModel().getDirectory());
			finish(queue);
		}
		return result;
	}
}
