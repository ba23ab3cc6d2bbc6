// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.actions;

import com.quabelix.io.LogManager;
import com.quabelix.model.Model;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * Base of the named actions. The constructor reads the action's values from the resources
 * {@code Action.<id>.<Key>} of its model: "text" is the name (the id when missing), "tooltip"
 * the short description, "accelerator" the key stroke (overridden by the parameter
 * {@code Shortcut.<id>} that ChangeShortcutAction saves), "icon" the small icon (a class-path
 * image name, or a font icon spec drawn by jiconfont's IconFactory when that is on the class
 * path), and every other key is put as a value of that name ("Category" is "Other"
 * when missing). It then registers the action under its id (value DEFAULT) in the model's action
 * context.
 * <p>
 * The id may also be a spec {@code Key=Value,Key2="v,w"} (values with ',' or '"' in double
 * quotes, inner '"' doubled) whose pairs become values; its "Default" key gives the id, and an
 * action from a spec without one is not registered.</p>
 */
public abstract class DefaultAction extends AbstractAction {
	/** The last action performed with success, for RepeatAction. */
	static DefaultAction lastPerformed;

	private final Model<?> model;
	private ActionEvent actionEvent;

	public DefaultAction(Model model, String id) {
		this.model = model;
		init(id);
		Object registeredId = getValue(DEFAULT);
		if (model != null && registeredId != null) {
			model.getActionContext().addAction((String) registeredId, this);
		}
	}

	/** Sets the id (or the values of a spec) and reads the resources of the id. */
	protected void init(String id) {
		if (id.contains("=")) {
			for (String[] pair : parseSpec(id)) {
				putValue(pair[0], pair[1]);
			}
			if (getValue(DEFAULT) != null) {
				loadResources((String) getValue(DEFAULT));
			}
		} else {
			putValue(DEFAULT, id);
			loadResources(id);
		}
	}

	private void loadResources(String id) {
		Map<String, String> values = model == null ? Map.of() : model.getRscStrings("Action." + id + ".");
		values.forEach((key, value) -> {
			switch (key) {
				case "text" -> putValue(NAME, value);
				case "tooltip" -> putValue(SHORT_DESCRIPTION, value);
				case "accelerator" -> putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(value));
				case "icon" -> {
					Icon icon = icon(value);
					if (icon != null) {
						putValue(SMALL_ICON, icon);
					}
				}
				default -> putValue(key, value);
			}
		});
		if (getValue(NAME) == null) {
			putValue(NAME, id);
		}
		if (getValue("Category") == null) {
			putValue("Category", "Other");
		}
		String shortcut = model == null ? "" : model.getParam("Shortcut." + id);
		if (!shortcut.isEmpty()) {
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(shortcut));
		}
	}

	/**
	 * The icon of a class-path image name, else of a font icon spec ("FontAwesomeSolid5.X|opts")
	 * drawn 16 pixels high by jiconfont's IconFactory when that is on the class path; null when
	 * neither gives one.
	 */
	private static Icon icon(String spec) {
		URL image = Model.findImage(spec);
		if (image != null) {
			return new ImageIcon(image);
		}
		try {
			Object built = Class.forName("jiconfont.swing.IconFactory")
					.getMethod("buildFontImage", String.class, float.class, double[].class).invoke(null, spec, 16f, null);
			return built instanceof Image ? new ImageIcon((Image) built) : null;
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			return null;
		}
	}

	/** The pairs of {@code Key=Value,Key2="v,w"}. */
	private static List<String[]> parseSpec(String spec) {
		List<String[]> pairs = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i <= spec.length(); i++) {
			char c = i < spec.length() ? spec.charAt(i) : ',';
			if (c == '"' && quoted && i + 1 < spec.length() && spec.charAt(i + 1) == '"') {
				current.append('"');
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				String pair = current.toString().trim();
				if (!pair.isEmpty()) {
					int eq = pair.indexOf('=');
					pairs.add(eq < 0 ? new String[] {pair, ""} : new String[] {pair.substring(0, eq).trim(), pair.substring(eq + 1)});
				}
				current.setLength(0);
			} else {
				current.append(c);
			}
		}
		return pairs;
	}

	public Model<?> getModel() {
		return model;
	}

	/** The event of the last actionPerformed (may be null). */
	public ActionEvent getActionEvent() {
		return actionEvent;
	}

	/** True when the value {@code key} is Boolean.TRUE or the text "true" (any case). */
	protected boolean isTrue(String key) {
		Object value = getValue(key);
		return Boolean.TRUE.equals(value) || (value instanceof String && ((String) value).equalsIgnoreCase("true"));
	}

	/** The value {@code key}, or {@code def} when absent. */
	public Object getValue(String key, Object def) {
		Object value = getValue(key);
		return value == null ? def : value;
	}

	/** The resource text {@code Action.<id>.<key>}. */
	protected String getText(String key) {
		return model.getRscString("Action." + getValue(DEFAULT) + "." + key);
	}

	/** The action body; returns whether it succeeded. */
	protected abstract boolean perform(ActionEvent e) throws Exception;

	/** Called after perform with its result; fires "performed". */
	protected void afterAction(ActionEvent e, boolean success) {
		firePropertyChange("performed", !success, success);
	}

	/** Remembers the event (null accepted), runs perform, shows its exception if any, then afterAction. */
	@Override
	public void actionPerformed(ActionEvent e) {
		actionEvent = e;
		boolean success = false;
		try {
			success = perform(e);
		} catch (Exception ex) {
			LogManager.showError(model, ex);
		}
		if (success && !(this instanceof RepeatAction)) {
			lastPerformed = this;
		}
		afterAction(e, success);
	}
}
