// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.io;

import com.quabelix.model.Model;

import java.io.File;

/** File helpers. */
public final class IOUtils {

	private IOUtils() {
	}

	/** The folder {@code ~/.<application name>} that holds the application's settings and data. */
	public static File getDataDirectory(Model model) {
		File dir = new File(System.getProperty("user.home"), "." + model.getName());
		dir.mkdirs();
		return dir;
	}
}
