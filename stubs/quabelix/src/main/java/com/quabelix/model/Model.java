// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.model;

import com.quabelix.io.IOUtils;
import com.quabelix.io.LogManager;
import com.quabelix.ui.Application;
import com.quabelix.ui.ApplicationActions;

import java.awt.Component;
import java.awt.Image;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Parameter store, resources and action context of an application (parent null) or of a part of
 * it, such as a panel (a child model named after its plug-in).
 * <p>
 * Parameters are strings: a missing one reads as "", setting null removes it, and every change
 * fires a PropertyChangeEvent named after the key. A value is looked up in the arguments given to
 * init, then in the settings, then in the default settings, then in the parent model. The
 * application model's settings are read from and saved to {@code <data dir>/<name>.properties};
 * a child model's settings start empty, and saving them writes its default settings file.
 * Default settings come from {@code <data dir>/<name>-defaults.properties} when that file exists,
 * else from the class-path resource {@code /<name>-defaults.properties}. Trees (Node&lt;String&gt;)
 * are stored flat in the same stores, as VectorProperties describes.</p>
 * <p>
 * Resource texts come from {@code /<name>.properties} on the class path, then from the parent
 * model, then from the framework's own {@code /com/quabelix/ui/Framework.properties}; a missing
 * text reads as "".</p>
 */
public class Model<T> {
	/** The application model, published at start-up. */
	public static Model FIRST_MODEL;

	private static final VectorProperties FRAMEWORK_RESOURCES = loadResource("/com/quabelix/ui/Framework.properties");

	private final Model parent;
	private final String name;
	private final VectorProperties arguments = new VectorProperties();
	private final VectorProperties settings = new VectorProperties();
	private final VectorProperties defaults;
	private final VectorProperties resources;
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	private ApplicationActions actionContext;
	private Application app;

	public Model(Model parent, String id) {
		this.parent = parent;
		this.name = id;
		this.resources = loadResource("/" + id + ".properties");
		File defaultFile = new File(IOUtils.getDataDirectory(this), id + "-defaults.properties");
		VectorProperties loaded = loadResource("/" + id + "-defaults.properties");
		if (defaultFile.isFile()) {
			loaded = new VectorProperties();
			try {
				loaded.load(defaultFile);
			} catch (IOException e) {
				LogManager.logError(e);
			}
		}
		this.defaults = loaded;
	}

	public String getName() {
		return name;
	}

	/** The parent model, null for the application model. */
	public Model getParent() {
		return parent;
	}

	/** The running application (the same for every model). */
	public Application getApp() {
		return parent == null ? app : parent.getApp();
	}

	/** Set by the application when it creates its model. */
	public void setApp(Application app) {
		this.app = app;
	}

	public void init() {
		init(new String[0]);
	}

	/**
	 * Reads the "key=value" arguments (a bare key means "true") and, for the application model,
	 * the saved settings.
	 */
	public void init(String[] args) {
		synchronized (this) {
			for (String arg : args) {
				int eq = arg.indexOf('=');
				arguments.put(eq < 0 ? arg : arg.substring(0, eq), eq < 0 ? "true" : arg.substring(eq + 1));
			}
			File file = getSettingsFile();
			if (parent == null && file.isFile()) {
				settings.clear();
				try {
					settings.load(file);
				} catch (IOException e) {
					LogManager.logError(e);
				}
			}
		}
	}

	/** The arguments given to init. */
	public VectorProperties getArguments() {
		return arguments;
	}

	/** The settings of this model (saved by saveSettings). */
	public VectorProperties getSettings() {
		return settings;
	}

	/** The arguments and settings of this model, settings last: what recreates it. */
	public synchronized VectorProperties getProperties() {
		VectorProperties properties = arguments.clone();
		properties.putAll(settings);
		return properties;
	}

	/**
	 * Writes the settings now: the application's to its settings file, a child model's over its
	 * default settings file.
	 */
	public void saveSettings() {
		try {
			if (parent == null) {
				VectorProperties copy;
				synchronized (this) {
					copy = settings.clone();
				}
				copy.save(getSettingsFile());
			} else {
				File file = getDefaultSettingFile();
				VectorProperties merged = new VectorProperties();
				merged.load(file);
				synchronized (this) {
					merged.putAll(settings);
				}
				merged.save(file);
			}
		} catch (IOException e) {
			LogManager.logError(e);
		}
	}

	private File getSettingsFile() {
		return new File(IOUtils.getDataDirectory(this), name + ".properties");
	}

	/**
	 * The file of this model's default settings in the data directory; made from the class-path
	 * defaults when it does not exist yet.
	 */
	public File getDefaultSettingFile() {
		File file = new File(IOUtils.getDataDirectory(this), name + "-defaults.properties");
		if (!file.isFile()) {
			try {
				defaults.save(file);
			} catch (IOException e) {
				LogManager.logError(e);
			}
		}
		return file;
	}

	/** The value, or "" (never null). */
	public String getParam(String key) {
		String value;
		synchronized (this) {
			value = arguments.get(key);
			if (value == null) {
				value = settings.get(key);
			}
			if (value == null) {
				value = defaults.get(key);
			}
		}
		if (value == null) {
			value = parent == null ? "" : parent.getParam(key);
		}
		return value;
	}

	/** The value, or {@code def} when it is unset or blank. */
	public String getParamOrDefault(String key, String def) {
		String value = getParam(key);
		return value.isBlank() ? def : value;
	}

