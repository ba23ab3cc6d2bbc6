/*
 * Base form for a view plugin's settings, editing the parameters of one LocationModel through
 * components bound to named parameters. The constructor stores the panel's title, icon and window
 * options as client properties and adds a name and location header in apply mode. It then calls
 * the subclass's buildUI, which composes the form from the protected add helpers. The apply button
 * ends each form: in save mode it stores the settings and copies them into every open panel of the
 * same plugin, and in both modes it saves the panel layout and refreshes the application UI.
 */
package com.quabelix.antcommander.filesettings;

import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.io.LogManager;
import com.quabelix.ui.FontUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.ComponentFactory;
import com.quabelix.ui.components.ParamComponentFactory;
import com.quabelix.util.StringUtils;

import java.util.Set;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import jiconfont.swing.IconFactory;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;

public abstract class PluginSettingPanel2 extends JPanel {

	protected LocationModel plugin;
	/**
	 * True when the form edits one open panel (Apply, window closes afterwards); false when it
	 * edits the plugin's shared settings (Save).
	 */
	protected boolean applyMode;

	PluginSettingPanel2(LocationModel model, boolean isApplyPlugins) {
		this.plugin = model;
		this.applyMode = isApplyPlugins;
		String title = model.getParam("Name");
		putClientProperty("Title", title);
		// The same 14-point icon serves as the tab icon and, as an image, as the window icon.
		ImageIcon icon = IconFactory.buildFontIcon(model.getParam("Icon"), 14);
		putClientProperty("Icon", icon);
		putClientProperty("Window.Title", model.getRscString("PlugInSetting.PanelSettings.text"));
		putClientProperty("Window.Icon", icon.getImage());
		putClientProperty("Window.RememberPopupsPositionAndSize", Boolean.FALSE);
		putClientProperty("Window.RelativeComponent", model.getViewPanel());
		putClientProperty("Window.OKCancelButtons", Boolean.FALSE);
		setLayout(new MigLayout());
		if (isApplyPlugins) {
			JLabel nameLabel = new JLabel(title);
			FontUtils.makeBold(nameLabel);
			FontUtils.resizeFont(nameLabel, 2);
			// The header shows the plugin name in bold, two points larger, then the location's
			// display name when a location is set.
			add(nameLabel, "span, wrap");
			FileObject fileObject = model.getLocation();
			if (fileObject != null) {
				add(new JLabel(FileObjectNames.getDisplayName(fileObject) + " "), "span, wrap");
			}
		}
		// Called last in the constructor, so a subclass's buildUI runs before that subclass's own
		// field initializers and constructor body; it may rely only on this class's fields.
		buildUI();
	}

	protected abstract void buildUI();

	protected final void addBarOptions(boolean addToolbar, boolean addStatusBar) {
		if (addToolbar) {
			addYesNoOption("PlugInSetting.HideToolbar.text", "HideToolbar");
		}
		if (addStatusBar) {
			addYesNoOption("PlugInSetting.HideStatusbar.text", "HideStatusbar");
		}
	}

	protected final void addNotFocusableOption() {
		addYesNoOption("PlugInSetting.NotFocusable.text", "NotFocusable");
	}

	protected final void addForegroundColorOption() {
		JPanel colorPanel = ParamComponentFactory.createChooseColorPanel(plugin, "ForegroundColor");
		add(colorPanel, "span, wrap");
	}

	protected final void addBackgroundOptions() {
		String label = plugin.getRscString("PlugInSetting.BackgroundSeparator.text");
		String colorText = plugin.getRscString("PlugInSetting.BackgroundColor.text");
		String imageText = plugin.getRscString("PlugInSetting.BackgroundImage.text");
		JRadioButton colorRadioButton = new JRadioButton(colorText);
		JRadioButton imageRadioButton = new JRadioButton(imageText);
		ComponentFactory.createButtonGroup(new JToggleButton[]{colorRadioButton, imageRadioButton});
		JPanel chooseColorPanel = ParamComponentFactory.createChooseColorPanel(plugin, "BackgroundColor");
		// Background images can be chosen only among jpg and png files.
		JPanel chooseFilePanel = ParamComponentFactory.getChooseFilePanel(plugin, "BackgroundImage", new String[]{"jpg", "png"});
		JLabel backgroundBrightnessLabel = new JLabel(plugin.getRscString("BackgroundBrightness.label"));
		JComponent percentComponent = ParamComponentFactory.getPercentComponent(plugin, "BackgroundBrightness", null);
		add(ComponentFactory.createSeparator(label), "span, growx, pushx, wrap");
		add(chooseColorPanel, "span, wrap");
		add(chooseFilePanel, "span, wrap");
		// The brightness label and its percentage component share one row.
		add(backgroundBrightnessLabel, "split 2");
		add(percentComponent, "aligny top, span, growx, pushx, wrap");
	}

