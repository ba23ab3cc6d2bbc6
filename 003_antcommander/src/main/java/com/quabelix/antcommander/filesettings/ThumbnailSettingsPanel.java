/*
 * Builds the thumbnail settings: width and height spinners, a cache switch, and a button that
 * empties the thumbnail cache directory, followed by the shared bar, focus, background and apply
 * controls. buildUI sets the cache directory before the button is created, and clearCache, run by
 * the button's action, depends on that directory.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.actions.ActionFunction;
import com.quabelix.actions.QuickAction;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.io.IOUtils;
import com.quabelix.io.LogManager;
import com.quabelix.ui.components.ParamComponentFactory;

import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSpinner;

/**
 * Settings for the image thumbnails.
 */
public final class ThumbnailSettingsPanel extends PluginSettingPanel2 {

	public ThumbnailSettingsPanel(LocationModel model, boolean showAllOptions) {
		super(model, showAllOptions);
	}
	
	/**
	 * Set in buildUI under the temp directory of the plugin's parent, and null until buildUI has
	 * run.
	 */
	private File thumbnailDir;

	@Override
	protected final void buildUI() {
		thumbnailDir = new File(IOUtils.getTempDirectory(plugin.getParent()), "AC-Thumbnails");

		// 1st Line: Width & Height
		JLabel widthLabel = createOptionLabel("ThumbnailWidth");
		JSpinner widthSpinner = ParamComponentFactory.getNumberComponent(plugin, "ThumbnailWidth", 50);
		JLabel heightLabel = createOptionLabel("ThumbnailHeight");
		JSpinner heightSpinner = ParamComponentFactory.getNumberComponent(plugin, "ThumbnailHeight", 70);
		add(widthLabel, "split 2, span");
		add(widthSpinner, "wrap");
		add(heightLabel, "split 2, span");
		add(heightSpinner, "wrap");

		// 2nd Line: Cache
		JLabel cacheLabel = createOptionLabel("CacheThumbnails");
		// The change callback is empty, so toggling runs no extra code here.
		AbstractButton cacheSwitch = ParamComponentFactory.getYesNoSwitchComponent(plugin, "CacheThumbnails", selected -> {}, false);
		add(cacheLabel, "split 2, span");
		add(cacheSwitch, "wrap");
		QuickAction clearCacheAction = new QuickAction(plugin, "ClearThumbnailsCache", (ActionFunction) this::clearCache);
		JButton clearCacheButton = new JButton(clearCacheAction);
		// The tooltip shows the absolute path of the directory the button empties.
		clearCacheButton.setToolTipText(thumbnailDir.getAbsolutePath());
		add(clearCacheButton, "wrap");

		// Others
		addBarOptions(true, false);
		addNotFocusableOption();
		addBackgroundOptions();

		addApplyButton();
	}

	/**
	 * Returns true when the directory does not exist and there is nothing to delete. Otherwise it
	 * returns the delete result and logs when some files stayed behind.
	 */
	final boolean clearCache() {
		if (!thumbnailDir.exists()) {
			return true;
		}
		boolean result = IOUtils.deleteDirectory(thumbnailDir, false);
		if (!result) {
			LogManager.logInfo("Failed to delete all files in " + thumbnailDir.getAbsolutePath());
		}
		return result;
	}
}
