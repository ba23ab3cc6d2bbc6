/*
 * Builds the settings for the command-line plugin. It shows option rows, bar options, the
 * not-focusable option, colour choosers when allowed and the apply button. Option buttons are
 * created with labels and tooltips from resource keys that always sit under CommandLinePro.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.ui.MainFrame;
import com.quabelix.ui.UIUtils;
import com.quabelix.ui.components.ParamComponentFactory;

import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

/**
 * Settings for the Command Line Pro.
 */
public final class CommandLineProSettingsPanel extends PluginSettingPanel2 {
	public CommandLineProSettingsPanel(LocationModel plugin, boolean showAllOptions) {
		super(plugin, showAllOptions);
	}

	@Override
	protected final void buildUI() {
		addOptionRow("ForwardShortcuts");
		// UseBash is offered only on macOS, only when /bin/bash exists, and only for a plugin
		// whose name is exactly CommandLinePro.
		if (UIUtils.IS_MAC_OS && new File("/bin/bash").exists() && plugin.getName().equals("CommandLinePro")) {
			addOptionRow("UseBash");
		}
		addBarOptions(true, false);

		addNotFocusableOption();
		// Outside apply mode the colour choosers always appear. In apply mode they appear only
		// when the plugin's frame is a MainFrame.
		if (!applyMode || plugin.getFrame() instanceof MainFrame) {
			JPanel colorPanel1 = ParamComponentFactory.createChooseColorPanel(plugin, "BackgroundColor");
			JPanel colorPanel2 = ParamComponentFactory.createChooseColorPanel(plugin, "ForegroundColor");
			add(colorPanel1, "span, wrap");
			add(colorPanel2, "span, wrap");
		}
		
		addApplyButton();
	}
	
	@Override
	protected final AbstractButton createOptionButton(String option) {
		// The key prefix is fixed and does not depend on the plugin's name. For example, UseBash
		// reads PlugInSetting.CommandLinePro.UseBash.text.
		AbstractButton component = createYesNoComponent("PlugInSetting." + "CommandLinePro" + "." + option + ".text", option);
		String tooltip = plugin.getRscString("PlugInSetting." + "CommandLinePro" + "." + option + ".tooltip");
		// When the tooltip resource is empty, the button gets no tooltip.
		if (!tooltip.isEmpty()) {
			component.setToolTipText(tooltip);
		}
		return component;
	}
}