	/** "true" or "yes" in any case is true; anything else, or no value, is false. */
	public boolean getBoolParam(String key) {
		return getBoolParam(key, false);
	}

	public boolean getBoolParam(String key, boolean def) {
		String value = getParam(key).trim();
		return value.isEmpty() ? def : value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
	}

	/** The value as a number, or {@code def} when it is unset or not a number. */
	public int getIntParam(String key, int def) {
		try {
			return Integer.parseInt(getParam(key).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Stores the value in the settings (null removes it) and fires a change named after the key. */
	public void setParam(String key, String value) {
		String old = getParam(key);
		synchronized (this) {
			arguments.remove(key);
			settings.setParam(key, value);
		}
		changeSupport.firePropertyChange(key, old, value);
	}

	/**
	 * The tree stored under {@code key} (looked up like a parameter); when there is none, a new
	 * empty node named {@code key} if {@code create}, else null. A key "N>S" gives the sub-node S
	 * of the tree N. The node is a copy: changes are kept with setParamNode.
	 */
	public Node<String> getParamNode(String key, boolean create) {
		Node<String> node = findParamNode(key);
		if (node == null && key.contains(">")) {
			Node<String> root = findParamNode(key.substring(0, key.indexOf('>')));
			List<String> path = Arrays.asList(key.substring(key.indexOf('>') + 1).split(">"));
			node = root == null ? null : root.findSubNode(path).orElse(null);
		}
		if (node == null && create) {
			node = new Node<>(key.contains(">") ? key.substring(key.lastIndexOf('>') + 1) : key);
		}
		return node;
	}

	private Node<String> findParamNode(String key) {
		synchronized (this) {
			for (VectorProperties store : new VectorProperties[] {arguments, settings, defaults}) {
				if (VectorProperties.hasNode(store, key)) {
					return VectorProperties.readNode(store, key);
				}
			}
		}
		return parent == null ? null : parent.findParamNode(key);
	}

	/**
	 * Stores the tree in the settings under its name, fires a change named after it and, when
	 * {@code save}, saves the settings.
	 */
	public void setParamNode(Node<String> node, boolean save) {
		synchronized (this) {
			VectorProperties.removeNode(arguments, node.getName());
			VectorProperties.removeNode(settings, node.getName());
			VectorProperties.writeNode(settings, node.getName(), node);
		}
		changeSupport.firePropertyChange(node.getName(), null, node);
		if (save) {
			saveSettings();
		}
	}

	public PropertyChangeSupport getChangeListener() {
		return changeSupport;
	}

	/** The resource text, or "" when there is none. */
	public String getRscString(String key) {
		String value = resources.get(key);
		if (value == null) {
			value = parent == null ? FRAMEWORK_RESOURCES.getParam(key) : parent.getRscString(key);
		}
		return value;
	}

	/** Text of {@code owner.getName() + "." + key} (of {@code key} when the owner has no name). */
	public String getRscString(Component owner, String key) {
		return getRscString(owner.getName() == null ? key : owner.getName() + "." + key);
	}

	/**
	 * The resource texts whose keys start with {@code prefix}, keyed by the rest of the key; this
	 * model's own texts win over its parent's and the framework's.
	 */
	public Map<String, String> getRscStrings(String prefix) {
		Map<String, String> texts = new LinkedHashMap<>();
		if (parent == null) {
			collect(FRAMEWORK_RESOURCES, prefix, texts);
		} else {
			texts.putAll(parent.getRscStrings(prefix));
		}
		collect(resources, prefix, texts);
		return texts;
	}

	private static void collect(VectorProperties from, String prefix, Map<String, String> to) {
		from.forEach((key, value) -> {
			if (key.startsWith(prefix)) {
				to.put(key.substring(prefix.length()), value);
			}
		});
	}

	/**
	 * The image named by the resource text of {@code key}, or by {@code key} itself, from the
	 * class path, scaled to {@code size} pixels high; null when there is no such image.
	 */
	public Icon getRscIcon(String key, int size) {
		String spec = getRscString(key);
		URL url = findImage(spec.isEmpty() ? key : spec);
		if (url == null) {
			return null;
		}
		ImageIcon icon = new ImageIcon(url);
		if (icon.getIconHeight() > 0 && icon.getIconHeight() != size) {
			int width = Math.max(1, icon.getIconWidth() * size / icon.getIconHeight());
			icon = new ImageIcon(icon.getImage().getScaledInstance(width, size, Image.SCALE_SMOOTH));
		}
		return icon;
	}

	/** The class-path image named {@code name} (absolute, or relative to the root), or null. */
	public static URL findImage(String name) {
		if (name == null || name.isBlank() || !name.matches(".*\\.(png|gif|jpg|jpeg)$")) {
			return null;
		}
		return Model.class.getResource(name.startsWith("/") ? name : "/" + name);
	}

	/** The actions of this model; a child model's context also finds its parent's actions. */
	public synchronized ApplicationActions getActionContext() {
		if (actionContext == null) {
			actionContext = new ApplicationActions(this);
			if (parent != null) {
				actionContext.getActionMap().setParent(parent.getActionContext().getActionMap());
			}
		}
		return actionContext;
	}

	private static VectorProperties loadResource(String resource) {
		VectorProperties properties = new VectorProperties();
		try (InputStream in = Model.class.getResourceAsStream(resource)) {
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			LogManager.logError(e);
		}
		return properties;
	}
}
