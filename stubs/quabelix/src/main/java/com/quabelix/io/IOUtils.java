// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.io;

import com.quabelix.model.Model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * File helpers and the program's folders: the home folder (user.home), the installation folder
 * (system property app.dir, else the working folder), the data folder {@code ~/.<application>}
 * shared by the application model and its child models, and a temporary folder per application.
 */
public final class IOUtils {

	private IOUtils() {
	}

	public static File getHome() {
		return new File(System.getProperty("user.home"));
	}

	/** The installation folder: the system property app.dir, else the working folder. */
	public static File getAppDirectory() {
		return new File(System.getProperty("app.dir", System.getProperty("user.dir")));
	}

	/** The data folder of the application the model belongs to. */
	public static File getDataDirectory(Model model) {
		Model root = model;
		while (root.getParent() != null) {
			root = root.getParent();
		}
		return getDataDirectory(root.getName());
	}

	/** The folder {@code ~/.<appName>}, created when missing. */
	public static File getDataDirectory(String appName) {
		File dir = new File(getHome(), "." + appName);
		dir.mkdirs();
		return dir;
	}

	/** {@code <java.io.tmpdir>/<application>}, created when missing. */
	public static File getTempDirectory(Model model) {
		File dir = new File(System.getProperty("java.io.tmpdir"), getDataDirectory(model).getName().substring(1));
		dir.mkdirs();
		return dir;
	}

	/** A new empty file in the temporary folder, deleted when the program ends. */
	public static File createTempFile(Model model, String prefix, String suffix) throws IOException {
		File file = File.createTempFile(prefix, suffix, getTempDirectory(model));
		file.deleteOnExit();
		return file;
	}

	/** {@code s} with the characters no file system accepts in a name (and control characters) replaced by '_'. */
	public static String toFileName(String s) {
		return s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
	}

	/** The executable {@code exe} in a folder of the PATH, or null. */
	public static File findInPath(String exe) {
		String path = System.getenv("PATH");
		if (path == null) {
			return null;
		}
		for (String dir : path.split(File.pathSeparator)) {
			File file = new File(dir, exe);
			if (file.isFile() && file.canExecute()) {
				return file;
			}
		}
		return null;
	}

	/**
	 * Deletes the folder's content and, unless {@code keepDirectory}, the folder; returns whether
	 * everything went.
	 */
	public static boolean deleteDirectory(File dir, boolean keepDirectory) {
		boolean deleted = true;
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory() && !java.nio.file.Files.isSymbolicLink(child.toPath())) {
					deleted &= deleteDirectory(child, false);
				} else {
					deleted &= child.delete();
				}
			}
		}
		if (!keepDirectory) {
			deleted &= dir.delete();
		}
		return deleted;
	}

	/** The stream's content as UTF-8 text; the stream is closed. */
	public static String readFully(InputStream in) throws IOException {
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static String readFile(File f) throws IOException {
		return readFully(new FileInputStream(f));
	}

	/** Copies {@code in} to {@code out} and closes both. */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		try (in; out) {
			in.transferTo(out);
		}
	}

	/**
	 * Watches the folders of {@code files} (a folder is watched itself) and reports, on the event
	 * thread, each changed, added or deleted file; a watched plain file reports only its own
	 * changes. Closing the returned service stops the watch.
	 */
	public static WatchService monitorFiles(List<File> files, Consumer<File> onModify, Consumer<File> onAdd,
			Consumer<File> onDelete) throws IOException {
		WatchService service = FileSystems.getDefault().newWatchService();
		Set<Path> watchedFiles = new HashSet<>();
		Set<Path> watchedDirs = new HashSet<>();
		for (File file : files) {
			Path dir = file.isDirectory() ? file.toPath() : file.getAbsoluteFile().getParentFile().toPath();
			if (file.isDirectory()) {
				watchedDirs.add(dir);
			} else {
				watchedFiles.add(file.getAbsoluteFile().toPath());
			}
			dir.register(service, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
					StandardWatchEventKinds.ENTRY_MODIFY);
		}
		Thread watcher = new Thread(() -> {
			try {
				while (true) {
					WatchKey key = service.take();
					Path dir = (Path) key.watchable();
					for (WatchEvent<?> event : key.pollEvents()) {
						if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
							continue;
						}
						Path changed = dir.resolve((Path) event.context());
						if (!watchedDirs.contains(dir) && !watchedFiles.contains(changed)) {
							continue;
						}
						Consumer<File> consumer = event.kind() == StandardWatchEventKinds.ENTRY_CREATE ? onAdd
								: event.kind() == StandardWatchEventKinds.ENTRY_DELETE ? onDelete : onModify;
						SwingUtilities.invokeLater(() -> consumer.accept(changed.toFile()));
					}
					key.reset();
				}
			} catch (InterruptedException | java.nio.file.ClosedWatchServiceException e) {
				// closed: the watch ends
			}
		}, "File monitor");
		watcher.setDaemon(true);
		watcher.start();
		return service;
	}
}
