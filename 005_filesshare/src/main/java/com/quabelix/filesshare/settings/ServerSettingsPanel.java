package com.quabelix.filesshare.settings;

import com.quabelix.model.Model;
import com.quabelix.ui.settings.SettingsPanel;

import java.util.List;

import javax.swing.JPanel;

/**
 * Setting panel for the Application Settings
 * 
 */
public final class ServerSettingsPanel extends SettingsPanel {

    /**
     * Create the Server settings panel
     * @param model The model
     */
    public ServerSettingsPanel(Model model) {
        super(model);
    }

    /* (non-Javadoc)
     * @see com.quabelix.ui.settings.SettingsPanel#getSettingPanels()
     */
    @Override
    protected final List<JPanel> getSettingPanels() {
        List<JPanel> panels = super.getSettingPanels();
        // The FTP panel comes after the inherited setting panels.
        panels.add(new FTPSettingsPanel(model));
        return panels;
    }
}
