// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui;

import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.TextComponentUtils;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Dialogs whose words come from the resources of {@code key}: {@code Message.<key>.text} (the
 * message; {0}, {1} ... are replaced by the arguments; the key itself when there is no text),
 * {@code Message.<key>.title} (default: Application.FullName), {@code Message.<key>.kind}
 * (error, warning, question, info or plain) and the buttons: {@code Message.<key>.buttons}
 * (YesNo, YesNoCancel or OkCancel; OK alone when missing), or {@code Message.<key>.choices} /
 * {@code Message.<key>.options}, comma-separated names labelled by the resources
 * {@code Dialog.<name>.text}. All dialogs are modal.
 * <p>
 * showMessage returns the closed JOptionPane; its getValue() is the Integer of the standard button
 * pressed (JOptionPane.YES_OPTION ...), for "choices" the Integer index of the chosen name, for
 * "options" the chosen label, and null when the dialog was closed. Without a display no dialog is
 * shown and every dialog counts as closed/cancelled: value null, input null, text area an empty
 * list, OK/cancel false, check box null.</p>
 */
public final class DialogUtils {

	private DialogUtils() {
	}

	public static JOptionPane showMessage(Model model, String key, String... args) {
		return showMessage(model, null, key, args);
	}

	public static JOptionPane showMessage(Model model, Component parent, String key, String... args) {
		String text = text(model, key, args);
		List<String> choices = names(model, key, "choices");
		List<String> options = names(model, key, "options");
		List<String> names = choices.isEmpty() ? options : choices;
		List<String> labels = new ArrayList<>();
		for (String name : names) {
			String label = model.getRscString("Dialog." + name + ".text");
			labels.add(label.isEmpty() ? name : label);
		}
		int optionType = switch (model.getRscString("Message." + key + ".buttons")) {
			case "YesNo" -> JOptionPane.YES_NO_OPTION;
			case "YesNoCancel" -> JOptionPane.YES_NO_CANCEL_OPTION;
			case "OkCancel" -> JOptionPane.OK_CANCEL_OPTION;
			default -> JOptionPane.DEFAULT_OPTION;
		};
		int messageType = switch (model.getRscString("Message." + key + ".kind")) {
			case "error" -> JOptionPane.ERROR_MESSAGE;
			case "warning" -> JOptionPane.WARNING_MESSAGE;
			case "question" -> JOptionPane.QUESTION_MESSAGE;
			case "plain" -> JOptionPane.PLAIN_MESSAGE;
			case "info" -> JOptionPane.INFORMATION_MESSAGE;
			default -> optionType == JOptionPane.DEFAULT_OPTION && names.isEmpty() ? JOptionPane.INFORMATION_MESSAGE
					: JOptionPane.QUESTION_MESSAGE;
		};
		JOptionPane pane = new JOptionPane(text, messageType, optionType, null,
				labels.isEmpty() ? null : labels.toArray(), labels.isEmpty() ? null : labels.get(0));
		if (GraphicsEnvironment.isHeadless()) {
			LogManager.logInfo("No display for the message " + key + ": " + text);
			pane.setValue(null);
			return pane;
		}
		JDialog dialog = pane.createDialog(parent, title(model, key));
		dialog.setVisible(true);
		dialog.dispose();
		if (!choices.isEmpty() && pane.getValue() != null) {
			int index = labels.indexOf(pane.getValue());
			pane.setValue(index < 0 ? null : index);
		}
		return pane;
	}

	/**
	 * Asks for one line of text; returns it, or null when cancelled. The field is filled from the
	 * parameter {@code TextField.<key>.Value}; {@code validator} maps the text to the resource key
	 * of an error ("" when valid), shown while it applies (OK disabled); extra actions show as
	 * check boxes (toggle actions) or buttons.
	 */
	public static String showInputDialog(Model model, Component parent, String key, Function<String, String> validator,
			Action... extraActions) {
		return showInputDialog(model, parent, key, validator, extraActions, null);
	}

	/** As showInputDialog; {@code argument} fills the placeholder {0} of the message. */
	public static String showInputDialog(Model model, Component parent, String key, Function<String, String> validator,
			Action[] extraActions, String argument) {
		JPanel panel = new JPanel(new MigLayout("fillx, wrap 1"));
		panel.add(new JLabel(text(model, key, argument)));
		AdvancedTextField field = new AdvancedTextField(model, key);
		field.setText(model.getParam("TextField." + key + ".Value"));
		field.selectAll();
		panel.add(field, "growx, w 360::");
		addExtraActions(panel, extraActions);
		if (validator != null) {
			TextComponentUtils.link(field, text -> validate(model, panel, validator.apply(text)));
			validate(model, panel, validator.apply(field.getText()));
		}
		TextComponentUtils.acceptOnEnter(field, panel);
		if (!showPanel(model, parent, key, panel, field)) {
			return null;
		}
		field.addTextToHistory();
		return field.getText();
	}

