// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.appletrunner;

import com.quabelix.model.Model;
import com.quabelix.util.StringUtils;

import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Which applet opens which file extension: the parameter {@code AppletFileHandlers}
 * ("ext=applet;ext=applet", edited in FileOpeningPanel). No applet is installed with this
 * stand-in, so the list is empty unless the user fills it.
 */
public final class FileHandler {
	private static final Map<Model, FileHandler> INSTANCES = new WeakHashMap<>();
	private final Model model;

	private FileHandler(Model model) {
		this.model = model;
	}

	public static synchronized FileHandler getInstance(Model model) {
		return INSTANCES.computeIfAbsent(model, FileHandler::new);
	}

	/** The applet for the URL's extension, or "" when there is none. */
	public String getAppletForExtension(URL url) {
		String path = url.getPath();
		String extension = path.contains(".") ? path.substring(path.lastIndexOf('.') + 1).toLowerCase() : "";
		return StringUtils.toMap(model.getParam("AppletFileHandlers"), ';').getOrDefault(extension, "");
	}
}
