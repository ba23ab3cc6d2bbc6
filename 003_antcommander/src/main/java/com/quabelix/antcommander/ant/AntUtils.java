package com.quabelix.antcommander.ant;

import com.quabelix.util.NoObfuscation;

import java.awt.Desktop;
import java.io.File;
import java.text.NumberFormat;
import java.util.Vector;

import org.apache.tools.ant.taskdefs.Execute;

/**
 * Utility classes for Ant
 *
 */
@NoObfuscation
public class AntUtils {

	private AntUtils() {
	}

	/**
	 * Count the number of files
	 * 
	 * @param files array of files to count
	 * @return the string format of the number
	 */
	public static String getFilesCount(File[] files) {
		return NumberFormat.getInstance().format(files.length);
	}

	/**
	 * Count the size of the files
	 * 
	 * @param files array of files to count
	 * @return the string format of the number
	 */
	public static String getFilesSize(File[] files) {
		long total = 0;
		for (int i = 0; i < files.length; i++) {
			total += files[i].length();
		}
		return NumberFormat.getInstance().format(total);
	}

	/**
	 * If the name of a file ends with "/**", strip the "/**" part of the last
	 * directory. So, from: /tmp/folder/** you get: /tmp/folder
	 */
	public static String stripStars(String directory) {
		String newDir = directory;
		if (directory.indexOf(" ") == -1 && directory.endsWith("/**")) {
			newDir = directory.substring(0, directory.length() - 3);
		} else if (directory.startsWith("\"") && directory.endsWith("/**\"")) {
			newDir = directory.substring(1, directory.length() - 4);
		}
		return newDir;
	}

	/**
	 * If the name of an app ends with "app/**", strip the "/**" part of the last
	 * directory. So, from: /Applications/App.app/** you get:
	 * /Applications/App.app
	 */
	public static String stripApps(String appDir) {
		return appDir.replaceAll("\\.app/\\*\\*", ".app").replaceAll(" ", "?");
	}

	/**
	 * Return true if a file can be opened.
	 */
	public static boolean canOpen() {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			return true;
		}
		return false;
	}

	/**
	 * Open a file using the default application.
	 */
	public static void open(File[] files) throws Exception {
		boolean openCommand = (new File("/usr/bin/open")).exists();
		Desktop desktop = Desktop.getDesktop();
		Runtime runtime = Runtime.getRuntime();
		for (File file : files) {
			if (file.exists()) {
				if (openCommand) {
					runtime.exec(new String[]{"/usr/bin/open", file.getAbsolutePath()});
				} else {
					desktop.open(file);
				}
			} else {
				System.err.println("Failed to open file " + file.getAbsolutePath());
			}
		}
	}

	/**
	 * Print a file using the default application.
	 */
	public static void print(File[] files) throws Exception {
		Desktop desktop = Desktop.getDesktop();
		for (File file : files) {
			desktop.print(file);
		}
	}

	/**
	 * Edit a file using the default application.
	 */
	public static void edit(File[] files) throws Exception {
		Desktop desktop = Desktop.getDesktop();
		for (File file : files) {
			desktop.edit(file);
		}
	}

	/**
	 * Move the files to a subdirectory.
	 */
	public static void moveToSubDir(File[] files) throws Exception {
		for (File file : files) {
			if (!file.isDirectory()) {
				String fileName = file.getName();
				String newName = file.getName();
				if (newName.lastIndexOf(".") > 0) {
					newName = newName.substring(0, newName.lastIndexOf("."));
				}
				newName = newName.replace("-", " ").replace("_", " ");
				// Upper case the first letter
				char[] stringArray = newName.toCharArray();
				boolean foundAnyLetter = false;
				for (int j = 0; j < stringArray.length; j++) {
					if (!foundAnyLetter && Character.isLetter(stringArray[j])) {
						stringArray[j] = Character.toUpperCase(stringArray[j]);
						foundAnyLetter = true;
					} else if (Character.isWhitespace(stringArray[j]) || stringArray[j] == '.' || stringArray[j] == '\'') {
						foundAnyLetter = false;
					}
				}
				newName = String.valueOf(stringArray);
				File newDirectory = new File(file.getParentFile(), newName);
				if (!newDirectory.exists()) {
					newDirectory.mkdir();
				}
				if (newDirectory.isDirectory()) {
					file.renameTo(new File(newDirectory, fileName));
				}
			}
		}
	}

	/**
	 * Rename files that doesn't have their parent directory name.
	 */
	public static void renameFromParentDir(File[] files) throws Exception {
		int num = 1;
		for (File file : files) {
			if (file.isDirectory()) {
				// Go in sub-directories
				File[] subFiles = file.listFiles();
				if (subFiles != null) {
					renameFromParentDir(subFiles);
				}
			} else {
				String parentDirName = file.getParentFile().getName();
				String extension = file.getName().indexOf(".") > 0 ? file.getName().substring(file.getName().lastIndexOf(".")) : "";
				if (!file.getName().contains(parentDirName)) {
					File newFile = new File(file.getParentFile(), parentDirName + "-" + num + extension);
					boolean newFileExists = newFile.exists();
					while (newFileExists) {
						num++;
						newFile = new File(file.getParentFile(), parentDirName + "-" + num + extension);
						newFileExists = newFile.exists();
					}
					file.renameTo(newFile);
				}
			}
		}
	}

	/**
	 * Returns the current OS environment variables.
	 */
	public static Vector getProcEnvironment() {
		return Execute.getProcEnvironment();
	}

}
