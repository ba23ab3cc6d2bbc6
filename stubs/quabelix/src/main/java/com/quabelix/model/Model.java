// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.model;

import com.quabelix.io.IOUtils;
import com.quabelix.io.LogManager;
import com.quabelix.ui.ApplicationActions;

import java.awt.Component;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parameter store, resources and action context of an application (or of a part of it).
 * <p>
 * Parameters are strings: a missing one reads as "", setting null removes it, and every change
 * fires a PropertyChangeEvent named after the key. They are read from the command-line arguments
 * first, then from the settings saved in the data directory, then from the default settings
 * resource {@code /<name>-defaults.properties}, then from the parent model. Resource texts come
 * from {@code /<name>.properties} on the class path, then from the parent, then from the
 * framework's own {@code /com/quabelix/ui/Framework.properties}; a missing text reads as "".</p>
 */
public class Model<T> {
	/** The application model, published at start-up. */
	public static Model FIRST_MODEL;

	private static final Properties FRAMEWORK_RESOURCES = load("/com/quabelix/ui/Framework.properties");

	private final Model parent;
	private final String name;
	private final Map<String, String> arguments = new ConcurrentHashMap<>();
	private final Properties settings = new Properties();
	private final Properties defaults;
	private final Properties resources;
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	private ApplicationActions actionContext;

	public Model(Model parent, String id) {
		this.parent = parent;
		this.name = id;
		this.defaults = load("/" + id + "-defaults.properties");
		this.resources = load("/" + id + ".properties");
	}

	public String getName() {
		return name;
	}

	/** Reads the "key=value" arguments (a bare key means "true") and the saved settings. */
	public void init(String[] args) {
		for (String arg : args) {
			int eq = arg.indexOf('=');
			arguments.put(eq < 0 ? arg : arg.substring(0, eq), eq < 0 ? "true" : arg.substring(eq + 1));
		}
		File file = getSettingsFile();
		if (file.isFile()) {
			try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				settings.load(reader);
			} catch (IOException e) {
				LogManager.logError(e);
			}
		}
	}

	/** Writes the settings to the data directory now. */
	public void saveSettings() {
		File file = getSettingsFile();
		file.getParentFile().mkdirs();
		try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			settings.store(writer, name + " settings");
		} catch (IOException e) {
			LogManager.logError(e);
		}
	}

	private File getSettingsFile() {
		return new File(IOUtils.getDataDirectory(this), name + ".properties");
	}

	public String getParam(String key) {
		String value = arguments.get(key);
		if (value == null) {
			value = settings.getProperty(key, defaults.getProperty(key));
		}
		if (value == null) {
			value = parent == null ? "" : parent.getParam(key);
		}
		return value;
	}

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

	/** Stores the value (null removes it) and fires a change named after the key. */
	public void setParam(String key, String value) {
		String old = getParam(key);
		arguments.remove(key);
		if (value == null) {
			settings.remove(key);
		} else {
			settings.setProperty(key, value);
		}
		changeSupport.firePropertyChange(key, old, value);
	}

	public PropertyChangeSupport getChangeListener() {
		return changeSupport;
	}

	public String getRscString(String key) {
		String value = resources.getProperty(key);
		if (value == null) {
			value = parent == null ? FRAMEWORK_RESOURCES.getProperty(key, "") : parent.getRscString(key);
		}
		return value;
	}

	/** Text of {@code owner.getName() + "." + key}. */
	public String getRscString(Component owner, String key) {
		return getRscString(owner.getName() + "." + key);
	}

	public ApplicationActions getActionContext() {
		if (actionContext == null) {
			actionContext = new ApplicationActions(this);
		}
		return actionContext;
	}

	private static Properties load(String resource) {
		Properties properties = new Properties();
		try (InputStream in = Model.class.getResourceAsStream(resource)) {
			if (in != null) {
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			LogManager.logError(e);
		}
		return properties;
	}
}
