package com.quabelix.antcommander.filesettings;

import com.quabelix.model.Model;
import com.quabelix.ui.components.ParamComponentFactory;
import com.quabelix.ui.settings.SettingPanel;

import java.util.function.Consumer;

/**
 * Settings panel for the commander's general options: hidden files and the tabs of the layout.
 * The panels read these settings unless their own settings override them.
 */
public final class GeneralPanel extends SettingPanel {

	public GeneralPanel(Model model) {
		super(model, "Commander");
	}

	@Override
	protected void initUI() {
		// The switches store the parameter themselves; nothing more is needed on change.
		Consumer<Boolean> noAction = selected -> { // Do nothing
		};
		add(getLabel("ShowHiddenFiles"));
		add(ParamComponentFactory.getYesNoSwitchComponent(model, "ShowHiddenFiles", noAction, false), "wrap");
		add(getLabel("ScrollTabLayout"));
		add(ParamComponentFactory.getYesNoSwitchComponent(model, "ScrollTabLayout", noAction, false), "wrap");
		add(getLabel("QuickBookmarksModal"));
		add(ParamComponentFactory.getYesNoSwitchComponent(model, "QuickBookmarksModal", noAction, true), "wrap");
	}
}
