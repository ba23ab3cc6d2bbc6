// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components;

import com.quabelix.io.LogManager;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Desktop integration through java.awt.Desktop. Where the platform does not support an operation
 * (e.g. no desktop session), it is logged and reported as not done; nothing throws.
 */
public final class DesktopUtils {

	private DesktopUtils() {
	}

	private static boolean supports(Desktop.Action action) {
		try {
			return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Opens the file with the system's application for it; true when that was done. */
	public static boolean open(File f) {
		if (!supports(Desktop.Action.OPEN)) {
			LogManager.logInfo("No desktop to open " + f);
			return false;
		}
		try {
			Desktop.getDesktop().open(f);
			return true;
		} catch (Exception e) {
			LogManager.logError(e);
			return false;
		}
	}

	/** Opens the address in the browser. */
	public static void browse(String url) {
		if (!supports(Desktop.Action.BROWSE)) {
			LogManager.logInfo("No browser to open " + url);
			return;
		}
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			LogManager.logError(e);
		}
	}

	/** Starts the program {@code f} with the arguments, in its folder, without waiting for it. */
	public static void execute(File f, String[] args) {
		List<String> command = new ArrayList<>();
		command.add(f.getAbsolutePath());
		if (args != null) {
			command.addAll(List.of(args));
		}
		try {
			new ProcessBuilder(command).directory(f.getAbsoluteFile().getParentFile()).inheritIO().start();
		} catch (Exception e) {
			LogManager.logError(e);
		}
	}

	/** Shows the file in the system's file manager (opens its folder where selecting it is not supported). */
	public static void explore(File f) {
		if (supports(Desktop.Action.BROWSE_FILE_DIR)) {
			try {
				Desktop.getDesktop().browseFileDirectory(f);
				return;
			} catch (Exception e) {
				LogManager.logError(e);
			}
		}
		open(f.isDirectory() ? f : f.getAbsoluteFile().getParentFile());
	}

	/**
	 * Moves the file to the trash; true when done. Without desktop trash support (Linux), it goes to the
	 * freedesktop trash: $XDG_DATA_HOME/Trash (else ~/.local/share/Trash), files/ plus info/&lt;name&gt;.trashinfo.
	 */
	public static boolean moveToTrash(File f) {
		try {
			if (supports(Desktop.Action.MOVE_TO_TRASH)) {
				return Desktop.getDesktop().moveToTrash(f);
			}
			if (!f.exists() && !Files.isSymbolicLink(f.toPath())) {
				return false;
			}
			String dataHome = System.getenv("XDG_DATA_HOME");
			Path trash = dataHome != null && !dataHome.isEmpty() ? Path.of(dataHome, "Trash")
					: Path.of(System.getProperty("user.home"), ".local", "share", "Trash");
			Path files = Files.createDirectories(trash.resolve("files"));
			Path info = Files.createDirectories(trash.resolve("info"));
			String name = f.getName();
			int dot = name.lastIndexOf('.');
			String base = dot > 0 ? name.substring(0, dot) : name;
			String ext = dot > 0 ? name.substring(dot) : "";
			Path infoFile = info.resolve(name + ".trashinfo");
			for (int i = 2; ; i++) {
				if (!Files.exists(files.resolve(name), LinkOption.NOFOLLOW_LINKS)) {
					try {
						// Claims the name: creating the info file fails when the name is taken.
						Files.createFile(infoFile);
						break;
					} catch (FileAlreadyExistsException e) {
						// taken, try the next name
					}
				}
				name = base + "." + i + ext;
				infoFile = info.resolve(name + ".trashinfo");
			}
			String path = new URI(null, null, f.getAbsolutePath(), null).toASCIIString();
			Files.writeString(infoFile, "[Trash Info]\nPath=" + path + "\nDeletionDate="
					+ LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS) + "\n");
			try {
				Files.move(f.toPath(), files.resolve(name));
			} catch (IOException e) {
				Files.deleteIfExists(infoFile);
				throw e;
			}
			return true;
		} catch (Exception e) {
			LogManager.logError(e);
			return false;
		}
	}
}
