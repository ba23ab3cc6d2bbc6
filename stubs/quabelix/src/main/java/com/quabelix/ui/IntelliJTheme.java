// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui;

import com.quabelix.io.IOUtils;
import com.quabelix.model.Model;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The editor colour theme that goes with the installed look and feel: the text of RSyntaxTextArea's
 * own "dark" theme on a dark look and feel, of its "idea" theme otherwise.
 */
public class IntelliJTheme {
	private final Model model;

	public IntelliJTheme(Model model) {
		this.model = model;
	}

	/** The theme's XML text; IOException when the editor library's themes are not on the class path. */
	public String intellijTheme() throws IOException {
		String name = "/org/fife/ui/rsyntaxtextarea/themes/" + (LookAndFeelManager.isDarkTheme() ? "dark.xml" : "idea.xml");
		InputStream in = IntelliJTheme.class.getResourceAsStream(name);
		if (in == null) {
			throw new FileNotFoundException(name + " (for " + model.getName() + ")");
		}
		return IOUtils.readFully(in);
	}
}