	public static String showInputDialog(Model model, String key, Function<String, String> validator) {
		return showInputDialog(model, null, key, validator, new Action[0], null);
	}

	private static void validate(Model model, JComponent panel, String errorKey) {
		boolean valid = errorKey == null || errorKey.isEmpty();
		String error = valid ? "" : model.getRscString(errorKey);
		panel.putClientProperty("Window.FormErrors", valid ? null : List.of(error.isEmpty() ? errorKey : error));
		panel.firePropertyChange("Window.ValidForm", !valid, valid);
	}

	/**
	 * Asks for lines of text; returns the non-blank lines, or an empty list when cancelled. The
	 * text starts as {@code initial}, else the parameter {@code TextArea.<key>.DefaultValue}.
	 */
	public static List<String> showTextAreaDialog(Model model, Component parent, String key, String initial, Action[] extraActions) {
		return showTextAreaDialog(model, parent, key, initial, extraActions, null);
	}

	/** As showTextAreaDialog; {@code argument} fills the placeholder {0} of the message. */
	public static List<String> showTextAreaDialog(Model model, Component parent, String key, String initial,
			Action[] extraActions, String argument) {
		JPanel panel = new JPanel(new MigLayout("fill, wrap 1"));
		panel.add(new JLabel(text(model, key, argument)));
		JTextArea area = new JTextArea(initial != null ? initial : model.getParam("TextArea." + key + ".DefaultValue"), 12, 50);
		TextComponentUtils.addUndoRedoCapability(area);
		panel.add(new JScrollPane(area), "grow, push");
		addExtraActions(panel, extraActions);
		List<String> lines = new ArrayList<>();
		if (showPanel(model, parent, key, panel, area)) {
			Arrays.stream(area.getText().split("\\R")).filter(line -> !line.isBlank()).forEach(lines::add);
		}
		return lines;
	}

	public static List<String> showTextAreaDialog(Model model, String key, String initial, Action[] extraActions) {
		return showTextAreaDialog(model, null, key, initial, extraActions, null);
	}

	/** Shows the texts and components one below the other with OK and Cancel; true on OK. */
	public static boolean showOkCancelDialog(Component parent, String title, Object... components) {
		if (GraphicsEnvironment.isHeadless()) {
			LogManager.logInfo("No display for the dialog " + title);
			return false;
		}
		return JOptionPane.showConfirmDialog(parent, components, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
	}

	/**
	 * Shows the message of {@code key} with a check box (labelled {@code Message.<key>.checkbox})
	 * for the boolean parameter {@code key}; on OK the parameter takes the check box state, which is
	 * returned; null when cancelled.
	 */
	public static Boolean showCheckboxDialog(Model model, Component parent, String key) {
		JCheckBox box = new JCheckBox(model.getRscString("Message." + key + ".checkbox"), model.getBoolParam(key));
		if (GraphicsEnvironment.isHeadless()) {
			LogManager.logInfo("No display for the dialog " + key);
			return null;
		}
		int result = JOptionPane.showConfirmDialog(parent, new Object[] {text(model, key), box}, title(model, key),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (result != JOptionPane.OK_OPTION) {
			return null;
		}
		model.setParam(key, String.valueOf(box.isSelected()));
		return box.isSelected();
	}

	private static boolean showPanel(Model model, Component parent, String key, JComponent panel, JComponent focus) {
		panel.setName(key);
		panel.putClientProperty("Window.Title", title(model, key));
		panel.putClientProperty("Window.DefaultFocus", focus);
		panel.putClientProperty("Window.RememberPopupsPositionAndSize", Boolean.FALSE);
		return WindowUtils.show(model, panel, parent == null ? null : SwingUtilities.getWindowAncestor(parent));
	}

	private static void addExtraActions(JPanel panel, Action[] extraActions) {
		if (extraActions == null) {
			return;
		}
		for (Action action : extraActions) {
			AbstractButton button = action.getValue(Action.SELECTED_KEY) != null ? new JCheckBox(action) : new JButton(action);
			panel.add(button);
		}
	}

	private static String title(Model model, String key) {
		String title = model.getRscString("Message." + key + ".title");
		return title.isEmpty() ? model.getRscString("Application.FullName") : title;
	}

	private static List<String> names(Model model, String key, String kind) {
		String list = model.getRscString("Message." + key + "." + kind);
		List<String> names = new ArrayList<>();
		for (String name : list.split(",")) {
			if (!name.isBlank()) {
				names.add(name.trim());
			}
		}
		return names;
	}

	/** The message of {@code key} with {0}, {1} ... replaced by the arguments. */
	private static String text(Model model, String key, String... args) {
		String text = model.getRscString("Message." + key + ".text");
		if (text.isEmpty()) {
			text = key;
		}
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				text = text.replace("{" + i + "}", args[i] == null ? "" : args[i]);
			}
		}
		return text;
	}
}
