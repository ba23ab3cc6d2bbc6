/*
 * Supplies one settings page per panel type the layout makes available, each editing that type's
 * shared settings in save mode. createPanel maps a plugin name to its form class and is public for
 * callers that pass apply mode; names sharing a form, such as the command-line shells, fall
 * through to one case.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.model.Model;
import com.quabelix.ui.settings.SettingsPanel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public final class PluginsSettingsPanel extends SettingsPanel {

	public PluginsSettingsPanel(Model model) {
		super(model);
	}

	@Override
	protected final List<JPanel> getSettingPanels() {
		List<String> panelTypes = PanelLayout.forModel(model).getAvailablePanelTypes();
		List<JPanel> settings = new ArrayList<>();
		for (String panelType : panelTypes) {
			LocationModel panelModel = new LocationModel(model, panelType);
			// Each page gets a fresh model for its type, initialised with no arguments, so it
			// edits shared settings rather than those of an open panel.
			panelModel.init(new String[0]);
			settings.add(createPanel(panelModel, false));
		}
		return settings;
	}

	/**
	 * Returns null for a name not listed, for example a type named Terminal; several names map to
	 * forms named after other features, such as TreeMap to DirectoryFilterSettingsPanel.
	 */
	public static PluginSettingPanel2 createPanel(LocationModel model, boolean isApplyPlugins) {
		switch (model.getName()) {
			case "DirectoryTree":
				return new FileListSettingsPanel(model, isApplyPlugins);
			case "DirectoryTable":
				return new DirectoryTableSettingsPanel(model, isApplyPlugins);
			case "Thumbnails":
				return new ThumbnailSettingsPanel(model, isApplyPlugins);
			case "Bookmarks":
				return new MinimalSettingsPanel(model, isApplyPlugins);
			case "TreeMap":
				return new DirectoryFilterSettingsPanel(model, isApplyPlugins);
			case "ImageViewer":
				return new ImageViewerPanel(model, isApplyPlugins);
			case "TextEditor":
				return new GeneralSettingsPanel(model, isApplyPlugins);
			case "RichTextEditor":
				return new RichTextEditorPanel(model, isApplyPlugins);
			case "CommandLine":
				return new TextViewSettingsPanel(model, isApplyPlugins);
			case "AppletRunner":
				return new CacheSettingsPanel(model, isApplyPlugins);
			case "HTMLViewer":
				return new HtmlViewerSettingsPanel(model, isApplyPlugins);
			case "BinaryEditor":
				return new CommonSettingsPanel(model, isApplyPlugins);
			case "MegaToolbar":
				return new MegaToolbarPanel(model, isApplyPlugins);
			case "CommandLinePro":
			case "Gitbash":
			case "Cygwin":
			case "Wsl":
			case "Powershell":
				return new CommandLineProSettingsPanel(model, isApplyPlugins);
			case "ImageProViewer":
				return new ImageProViewerPanel(model, isApplyPlugins);
		}
		return null;
	}
}
