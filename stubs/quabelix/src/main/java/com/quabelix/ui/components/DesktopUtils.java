// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components;

import com.quabelix.io.LogManager;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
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

	/** Moves the file to the trash; true when done (false where there is no trash support). */
	public static boolean moveToTrash(File f) {
		if (!supports(Desktop.Action.MOVE_TO_TRASH)) {
			LogManager.logInfo("No trash to move " + f + " to");
			return false;
		}
		try {
			return Desktop.getDesktop().moveToTrash(f);
		} catch (Exception e) {
			LogManager.logError(e);
			return false;
		}
	}
}
