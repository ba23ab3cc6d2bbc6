/*
 * Shows a dialog for colouring the size and date columns by their values, prefilled from the
 * ColorSize and ColorDate model parameters, and writes the choice back when the dialog is
 * accepted. One base combo (Zero, Minimum, Median, Mean) serves both checkboxes. Each ticked box
 * stores the chosen base name in its parameter, and an unticked box stores null. The renderer
 * background is then cleared and the table model fires a data change so every row is redrawn with
 * the new colouring.
 */
package com.quabelix.antcommander.plugins.directorytable.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.directorytable.DirectoryTablePanel;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;

import java.awt.event.ActionEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Colorize numbers in the table like size or date
 */
public final class ColorizeNumbersAction extends DefaultAction {

	public ColorizeNumbersAction(Model model) {
		super(model, "ColorizeNumbers");
		ActionUtils.setPanelClass(this, DirectoryTablePanel.class);
	}

	@Override
	protected final boolean perform(ActionEvent e) throws Exception {
		DirectoryTablePanel dirPanel = (DirectoryTablePanel) ActionUtils.getActionPanel(this);
		LocationModel model = dirPanel.getModel();
		JPanel panel = new JPanel(new MigLayout());
		panel.setName("ColorizeColumns");
		JLabel descLabel = new JLabel(getModel().getRscString(panel, "Description"));
		JCheckBox sizeCbx = new JCheckBox(getModel().getRscString(panel, "Size"));
		JCheckBox dateCbx = new JCheckBox(getModel().getRscString(panel, "Date"));
		JLabel baseLabel = new JLabel(getModel().getRscString(panel, "Base"));
		JComboBox<String> baseCbx = new JComboBox<>();
		String[] elements = { "Zero", "Minimum", "Median", "Mean"};
		baseCbx.setModel(new DefaultComboBoxModel<>(elements));
		baseCbx.setToolTipText(getModel().getRscString(panel, "BaseZeroDate"));
		String colorSizes = model.getParam("ColorSize");
		if (!colorSizes.isEmpty()) {
			sizeCbx.setSelected(true);
			baseCbx.setSelectedItem(colorSizes);
		}
		// If both parameters are set, the date base is applied last and is the one shown in the
		// combo.
		String colorDate = model.getParam("ColorDate");
		if (!colorDate.isEmpty()) {
			dateCbx.setSelected(true);
			baseCbx.setSelectedItem(colorDate);
		}
		panel.add(descLabel, "span, wrap");
		panel.add(sizeCbx);
		panel.add(dateCbx, "wrap");
		panel.add(baseLabel);
		panel.add(baseCbx);
		boolean result = WindowUtils.showDialog(this, panel);
		if (result) {
			String colorBase = (String) baseCbx.getSelectedItem();
			// The combo items are stored as their raw names, such as "Median", which is also the
			// form setSelectedItem expects when the dialog is reopened.
			model.setParam("ColorSize", sizeCbx.isSelected() ? colorBase : null);
			model.setParam("ColorDate", dateCbx.isSelected() ? colorBase : null);
		}
		if (result) {
			((JComponent) dirPanel.getTable().getCellRenderer()).setBackground(null);
			dirPanel.getTable().getTableModel().fireTableDataChanged();
		}
		return result;
	}

}
