// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components;

import com.quabelix.io.JFileChooserUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.ColorUtils;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Editors bound to a model parameter: they show its value and write every change at once. The
 * label of parameter P is the resource {@code Settings.P.text}, its tooltip {@code Settings.P.tooltip};
 * the label of a value V of P is {@code Settings.P.V.text} (else V).
 */
public final class ParamComponentFactory {
	/** Separator of the items of a list parameter (createListPanel). */
	private static final String LIST_SEPARATOR = "\u00A6";

	private ParamComponentFactory() {
	}

	/** A check box for a "true"/"false" parameter. */
	public static AbstractButton getYesNoComponent(Model model, String param) {
		return getYesNoComponent(model, "Settings." + param + ".text", param, null, false);
	}

	/**
	 * A check box labelled by the resource {@code labelKey} (else {@code Settings.<param>.text})
	 * for a "true"/"false" parameter that is {@code def} when unset; {@code onChange} (may be null)
	 * gets the state at once and after each change.
	 */
	public static AbstractButton getYesNoComponent(Model model, String labelKey, String param, Consumer<Boolean> onChange, boolean def) {
		String label = model.getRscString(labelKey);
		if (label.isEmpty()) {
			label = model.getRscString("Settings." + param + ".text");
		}
		JCheckBox box = new JCheckBox(label.isEmpty() ? param : label);
		return bindBoolean(model, box, param, onChange, def);
	}

	/** A switch (a check box without text, the label being beside it) for a "true"/"false" parameter. */
	public static AbstractButton getYesNoSwitchComponent(Model model, String param, Consumer<Boolean> onChange, boolean def) {
		return bindBoolean(model, new JCheckBox(), param, onChange, def);
	}

	private static AbstractButton bindBoolean(Model model, AbstractButton box, String param, Consumer<Boolean> onChange, boolean def) {
		box.setSelected(model.getBoolParam(param, def));
		setToolTip(model, param, box);
		box.addActionListener(e -> {
			model.setParam(param, String.valueOf(box.isSelected()));
			if (onChange != null) {
				onChange.accept(box.isSelected());
			}
		});
		if (onChange != null) {
			onChange.accept(box.isSelected());
		}
		return box;
	}

	/** A combo box of {@code values}; the shown value is always the stored one (the first when unset). */
	public static JComboBox<String> getComboBox(Model model, String param, String[] values) {
		JComboBox<String> box = new JComboBox<>(values);
		box.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, label(model, param, String.valueOf(value)), index, isSelected, cellHasFocus);
			}
		});
		String current = model.getParam(param);
		if (Arrays.asList(values).contains(current)) {
			box.setSelectedItem(current);
		} else if (values.length > 0) {
			model.setParam(param, values[0]);
		}
		setToolTip(model, param, box);
		box.addActionListener(e -> model.setParam(param, (String) box.getSelectedItem()));
		return box;
	}

	/** A number field (0 or more) for an integer parameter that is {@code def} when unset. */
	public static JSpinner getNumberComponent(Model model, String param, int def) {
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(Math.max(0, model.getIntParam(param, def)), 0, Integer.MAX_VALUE, 1));
		setToolTip(model, param, spinner);
		spinner.addChangeListener(e -> model.setParam(param, String.valueOf(spinner.getValue())));
		return spinner;
	}

	/** A number field from 0 to 100 (%) for a parameter (100 when unset); the third argument is not used. */
	public static JComponent getPercentComponent(Model model, String param, Object o) {
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(Math.max(0, Math.min(100, model.getIntParam(param, 100))), 0, 100, 5));
		setToolTip(model, param, spinner);
		spinner.addChangeListener(e -> model.setParam(param, String.valueOf(spinner.getValue())));
		JPanel panel = new JPanel(new MigLayout("insets 0"));
		panel.add(spinner);
		panel.add(new JLabel("%"));
		return panel;
	}

	/** One radio button per value (grouped); the stored value is selected (the first when unset). */
	public static List<JRadioButton> getRadioButtons(Model model, String param, String... values) {
		List<JRadioButton> buttons = new ArrayList<>();
		ButtonGroup group = new ButtonGroup();
		String current = model.getParam(param);
		if (!Arrays.asList(values).contains(current) && values.length > 0) {
			current = values[0];
			model.setParam(param, current);
		}
		for (String value : values) {
			JRadioButton button = new JRadioButton(label(model, param, value), value.equals(current));
			button.addActionListener(e -> model.setParam(param, value));
			group.add(button);
			buttons.add(button);
		}
		return buttons;
	}

	/** A label, a text field and a "..." button choosing a file with one of the extensions. */
	public static JPanel getChooseFilePanel(Model model, String param, String[] extensions) {
		JTextField field = new JTextField(model.getParam(param), 30);
		return choosePanel(model, param, field, JFileChooserUtils.selectFileButton(model, field, extensions, label(model, param)));
	}

	/** A label, a text field and a "..." button choosing a folder. */
	public static JPanel getChooseDirectoryPanel(Model model, String param) {
		JTextField field = new JTextField(model.getParam(param), 30);
		JButton choose = new JButton("...");
		choose.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(field.getText().isBlank() ? null : new File(field.getText()));
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (chooser.showOpenDialog(choose) == JFileChooser.APPROVE_OPTION) {
				field.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		});
		return choosePanel(model, param, field, choose);
	}

	private static JPanel choosePanel(Model model, String param, JTextField field, JButton choose) {
		JPanel panel = new JPanel(new MigLayout("insets 0, fillx"));
		setToolTip(model, param, field);
		TextComponentUtils.link(field, text -> model.setParam(param, text));
		panel.add(new JLabel(label(model, param)), "wrap");
		panel.add(field, "growx, pushx");
		panel.add(choose);
		return panel;
	}

	/** A label and a colour button for a colour parameter ("#RRGGBB"). */
	public static JPanel createChooseColorPanel(Model model, String param) {
		JPanel panel = new JPanel(new MigLayout("insets 0"));
		JButton button = ComponentFactory.createColorChooserButton(ColorUtils.stringToColor(model.getParam(param)), false,
				color -> model.setParam(param, ColorUtils.colorToString(color)));
		setToolTip(model, param, button);
		panel.add(new JLabel(label(model, param)));
		panel.add(button);
		return panel;
	}

	/** An editable list of texts kept in one parameter, the items separated by '\u00A6'. */
	public static JPanel createListPanel(Model model, String param) {
		AdvancedList<String> list = new AdvancedList<>();
		list.getListModel().addAll(Arrays.stream(model.getParam(param).split(LIST_SEPARATOR)).filter(s -> !s.isBlank()).toList());
		list.enableEditing(TextComponentUtils.createTextEditor(list),
				l -> model.setParam(param, String.join(LIST_SEPARATOR, l.getValues())));
		return list.createListPanel(label(model, param));
	}

	private static String label(Model model, String param) {
		String text = model.getRscString("Settings." + param + ".text");
		return text.isEmpty() ? param : text;
	}

	private static String label(Model model, String param, String value) {
		String text = model.getRscString("Settings." + param + "." + value + ".text");
		return text.isEmpty() ? value : text;
	}

	private static void setToolTip(Model model, String param, JComponent c) {
		String tooltip = model.getRscString("Settings." + param + ".tooltip");
		if (!tooltip.isEmpty()) {
			c.setToolTipText(tooltip);
		}
	}
}
