/*
 * Stops the applet by clearing the model's location and passing null to the panel, which accept
 * rejects, so the applet panel is started with an empty string.
 */
package com.quabelix.antcommander.plugins.applet;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.model.Model;

import java.awt.event.ActionEvent;

/**
 * Stops the applet in AppletRunnerPanel
 */
public final class StopAppletAction extends DefaultAction {

    public StopAppletAction(Model model) {
        super(model, "StopApplet");
        ActionUtils.setPanelClass(this, AppletRunnerPanel.class);
    }

    @Override
    protected final boolean perform(ActionEvent ae) throws Exception {
        ViewPanel panel = ActionUtils.getActionPanel(this);
        panel.getModel().setLocation(null);
        panel.setNewLocation(null);
        return true;
    }

}
