/*
 * Edits the file name patterns treated as hidden and the color used to show them. These are kept
 * as one hidden format in the shared FileFormatRegistry. initUI builds an editable list and a
 * color button, and every edit to either calls saveHiddenFiles. That method joins all list entries
 * with '|' into one pattern, registers it with the current color and saves the formats.
 * refreshList does the reverse, splitting the stored pattern on '|' into rows, and reruns whenever
 * the FileFormatsFile property changes, so the panel follows outside edits to the formats.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.file.FileFormat;
import com.quabelix.antcommander.file.FileFormatRegistry;
import com.quabelix.antcommander.store.WildcardFilter;
import com.quabelix.model.Model;
import com.quabelix.ui.components.AdvancedList;
import com.quabelix.ui.components.ComponentFactory;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.ui.settings.SettingPanel;
import com.quabelix.util.StringUtils;

import java.awt.Color;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Panel to define the hidden files patterns and their color
 */

public final class HiddenFilesPanel extends SettingPanel {
	
	private FileFormatRegistry fileFormats;
	private AdvancedList<String> hiddenFilesList;
	private JButton colorButton;
	
	public HiddenFilesPanel(Model model) {
		super(model, "HiddenFiles");
	}
	
	@Override
	protected final void initUI() {
		fileFormats = FileFormatRegistry.getInstance();
		hiddenFilesList = new AdvancedList<>();
		BiFunction<AdvancedList<String>, String, String> function = TextComponentUtils.createTextEditor(hiddenFilesList);
		
		// The save callback reads colorButton only when an edit happens, so the button, created a
		// few lines later, exists by then; a list edit keeps the current color.
		hiddenFilesList.enableEditing(function, list -> saveHiddenFiles(list, colorButton.getBackground()));
		JPanel fileButtonPanel = hiddenFilesList.createListPanel(getText("HiddenFilesList"));
		JLabel colorLabel = getLabel("Color");
		Color color = fileFormats.findFormatMatching(FileFormat::getHidden).map(FileFormat::getColor).orElse(null);
		// A color pick saves the current list together with the new color, so list and color are
		// written as one pattern.
		colorButton = ComponentFactory.createColorChooserButton(color, true, bColor ->
			saveHiddenFiles(hiddenFilesList, bColor));
		add(fileButtonPanel, "span, wrap");
		add(colorLabel);
		add(colorButton, "wrap");

		model.getChangeListener().addPropertyChangeListener("FileFormatsFile", evt -> refreshList());
		refreshList();
	}	

	private void refreshList() {
		// Refresh file list data
		List<String> files = fileFormats.findPatternMatching(FileFormat::getHidden)
				.map(WildcardFilter::getPattern)
				.map(s -> StringUtils.split(s, '|'))
				.orElse(Collections.emptyList());
		// Clearing before adding keeps a refresh from duplicating rows; a stored pattern
		// "*.bak|~*" becomes the two rows "*.bak" and "~*".
		hiddenFilesList.getListModel().clear();
		hiddenFilesList.getListModel().addAll(files);
		// Refresh color button
		fileFormats.findFormatMatching(FileFormat::getHidden).map(FileFormat::getColor).filter(Objects::nonNull).ifPresent(color -> {
			colorButton.setBackground(color);
			colorButton.setForeground(color);
		});
	}

	private void saveHiddenFiles(JList list, Color color) {
		// Requires the list to be backed by a DefaultListModel; entries are joined in list order,
		// so rows "*.tmp" and "*.log" give "*.tmp|*.log", and an empty list gives an empty
		// pattern.
		DefaultListModel<String> fileModel = (DefaultListModel<String>)list.getModel();
		String regexp = Collections.list(fileModel.elements()).stream()
			.map(o -> o.toString()).collect(Collectors.joining("|"));
		fileFormats.addHiddenPattern(regexp, color);
		fileFormats.saveFormats(model);
	}
}
