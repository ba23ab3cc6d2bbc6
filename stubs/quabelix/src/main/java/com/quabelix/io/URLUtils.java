// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

/** URL helpers. */
public final class URLUtils {

	private URLUtils() {
	}

	/** The resource {@code name} beside {@code base}, else at the class-path root; null when absent. */
	public static URL getURLResource(String name, Class<?> base) {
		URL url = base.getResource(name);
		return url != null ? url : base.getResource("/" + name);
	}

	/** The content at the URL as UTF-8 text. */
	public static String readUrl(URL url) throws IOException {
		if (url == null) {
			throw new FileNotFoundException("No resource");
		}
		return IOUtils.readFully(url.openStream());
	}
}
