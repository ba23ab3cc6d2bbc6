/*
 * Edits the per-extension file format entries held by FileFormatRegistry: type, file system,
 * colour and category. refreshExtensions fills the extension combo from the registry, and
 * selecting an item calls showFormat to load its fields into the controls. The save button builds
 * a new FileFormat from the controls and hands it to the registry for the selected extension.
 * Adding an extension only puts it in the combo. Reset removes the stored entry, then either drops
 * the extension from the combo or shows the format the registry still returns. A change of the
 * FileFormatsFile param reloads the registry and refills the combo.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.file.FileFormat;
import com.quabelix.antcommander.file.FileFormatRegistry;
import com.quabelix.model.Model;
import com.quabelix.ui.ColorUtils;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.ComponentFactory;
import com.quabelix.ui.components.ParamComponentFactory;
import com.quabelix.ui.settings.SettingPanel;

import java.awt.Color;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

/**
 * Settings panel allowing to edit file format file
 */
public final class FileFormatsSettingPanel extends SettingPanel {

	/**
	 * Used as the file system choices, where index 0 means no file system is set.
	 */
	private static final String[] extensionChoices = new String[] {
		"None / Default", "zip", "jar", "tgz", "tar", "gz", "tbz2", "bz2", "lst", "cluster", "bookmark"};

	private JComboBox<String> extensionCombo;
	private AdvancedTextField categoryField;
	private JComboBox<String> fileSystemCombo;
	private JButton colorButton;
	private JRadioButton unknownTypeButton;
	private JRadioButton textTypeButton;
	private JRadioButton binaryTypeButton;
	private JButton saveButton;

	FileFormatsSettingPanel(Model model) {
		super(model, "FileFormats");
	}

	@Override
	protected void initUI() {
		var notePanel = ParamComponentFactory.getChooseFilePanel(model, "FileFormatsFile", new String[] {"txt"});
		extensionCombo = new JComboBox<>(); // initialized by refresh call
		EventUtils.onSelect(extensionCombo, this::showFormat);
		var addButton = new JButton(getText("AddExtension"));
		addButton.addActionListener(e -> {
			var extension = DialogUtils.showInputDialog(model, this, "NewExtension", null);
			if (extension != null) {
				// An extension the registry already knows is only selected, not added again.
				if (!FileFormatRegistry.getInstance().getExtensions().contains(extension))
					extensionCombo.addItem(extension);
				extensionCombo.setSelectedItem(extension);
			}
		});
		var resetButton = new JButton(getText("ResetExtension"));
		resetButton.addActionListener(e -> {
			var extension = (String) extensionCombo.getSelectedItem();
			FileFormatRegistry.getInstance().removeExtensionFormat(model, extension);
			// After removal, a non-null format is one the registry still provides, so it is shown
			// instead of being dropped.
			if (FileFormatRegistry.getInstance().getFormatByExtension(extension) == null)
				extensionCombo.removeItem(extension); // custom format
			else
				showFormat(extension);
		});
		
		categoryField = new AdvancedTextField(model, "FileFormatCategory");
		fileSystemCombo = new JComboBox<>(extensionChoices);
		colorButton = ComponentFactory.createColorChooserButton(null, false, null);
		unknownTypeButton = new JRadioButton(getText("TypeUnknown"));
		textTypeButton = new JRadioButton(getText("TypeText"));
		binaryTypeButton = new JRadioButton(getText("TypeBinary"));
		// Groups the three buttons so exactly one type is selected.
		ComponentFactory.createButtonGroup(new JToggleButton[] {unknownTypeButton, textTypeButton, binaryTypeButton});
		saveButton = new JButton(getText("SaveExtension"));
		saveButton.addActionListener(e -> {
			var format = new FileFormat();
			// "Unknown" is saved as neither text nor binary.
			format.setText(textTypeButton.isSelected());
			format.setBinary(binaryTypeButton.isSelected());
			// Index 0, "None / Default", leaves the format's file system unset.
			if (fileSystemCombo.getSelectedIndex() > 0)
				format.setFileSystem((String) fileSystemCombo.getSelectedItem());
			// showFormat sets a null background for a format without a colour, so isBackgroundSet
			// is false and the saved format keeps no colour.
			if (colorButton.isBackgroundSet())
				format.setColor(colorButton.getBackground());
			format.setCategory(categoryField.getText());
			var extension = (String) extensionCombo.getSelectedItem();
			FileFormatRegistry.getInstance().setExtensionFormat(model, extension, format);
		});

		add(notePanel, "span, wrap");
		add(getLabel("Extension"));
		add(extensionCombo, "split 3");
		add(addButton);
		add(resetButton, "wrap");
		add(getLabel("Type"));
		add(unknownTypeButton, "split 3");
		add(textTypeButton);
		add(binaryTypeButton, "wrap");
		add(getLabel("FileSystem"));
		add(fileSystemCombo, "wrap");
		add(getLabel("FileColor"));
		add(colorButton, "wrap");
		add(getLabel("Category"));
		add(categoryField, "wrap");
		add(saveButton, "wrap");

		refreshExtensions();
		// A new formats file reloads the registry before the combo is refilled, so the combo lists
		// the new file's extensions.
		model.getChangeListener().addPropertyChangeListener("FileFormatsFile", e -> {
			FileFormatRegistry.getInstance().load(model);
			refreshExtensions();
		});
	}

	private void refreshExtensions() {
		var extensions = FileFormatRegistry.getInstance().getExtensions();
		var extensionArray = extensions.toArray(String[]::new);
		extensionCombo.setModel(new DefaultComboBoxModel<>(extensionArray));
		// Selects the first extension after each refill.
		extensionCombo.setSelectedIndex(0);
	}

	public void showFormat(String fileExtension) {
		var format = FileFormatRegistry.getInstance().getFormatByExtension(fileExtension);
		if (format == null) {
			format = new FileFormat();
		}
		// Unknown is selected first and stays selected only when the format is neither text nor
		// binary, since selecting either of the others replaces it in the group.
		unknownTypeButton.setSelected(true);
		textTypeButton.setSelected(format.getText());
		binaryTypeButton.setSelected(format.getBinary());
		var fs = format.getFileSystem();
		// A format without a file system shows "None / Default".
		if (fs == null)
			fileSystemCombo.setSelectedIndex(0);
		else
			fileSystemCombo.setSelectedItem(fs);
		Color color = format.getColor();
		// Background and foreground share the colour, so the button shows a plain swatch.
		colorButton.setBackground(color);
		colorButton.setForeground(color);
		colorButton.setToolTipText(color == null ? null : ColorUtils.colorToString(color));
		categoryField.setText(format.getCategory());
	}
}
