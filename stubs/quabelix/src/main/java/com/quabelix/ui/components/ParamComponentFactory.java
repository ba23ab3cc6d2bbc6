// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components;

import com.quabelix.model.Model;

import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Editors bound to a model parameter: they show its value and write every change at once. The
 * label of parameter P is the resource {@code Settings.P.text}, its tooltip {@code Settings.P.tooltip}.
 */
public final class ParamComponentFactory {

	private ParamComponentFactory() {
	}

	/** A check box for a "true"/"false" parameter. */
	public static AbstractButton getYesNoComponent(Model model, String param) {
		JCheckBox box = new JCheckBox(model.getRscString("Settings." + param + ".text"), model.getBoolParam(param));
		setToolTip(model, param, box);
		box.addActionListener(e -> model.setParam(param, String.valueOf(box.isSelected())));
		return box;
	}

	/** A label, a text field and a "..." button choosing a folder. */
	public static JPanel getChooseDirectoryPanel(Model model, String param) {
		JPanel panel = new JPanel(new MigLayout("insets 0, fillx"));
		JTextField field = new JTextField(model.getParam(param), 30);
		setToolTip(model, param, field);
		TextComponentUtils.link(field, text -> model.setParam(param, text));
		JButton choose = new JButton("...");
		choose.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(field.getText().isBlank() ? null : new File(field.getText()));
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
				field.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		});
		panel.add(new JLabel(model.getRscString("Settings." + param + ".text")), "wrap");
		panel.add(field, "growx, pushx");
		panel.add(choose);
		return panel;
	}

	private static void setToolTip(Model model, String param, JComponent c) {
		String tooltip = model.getRscString("Settings." + param + ".tooltip");
		if (!tooltip.isEmpty()) {
			c.setToolTipText(tooltip);
		}
	}
}
