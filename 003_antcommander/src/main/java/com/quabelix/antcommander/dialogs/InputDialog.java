/*
 * Builds a dialog form with one row per InputField and hands back the entered values after
 * confirmation. When the dialog comes from a DialogInputTask, a field is shown only if its
 * if/unless conditions pass against the task's project properties. The field type picks the
 * widget. Each input widget, or a ButtonGroup for choice fields, goes into componentList in build
 * order. onConfirm walks that list and fills the values table, also storing choice, list, combo
 * and checkbox results as model params. getFieldValue reads those params back as preselections the
 * next time a dialog is built, so closeWindow and getValue only return data after onConfirm has
 * run.
 */
package com.quabelix.antcommander.dialogs;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.ant.DialogInputTask;
import com.quabelix.antcommander.ant.InputField;
import com.quabelix.antcommander.browse.BaseDialogPanel;
import com.quabelix.antcommander.browse.PathCompletionAction;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.io.IOUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import org.apache.commons.vfs2.FileObject;

/**
 * Dialog showing the input fields of a DialogInputTask or of the given fields.
 */
public final class InputDialog extends BaseDialogPanel {

	/**
	 * Filled only by onConfirm and keyed by each field's property name. Choice, list and combo
	 * fields also get a "<name>.index" entry holding an Integer.
	 */
	private Hashtable values = new Hashtable();
	/**
	 * Holds labels too. They are never given a name, so onConfirm skips them.
	 */
	private Vector componentList = new Vector();
	/**
	 * Null when the dialog is built from bare fields, which turns off the if/unless checks in
	 * buildFields.
	 */
	private DialogInputTask task;
	private InputField[] fields;

	public InputDialog(Model model, DialogInputTask task) {
		super(model, task.getName());
		this.task = task;
		fields = (InputField[]) task.getInputs().toArray(new InputField[(task.getInputs().size())]);
		buildFields();
	}

	public InputDialog(Model model, String title, InputField... fields) {
		super(model, title);
		this.fields = fields;
		buildFields();
	}