	protected final void addOption(String option) {
		// For plugin ImageViewer and option Zoom the label key is
		// PlugInSetting.ImageViewer.Zoom.text.
		String label = "PlugInSetting." + plugin.getName() + "." + option + ".text";
		addTextOption(label, option);
	}

	protected final void addTextOption(String label, String param) {
		add(new JLabel(plugin.getRscString(label)), "split 2, span");
		AdvancedTextField advancedTextField = new AdvancedTextField(plugin, param);
		add(advancedTextField, "wrap");
	}

	protected final void addApplyButton() {
		String applyText = plugin.getRscString("PlugInSetting." + (applyMode ? "Apply" : "Save") + ".text");
		JButton applyButton = new JButton(applyText);
		applyButton.addActionListener(e -> {
			if (!applyMode) {
				plugin.saveSettings();
				// All panels sharing this plugin need to be initialised with its settings
				PanelLayout panelLayout = PanelLayout.forModel(plugin.getParent());
				panelLayout.forEachPanel((Predicate<ViewPanel>) panel -> {
					if (plugin.getName().equals(panel.getModel().getName())) {
						ViewPanel viewPanel = panel;
						PluginSettingPanel2 innerThis = PluginSettingPanel2.this;
						for (String key : (Set<String>) (Set) plugin.getSettings().keySet()) {
							String value = innerThis.plugin.getParam(key);
							// Skips blank keys, keys starting with '#' and keys the panel received
							// as explicit arguments, so a panel opened with its own Zoom argument
							// keeps it while its other keys take the saved values.
							if (StringUtils.isNotBlank(key) && !key.startsWith("#") && !viewPanel.getModel().getArguments().containsKey(key)) {
								viewPanel.getModel().setParam(key, value);
							}
						}
					}
					return false;
				});
			}
			// Layout saving and UI refresh run in both modes; an exception here is logged and the
			// window is still closed in apply mode.
			try {
				PanelLayout.forModel(plugin.getParent()).saveLayout();
				plugin.getApp().refreshUI();
			} catch (Exception ex) {
				LogManager.logError(ex);
			}
			if (applyMode) {
				WindowUtils.closeWindow(this);
			}
		});
		add(applyButton, "wrap");
	}

	protected final void addOptionRow(String option) {
		addOptionComponent(option, true);
	}

	protected final void addOptionComponent(String option, boolean fillRow) {
		// A full row spans and wraps; otherwise the cell is split in two so the next added
		// component shares the row.
		add(createOptionButton(option), fillRow ? "span, wrap" : "split 2");
	}

	private void addYesNoOption(String label, String param) {
		add(createYesNoComponent(label, param), "span, wrap");
	}

	protected AbstractButton createOptionButton(String option) {
		String labelKey = "PlugInSetting." + plugin.getName() + "." + option + ".text";
		AbstractButton component = createYesNoComponent(labelKey, option);
		String tipKey = "PlugInSetting." + plugin.getName() + "." + option + ".tooltip";
		String tooltip = plugin.getRscString(tipKey);
		// The tooltip is set only when its resource text is not empty.
		if (!tooltip.isEmpty()) {
			component.setToolTipText(tooltip);
		}
		return component;
	}

	protected final AbstractButton createYesNoComponent(String labelKey, String param) {
		return ParamComponentFactory.getYesNoComponent(plugin, labelKey, param, null, false);
	}

	protected final JLabel createOptionLabel(String option) {
		// Same key scheme as addOption, for subclasses that place the label themselves.
		String labelKey = "PlugInSetting." + plugin.getName() + "." + option + ".text";
		return new JLabel(plugin.getRscString(labelKey));
	}
}
