package com.quabelix.antcommander.dialogs;

import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.antcommander.store.PropertyParser;
import com.quabelix.model.Model;
import com.quabelix.util.StringUtils;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;

/**
 * Lets the user choose a panel type, where to put the new panel (split, vertical split, tab or
 * window, with the tab name) and the arguments of the panel. Each part is shown only when asked
 * for at construction.
 */
public final class PanelChooser extends JPanel {

	private static final String[] POSITIONS = {"SplitMode", "VerticalSplitMode", "TabMode", "WindowMode"};

	private final Model model;
	private JList<String> panelList;
	private final ButtonGroup positionGroup = new ButtonGroup();
	private JTextField tabNameField;
	private JTextField argumentsField;

	/**
	 * @param model the application model
	 * @param choosePanel show the list of the panel types
	 * @param choosePosition show the positions and the tab name
	 * @param editArguments show the arguments of the panel
	 */
	public PanelChooser(Model model, boolean choosePanel, boolean choosePosition, boolean editArguments) {
		this.model = model;
		setName("PanelChooser");
		setLayout(new MigLayout("fill"));
		if (choosePanel) {
			List<String> panelTypes = PanelLayout.forModel(model).getAvailablePanelTypes();
			panelList = new JList<>(panelTypes.toArray(new String[0]));
			panelList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			panelList.setSelectedIndex(0);
			panelList.setVisibleRowCount(8);
			// Each type shows its plug-in name when it has one.
			Map<String, String> names = new HashMap<>();
			panelTypes.forEach(type -> names.put(type, new LocationModel(model, type).getParam("Name")));
			panelList.setCellRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					String name = names.get(value);
					return super.getListCellRendererComponent(list, StringUtils.isBlank(name) ? value : name, index, isSelected, cellHasFocus);
				}
			});
			add(new JLabel(model.getRscString(this, "Panel")), "wrap");
			add(new JScrollPane(panelList), "span, grow, push, wrap");
		}
		if (choosePosition) {
			add(new JLabel(model.getRscString(this, "Position")), "wrap");
			for (String position : POSITIONS) {
				String text = model.getRscString(this, position);
				JRadioButton button = new JRadioButton(text.isEmpty() ? position : text);
				button.setActionCommand(position);
				button.setSelected(position.equals("TabMode"));
				positionGroup.add(button);
				add(button, "wrap");
			}
			tabNameField = new JTextField(20);
			add(new JLabel(model.getRscString(this, "TabName")), "split 2");
			add(tabNameField, "growx, wrap");
		}
		if (editArguments) {
			argumentsField = new JTextField(40);
			add(new JLabel(model.getRscString(this, "Arguments")), "wrap");
			add(argumentsField, "span, growx, wrap");
		}
	}

	/** The chosen position: SplitMode, VerticalSplitMode, TabMode or WindowMode. */
	public String getPosition() {
		return positionGroup.getSelection() == null ? "TabMode" : positionGroup.getSelection().getActionCommand();
	}

	public String getTabName() {
		return tabNameField == null ? "" : tabNameField.getText().trim();
	}

	/** Fills the arguments with the location of the file, and the tab name with its name. */
	public void setInitialFile(FileObject file) {
		if (file == null) {
			return;
		}
		if (argumentsField != null) {
			argumentsField.setText("Location=" + FileObjectNames.getEncodedUri(file));
		}
		if (tabNameField != null && tabNameField.getText().isEmpty()) {
			tabNameField.setText(FileObjectNames.getDecodedBaseName(file));
		}
	}

	public String getPanelArguments() {
		return argumentsField == null ? "" : argumentsField.getText().trim();
	}

	/** A model of the chosen panel type with the arguments, null when no type is chosen. */
	public LocationModel getSelectedPanel() {
		if (panelList == null || panelList.getSelectedValue() == null) {
			return null;
		}
		LocationModel panelModel = new LocationModel(model, panelList.getSelectedValue());
		panelModel.init(PropertyParser.splitOptions(getPanelArguments()));
		return panelModel;
	}

	public LocationModel getSelectedModel() {
		return getSelectedPanel();
	}
}