	private void buildFields() {
		for (InputField field : fields) {
			if (task != null) {
				// An empty or missing "if" means no condition. Otherwise the field is shown only
				// when that project property is set, and the "unless" check below hides it when
				// its property is set.
				if (field.getIf() != null && !"".equals(field.getIf()) && task.getProject().getProperty(field.getIf()) == null) {
					continue;
				}
				if (field.getUnless() != null && !"".equals(field.getUnless()) && task.getProject().getProperty(field.getUnless()) != null) {
					continue;
				}
			}

			JPanel fieldPanel;
			if (field.getType().equals("yes_no")) {
				// The initial state comes from a stored model param when one is non-empty,
				// otherwise from the field default.
				boolean b = StringUtils.isTrue(getFieldValue(field));
				String prompt = getPromptText(field);
				JCheckBox checkBox = new JCheckBox();
				initButton(checkBox, prompt, prompt);
				checkBox.setSelected(b);
				checkBox.setOpaque(false);
				checkBox.setName(field.getProperty());
				checkBox.setToolTipText(field.getHelpText());
				fieldPanel = wrapInPanel(checkBox);
			} else if (field.getType().equals("label")) {
				// Labels show a prompt only and contribute no value on confirm.
				JLabel label = createLabel(getPromptText(field), false);
				label.setToolTipText(field.getHelpText());
				fieldPanel = wrapInPanel(label);
			} else if (field.getType().equals("choice")) {
				fieldPanel = createChoicePanel(field);
			} else if (field.getType().equals("list")) {
				// Possibilities are a comma-separated string. For example, "a,b,c" gives three
				// list rows.
				String[] values = StringUtils.toStringArray(field.getPossibilities(), ",");
				String selectedValue = getFieldValue(field);
				fieldPanel = new JPanel(new BorderLayout());
				JLabel label = createLabel(field.getPrompt(), true);
				fieldPanel.add(label, BorderLayout.NORTH);
				JList checkList = new JList(values);
				checkList.setName(field.getProperty());
				fieldPanel.add(checkList, BorderLayout.CENTER);
				componentList.addElement(checkList);
				fieldPanel.setOpaque(false);
				checkList.setSelectedValue(selectedValue, true);
				checkList.setToolTipText(field.getHelpText());
			} else if (field.getType().equals("combo")) {
				String[] values = StringUtils.toStringArray(field.getPossibilities(), ",");
				String selectedValue = getFieldValue(field);
				fieldPanel = new JPanel(new GridLayout(2, 1));
				JLabel label = createLabel(field.getPrompt(), true);
				fieldPanel.add(label);
				JComboBox combo = new JComboBox(values);
				combo.setName(field.getProperty());
				fieldPanel.add(combo);
				componentList.addElement(combo);
				fieldPanel.setOpaque(false);
				combo.setSelectedItem(selectedValue);
				combo.setToolTipText(field.getHelpText());
			} else {
				// Every other type, including password, textarea, html, path, file and color,
				// becomes a text component.
				fieldPanel = new JPanel();
				fieldPanel.setLayout(new BorderLayout(5, 5));
				// Put more space and labels for big fields
				if (field.getPrompt() != null) {
					JLabel label = createLabel(getPromptText(field), !field.getPrompt().endsWith("?"));
					// Over 20 characters in either the prompt or the default moves the label above
					// the field. For example, a 30-character prompt goes NORTH, while a prompt of
					// "Name" with no default stays WEST.
					if (field.getPrompt().length() > 20 || (field.getDefaultvalue() != null && field.getDefaultvalue().length() > 20)) {
						fieldPanel.add(label, BorderLayout.NORTH);
					} else {
						fieldPanel.add(label, BorderLayout.WEST);
					}
				}
				JTextComponent textComponent;
				if (field.getType().equals("password")) {
					JPasswordField passwordField = new JPasswordField(20);
					textComponent = passwordField;
				} else if (field.getType().equals("textarea")) {
					JTextArea textArea = new JTextArea();
					textComponent = textArea;
					textArea.setLineWrap(true);
					textArea.setWrapStyleWord(true);
					// Sets the column count from the default's length: under 20 gives 20, 20–39
					// gives the length itself (for example, 30 gives 30), 40–199 gives 40, and 200
					// or more gives 80.
					int l = field.getDefaultvalue() != null ? field.getDefaultvalue().length() : 0;
					if (l < 20) {
						textArea.setColumns(20);
					} else if (l < 40) {
						textArea.setColumns(l);
					} else if (l < 200) {
						textArea.setColumns(40);
					} else {
						textArea.setColumns(80);
					}
				} else if (field.getType().equals("html")) {
					JEditorPane editorPane = new JEditorPane();
					textComponent = editorPane;
					editorPane.setContentType("text/html");
					editorPane.setEditable(false);
					editorPane.setPreferredSize(new Dimension(640, 640));
				} else {
					textComponent = new AdvancedTextField(getModel(), field.getProperty());
				}
				textComponent.setName(field.getProperty());
				if (field.getDefaultvalue() != null) {
					textComponent.setText(field.getDefaultvalue());
				}
				// A default containing a literal backslash followed by n has each such pair turned
				// into a real line break. The regex "\\\\n" matches exactly that two-character
				// pair.
				if (field.getType().equals("textarea") && field.getDefaultvalue() != null && field.getDefaultvalue().indexOf("\\n") != -1) {
					textComponent.setText(field.getDefaultvalue().replaceAll("\\\\n", "\n"));
				}
				// Textarea and html fields with no default take their text from the field's PCData
				// instead.
				if ((field.getType().equals("textarea") || field.getType().equals("html")) && field.getDefaultvalue() == null
						&& field.getPCData() != null) {
					textComponent.setText(field.getPCData());
				}
				textComponent.setToolTipText(field.getHelpText());

				componentList.addElement(textComponent);
				if (textComponent instanceof JTextArea || textComponent instanceof JEditorPane) {
					fieldPanel.add(new JScrollPane(textComponent), BorderLayout.CENTER);
				} else {
					fieldPanel.add(textComponent, BorderLayout.CENTER);
				}

				// The "file" prefix also matches "files" and typed forms such as "file *.xml". The
				// whole type string is passed on so BrowseFileAction can read the filter.
				if (field.getType().equals("path") || field.getType().equals("paths") || field.getType().startsWith("file") || field.getType().startsWith("files")) {
					fieldPanel.add(new JButton(new BrowseFileAction(textComponent, getModel(), field.getType())), BorderLayout.EAST);

					// Computed here and applied after the completion binding, replacing any
					// default text set above.
					String defaultDirectory = getDefaultText(field);
					// For path and paths types, only directories or archives are offered for completion
					boolean paths = field.getType().equals("path") || field.getType().equals("paths");

					// Ctrl+Space fires the path completion
					PathCompletionAction defaultCompleteAction = new PathCompletionAction(getModel(), textComponent, o -> {
						if (paths) {
							return FileObjectUtils.isDirOrZip(o);
						}
						return true;
					});
					// The Ctrl+Space binding goes on the text field's own input and action maps, keyed
					// by the action's "Default" value.
					textComponent.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK),
							defaultCompleteAction.getValue("Default"));
					textComponent.getActionMap().put(defaultCompleteAction.getValue("Default"), defaultCompleteAction);

					// This replaces the plain default with getDefaultText's result, which may be a
					// resolved location, a history entry or a home directory.
					textComponent.setText(defaultDirectory);
				}
				if (field.getType().equals("color")) {
					fieldPanel.add(new JButton(new ChooseColorAction(textComponent, getModel())), BorderLayout.EAST);
					if (field.getDefaultvalue() != null) {
						// Color.decode throws NumberFormatException for a non-numeric default, so
						// a color default must be a form such as "#ff8800".
						textComponent.setBackground(Color.decode(field.getDefaultvalue()));
					}
				}
				fieldPanel.setOpaque(false);
				// Single line fields keep their preferred height so that text areas can expand
				if (!(textComponent instanceof JTextArea) && !(textComponent instanceof JEditorPane)) {
					fieldPanel.setMaximumSize(new Dimension((int) fieldPanel.getMaximumSize().getWidth(),
							(int) fieldPanel.getPreferredSize().getHeight()));
				}
			}
			addGlued(fieldPanel);
		}
		// The glue sits between the last field and the button bar.
		add(Box.createVerticalGlue());
		addGlued(createButtonBar(null));
	}

	/**
	 * A non-empty model param under the property name wins over the field default. onConfirm
	 * writes those params, so the last confirmed choice is preselected next time.
	 */
	private String getFieldValue(InputField field) {
		String name = field.getProperty();
		String value = field.getDefaultvalue();
		if (getModel().getParam(name) != null && !getModel().getParam(name).equals("")) {
			value = getModel().getParam(name);
		}
		return value;
	}

	/**
	 * Besides wrapping, this registers the component in componentList so onConfirm sees it.
	 */
	private JPanel wrapInPanel(JComponent component) {
		JPanel fieldPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		fieldPanel.setOpaque(false);
		fieldPanel.add(component);
		componentList.addElement(component);
		return fieldPanel;
	}

	/**
	 * Precedence runs as follows. A default starting with "<" is resolved as a location; if
	 * resolving fails, the result stays empty. Any other non-null default is used as typed. Then
	 * come history entry 0 for this property, the current location of a LocationModel, and finally
	 * the user's home directory.
	 */
	private String getDefaultText(InputField field) {
		String directory = "";
		String historyDir = getModel().getParam("TextFieldHistory>" + field.getProperty() + ">0");
		if (field.getDefaultvalue() != null && field.getDefaultvalue().startsWith("<")) {
			try {
				directory = FileObjectNames.getDisplayName(VfsFileManager.resolveLocation(field.getDefaultvalue(), getModel()));
			} catch (Exception e) {
				// Do nothing as we could not set the default value
			}
		} else if (field.getDefaultvalue() != null) {
			directory = field.getDefaultvalue();
		} else if (historyDir != null && !historyDir.equals("")) {
			directory = historyDir;
		} else if (getModel() instanceof LocationModel && ((LocationModel) getModel()).getLocation() != null) {
			directory = FileObjectNames.getDisplayName(((LocationModel) getModel()).getLocation());
		} else {
			directory = IOUtils.getHome().getAbsolutePath();
		}
		directory = encodeUrls(directory);
		return directory;
	}

	private String getPromptText(InputField field) {
		if (field.getPrompt() == null) {
			return null;
		}
		return encodeUrls(field.getPrompt());
	}

	private static String encodeUrls(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int lastAppendedPos = 0;
		int urlProtocolPos = s.indexOf("://");
		while (urlProtocolPos != -1) {
			int urlStart = s.lastIndexOf(" ", urlProtocolPos) + 1;
			int urlEndPos = s.indexOf(" ", urlProtocolPos);
			if (urlEndPos == -1) {
				urlEndPos = s.indexOf("\n", urlProtocolPos);
			}
			if (urlEndPos == -1) {
				urlEndPos = s.length();
			}
			String url = s.substring(urlStart, urlEndPos);
			String maskedURL = FileObjectNames.maskCredentials(url);
			sb.append(s.substring(lastAppendedPos, urlStart));
			sb.append(maskedURL);
			lastAppendedPos = urlEndPos;
			urlProtocolPos = s.indexOf("://", urlEndPos);
		}
		sb.append(s.substring(lastAppendedPos, s.length()));
		return sb.toString();
	}

	private JPanel createChoicePanel(InputField field) {
		String[] choices = StringUtils.toStringArray(field.getPossibilities(), ",");
		String selectedChoice = getFieldValue(field);
		// One grid row for the label plus one per choice.
		JPanel fieldPanel = new JPanel(new GridLayout(choices.length + 1, 1));
		JLabel label = createLabel(getPromptText(field), true);
		fieldPanel.add(label);
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < choices.length; i++) {
			boolean selected = choices[i].equals(selectedChoice);
			String choiceText = encodeUrls(choices[i]);
			JRadioButton choiceButton = createRadioButton(choiceText, null, selected);
			choiceButton.setName(field.getProperty());
			// The first choice is forced on as a fallback. ButtonGroup allows one selection and
			// setSelected(model, true) moves it, so the choice matching the stored value wins if
			// there is one, otherwise the first stays selected.
			if (i == 0) {
				choiceButton.setSelected(true);
			}
			fieldPanel.add(choiceButton);
			group.add(choiceButton);
			group.setSelected(choiceButton.getModel(), selected);

		}
		componentList.addElement(group);
		fieldPanel.setOpaque(false);
		return fieldPanel;
	}

	/**
	 * Empty until onConfirm has run.
	 */
	public final Hashtable closeWindow() {
		return values;
	}

	/**
	 * Converts with toString, so ".index" entries come back as text, for example "2".
	 */
	public final String getValue(String name) {
		Object value = values.get(name);
		if (value == null) {
			return null;
		} else {
			return value.toString();
		}
	}

	/**
	 * Returns the dialog itself so the caller can read results through getValue or closeWindow.
	 */
	public static InputDialog show(Model model, String title, InputField... fields) {
		InputDialog dialog = new InputDialog(model, title, fields);
		WindowUtils.showDialog(model, dialog);
		return dialog;
	}

	@Override
	protected final void onConfirm() {
		for (Object item : CollectionUtils.toIterable(componentList.elements())) {
			// Unnamed components such as labels are skipped. A ButtonGroup is not a JComponent and
			// passes through.
			if (item instanceof JComponent && ((JComponent) item).getName() == null) {
				continue;
			}
			if (item instanceof JTextComponent) {
				JTextComponent textComponent = (JTextComponent) item;
				String name = textComponent.getName();
				// Text values go only into the table, not into model params.
				values.put(name, textComponent.getText());
			} else if (item instanceof JRadioButton) {
				JRadioButton radioButton = (JRadioButton) item;
				String name = radioButton.getName();
				values.put(name, "true");
				getModel().setParam(name, "true");
			} else if (item instanceof ButtonGroup) {
				ButtonGroup group = (ButtonGroup) item;
				int i = 0;
				for (Enumeration items = group.getElements(); items.hasMoreElements();) {
					JRadioButton button = (JRadioButton) items.nextElement();
					if (group.isSelected(button.getModel())) {
						String name = button.getName();
						values.put(name, button.getActionCommand());
						// i counts the button's position in group order, so selecting the third
						// choice stores index 2.
						values.put(name + ".index", i);
						getModel().setParam(name, button.getActionCommand());
					}
					i++;
				}
			} else if (item instanceof JList) {
				JList checkList = (JList) item;
				String name = checkList.getName();
				// With nothing selected this stores the string "null" and index -1.
				values.put(name, "" + checkList.getSelectedValue());
				values.put(name + ".index", checkList.getSelectedIndex());
				getModel().setParam(name, "" + checkList.getSelectedValue());
			} else if (item instanceof JComboBox) {
				JComboBox comboBox = (JComboBox) item;
				String name = comboBox.getName();
				values.put(name, "" + comboBox.getSelectedItem());
				values.put(name + ".index", comboBox.getSelectedIndex());
				getModel().setParam(name, "" + comboBox.getSelectedItem());
			} else if (item instanceof JCheckBox) {
				JCheckBox checkBox = (JCheckBox) item;
				String name = checkBox.getName();
				// An unchecked box puts nothing into values, so getValue returns null for it, but
				// the model param is still set to "false".
				if (checkBox.isSelected()) {
					values.put(checkBox.getName(), "true");
					getModel().setParam(name, "true");
				} else {
					getModel().setParam(name, "false");
				}
			}
		}
	}

	/**
	 * Opens a color chooser seeded from the field text, writes the pick back as "#rrggbb" and
	 * tints the field with it.
	 */
	final class ChooseColorAction extends DefaultAction {
		private JTextComponent textComponent;

		public ChooseColorAction(JTextComponent textComponent, Model model) {
			super(model, "ChooseColor");
			this.textComponent = textComponent;
			init("Default=Choose color...");
		}

		protected final boolean perform(ActionEvent e) {
			String colorText = textComponent.getText();
			Color initialColor = Color.BLACK;
			try {
				initialColor = Color.decode(colorText);
			} catch (Exception e2) {
				// An invalid color falls back to black
			}
			Color c = JColorChooser.showDialog(textComponent, "Choose the color for the extension", initialColor);
			if (c == null) {
				// Cancelling leaves the text and background unchanged.
				return false;
			}
			textComponent.setText("#" + toHex(c.getRed()) + toHex(c.getGreen()) + toHex(c.getBlue()));
			textComponent.setBackground(c);
			return true;
		}

		/**
		 * Pads to two hex digits. For example, RGB (255, 10, 0) gives "ff", "0a" and "00", so the
		 * text becomes "#ff0a00".
		 */
		private static String toHex(int nb) {
			String s = Integer.toHexString(nb);
			if (s.length() == 1) {
				s = "0" + s;
			}
			return s;
		}
	}

	/**
	 * Shows a DirectoryTree panel built from a config string; the location passed in can carry
	 * extra comma-separated options.
	 */
	final class BrowseDialog extends BaseDialogPanel {

		private String location;
		private ViewPanel viewPanel;

		public BrowseDialog(Model model, String location) {
			super(model, "Browse");
			this.location = location;
			setLayout(new BorderLayout(5, 5));
			try {
				String configDirectoryTree = "DirectoryTree NotFocusable=true,UseLocationAsRoot=false,DynamicClick=0,Location=" + this.location;
				viewPanel = ActionUtils.getPanelManager(getModel()).createPanel(configDirectoryTree);
				add(viewPanel, BorderLayout.CENTER);
			} catch (Exception e) {
				// A JFileChooser is shown when the panel cannot be created; viewPanel is not
				// assigned in that case.
				JFileChooser chooser = new JFileChooser();
				add(chooser, BorderLayout.CENTER);
			}
			add(createButtonBar(null), BorderLayout.SOUTH);
		}

		public final ViewPanel closeWindow() {
			return viewPanel;
		}
	}

	final class BrowseFileAction extends DefaultAction {
		private JTextComponent textComponent;
		private String fileType;

		public BrowseFileAction(JTextComponent textComponent, Model model, String fileType) {
			super(model, "BrowseFile");
			this.textComponent = textComponent;
			this.fileType = fileType;
		}

		/**
		 * Builds the location option string for BrowseDialog. For example, type "files *.xml" with
		 * text "/tmp" gives "/tmp,Filter=*.xml,MultipleSelection=true", and empty text starts from
		 * the user.dir system property.
		 */
		protected final boolean perform(ActionEvent e) {
			String location = textComponent.getText();
			if (location.equals("")) {
				location = System.getProperty("user.dir");
			}
			if (fileType.equals("file") || fileType.equals("files")) {
				location += ",Filter=*";
			}
			if (fileType.startsWith("file ") || fileType.startsWith("files ")) {
				location += ",Filter=" + fileType.substring(fileType.indexOf(' ') + 1);
			}
			if (fileType.equals("paths") || fileType.equals("files") || fileType.startsWith("files ")) {
				location += ",MultipleSelection=true";
			}
			BrowseDialog browseDialog = new BrowseDialog(getModel(), location);
			boolean ok = WindowUtils.showDialog(getModel(), browseDialog);
			// Cancelling the browse dialog leaves the text unchanged.
			if (!ok) {
				return false;
			}
			FileObject[] files = browseDialog.closeWindow().getModel().getSelectedFiles();
			// Single-selection types take only the first selected file. Multi-selection types
			// append each selected file's display name to the current text, preceded by a space.
			if ((fileType.equals("path") || fileType.equals("file") || fileType.startsWith("file ")) && files.length > 0) {
				textComponent.setText(FileObjectNames.getDisplayName(files[0]));
			} else if ((fileType.equals("paths") || fileType.equals("files") || fileType.startsWith("files ")) && files.length > 0) {
				for (FileObject file : files) {
					textComponent.setText(textComponent.getText() + " " + FileObjectNames.getDisplayName(file));
				}
			}
			return true;
		}
	}
}
