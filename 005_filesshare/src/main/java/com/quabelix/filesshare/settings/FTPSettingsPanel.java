package com.quabelix.filesshare.settings;

import com.quabelix.model.Model;
import com.quabelix.ui.components.ParamComponentFactory;
import com.quabelix.ui.settings.SettingPanel;

/**
 * Setting panel for the FTP Settings
 * 
 */
public final class FTPSettingsPanel extends SettingPanel {

    /**
     * Create the FTP settings panel
     * 
     * @param model The model
     */
    public FTPSettingsPanel(Model model) {
        // "FTPSettings" is passed to the base panel as the name of this settings group.
        super(model, "FTPSettings");
    }

    /* (non-Javadoc)
     * @see com.quabelix.ui.settings.SettingPanel#initUI()
     */
    @Override
    protected final void initUI() {
        // AllowAnonymous is read by ShareAuthenticator on every login. "wrap" puts each setting on
        // its own row.
        add(ParamComponentFactory.getYesNoComponent(model, "AllowAnonymous"), "wrap");
        add(ParamComponentFactory.getYesNoComponent(model, "PassiveMode"), "wrap");
        add(ParamComponentFactory.getYesNoComponent(model, "ExplicitSSL"), "wrap");
        // DefaultRoot is the root of any user without a root of their own.
        add(ParamComponentFactory.getChooseDirectoryPanel(model, "DefaultRoot"), "wrap");
    }
}
