/*
 * Builds the settings panel for cache and file-opening preferences. It adds a titled section for
 * each, both built from the same plugin, then a plain separator, the not-focusable option and the
 * apply button, in that order from top to bottom.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.appletrunner.settings.AppletCachePanel;
import com.quabelix.appletrunner.settings.FileOpeningPanel;
import com.quabelix.ui.components.ComponentFactory;

import javax.swing.JSeparator;

/**
 * Settings for the cache and file opening preferences.
 */
public final class CacheSettingsPanel extends PluginSettingPanel2 {
	public CacheSettingsPanel(LocationModel plugin, boolean showAllOptions) {
		super(plugin, showAllOptions);
	}

	@Override
	protected final void buildUI() {
		AppletCachePanel cachePanel = new AppletCachePanel(plugin);
		add(ComponentFactory.createSeparator("Cache"), "span, growx, pushx, wrap");
		add(cachePanel, "wrap");
		
		FileOpeningPanel fileOpeningPanel = new FileOpeningPanel(plugin);
		add(ComponentFactory.createSeparator("File Opening"), "span, growx, pushx, wrap");
		add(fileOpeningPanel, "wrap");

		// Separates the two preference sections from the general option and the button below them.
		add(new JSeparator(), "span, growx, pushx, wrap");
		addNotFocusableOption();
		
		addApplyButton();
	}
}
